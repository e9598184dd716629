package com.ibm.mashuphub.util;

/**
 * Thrown by HttpClient when a request cannot be sent or its response cannot be read.
 */
public class HttpClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpClientException(String message) {
		super(message);
	}

	public HttpClientException(Throwable t) {
		super(t);
	}

	public HttpClientException(String message, Throwable t) {
		super(message, t);
	}
}
