package com.ibm.mashuphub.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the session cookies of outside servers (a mashup server the hub deploys to or imports
 * into), by domain (host:port) and user, so that later calls of the same user reuse that session.
 */
public class ExternalSessionStore {

	private static final Map<String, String> cookies = new HashMap<String, String>();

	private static String key(String domain, String username) {
		return domain + "|" + username; //$NON-NLS-1$
	}

	/**
	 * Stores the cookies taken from the client (or from a login) for the domain and user and
	 * returns them as the value of the Cookie header to send to that domain.
	 */
	public static synchronized String processProxyCookie(String domain, String username, String cookieHeader) {
		if (cookieHeader == null || cookieHeader.trim().length() == 0) {
			return ""; //$NON-NLS-1$
		}
		String value = cookieHeader.trim();
		cookies.put(key(domain, username), value);
		return value;
	}

	/**
	 * @return the cookies stored for the domain and user, or "" when there are none.
	 */
	public static synchronized String get(String domain, String username) {
		String value = cookies.get(key(domain, username));
		return value == null ? "" : value; //$NON-NLS-1$
	}
}
