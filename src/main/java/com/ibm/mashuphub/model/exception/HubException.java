package com.ibm.mashuphub.model.exception;

/**
 * An error of the hub, with an optional numeric code that the controllers pass to the client.
 */
public class HubException extends Exception {
	private static final long serialVersionUID = 1L;

	/** code of an error that has no code of its own */
	public static final int NO_CODE = 0;

	private final int code;

	public HubException(String message) {
		this(message, NO_CODE);
	}

	public HubException(int code) {
		super("Error " + code); //$NON-NLS-1$
		this.code = code;
	}

	public HubException(String message, int code) {
		super(message);
		this.code = code;
	}

	public HubException(Throwable cause) {
		super(cause);
		this.code = cause instanceof HubException ? ((HubException) cause).getCode() : NO_CODE;
	}

	public HubException(String message, Throwable cause) {
		super(message, cause);
		this.code = NO_CODE;
	}

	public HubException(int code, Throwable cause) {
		super("Error " + code + ": " + cause, cause); //$NON-NLS-1$ //$NON-NLS-2$
		this.code = code;
	}

	/**
	 * @return the error code, 0 when none was given
	 */
	public int getCode() {
		return code;
	}
}
