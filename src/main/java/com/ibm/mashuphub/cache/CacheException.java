package com.ibm.mashuphub.cache;

/**
 * A cache that cannot be reached or used.
 */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}
}
