package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.fcm.FeedControlListener;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ConfigurationListener;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.AuthHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.ssl.SSLProtocolManager;
import com.ibm.rita.data.Database;
import com.ibm.websphere.cache.DistributedObjectCache;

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

/**
 * 
 * The main initialization servlet and filter for the application. It binds
 * the session to the thread handling each request, performs the login when
 * required, registers the change listeners and the SSL factory on start-up
 * and releases the hub resources on shutdown.
 * 
 */
public class MashupHubServlet extends HttpServlet implements Filter {

	private static final long serialVersionUID = 1L;
    
	private static final Log log = LogFactory.getLog(MashupHubServlet.class);
	private static boolean debug = log.isDebugEnabled();
	
	private FilterConfig filterConfig;
	
	private transient FeedControlListener feedControlListener;
	private transient ConfigurationListener configurationListener;
	
    static String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        addSession(request);
        if (!UserManager.isAuthenticated() && "true".equals(filterConfig.getInitParameter("login")) && !("true".equals(request.getParameter("nologin")))) {
            // if we are not logged in and a login is required and the user did not manually cancel the login
        	AuthHelper.authenticate(request, getAppServer());
        }
        try {
        	chain.doFilter(request, response);
        } finally {
            // Release the session bound to this thread.
	        removeSession();
        }
	}

	public void init(FilterConfig filter) throws ServletException {
		filterConfig = filter;

		String server = getAppServer();
    	if ("Tomcat".equals(server)) {
        	System.setProperty("fcm.testing", "true");
    	}
    	
        // register the feed control and configuration change listeners
		if(ConfigFileHelper.isWAS()){
		    try {    
		        DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
	        	map.enableListener(true);
		        map.setDRSBootstrap(true);
		        
		        // Add the FCM change listener
		        feedControlListener = new FeedControlListener();
		        map.addChangeListener( feedControlListener );
		        log.info("FeedControl Listener initialized ");
		        // Add the Configuration change listener
		        configurationListener = new ConfigurationListener();
		        map.addChangeListener( configurationListener );
		        log.info("Configuraton Listener initialized ");
			    map.put("SAMPLE_KEY1", "SAMPLE_VALUE1");
		    }
		    catch (Exception e) {
		    	log.error("Error registering FCM change Listener " + e.getMessage(), e);
		    }
		}
		
		// Register our custom SSL Factory for https connections.
		SSLProtocolManager.registerMhubSSLFactory();
		// If configured to not enforce the SSL hostname verification then override 
		// the checking to allow all hostnames.
		if (!ConfigFileHelper.shouldEnforceSSLHostname()) {
			SSLProtocolManager.allowHostnames();
		}

	}
	
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	addSession(request);
        try {
        	super.service(request, response);
        } finally {
            // Release the session bound to this thread.
	        removeSession();
        }
    }
    
    protected void addSession(HttpServletRequest request) {
    	// Add the current session to the thread associated to this request.
        HttpSession session = request.getSession();
        SessionManager.addSession(session);
        
        String paletteURL = request.getParameter("serverUrl");
        if (paletteURL != null && paletteURL.length()>0) {
        	//Save the palette URL in the session for later usage.
        	session.setAttribute("serverUrl", paletteURL);
        }
        
    }
    
    protected void removeSession() {
        // Release the session bound to this thread.
        SessionManager.removeSession(false);
    }
    
    /**
     * Returns the application server type, determined from the server info of
     * the web container.
     * @return String The server type. Valid values are 'Tomcat', 'WebSphere', or 'LotusExpeditor'
     * @throws IllegalStateException if the server type is unknown
     */
    protected String getAppServer(){
    	String serverType = null;
    	String webserver = null;
    	
    	if (filterConfig != null) {
        	webserver = filterConfig.getServletContext().getServerInfo();
    	}
    	else if (getServletContext() != null) {
            webserver = getServletContext().getServerInfo();
    	}

    	String container = webserver.toLowerCase();
    	if ( container.indexOf("tomcat") != -1 ){
    	    serverType = "Tomcat";
    	}
    	else if ( container.indexOf("websphere") != -1 ){
    	    serverType = "WebSphere";
    	}
    	else if ( container.indexOf("lotus expeditor") != -1 ){
    		serverType = "LotusExpeditor";
    	}
    	
        if (serverType == null){
            throw new IllegalStateException("The server type'"+webserver+"' is not supported web container.");
        }
		return serverType;
    }    
    
	/**
	 * Returns the working directory for the server.
	 * @return String working directory for the server.
	 */
    protected String getWorkingDir() throws HubException {
        return getWorkingDir(getAppServer());
    }
    
    /**
	 * Returns the working directory for the server.
	 * @return String working directory for the server.
	 */
    protected String getWorkingDir(String appServerType) throws HubException{
		String workDir = System.getProperty("mashuphub.work.dir");
		if ("LotusExpeditor".equals(appServerType)){
			if (workDir == null){
				throw new IllegalStateException("The system property 'mashuphub.work.dir' is not defined.");
			}
		}
		else{
			if (workDir == null){
				workDir = getServletContext().getRealPath("/");
			}
		}
		if (!workDir.endsWith(File.separator))
			workDir += File.separator;
		return workDir;	
	}
    
    /**
     * Returns the application path. It will always end in a slash char.
     */
    protected String getApplicationPath() {
    	return getApplicationPath(getAppServer());
    }
    
    /**
     * Returns the application path. It will always end in a slash char.
     */
    protected String getApplicationPath( String appServerType  ) {
    	String appPath = File.separator;
    	if ( !"LotusExpeditor".equals(appServerType)){
			appPath = getServletContext().getRealPath("/");
			if (!appPath.endsWith(File.separator)){
				  appPath += File.separator;
			}
    	}
    	return appPath;
    }
    
    
    /**
     * When the application is shutting down release all resources held by the hub.
     */
    public void destroy(){
    	if (debug)
    		log.debug("MashupHubServlet destroy called.");
    	Database.closeConnection();
    	DBHelper.close();
        if(ConfigFileHelper.isWAS()){
            try {
	        	DistributedObjectCache map = ConfigFileHelper.getConfigCacheRegion();
	            // Remove the FCM change listener
	            map.removeChangeListener( feedControlListener );
	            log.info("FeedControl Listener removed ");
	            // Remove the Config change listener
	            map.removeChangeListener( configurationListener );
	            log.info("Configuraton Listener removed ");
		    }
		    catch (Exception e) {
		    	if (debug) {
		    		log.error("Error unregistering FCM change Listener " + e.getMessage());
		    	}
		    }
		}
        
        try {
        	FeedControlHelper.stopFCMServer();
        	TrackingHelper.stopAutoClear();
        	TDIHelper.stopTDI();
        } catch (NoClassDefFoundError err) {
        	if (debug) {
        		log.debug("TDIHelper class definition was not found");
        	}
        }
    }
    
    
    
    
}
