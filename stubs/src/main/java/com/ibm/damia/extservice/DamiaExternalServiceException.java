/*
 * Stand-in for the mashup engine's (Damia) exception of an outside service that a mashup reads:
 * its message, the engine's message key, and whether the error ends the whole mashup (fatal).
 */
package com.ibm.damia.extservice;

public class DamiaExternalServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final boolean fatal;

	public DamiaExternalServiceException(String message) {
		this(null, message, false);
	}

	public DamiaExternalServiceException(String message, boolean fatal) {
		this(null, message, fatal);
	}

	public DamiaExternalServiceException(String messageKey, String message, boolean fatal) {
		super(message);
		this.messageKey = messageKey;
		this.fatal = fatal;
	}

	public DamiaExternalServiceException(Throwable cause, String message) {
		super(message, cause);
		this.messageKey = null;
		this.fatal = false;
	}

	public boolean isFatal() {
		return fatal;
	}

	/** @return the engine's key of the message, or null. */
	public String getMashupMessageKey() {
		return messageKey;
	}
}
