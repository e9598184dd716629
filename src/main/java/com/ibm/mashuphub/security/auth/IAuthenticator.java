package com.ibm.mashuphub.security.auth;

import java.net.URLConnection;
import java.util.Map;

/**
 * Logs in to an outside HTTP server on behalf of a feed and opens connections there.
 */
public interface IAuthenticator {

	/**
	 * Sets the authenticator up; the keys are those of the implementation (userid, password and
	 * its own).
	 */
	public void init(Map<String, Object> config) throws Exception;

	/**
	 * @return the display name of the authenticator.
	 */
	public String getName();

	/**
	 * @return the authentication method (basic, form, ntlm).
	 */
	public String getAuthMethod();

	/**
	 * @return a connection to the url that carries the authentication.
	 */
	public URLConnection getURLConnection(String url) throws Exception;
}
