package com.ibm.mashuphub.core.runtime;

import java.util.Locale;

/**
 * Objects the platform shares with plug-ins outside a request.
 */
public final class PlatformObjects {

	private PlatformObjects() {
	}

	/**
	 * Returns the locale of the server.
	 * @return the default locale.
	 */
	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
