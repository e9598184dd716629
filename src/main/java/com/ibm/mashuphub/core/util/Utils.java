package com.ibm.mashuphub.core.util;

import com.ibm.mashuphub.helper.ConfigFileHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a collection of global utilities.
 */
public final class Utils {
	private static final String HUB_CLIENT_PATH = "/client";
	
    /**
     * Hidden constructor
     */
    private Utils() {
    }
    
    /**
     * Returns the contextual base url of this application.
     *
     * @param  request the current request
     * @return a string representing the app base url
     */
    public static String getAppBaseUrl(HttpServletRequest request) {
        // Stays null, and is returned as null, if reading the request throws; the error is only
        // logged.
        String url = null;
        try {
            String scheme = request.getScheme();
            String contextPath = request.getContextPath();
            int port = request.getServerPort();
            String strPort = (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) ? "" : ":" + port;
            url = scheme + "://" + request.getServerName() + strPort + contextPath;
        } catch (Exception e) {
        	log.error("Error getting app base url", e);
        }
        return url;
    }
    /**
     * Returns the contextual base url of the client part of this application.
     *
     * @param  request the current request
     * @return a string representing the app base client url
     */
    public static String getAppBaseClientUrl(HttpServletRequest request) {
        String url = null;
        try {
            String scheme = request.getScheme();
            String contextPath = request.getContextPath();
            int port = request.getServerPort();
            String strPort = (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) ? "" : ":" + port;
            url = scheme + "://" + request.getServerName() + strPort + contextPath + HUB_CLIENT_PATH;
        } catch (Exception e) {
        	log.error("Error getting app base client url", e);
        }
        return url;
    }    
    /**
     * Returns the secured base url of this application.
     *
     * @param  request the current request
     * @return a string representing the secure base url
     */
    public static String getSecuredBaseUrl(HttpServletRequest request) {
        String url = null;
        int port = 0;
        try {
            // The port comes from configuration, not from the request, so the result is HTTPS even
            // when the current request is plain http.
            port = ConfigFileHelper.getSslPort();
            // With a configured port of 8443 this gives ":8443", and with 443 it gives nothing.
            String strPort = (port == 443) ? "" : ":" + port;
            // There is no context path here, unlike getAppSecuredBaseUrl.
            url = "https://" + request.getServerName() + strPort ; 
        } catch (Exception e) {
        	log.error("Error getting secured base url", e);
        }
        return url;
    }    
    
    /**
     * Returns the secured base url of this application, including the context path.
     *
     * @param  request the current request
     * @return a string representing the secure app base url
     */
    public static String getAppSecuredBaseUrl(HttpServletRequest request) {
        String url = null;
        int port = 0;
        try {
            port = ConfigFileHelper.getSslPort();
            String strPort = (port == 443) ? "" : ":" + port;
            url = "https://" + request.getServerName() + strPort +  request.getContextPath() ;
        } catch (Exception e) {
        	log.error("Error getting secured app base url", e);
        }
        return url;
    }
    
    /**
     * This is a static field, so it is set when the class initializes, before any static method
     * can use it.
     */
    private static final Log log = LogFactory.getLog(Utils.class);
    static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. All Rights Reserved.\n\n"; }
}
