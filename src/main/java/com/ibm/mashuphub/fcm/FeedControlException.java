package com.ibm.mashuphub.fcm;

import java.util.Locale;

/**
 * An operation on the feed control module (FCM) failed: the FCM client reported an error, or
 * the request was not one the FCM supports.
 */
public class FeedControlException extends Exception {

	private static final long serialVersionUID = 1L;

	public FeedControlException(String message) {
		super(message);
	}

	public FeedControlException(String message, Throwable cause) {
		super(message, cause);
	}

	public FeedControlException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * @return the message to show to a user of the given locale.
	 */
	public String getLocalizedMessage(Locale locale) {
		return getLocalizedMessage();
	}
}
