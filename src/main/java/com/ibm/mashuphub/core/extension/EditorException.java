package com.ibm.mashuphub.core.extension;

/**
 * Thrown by a plug-in extension when it cannot do what the hub asked.
 */
public class EditorException extends Exception {

	private static final long serialVersionUID = 1L;

	public EditorException(String message) {
		super(message);
	}

	public EditorException(String message, Throwable cause) {
		super(message, cause);
	}

	public EditorException(Throwable cause) {
		super(cause);
	}
}
