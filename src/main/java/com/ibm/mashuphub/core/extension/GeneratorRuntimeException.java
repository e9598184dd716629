package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.CoreRuntimeException;

/**
 * An unchecked failure of a plug-in extension, with the error code the hub sends to the client.
 */
public class GeneratorRuntimeException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public GeneratorRuntimeException(String message) {
		super(message);
	}

	public GeneratorRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public GeneratorRuntimeException(Throwable cause) {
		super(cause);
	}

	public GeneratorRuntimeException(int code, String message) {
		super(code, message);
	}

	public GeneratorRuntimeException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}
}
