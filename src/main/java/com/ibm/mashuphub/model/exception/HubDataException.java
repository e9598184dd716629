package com.ibm.mashuphub.model.exception;

/**
 * An error while reading or writing the data of an entry.
 */
public class HubDataException extends HubException {
	private static final long serialVersionUID = 1L;

	public HubDataException(String message) {
		super(message);
	}
}
