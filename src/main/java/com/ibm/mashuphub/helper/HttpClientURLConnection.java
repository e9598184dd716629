package com.ibm.mashuphub.helper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An answer already received by an HTTP client library (status and body), handed on as an
 * {@link HttpURLConnection}.
 */
public class HttpClientURLConnection extends HttpURLConnection {

	private final InputStream content;

	/**
	 * @param url the url that was requested.
	 * @param content the body of the answer.
	 * @param status the HTTP status code of the answer.
	 */
	public HttpClientURLConnection(URL url, InputStream content, int status) {
		super(url);
		this.content = content;
		this.responseCode = status;
	}

	@Override
	public InputStream getInputStream() {
		return content;
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean usingProxy() {
		return false;
	}
}
