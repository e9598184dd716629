package com.ibm.mashuphub.core.extension;

/**
 * Thrown by a plug-in extension when it cannot do what the hub asked.
 */
public class GeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneratorException(String message) {
		super(message);
	}

	public GeneratorException(String message, Throwable cause) {
		super(message, cause);
	}

	public GeneratorException(Throwable cause) {
		super(cause);
	}
}
