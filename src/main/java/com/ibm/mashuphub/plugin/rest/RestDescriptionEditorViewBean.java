/*
 * Holds the state the REST service description editor page needs: the service description being
 * edited, plugin and object ids, resources path, current user and a sample URL. Callers fill it
 * through the setters, and the page named by getJSPPath reads it back through the getters.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.plugin.rest.service.RestServiceDescription;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestDescriptionEditorViewBean extends ViewBean {
    
    /**
     * @return copyright information
     */
    static String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }                                                                            
    
    private static Log log = LogFactory.getLog(RestDescriptionEditorViewBean.class);
    
            
    /**
     * Has a getter but no setter, so it stays "form" for every instance.
     */
    private String suffix = "form";
	
	public static final String EDITOR_INPUT_XML= "editorxml_input";	
	public static final String EDITOR_OUTPUT_XML = "editorxml_output";

	private RestServiceDescription serviceDescription = null;
	private String pluginId = null;
    private String objectId=null;
	private String resourcesPath;
	private String userName;
	/**
	 * Starts empty rather than null, so getSampleUrl returns "" until a value is set.
	 */
	private String sampleUrl = "";
	
	public RestDescriptionEditorViewBean() {
		super();
		// Points the inherited i18n support at the REST plugin's message bundle, which must be on
		// the classpath.
		this.setI18NProperties("com.ibm.mashuphub.plugin.rest.nls.rest");
	}
	
	@Override
	public String getJSPPath() {
		// Fixed page for every instance; the page reads this bean's getters.
		return "/server/plugins/com.ibm.mashuphub.plugin.rest/restDescriptionEditor.jsp";
	}

	/**
	 * @return the sampleUrl
	 */
	public String getSampleUrl() {
		return sampleUrl;
	}

	/**
	 * @param sampleUrl the sampleUrl to set
	 */
	public void setSampleUrl(String sampleUrl) {
		this.sampleUrl = sampleUrl;
	}

	/**
	 * @return the serviceDescription
	 */
	public RestServiceDescription getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * @param serviceDescription the serviceDescription to set
	 */
	public void setServiceDescription(RestServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
	}
	
	
	public String  getSuffix() {
		return this.suffix;
	}

	/**
	 * @return the pluginId
	 */
	@Override
	public String getPluginId() {
		return pluginId;
	}
    
    
    
    public String getObjectId(){ return objectId;}

	/**
	 * @param pluginId the pluginId to set
	 */
	@Override
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
    
        public void setObjectId(String objectId){ this.objectId = objectId;}
        
	
	public void setResourcesPath(String resourcesPath){this.resourcesPath = resourcesPath;}
	
        public String getResourcesPath(){return this.resourcesPath;}
        
        public void setCurrentUser(String aUserName){this.userName=aUserName;}
        
        /**
         * Returns the name stored by setCurrentUser, or null if it was never set.
         */
        public String getCurrentUser(){return this.userName;}

}
