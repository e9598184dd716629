package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.mashuphub.plugin.mashuppage.utils.MashupPageMessage;

/**
 * A mashup page that fails validation; the id names the message (CDHFDnnnnE).
 */
public class MashupPageValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String id;

	public MashupPageValidationException(String id) {
		super(id);
		this.id = id;
	}

	public MashupPageValidationException(String id, Throwable t) {
		super(id, t);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getMessage() {
		return id + ":" + MashupPageMessage.getString(id); //$NON-NLS-1$
	}
}
