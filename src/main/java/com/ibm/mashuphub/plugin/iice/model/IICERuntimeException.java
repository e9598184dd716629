package com.ibm.mashuphub.plugin.iice.model;

/**
 * A failure of the content repository plug-in, with its error code (the CDHFD<code>E message of
 * the plug-in's bundle).
 */
public class IICERuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public IICERuntimeException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
