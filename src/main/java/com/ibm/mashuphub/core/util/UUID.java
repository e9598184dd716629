package com.ibm.mashuphub.core.util;

/**
 * Makes unique ids.
 */
public final class UUID {

	private UUID() {
	}

	/**
	 * Returns a new random UUID in its 36-character text form.
	 */
	public static String getUUID() {
		return java.util.UUID.randomUUID().toString();
	}
}
