package com.ibm.mashuphub.core.extension;

/**
 * Thrown by a generator when it cannot make the feed, with the plug-in's error code (0 when none
 * is given).
 */
public class GeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public GeneratorException(String message) {
		this(0, message, null);
	}

	public GeneratorException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public GeneratorException(Throwable cause) {
		super(cause);
		this.code = 0;
	}

	public GeneratorException(int code) {
		this(code, null, null);
	}

	public GeneratorException(int code, String message) {
		this(code, message, null);
	}

	public GeneratorException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public GeneratorException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Returns the plug-in's error code.
	 */
	public int getCode() {
		return code;
	}
}
