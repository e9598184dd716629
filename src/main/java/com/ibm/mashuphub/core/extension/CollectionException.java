package com.ibm.mashuphub.core.extension;

/**
 * Thrown by a plug-in extension when it cannot do what the hub asked.
 */
public class CollectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CollectionException(String message) {
		super(message);
	}

	public CollectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public CollectionException(Throwable cause) {
		super(cause);
	}
}
