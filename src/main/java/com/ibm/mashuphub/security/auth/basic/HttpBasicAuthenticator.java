/*
 * Opens URL connections that carry an HTTP Basic Authorization header, built from a configured
 * user id and password, and a fixed User-agent header. init must run before getURLConnection.
 * Otherwise both fields are empty and the header encodes just ":".
 */
package com.ibm.mashuphub.security.auth.basic;

import com.ibm.mashuphub.security.auth.IAuthenticator;
import com.ibm.mashuphub.util.Util;

import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public final class HttpBasicAuthenticator implements IAuthenticator {
	static final String copyright(){ return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}  

	// Configurable Properties
	public static final String KEY_USERID = "userid"; //$NON-NLS-1$	
	public static final String KEY_PASSWORD = "password"; //$NON-NLS-1$	

	// Constants
	private static final String AUTH_NAME = "Http Basic Authenticator"; //$NON-NLS-1$
	private static final String METHOD_NAME = "basic"; //$NON-NLS-1$
	private static final String BASIC_AUTH_METHOD = "Basic"; //$NON-NLS-1$

	// Defaults
	private String authName = ""; //$NON-NLS-1$	
	private String authPwd = ""; //$NON-NLS-1$

	public void init(Map<String, Object> config) throws Exception {

		// A null map throws; a value that is not a String fails the cast with ClassCastException.
		if (config == null)
			throw new IllegalArgumentException("config cannot be null"); //$NON-NLS-1$

		// Values are trimmed. An absent key leaves the field empty.
		authName = (String) config.get(KEY_USERID);
		authName = (authName != null) ? authName.trim() : ""; //$NON-NLS-1$

		authPwd = (String) config.get(KEY_PASSWORD);
		authPwd = (authPwd != null) ? authPwd.trim() : ""; //$NON-NLS-1$
	}

	public String getName() {
		return AUTH_NAME;
	}

	public String getAuthMethod() {
		return METHOD_NAME;
	}

	public URLConnection getURLConnection(String url) throws Exception {
		URLConnection conn = null;
		
		if(url != null){
			url = url.trim();
		}
		
		// Surrounding whitespace is removed first; building a URI rejects malformed strings before
		// any connection is opened through the proxy helper.
		URI uri = new URI(url);
		URL src = uri.toURL();
		conn = Util.getURLConnectionByProxy(src);

		// Add authorization header
		addAuthroizationHeader(conn);

		// User-agent
		addUserAgentHeader(conn);
		
		return conn;
	}
	
	private void addAuthroizationHeader(URLConnection conn) {
		// e.g. user "u" and password "p" give "u:p", Base64 "dTpw", header "Basic dTpw". Bytes are
		// taken in the platform default charset.
		String cred = authName + ":" + authPwd; //$NON-NLS-1$
		String authHeader = BASIC_AUTH_METHOD + " " //$NON-NLS-1$
		+ new String(Base64.encodeBase64(cred.getBytes()));
		conn.setRequestProperty("Authorization", authHeader);
	}

	private void addUserAgentHeader(URLConnection conn){
		conn.setRequestProperty("User-agent", "MashupHub/1.0");
	}
}
