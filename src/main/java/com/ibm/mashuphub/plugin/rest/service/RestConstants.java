/*
 * Shared string constants for REST service handling: parameter styles, HTTP methods,
 * authentication kinds and keys, header names, and default charsets and content type.
 */
package com.ibm.mashuphub.plugin.rest.service;

public class RestConstants
{

	static final String copyright()
	{
		return "\n\nLicensed Materials - Property of Example Corp\n" +
			"Package: com.ibm.mashuphub\n" +
			"(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			"US Government Users Restricted Rights - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

    /**
     * Styles are compared case-insensitively by the templates: query values go into the URL query
     * string, template values replace {name} placeholders, and form values become the URL-encoded
     * body.
     */
    public static final String STYLE_QUERY = "query";
    public static final String STYLE_TEMPLATE = "template";
    public static final String STYLE_FORM = "form";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    
    /**
     * ParserFactory matches this service type ignoring case.
     */
    public static final String REST_SERVICE_TYPE = "REST";
    public static final String REST_SERVICE_TAG = "Service";
    
    public static final String DESCRIPTION_POSTFIX = "/description";
    public static final String DESCRIPTION_MARKUP_ENCODING_DEFAULT = "UTF-8";
    public static final String CONTENT_TYPE_CHARSET_PREFIX = "charset=";
    
    public static final String AUTHENTICATION_BASIC = "BASIC";
    public static final String AUTHENTICATION_SSO = "SSO";
    public static final String AUTHENTICATION_FORM = "FORM";
    /**
     * Keys for credential properties; the form keys below share their text with
     * FormAuthentication's field names.
     */
    public static final String AUTHENTICATION_BASIC_USERNAME = "username";
    public static final String AUTHENTICATION_BASIC_PASSWORD = "password";
    
    //additional form properties
    public static final String AUTHENTICATION_FORM_USERNAME = "formuserid";
    public static final String AUTHENTICATION_FORM_PASSWORD = "formpassword";
    public static final String AUTHENTICATION_FORM_USERIDNAME = "formuseridname";
    public static final String AUTHENTICATION_FORM_PASSWORDNAME = "formpasswordname";
    public static final String AUTHENTICATION_FORM_LOGINURL = "formloginurl";
    public static final String AUTHENTICATION_FORM_LOGOUTURL = "formlogouturl";
    public static final String AUTHENTICATION_FORM_FORMDATA = "formdata";
    
    /**
     * Standard HTTP header names and the Accept value that takes any media type.
     */
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_ALL = "*/*";
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    
    /**
     * URLEncoder uses UTF-8 for URL and body values, while header values go through MimeUtility
     * with ISO-8859-1.
     */
    public static final String URL_ENCODING_DEFAULT = "UTF-8";
    public static final String HEADER_ENCODING_DEFAULT = "ISO-8859-1";
    
    /**
     * Body content type kept when HttpBodyTemplate gets none; its form pairs follow this format.
     */
    public static final String BODY_CONTENT_TYPE_DEFAULT = "application/x-www-form-urlencoded";
    public static final String BODY_ENCODING_DEFAULT = "UTF-8";
    
}
