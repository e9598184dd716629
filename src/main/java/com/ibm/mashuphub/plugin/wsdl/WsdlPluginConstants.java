/*
 * Holds the string and int keys and values shared by the WSDL plugin, plus a reflective method
 * that exposes every String constant by its field name.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public interface WsdlPluginConstants
{
	/**
	 * @return the name and value of each String constant below (for the upload form's page)
	 */
	public static Map<String, String> getConstants() {
		// Walks the interface's public fields and keeps only the String ones, so the int style,
		// encoding and occurrence constants are skipped; e.g. the map gets "ATTR_AUTH_SERVICE" ->
		// "authservice". Keys are field names, so constants sharing a value, such as XSD_IMPORT
		// and WSDL_IMPORT, both appear.
		Map<String, String> constants = new HashMap<String, String>();
		for (Field field : WsdlPluginConstants.class.getFields()) {
			if (field.getType() == String.class) {
				try {
					// get(null) works because interface fields are static; a new map is built on
					// each call.
					constants.put(field.getName(), (String) field.get(null));
				} catch (IllegalAccessException e) {
					// public fields of an interface
				}
			}
		}
		return constants;
	}

	//keys
	public static final String ATTR_EXTERNAL_SOURCE_URL = "url";
	public static final String ATTR_AUTH_SERVICE = "authservice";
	public static final String ATTR_USER_TOKEN_SERVICE = "userservice";
	/**
	 * Same value as WsdlViewBean.TIMESTAMP_SECURITY.
	 */
	public static final String ATTR_TIMESTAMP_TOKEN_SERVICE = "timestampService";
	public static final String ATTR_BINARY_TOKEN_SERVICE = "binaryservice";
	public static final String ATTR_CONN_ID = "connid";
	public static final String ATTR_CONN_ID_USER = "connidUser";
	public static final String ATTR_USER_TOKEN_PASSWORD_DIGEST = "passwordDigest";
	public static final String SERVICE_SUFFIX = "service";
	
	public static final String BASIC_AUTH_METHOD = "Basic";
	public static final String DEFAULT_AUTH_METHOD = "Basic";
	/**
	 * The generator treats an attribute as enabled only when it equals this value; AUTH_OFF, any
	 * other value or an absent attribute all mean off.
	 */
	public static final String AUTH_ON = "on";
	public static final String AUTH_OFF = "off";

	public static final int STYLE_DOCUMENT = 0;
	public static final int STYLE_RPC = 1;
	
	public static final int ENCODING_LITERAL = 0;
	public static final int ENCODING_SOAP = 1;
	
	public static final int DEFAULT_MIN_OCCURS = 1;
	public static final int DEFAULT_MAX_OCCURS = 1;
	/**
	 * Negative marker, kept apart from the default occurrence count of 1.
	 */
	public static final int UNBOUNDED = -1;

	//namespaces
	public static final String URI_XSD = "http://www.w3.org/2001/XMLSchema";
	
	//schema 
	public static final String SOAP_ADDRESS = "soap:address";
	public static final String XSD_INCLUDE = "include";
	public static final String XSD_IMPORT = "import";
	public static final String WSDL_IMPORT = "import";
	public static final String KEY_STORE_TYPE_JKS = "JKS";
	public static final String KEY_STORE_TYPE_PKCS = "PKCS";

	
	//common
	public static final String ATTR_AUTH_FEED = "authfeed";
	public static final String FEED_SUFFIX = "feed";
	public static final String DIGEST_AUTH_METHOD = "Digest";
	public static final String FORM_AUTH_METHOD = "Form";
	public static final String NO_AUTH_METHOD = "";
	public static final String ATTR_AUTH_METHOD = "authmethod";
	public static final String ATTR_AUTH_LOGINURL = "authloginurl";
	public static final String ATTR_AUTH_LOGOUTURL = "authlogouturl";
	public static final String ATTR_AUTH_USERID_NAME = "authuseridattrname";
	public static final String ATTR_AUTH_PWD_NAME = "authpwdattrname";
	public static final String ATTR_AUTH_FORM_DATA = "authformdata";
	/**
	 * These repeat the values of the matching ATTR_ names, so either constant gives the same
	 * attribute key.
	 */
	public static final String AUTH_LOGINURL = "authloginurl";
	public static final String AUTH_LOGOUTURL = "authlogouturl";
	public static final String AUTH_USERID_ATTR_NAME = "authuseridattrname";
	public static final String AUTH_PWD_ATTR_NAME = "authpwdattrname";
	public static final String AUTH_FORM_DATA = "authformdata";
	public static final String AUTH_TYPE_NOOP = "noop";
	public static final String AUTH_TYPE_BASIC = "basic";
	public static final String AUTH_TYPE_FORM = "form";
}
