/*
 * Logs in through a web form and reuses the session cookies it returns for later requests. On
 * first use, getURLConnection runs the sequence. prelogin fetches the target URL and keeps cookies
 * from a 200 reply. login posts the user id and password to the login URL and adds the cookies it
 * returns, then each request gets the joined list in a Cookie header. bLoggedIn and the cookie
 * list are state shared by these calls, and init must run first to set the URLs and credentials.
 */
package com.ibm.mashuphub.security.auth.form;

import com.ibm.mashuphub.security.auth.IAuthenticator;
import com.ibm.mashuphub.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class HttpFormBasedAuthenticator implements IAuthenticator {
	static final String copyright(){ return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}  

	private static final Log log = LogFactory.getLog(HttpFormBasedAuthenticator.class);
	private static final boolean isDebug = log.isDebugEnabled();

	private static final String AUTH_NAME = "Http Form-based Authenticator"; //$NON-NLS-1$

	// Configurable Properties
	public static final String KEY_USERID = "userid"; //$NON-NLS-1$	
	public static final String KEY_PASSWORD = "password"; //$NON-NLS-1$	
	/**
	 * Names of the form fields carrying the user id and password; they default to j_username and
	 * j_password.
	 */
	public static final String KEY_USERID_ATTRIBUTE_NAME = "useridAttrName";
	public static final String KEY_PASSWORD_ATTRIBUTE_NAME = "passwordAttrName";

	private String userIdValue = "";
	private String passwordValue = "";

	private String userIdAttrName = "j_username";
	private String passwordAttrName = "j_password";

	public static final String KEY_LOGIN_URL = "loginUrl";
	public static final String KEY_LOGOUT_URL = "logoutUrl";
	public static final String KEY_FORM_DATA = "formData";

	private String loginUrl = "";
	private String logoutUrl = "";
	/**
	 * Extra url-encoded pairs appended as is to the login body; may be null.
	 */
	private String formData;

	private boolean bLoggedIn;
	/**
	 * Private and only set here, so login always demands at least one cookie rather than redirect
	 * parameters.
	 */
	private boolean useCookies = true;

	/**
	 * Session cookies as "name=value" strings, replaced by a successful prelogin and extended by
	 * login.
	 */
	private List<String> cookies;
	/**
	 * Query string of the login reply's Location header, or null.
	 */
	private String params;

	private static final String METHOD_NAME = "form"; //$NON-NLS-1$

	public HttpFormBasedAuthenticator() {
	}

	public String getAuthMethod() {
		return METHOD_NAME;
	}

	public String getName() {
		return AUTH_NAME;
	}

	/**
	 * Returns true only on 200, replacing the stored cookies; any other status returns false. The
	 * connection is disconnected either way.
	 */
	public boolean prelogin(String url) throws Exception {
		boolean bSucc = false;
		
		if(url != null){
			url = url.trim();
		}
		
   	    URI uri = new URI(url);
		URL src = uri.toURL();
		HttpURLConnection urlConn =  (HttpURLConnection)Util.getURLConnectionByProxy(src, true);
		
		urlConn.setRequestProperty("Connection", "keep-alive");
		urlConn.setRequestProperty("Keep-Alive", "300");
		addUserAgentHeader(urlConn);
		
		int httpCode = urlConn.getResponseCode();
		if (httpCode == HttpURLConnection.HTTP_OK) {
			cookies = extractCookies(urlConn);
			bSucc = true;
		} else {
			bSucc = false;
		}

		urlConn.disconnect();
		return bSucc;
	}

	public HttpURLConnection login() throws IOException {
	
		StringBuilder sb = new StringBuilder();

		if (isDebug){
			log.debug("Logging in as '" + userIdValue + "' ...");
		}
		
		// The body has the form "j_username=u&j_password=p", the userid and password URL-encoded.
		sb.append(userIdAttrName).append("=").append(Util.escapeUrlString(userIdValue));
		sb.append("&");
		sb.append(passwordAttrName).append("=").append(Util.escapeUrlString(passwordValue));

		//optional form params
		if (formData != null && !formData.equals("")) {
			sb.append("&");
			sb.append(formData);
		}
		String fFormData = sb.toString();

		URL url;
			url = new URL(loginUrl);
		HttpURLConnection urlConn = (HttpURLConnection) Util.getURLConnectionByProxy(url);

		urlConn.setRequestMethod("POST");
		urlConn.setAllowUserInteraction(false);

		// Disable following 302 redirect.
		urlConn.setInstanceFollowRedirects(false);
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);

		urlConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		// The length is the character count, which matches the body because writeBytes sends one
		// byte per character.
		urlConn.setRequestProperty("Content-length", Integer.toString(fFormData.length()));

		addUserAgentHeader(urlConn);

		// Cookies from prelogin are sent so the server links the login to that session.
		if ((cookies != null) && (cookies.size() > 0)) {
			addCookies(urlConn);
		}

		OutputStream ostream = urlConn.getOutputStream();
		DataOutputStream dos = new DataOutputStream(ostream);
		dos.writeBytes(fFormData);
		dos.flush();
		dos.close();

		urlConn.connect();
		// Reading the input stream sends the request; an error status can already throw
		// IOException here, before the check below.
		urlConn.getInputStream();

		try {
			// Error checking
			int httpCode = urlConn.getResponseCode();
			// 302 counts as success because redirects are not followed; the cookies and Location
			// come from this reply.
			if ((httpCode == HttpURLConnection.HTTP_OK)
				|| (httpCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
				List<String> loginCookies = extractCookies(urlConn);

				// Append the login cookies to those kept from the prelogin call
				if ((cookies == null) || (cookies.size() == 0)) {
					cookies = loginCookies;
				} else {
					for (String cookie : loginCookies) {
						cookies.add(cookie);
					}
				}	
				
				// e.g. a Location of "/app?sid=1" stores "sid=1".
				params = extractUrlParameters(urlConn);
				if (useCookies) {
					if (cookies.size() < 1) {
						throw new Exception("No cookies were sent back from the server.");
					}
				} else {
					if (params == null) {
						throw new Exception("No url parameters found in redirect url.");
					}
				}
			} else {
				throw new Exception("Login failed, HTTP status code=" + httpCode);
			}

		} catch (Exception ex) {
			// Every failure in the checks, including a bad status, becomes an IOException with the
			// message.
			throw new IOException("Login failed: " + ex.getLocalizedMessage());
		}
		
		// Set only after the checks pass; the returned connection is still open for the caller to
		// read.
		bLoggedIn = true;
		return urlConn;
	}

	public HttpURLConnection logout() throws IOException {
		// logout requires a prior successful login.
		if (bLoggedIn == false) { 
			throw new IOException("Not logged in yet!"); 
		}

		URL url = new URL(logoutUrl);
		HttpURLConnection urlConn = (HttpURLConnection) Util.getURLConnectionByProxy(url);
		addUserAgentHeader(urlConn);
		addCookies(urlConn);

		try {
			urlConn.connect();

			// Error checking
			int httpCode = urlConn.getResponseCode();

			if (httpCode != HttpURLConnection.HTTP_OK)
			{
				throw new Exception("HTTP status code is " + httpCode);
			}

		} catch (Exception ex) {
			throw new IOException("Logout failed. Nested exception is: " + ex);
		}
		// Only the flag is cleared; the cookie list stays until the next successful prelogin
		// replaces it.
		bLoggedIn = false;
		return urlConn;
	}

	public URLConnection getURLConnection(String url) throws Exception {
		HttpURLConnection conn = null;

		// Prelogin
		if (bLoggedIn == false) {
			boolean bSucc = prelogin(url);
			if (bSucc == false) {
				throw new IllegalStateException("Unexpected prelogin error");
			}
		
			login().getInputStream().close();
		}

		
		if(url != null){
			url = url.trim();
		}
		
		URI uri = new URI(url);
		URL src = uri.toURL();
		conn =  (HttpURLConnection)Util.getURLConnectionByProxy(src);

		// User-agent
		addUserAgentHeader(conn);

		// Add cookies
		addCookies(conn);

		return conn;
	}
	
	private void addCookies(HttpURLConnection conn) throws IOException {
		String cookiesString = "";
		// e.g. ["A=1", "B=2"] gives "A=1; B=2"; an empty list sets no header.
		if (cookies.size() > 0) {
			for (int i = 0; i < cookies.size(); i++) {
				if (i > 0) {
					cookiesString += "; ";
				}			
				cookiesString += cookies.get(i);
			}
			conn.setRequestProperty("Cookie", cookiesString);
			// cookie values are session secrets, so only their count is logged
			if (isDebug)
				log.debug("Cookie: " + cookies.size() + " cookie(s) sent");
		}
	}

	public static String extractUrlParameters(HttpURLConnection conn) {
		String params = null;
        params = conn.getHeaderField("Location");   

        if(params != null){
            int pos = params.indexOf("?");
            if(pos >= 0){
            	params = params.substring(pos+1);
            }
            else{
            	params = null;
            }   
        }
        return params;
	}
	
	/**
	 * Scanning starts with an empty key, so index 0 (the status line) is never matched, and it
	 * stops at the first null key. Names are compared ignoring case, as HTTP does. Each cookie is
	 * kept up to its first ';', so "SID=abc; Path=/" gives "SID=abc".
	 */
	public static List<String> extractCookies(HttpURLConnection conn) {

		// Extract cookies from the response headers; index 0 is skipped
		int i = 0;
		List<String> list = new ArrayList<String>();
		String header = "";
		while (header != null) {
			if (isDebug){
				log.debug("Processing header: " + header);
			}
			
			if (header.equalsIgnoreCase("Set-Cookie")
					|| header.equalsIgnoreCase("Cookie")) {
				// The value is read at the same index as its key, so each Set-Cookie header is
				// taken separately.
				String headerField = conn.getHeaderField(i);
				int pos = headerField.indexOf(";");
				if (pos >= 0) {
					headerField = headerField.substring(0, pos);
				}

				list.add(headerField);			
				if (isDebug){
					int eq = headerField.indexOf("=");
					log.debug("Cookie found: " + (eq >= 0 ? headerField.substring(0, eq) : headerField));
				}
			}
			i++;
			header = conn.getHeaderFieldKey(i);
		}
		
		return list;
	}

	/**
	 * Only the user id and password become empty when absent; field names keep their defaults,
	 * while the URLs and formData become null.
	 */
	public void init(Map<String, Object> config) throws Exception {
		if (config == null)
			throw new IllegalArgumentException("config cannot be null"); //$NON-NLS-1$

		userIdValue = (String) config.get(KEY_USERID);
		userIdValue = (userIdValue != null) ? userIdValue.trim() : ""; //$NON-NLS-1$

		passwordValue = (String) config.get(KEY_PASSWORD);
		passwordValue = (passwordValue != null) ? passwordValue.trim() : ""; //$NON-NLS-1$

		String useridAttrName = (String) config.get(KEY_USERID_ATTRIBUTE_NAME);
		if (useridAttrName != null) {
			userIdAttrName = useridAttrName.trim();
		}

		String passwordAttrName = (String) config.get(KEY_PASSWORD_ATTRIBUTE_NAME);
		if (passwordAttrName != null) {
			this.passwordAttrName = passwordAttrName.trim();
		}

		loginUrl = (String) config.get(KEY_LOGIN_URL);
		if (loginUrl != null) {
			loginUrl = loginUrl.trim();
		}

		logoutUrl = (String) config.get(KEY_LOGOUT_URL);
		if (logoutUrl != null) {
			logoutUrl = logoutUrl.trim();
		}

		// Extra parameters/data
		formData = (String) config.get(KEY_FORM_DATA);
		if (formData != null) {
			formData = formData.trim();
			if (isDebug){
				log.debug("formData: " + formData);
			}
		}
	}

	private void addUserAgentHeader(URLConnection conn){
		conn.setRequestProperty("User-agent", "MashupHub/1.0");
	}
}
