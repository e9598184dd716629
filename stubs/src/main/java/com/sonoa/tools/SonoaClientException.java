/*
 * Stand-in for the feed control module (FCM) client library, which no registry serves: an error
 * reported by the FCM client.
 */
package com.sonoa.tools;

public class SonoaClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public SonoaClientException(String message) {
		super(message);
	}
}
