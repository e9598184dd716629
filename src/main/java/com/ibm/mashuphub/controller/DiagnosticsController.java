/*
 * Answers GET and POST requests with a diagnostic page wrapped in a pre block, but only for
 * callers in the AdminUsers role; anyone else gets a one-line denial. doGet writes, in order, the
 * product version, remote user and session details, the request's content type, encoding and
 * accepted locales, the server's default locale, and then the extensions registered under three
 * extension points. getType and getVersionInfo are helpers that doGet calls while building that
 * output. Apart from constants, the servlet keeps no state between requests.
 */
package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IExtensionPoint;
import com.ibm.mashuphub.core.runtime.IExtensionRegistry;
import com.ibm.mashuphub.core.runtime.Platform;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A servlet used to return diagnostic information that is available via a URL.
 * The data returned includes information that is as follows:
 * 
 * -- Product version information
 * -- User and session information
 * -- Request and locale information
 * -- Registered extensions
 */
public final class DiagnosticsController
    extends HttpServlet
    implements Servlet {
	
	static String copyright() { 
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

    final static Log log = LogFactory.getLog(DiagnosticsController.class);

    // Session attributes
    private static final String HUBUSER = "_hub_user";
    /**
     * This is a key inside the map stored under HUBUSER, not a session attribute name of its own.
     */
    private static final String HUBUSERLOGIN = "username";
    private static final String USR = "_usr_";
    /**
     * getType reads this attribute from the first configuration element of each extension.
     */
    private static final String ATTR_TYPE = "type";

    /**
     * Writes the diagnostic information for administrators.
     */
    protected void doGet (
                         HttpServletRequest request,
                         HttpServletResponse response
                         ) throws ServletException, IOException
    {
        // Set HTTP headers to tell browser not to cache the page
        response.setHeader("Expires", "Thu, 19 Nov 1981 08:52:00 GMT");
        // These headers are set before anything is written, so they are still in place when the
        // response is committed.
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        // The writer is obtained before the role check, so the denial message and the diagnostic
        // page both go through it.
        PrintWriter pw  = response.getWriter();

        // ensure caller is an administrator
        boolean is_admin = request.isUserInRole("AdminUsers");
        // A denied caller gets only the message text, with no status code set here, and the method
        // returns before any session or registry data is read.
        if (!is_admin) {
            pw.println("Action denied.  Admin permission required.");
            pw.flush();
            return;
        }
        
        // Display diagnostic information
        pw.println("<pre>");

        pw.println(getVersionInfo());
        
        pw.println();
        pw.println("Remote user: " + request.getRemoteUser());

        String userId = null;
        String usr = null;
        // Passing false means a diagnostic request never creates a session, so session may be null
        // for the rest of the method.
        HttpSession session = request.getSession(false);
        String attrNames = "";
        
        if (session != null) {
        	// If no map is stored under HUBUSER, userId stays null and is printed as "null" below.
        	Map<String,String> userInfo = (Map)session.getAttribute(HUBUSER);
        	if (userInfo != null) {
        		userId = userInfo.get(HUBUSERLOGIN);
        	}
       		// The USR attribute is read whether or not the user map was present.
       		usr = (String)session.getAttribute(USR);
        	
        	pw.println("Session creation time: " + new Timestamp(session.getCreationTime()));
        	pw.println("Session last access time: " + new Timestamp(session.getLastAccessedTime()));
        	pw.println("Session max inactive time: " + session.getMaxInactiveInterval() + "s");
        }
        
        // These two lines are printed even without a session, showing "null" for both values.
        pw.println("Session username: " + userId);
        pw.println("Session usr: " + usr);

        // list all the attribute names from the session
        if (session != null) {
            Enumeration e = session.getAttributeNames();
            while (e.hasMoreElements()) {
                // Each name is followed by ", ", so attributes a and b produce "a, b, ". Without a
                // session the line ends right after the label.
                attrNames = attrNames + (String) e.nextElement() + ", ";
           }
        }
        pw.println("Other attributes: " + attrNames);
        

        pw.println();
    	pw.println("Content-Type: " + request.getHeader("Content-Type"));
    	pw.println("Char encoding: " + request.getCharacterEncoding());
    	pw.print("Locales: ");
    	Enumeration e = request.getLocales();
    	if (e != null) {
    		int i = 0;
    		while (e.hasMoreElements()) {
    		   	// The separator is printed before every locale except the first, because i is 0
    		   	// only on the first pass: en_US then fr prints "en_US, fr".
    		   	if (i++ > 0) pw.print(", ");
    			String locale = ((Locale) e.nextElement()).toString();
    			pw.print(locale);
    		}
    	}
    	pw.println();
    	
    	pw.println("Server locale: " + Locale.getDefault());
    	
    	// extension points
    	pw.println();
    	IExtensionRegistry registry = Platform.getExtensionRegistry();
    	
    	IExtensionPoint xpt = registry.getExtensionPoint("com.ibm.mashuphub.core.extension.IEditor");
    	// Only the IEditor lookup is tested for null. When it is absent, the IGenerator and
    	// ICollection sections are skipped as well, and a single not-found line is printed.
    	if (xpt != null) {
    		IExtension[] extensions = xpt.getExtensions();
    		pw.println("Extension point: com.ibm.mashuphub.core.extension.IEditor - " + extensions.length + " extension(s) found");
    		for (int i=0; i<extensions.length; i++)
    			pw.println("id=" + extensions[i].getId() + ", name=" + extensions[i].getName() + ", type=" + getType(extensions[i]));
    		pw.println();
    		
    		xpt = registry.getExtensionPoint("com.ibm.mashuphub.core.extension.IGenerator");
    		extensions = xpt.getExtensions();
    		pw.println("Extension point: com.ibm.mashuphub.core.extension.IGenerator - " + extensions.length + " extension(s) found");
    		for (int i=0; i<extensions.length; i++)
    			pw.println("id=" + extensions[i].getId() + ", name=" + extensions[i].getName() + ", type=" + getType(extensions[i]));
    		pw.println();
    		
    		xpt = registry.getExtensionPoint("com.ibm.mashuphub.core.extension.ICollection");
    		extensions = xpt.getExtensions();
    		pw.println("Extension point: com.ibm.mashuphub.core.extension.ICollection - " + extensions.length + " extension(s) found");
    		for (int i=0; i<extensions.length; i++)
    			pw.println("id=" + extensions[i].getId() + ", name=" + extensions[i].getName() + ", type=" + getType(extensions[i]));
    		pw.println();
    	}
    	else {
    		pw.println("Extension point not found");
    	}
   
    	pw.println("</pre>");

        pw.flush();
    }


	private String getType(IExtension extension)
	{
		// Returns null when the extension has no configuration elements, which prints as
		// "type=null". Only the first element is consulted, even if there are several.
		String type = null;
		IConfigurationElement[] configs = extension.getConfigurationElements();
		if ((configs != null) && (configs.length > 0))
			type = configs[0].getAttribute(ATTR_TYPE);
		return type;
	}
    
    protected void doPost (
                          HttpServletRequest request,
                          HttpServletResponse response
                          ) throws ServletException, IOException
    {
        // POST gets exactly the same output and the same admin check as GET.
        doGet(request, response);
    }

    /*
     * Returns the version info
     */
    private String getVersionInfo() {
        ProductInfo info = ProductInfo.getInstance();
        // The result is the product name, " v", then the full version string, for example "Hub
        // v1.0.0".
        return info.getProductName() + " v" + info.getFullVersionString();
    }    
}
