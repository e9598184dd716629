/*
 * Authenticates incoming requests and binds each request's HTTP session to the thread serving it;
 * the one class acts both as a filter and as a base servlet. As a filter, doFilter first binds the
 * session. It then logs the user in through UserManager with Basic credentials, an LTPA token or a
 * bare user id, but only when the "login" init parameter is "true", nobody is authenticated yet
 * and the request lacks nologin=true, before passing the request on. Subclasses use getAppServer
 * to detect the container from its server info and derive working and application paths from it.
 * destroy shuts down the database, the DB helper and TDI.
 */
package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.LTPAHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.SSOToken;
import com.ibm.mashuphub.security.UserManager;

import com.ibm.rita.data.Database;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupHubServlet extends HttpServlet implements Filter
{
	private static final long serialVersionUID = 1L;
    private static final Log log =  LogFactory.getLog(MashupHubServlet.class);
	/**
	 * Read once when the class loads, so changing the log level later does not change these debug
	 * checks.
	 */
	private static boolean debug = log.isDebugEnabled();
    /**
     * Set only by the filter's init; on an instance used as a servlet it stays null, and
     * getAppServer falls back to the servlet context.
     */
    private FilterConfig filterConfig;

    public void doFilter(ServletRequest req, ServletResponse res,FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
    {
    	HttpServletRequest request = (HttpServletRequest)req;
    	HttpServletResponse response = (HttpServletResponse)res;
		addSession(request);

        if ((!UserManager.isAuthenticated()) && 
        		"true".equals(filterConfig.getInitParameter("login")) && 
        		!"true".equals(request.getParameter("nologin")))
        {
        	UserManager uman = UserManager.getInstance();
        	// getUserCredentials is evaluated before the HttpHelper getters used below; on Lotus
        	// Expeditor the login branch is entered even when it returns false.
        	if (HttpHelper.getUserCredentials(request) || "LotusExpeditor".equals(getAppServer())) {
        		if (HttpHelper.hasAuthorizationHeader(request)) {
        			if (debug) log.debug("Filter: Log in to MashupHub with Basic Authentication");
		        	uman.loginUser(HttpHelper.getUserId(), HttpHelper.getUserPassword());
        		} else if (LTPAHelper.getLTPAToken(request) != null) {
        			// Without a user principal no login happens, though the token object is still
        			// built.
        			String userId = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
        			SSOToken ssoToken= new SSOToken("LtpaToken2", LTPAHelper.getLTPAToken(request), userId);
                	if (userId != null) {
                		if (debug) log.debug("Filter: Log in to MashupHub with LTPA token");
                    	uman.loginUser(ssoToken);
                	}
                } else {
                	// Neither Basic authentication nor an LTPA token: log in by user id alone with
                	// a null password.
                	uman.loginUser(HttpHelper.getUserId(), null);
                }
        	}
        }

        chain.doFilter(request, response);
    }

    public void init(FilterConfig filter) throws ServletException 
    { 
        // This is the filter's init; the servlet's own init with a ServletConfig does not set this
        // field.
        this.filterConfig = filter;
    } 

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		// Binds the session before HttpServlet dispatches to doGet or doPost, so handlers can
		// fetch it from SessionManager on this thread.
		addSession(request);
    	super.service(request, response);
    }
    
    protected void addSession(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
		SessionManager.addSession(session);

		String paletteURL = request.getParameter("serverUrl");
		// An absent or empty serverUrl leaves any value stored earlier in the session in place.
		if (paletteURL != null && paletteURL.length() > 0) {
			session.setAttribute("serverUrl", paletteURL);
		}
    }

    protected String getAppServer()
    {
    	String serverType = null;
    	String webserver = null;
    	if (filterConfig != null) {
	    	webserver = filterConfig.getServletContext().getServerInfo();
    	} else if (this.getServletContext() != null) {
    		webserver = this.getServletContext().getServerInfo();
    	}
    	// Case-insensitive substring match checked in order Tomcat, WebSphere, Lotus Expeditor;
    	// for example server info containing "WebSphere" yields "WebSphere".
    	String container = webserver.toLowerCase();
    	if (container.indexOf("tomcat") != -1) {
            serverType = "Tomcat";
    	} else if (container.indexOf("websphere") != -1) {
            serverType = "WebSphere";
    	} else if (container.indexOf("lotus expeditor") != -1) {
            serverType = "LotusExpeditor";
    	}
        if (serverType == null) {
        	throw new IllegalStateException("The server type'" + webserver + "' is not supported web container.");
        }
        return serverType;
    }
    
	protected String getWorkingDir() throws HubException
	{
		return getWorkingDir(getAppServer());
	}

    @SuppressWarnings("deprecation")
	protected String getWorkingDir(String appServerType) throws HubException
    {
    	// The mashuphub.work.dir system property takes priority on every container, but only Lotus
    	// Expeditor requires it.
    	String workDir = System.getProperty("mashuphub.work.dir");
        if (!"LotusExpeditor".equals(appServerType)) {
        	if (workDir == null) {
		    	workDir = this.getServletContext().getRealPath("/");
        	}
        } else if (workDir == null) {
        	throw new IllegalStateException("The system property 'mashuphub.work.dir' is not defined.");
        }
		// For example a real path of /srv/hub on a Unix system becomes /srv/hub/, so callers can
		// append file names directly.
		if (!workDir.endsWith(File.separator))
		{
			workDir = workDir + File.separator;
		}
		return workDir;
    }
    
	protected String getApplicationPath()
	{
		return getApplicationPath(getAppServer());
	}

    protected String getApplicationPath(String appServerType)
    {
    	// On Lotus Expeditor the path is just the separator; other containers use the web
    	// application's real root with a trailing separator added.
    	String appPath = File.separator;
        if (!"LotusExpeditor".equals(appServerType)) {
			appPath = this.getServletContext().getRealPath("/");
			if (!appPath.endsWith(File.separator))
			{
				appPath = appPath + File.separator;
			}
        }
        return appPath;
    }
	
	public void destroy() 
    {
    	if (debug) log.debug("MashupHubServlet destroy called.");
    	// Shuts down Database, then DBHelper, then the TDI helper when the container takes this
    	// instance out of service.
    	Database.shutdown();
    	DBHelper.close();
    	TDIHelper.stopTDI();
    }

    static String copyright()
    {
    	return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
}
