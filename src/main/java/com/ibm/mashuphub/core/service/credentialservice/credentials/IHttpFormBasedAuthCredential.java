package com.ibm.mashuphub.core.service.credentialservice.credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections after a login through an HTML form; the session lasts until
 * {@link #logout()}.
 */
public interface IHttpFormBasedAuthCredential extends IUserPasswordCredential {

	/** Name of the form field for the user id. */
	public static final String USER_ID_ATTRIBUTE_KEY = "USER_ID_ATTRIBUTE_KEY";
	/** Name of the form field for the password. */
	public static final String PASSWORD_ATTRIBUTE_KEY = "PASSWORD_ATTRIBUTE_KEY";
	/** URL the login form posts to. */
	public static final String LOGIN_URL_KEY = "LOGIN_URL_KEY";
	/** URL that ends the session. */
	public static final String LOGOUT_URL_KEY = "LOGOUT_URL_KEY";
	/** Further form fields, as name=value pairs joined by &amp;. */
	public static final String FORM_DATA_KEY = "FORM_DATA_KEY";

	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException;

	public HttpURLConnection getAuthenticatedConnection(URL url) throws IOException;

	public void logout() throws IOException;
}
