package com.ibm.mashuphub.core;

/**
 * An unchecked exception thrown by the plug-in framework or a plug-in, with the error code the
 * hub sends to the client (0 when none is given).
 */
public class CoreRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public CoreRuntimeException(String message) {
		this(0, message, null);
	}

	public CoreRuntimeException(Throwable cause) {
		super(cause);
		this.code = 0;
	}

	public CoreRuntimeException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public CoreRuntimeException(int code, String message) {
		this(code, message, null);
	}

	public CoreRuntimeException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Returns the error code.
	 */
	public int getCode() {
		return code;
	}
}
