/*
 * Stand-in for the mashup engine's (Damia) checked exception: an engine message id and its text.
 */
package com.ibm.damia;

import java.util.Locale;

public class DamiaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String msgId;

	public DamiaException(String msgId, String message) {
		super(message);
		this.msgId = msgId;
	}

	public DamiaException(String msgId, String message, Throwable cause) {
		super(message, cause);
		this.msgId = msgId;
	}

	/** @return the engine's id of the message, or null */
	public String getMsgId() {
		return msgId;
	}

	/** The engine's messages are not translated: the text is the same in every locale. */
	public String getLocalizedMessage(Locale locale) {
		return getMessage();
	}
}
