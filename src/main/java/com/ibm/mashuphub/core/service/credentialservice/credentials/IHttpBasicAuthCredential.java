package com.ibm.mashuphub.core.service.credentialservice.credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections that log in with HTTP Basic authentication.
 */
public interface IHttpBasicAuthCredential extends IUserPasswordCredential {

	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException;

	public HttpURLConnection getAuthenticatedConnection(URL url) throws IOException;
}
