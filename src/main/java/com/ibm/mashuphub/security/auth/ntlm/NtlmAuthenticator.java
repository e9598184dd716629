package com.ibm.mashuphub.security.auth.ntlm;

import com.ibm.mashuphub.helper.HttpClientURLConnection;
import com.ibm.mashuphub.security.auth.IAuthenticator;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * Implementation of NTLM Authentication as defined in
 * {@link com.ibm.mashuphub.security.auth.IAuthenticator}. A http GET request
 * with the provided URL and NTLM credentials is used to create a
 * URLConnection.
 * </p>
 * 
 */

public class NtlmAuthenticator implements IAuthenticator {
	/**
	 * The debug flag is read once when the class loads, so later log level changes do not affect
	 * the debug output below.
	 */
	private static final Log log = LogFactory.getLog(NtlmAuthenticator.class);
	private static final boolean isDebug = log.isDebugEnabled();

	/**
	 * Credential key name for user id. Configuration parameter
	 */
	public static final String KEY_USERID = "userid";
	/**
	 * Credential key name for password. Configuration parameter
	 */
	public static final String KEY_PASSWORD = "password";

	/**
	 * NTLM Domain name. Configuration parameter
	 */
	public static final String KEY_NTLM_DOMAIN = "ntlmDomain";

	private static final String AUTH_NAME = "NTLM Authenticator";
	private static final String METHOD_NAME = "ntlm";

	protected static final int DEFAULT_NTLM_PORT = 80;
	protected static final String DEFAULT_NTLM_PROTOCOL = "http";

	public String getAuthMethod() {
		return METHOD_NAME;
	}

	public String getName() {
		return AUTH_NAME;
	}

	/**
	 * Obtain a URLConnection using http GET request. HttpComponents (4.x) is required by this class.
	 * 
	 * @param url -
	 *            URL to create the http GET request and URLConnection.
	 * @return URLConnection that has been authenticated and based on service URL.
	 */
	public URLConnection getURLConnection(String url) throws Exception {
		//remove the leading and trailing blanks
		HttpURLConnection conn = null;
		if (url != null) {
			url = url.trim();
		}

		// A null url reaches the URI constructor and fails there. A relative URI fails in toURL
		// because it has no scheme.
		URI uri = new URI(url);
		URL src = uri.toURL();

		if (isDebug) {
			log.debug("Begin NTLM authentication");
		}

		try {
			// Probe for HttpComponents first, so a missing library is logged with a clear message
			// and rethrown as ClassNotFoundException instead of failing later when the client is
			// created.
			Class.forName("org.apache.http.impl.client.DefaultHttpClient");
			Class.forName("org.apache.http.protocol.BasicHttpContext");
		} catch (ClassNotFoundException cnfe) {
			log.error(
					"Error loading classes required by NTLM authentication. Please contact administrator to set up the libraries required for NTLM authentication",
					cnfe);
			throw cnfe;
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		//for NTCredentials the workstation which the authentication request is originating is not needed.
		NTCredentials ntCreds = new NTCredentials(userIdValue, passwordValue, "", ntlmDomain);

		String host = src.getHost();
		int port = src.getPort();
		// URL.getPort returns -1 when the URL has no explicit port: the scheme's own port is used.
		if (port == -1) {
			port = src.getDefaultPort() == -1 ? DEFAULT_NTLM_PORT : src.getDefaultPort();
		}
		// These credentials are offered only to the target host and port.
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(host, port), ntCreds);
		String protocol = src.getProtocol();
		if (protocol != null) {
			protocol = protocol.toLowerCase();
		} else {
			protocol = DEFAULT_NTLM_PROTOCOL;
		}

		HttpHost target = new HttpHost(host, port, protocol);
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpget = new HttpGet(src.toExternalForm());

		HttpResponse response = httpclient.execute(target, httpget, localContext);
		if (isDebug) {
			log.debug("Status:" + response.getStatusLine());
		}
		HttpEntity entity = response.getEntity();

		if (isDebug) {
			// This is the user token HttpClient stored in the local context for this exchange. It
			// is read only for logging.
			Object userToken = localContext.getAttribute("http.user-token");
			log.debug("User Token: " + userToken);
		}

		// The response body and status code are wrapped whatever the status, so an NTLM failure
		// such as 401 comes back as a connection, not as an exception.
		conn = new HttpClientURLConnection(new URL(url), entity.getContent(), response.getStatusLine().getStatusCode());

		if (isDebug) {
			log.debug("End NTLM authentication");
		}

		addUserAgentHeader(conn);
		return conn;

	}

	/**
	 * Set the request property User-agent
	 * @param conn
	 */
	private void addUserAgentHeader(URLConnection conn) {
		conn.setRequestProperty("User-agent", "MashupHub/1.0");
	}

	/**
	 * If init finds no userid or password key, it sets these fields to null. A missing ntlmDomain
	 * key leaves the earlier domain value in place.
	 */
	protected String userIdValue = "";
	protected String passwordValue = "";
	protected String ntlmDomain = "";

	public void init(Map<String, Object> config) throws Exception {
		if (config == null) {
			throw new IllegalArgumentException("config cannot be null");
		}

		userIdValue = (String) config.get(KEY_USERID);
		if (userIdValue != null) {
			userIdValue = userIdValue.trim();
		}

		passwordValue = (String) config.get(KEY_PASSWORD);
		if (passwordValue != null) {
			passwordValue = passwordValue.trim();
		}

		// This local shadows the field, so the field changes only when the key is present.
		String ntlmDomain = (String) config.get(KEY_NTLM_DOMAIN);
		if (ntlmDomain != null) {
			this.ntlmDomain = ntlmDomain.trim();
		}

	}

}
