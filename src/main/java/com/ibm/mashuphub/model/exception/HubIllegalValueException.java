package com.ibm.mashuphub.model.exception;

/**
 * A value, such as a request parameter, that is missing or not allowed.
 */
public class HubIllegalValueException extends HubException {
	private static final long serialVersionUID = 1L;

	public HubIllegalValueException(String message) {
		super(message);
	}
}
