/*
 * Sends a mashup page's rewritten package to a remote deploy service and returns the outcome as a
 * JSON feed. The constructor reads the deploy URL, credentials, title, description, position and
 * target from request parameters. canDeploy only tests that a deploy URL was given. deploy logs in
 * or forwards the caller's cookies, builds the package through MashupPage, POSTs it, and wraps
 * status, status text and response body as JSON.
 */
package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;
import com.ibm.mashuphub.plugin.spacetemplate.utils.LoginHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupPageDeployer {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	}
	
	private static Log log = LogFactory.getLog(MashupPageDeployer.class); 
	
	/**
	 * Request parameter name that both this class and the generator read; its presence turns a
	 * download into a deploy.
	 */
	public static String DEPLOY_SERVICE_URL = "deploy_service_url";
	
	/**
	 * Deploy Url
	 */
	private String deployUrl;
	
	private String username;
	
	private String password;
	
	private String title;
	
	private String description;
	
	private String position;
	
	private String target;
	
	private RequestData rdata;
	
	private MashupPage page;
	
	public MashupPageDeployer(RequestData rdata, Entry entry) {
		this.rdata = rdata;
		this.page = new MashupPage(rdata, entry);
		
		deployUrl = rdata.getParameter(DEPLOY_SERVICE_URL);

		if (deployUrl != null && deployUrl.endsWith("?type=page")) {
			deployUrl = deployUrl.substring(0, deployUrl.length() - "&type=page".length());
		}
		
		username = rdata.getParameter("username");
		password = rdata.getParameter("password");
		title = rdata.getParameter("title");
		description = rdata.getParameter("description");
		position = rdata.getParameter("position");
		target = rdata.getParameter("target");
	}
	
	public boolean canDeploy() {
		return deployUrl != null;
	}
	
	public FeedContent deploy() {
		FeedContent fc = new FeedContent(null);
		
		JSONObject response = new JSONObject();
		
		String url = deployUrl + "?uri=resource:collection";
		
		String cookies = null;
		
		// If username is provided then we must login
		if (username != null && !"".equals(username)) {
			LoginHelper mashupMakerLogin = new LoginHelper();
			try {
				// A login IOException is treated the same as rejected credentials: both leave
				// cookies null and produce a 403 reply.
				cookies = mashupMakerLogin.login(url, username, password);
			} catch (IOException e) {
				cookies = null; // ignore
			}
	    	
	    	if (null == cookies) {
	    		response.put("status", Integer.valueOf(403));
	    		response.put("statusText", "Forbidden");
	    		fc.setFeed(response.toString().getBytes());
	    		return fc;
	    	} 
		} else {
			// Without a username, the caller's own session cookies are passed on to the deploy
			// service.
			cookies = rdata.getRequest().getHeader("Cookie");
		}
		
		HttpClient httpClient = new HttpClient(rdata);
        // The package is built outside the try, so a package failure leaves deploy as MashupPage's
        // IllegalStateException rather than as a 500 JSON reply.
        InputStream input = page.generateDeployPackage(title, description, target);
        
        try {
        	httpClient.setMethod("POST");
            httpClient.setLogin(username,password);
            httpClient.setUrl(url);
            httpClient.setRequestHeader("Content-Type", "application/atom+xml");
            httpClient.setRequestHeader("Cookie", cookies);
            log.debug("sending page to "+url);
            httpClient.send(input);
            
            response.put("status", Integer.valueOf(httpClient.getStatus()));
            response.put("statusText", httpClient.getStatusText());
            try {
            	StringWriter writer = new StringWriter();
            	httpClient.writeTo(writer);
            	response.put("responseText", writer.toString());
            } catch (HttpClientException e) {
            	log.error(e);
            }
        } catch( HttpClientException e) {
        	// A transport failure becomes status 500, with the exception message as the status
        	// text.
        	response.put("status", Integer.valueOf(500));
        	response.put("statusText", e.getMessage());
        } finally {
        	// Closed on every path, including failed sends.
        	httpClient.close();
        }
        
        fc.setFeed(response.toString().getBytes());
		return fc;
	}
}
