/*
 * Opens unauthenticated HTTP connections through the proxy lookup in Util and adds a fixed
 * User-agent header. init ignores its map and the class keeps no state, so its methods can be
 * called in any order.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens plain HTTP connections (through the configured proxy), without authentication.
 */
public class HttpNoAuthCredential implements IHttpNoAuthCredential {

	@Override
	public void init(Map config) throws CredentialServiceException {
	}

	@Override
	public int getSecretType() {
		return ICredentialService.SECRET_TYPE_NO_SECRET_DATA;
	}

	@Override
	public HttpURLConnection getHttpURLConnection(String url) throws IOException {
		// The string is trimmed before parsing, so leading or trailing spaces are allowed. A
		// malformed URL throws MalformedURLException, which is an IOException.
		return getHttpURLConnection(new URL(url.trim()));
	}

	@Override
	public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		// A connection that is not an HttpURLConnection fails here with ClassCastException.
		HttpURLConnection conn = (HttpURLConnection) Util.getURLConnectionByProxy(url);
		conn.setRequestProperty("User-agent", "MashupHub/1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		return conn;
	}
}
