package com.ibm.mashuphub.core.extension;

/**
 * An unchecked failure of a plug-in extension.
 */
public class EditorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EditorRuntimeException(String message) {
		super(message);
	}

	public EditorRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public EditorRuntimeException(Throwable cause) {
		super(cause);
	}
}
