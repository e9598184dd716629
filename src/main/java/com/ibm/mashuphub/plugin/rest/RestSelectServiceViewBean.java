/*
 * Backs the JSP page where a REST service description is selected. The caller fills in the list of
 * descriptions and the plugin and object ids. The constructor loads the plugin's message bundle,
 * and the page path and suffix are fixed values.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.plugin.rest.service.RestServiceDescription;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestSelectServiceViewBean extends ViewBean{
	
	static String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	
	private static Log log = LogFactory.getLog(RestSelectServiceViewBean.class);		
	
	/**
	 * Starts as an empty list, so the getter returns null only if the setter was given null.
	 */
	private List<RestServiceDescription> serviceDescriptionList = new ArrayList<RestServiceDescription>();
	
	/**
	 * Has no setter, so every instance reports the same suffix.
	 */
	private String suffix = "rest_select_services";
	
	private String pluginId = null;
	private String objectId = null;
	
	public RestSelectServiceViewBean() {
		super();
		this.setI18NProperties( "com.ibm.mashuphub.plugin.rest.nls.rest" );	
	}

	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.rest/restSelectService.jsp"; //$NON-NLS-1$
	}
	
	public void setServiceDescriptionList(List<RestServiceDescription> serviceDescriptionList) {
		// Keeps the list the caller passed and makes no copy.
		this.serviceDescriptionList = serviceDescriptionList;
	}

	public List<RestServiceDescription> getServiceDescriptionList() {
		return this.serviceDescriptionList;
	}

	public String getSuffix() {
		return this.suffix;
	}
	
	public String getPluginId() {
		return pluginId;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
}
