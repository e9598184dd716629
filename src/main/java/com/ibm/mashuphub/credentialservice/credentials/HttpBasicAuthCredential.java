package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.security.auth.IAuthenticator;
import com.ibm.mashuphub.security.auth.basic.HttpBasicAuthenticator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections that send the slot's user and password as HTTP Basic authorization.
 */
public class HttpBasicAuthCredential extends UserPasswordPassiveCredential implements IHttpBasicAuthCredential {

	@Override
	public HttpURLConnection getAuthenticatedConnection(String url) throws IOException {
		return connect(new HttpBasicAuthenticator(), url);
	}

	@Override
	public HttpURLConnection getAuthenticatedConnection(URL url) throws IOException {
		return getAuthenticatedConnection(url.toExternalForm());
	}

	/**
	 * Sets the authenticator up with the slot's user and password and opens the url through it.
	 */
	HttpURLConnection connect(IAuthenticator authenticator, String url) throws IOException {
		try {
			authenticator.init(authenticatorConfig());
			return (HttpURLConnection) authenticator.getURLConnection(url);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
