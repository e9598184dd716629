package com.ibm.mashuphub.core.extension;

/**
 * An unchecked failure of a plug-in extension.
 */
public class GeneratorRuntimeException extends RuntimeException {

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
}
