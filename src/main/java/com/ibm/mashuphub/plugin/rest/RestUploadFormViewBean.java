package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.ui.UploadFormViewBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ViewBean for getting the REST info from user
 */
public class RestUploadFormViewBean extends UploadFormViewBean {
	
	static String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	
	private static Log log = LogFactory.getLog(RestUploadFormViewBean.class);		
	/**
	 * Post parameter that represents the input sample URL
	 */
	public static final String PARAM_SAMPLEURL = "sampleurl";

	/**
	 * Post parameter that represents body value when "Editor" is selected
	 */
	public static final String VALUE_EDITOR = "editor";
	
	
	/**
	 * Maps a field name to its tip text. Each field has one tip, and a second setTip for the same
	 * key replaces the first.
	 */
	private Map<String, String> tips = new HashMap<String, String>();
	public RestUploadFormViewBean()
	{
		super();
		// Same message bundle base name as the select-service bean.
		this.setI18NProperties( "com.ibm.mashuphub.plugin.rest.nls.rest" );
	}
	
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.rest/restUploadForm.jsp"; //$NON-NLS-1$
	}
	
	/**
	 * Set tips for certain fields
	 * @param key field name
	 * @param tip tip text
	 */	
	public void setTip(String key, String tip)
	{
		tips.put(key,tip);
	}
	
	/**
	 * Get tip for certain field
	 * @param key field name
	 * @return tip text
	 */
	public String getTip(String key)
	{
		// Returns null for a field that never got a tip.
		return tips.get(key);
	}
	

	
}
