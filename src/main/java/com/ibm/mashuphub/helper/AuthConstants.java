/*
 * Declares shared string keys and values for authentication settings: attribute names under which
 * feed authentication options are stored, the on/off and method values they can hold, passthrough
 * token method names, form-login field names with their defaults, and login form display choices.
 */
package com.ibm.mashuphub.helper;

/**
 * Constants used to store the authentication configuration.
 */
public interface AuthConstants {
    public static final String ATTR_AUTH_FEED = "authfeed";
    public static final String ATTR_AUTH_FEED_PASSTHROUGH = "authfeedpassthrough";
    public static final String AUTH_ON = "on"; 
    public static final String AUTH_OFF = "off"; 
    
    public static final String ATTR_AUTH_METHOD = "authmethod";
    /**
     * Basic, Digest and NTLM match the HTTP authentication scheme names; Form is not an HTTP
     * scheme.
     */
    public static final String AUTH_METHOD_BASIC = "Basic"; 
    public static final String AUTH_METHOD_DIGEST = "Digest"; 
    public static final String AUTH_METHOD_FORM = "Form"; 
    public static final String AUTH_METHOD_NTLM = "NTLM";

    public static final String TOKEN_PASSTHROUGH_METHOD = "token_passthrough";
    public static final String LTPA_TOKEN_PASSTHROUGH_METHOD = "ltpa_passthrough";
    public static final String SITEMINDER_TOKEN_PASSTHROUGH_METHOD = "siteminder_passthrough";
    
    public static final String ATTR_USERNAME = "authname";
    public static final String ATTR_PASSWORD = "authpwd";
    public static final String ATTR_AUTH_LOGINURL = "authloginurl";
    public static final String ATTR_AUTH_LOGOUTURL = "authlogouturl";
    public static final String ATTR_AUTH_USERID_NAME = "authuseridattrname";
    public static final String ATTR_AUTH_PWD_NAME = "authpwdattrname";
    /**
     * The defaults are the field names fixed by Servlet form-based login.
     */
    public static final String DEFAULT_FORM_USERID_ATTR_NAME = "j_username";
    public static final String DEFAULT_FORM_PWD_ATTR_NAME = "j_password";
    public static final String ATTR_AUTH_FORM_DATA = "authformdata";
    public static final String ATTR_AUTH_NTLM_DOMAIN = "authntlmdomain";
    
    // user selected login form display/popup type:
    public static final String AUTH_FORM_DISPLAY_TYPE = "auth_form_display_type";
    /**
     * The two display type values are the settings key with a suffix appended, so they stay
     * distinct from the key and from each other.
     */
    public static final String AUTH_FORM_DISPLAY_TYPE_INLINE = "auth_form_display_type_inline";
    public static final String AUTH_FORM_DISPLAY_TYPE_POPUP = "auth_form_display_type_popup";
    
    public static final String UPLOAD_FORM_AUTH_SLOT = "RequestData_Resource_UploadForm_AuthenticationToken";
}
