/*
 * Extends the Basic-auth credential to log in through an HTML form. init keeps the whole config
 * map, and authenticatorConfig adds the form's user and password field names, login and logout
 * URLs and form data to the user and password the superclass supplies. Every connection and logout
 * goes through one authenticator instance held for the life of this object.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.security.auth.form.HttpFormBasedAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Logs in through an HTML form with the slot's user and password; the connections it opens carry
 * the session's cookies until {@link #logout()}.
 */
public class HttpFormBasedAuthCredential extends HttpBasicAuthCredential implements IHttpFormBasedAuthCredential {

	/**
	 * Unlike the superclass, which builds a new authenticator per call, this one instance is
	 * reused, and connect runs its init again with fresh settings on every call.
	 */
	private final HttpFormBasedAuthenticator authenticator = new HttpFormBasedAuthenticator();
	private Map config;

	@Override
	public void init(Map config) throws CredentialServiceException {
		super.init(config);
		// Set only after super.init succeeds, so a null or secret-less map throws before config is
		// stored.
		this.config = config;
	}

	@Override
	protected Map<String, Object> authenticatorConfig() {
		Map<String, Object> settings = super.authenticatorConfig();
		// A key missing from the config map is passed on to the authenticator as a null value.
		settings.put(HttpFormBasedAuthenticator.KEY_USERID_ATTRIBUTE_NAME, config.get(USER_ID_ATTRIBUTE_KEY));
		settings.put(HttpFormBasedAuthenticator.KEY_PASSWORD_ATTRIBUTE_NAME, config.get(PASSWORD_ATTRIBUTE_KEY));
		settings.put(HttpFormBasedAuthenticator.KEY_LOGIN_URL, config.get(LOGIN_URL_KEY));
		settings.put(HttpFormBasedAuthenticator.KEY_LOGOUT_URL, config.get(LOGOUT_URL_KEY));
		settings.put(HttpFormBasedAuthenticator.KEY_FORM_DATA, config.get(FORM_DATA_KEY));
		return settings;
	}

	@Override
	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException {
		return connect(authenticator, url);
	}

	@Override
	public void logout() throws IOException {
		authenticator.logout();
	}
}
