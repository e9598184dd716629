/*
 * A credential type that opens HTTP connections without authentication, from a URL given as a
 * string or as a URL.
 */
package com.ibm.mashuphub.core.service.credentialservice.credentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections without authentication.
 */
public interface IHttpNoAuthCredential extends ICredential {

	public HttpURLConnection getHttpURLConnection(String url) throws IOException;

	public HttpURLConnection getHttpURLConnection(URL url) throws IOException;
}
