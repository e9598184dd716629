/*
 * Holds the REST plugin's shared string values: attribute names, name suffixes, the authentication
 * method names, on/off flags and the keys used when a service description is chosen.
 */
package com.ibm.mashuphub.plugin.rest;

public class RestPluginConstants {
static String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	
	public RestPluginConstants() {
		super();
	}

	/**
	 * These two attribute names are package-private.
	 */
	static final String ATTR_AUTH_SERVICE = "authservice";
	static final String ATTR_CONN_ID = "connid";
	public final static String REST_SUFFIX = "rest";
	public final static String SERVICE_SUFFIX = "service";
	public final static String BASIC_AUTH_METHOD = "Basic";
	/**
	 * The default method is the same value as the basic method.
	 */
	public final static String DEFAULT_AUTH_METHOD = "Basic";
	public final static String AUTH_ON = "on";
	public final static String AUTH_OFF = "off";
	
	public final static String REST_SERVICEDESCRIPTION = "service_description";
	public final static String REST_SERVICEDESCRIPTION_SELECT = "service_description_select";
	public final static String SELECTED_SERVICE = "selected_service";

}
