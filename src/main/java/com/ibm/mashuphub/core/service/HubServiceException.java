package com.ibm.mashuphub.core.service;

/**
 * A hub service could not be set up or shut down.
 */
public class HubServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubServiceException(String message) {
		super(message);
	}

	public HubServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
