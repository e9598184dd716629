package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.CoreRuntimeException;

/**
 * An unchecked failure of a plug-in extension, with the error code the hub sends to the client.
 */
public class EditorRuntimeException extends CoreRuntimeException {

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

	public EditorRuntimeException(int code, String message) {
		super(code, message);
	}

	public EditorRuntimeException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}
}
