package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;

/**
 * A failure of a mashup action. The message id is a key of the mashup bundle, whose text
 * (with the argument, if any) is the localized message.
 */
public class MashupException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String msgId;

	private final String arg;

	public MashupException(String msgId) {
		this(msgId, null, null);
	}

	public MashupException(String msgId, Throwable cause) {
		this(msgId, null, cause);
	}

	public MashupException(String msgId, String arg) {
		this(msgId, arg, null);
	}

	public MashupException(String msgId, String msg, Throwable cause) {
		super(msg != null ? msg : msgId, cause);
		this.msgId = msgId;
		this.arg = msg;
	}

	public String getMsgId() {
		return msgId;
	}

	/**
	 * @return the text of the message id from the mashup bundle, with the argument filled in
	 */
	@Override
	public String getLocalizedMessage() {
		return arg != null ? MashupMessages.getString(msgId, arg) : MashupMessages.getString(msgId);
	}
}
