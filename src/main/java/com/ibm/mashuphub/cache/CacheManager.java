package com.ibm.mashuphub.cache;

/**
 * Hands out the hub's feed cache (one per application, kept in memory).
 */
public class CacheManager {

	private static CacheManager instance = null;

	private final Cache defaultCache = new Cache();

	/**
	 * @return the single cache manager.
	 */
	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	/**
	 * @return the cache of generated feeds and fetched content.
	 */
	public Cache getDefaultCache() throws CacheException {
		return defaultCache;
	}
}
