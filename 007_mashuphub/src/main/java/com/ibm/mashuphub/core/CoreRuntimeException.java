package com.ibm.mashuphub.core;

/**
 * An unchecked exception thrown by the plug-in framework.
 */
public class CoreRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CoreRuntimeException(String message) {
		super(message);
	}

	public CoreRuntimeException(Throwable cause) {
		super(cause);
	}

	public CoreRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
