/*
 * Holds the keys under which a feed's authentication settings travel as request parameters and
 * entry attributes, plus the on/off and method values; the last five keys serve form-based login
 * only.
 */
package com.ibm.mashuphub.helper;

public interface AuthConstants {

	String ATTR_AUTH_FEED = "authfeed";
	String AUTH_ON = "on";
	String AUTH_OFF = "off";
	String ATTR_AUTH_METHOD = "authmethod";
	String AUTH_METHOD_BASIC = "Basic";
	String AUTH_METHOD_DIGEST = "Digest";
	String AUTH_METHOD_FORM = "Form";
	String ATTR_USERNAME = "authname";
	String ATTR_PASSWORD = "authpwd";
	//Required for FormBased Auth
	String ATTR_AUTH_LOGINURL = "authloginurl";
	String ATTR_AUTH_LOGOUTURL = "authlogouturl";
	String ATTR_AUTH_USERID_NAME = "authuseridattrname";
	String ATTR_AUTH_PWD_NAME = "authpwdattrname";
	String ATTR_AUTH_FORM_DATA = "authformdata";

}
