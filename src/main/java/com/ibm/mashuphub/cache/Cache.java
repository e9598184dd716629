package com.ibm.mashuphub.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Content (bytes) kept under a key for a time to live, in seconds. Content may depend on ids (an
 * entry's object id): removing an id drops the content stored under that key and all content that
 * depends on it.
 */
public class Cache {

	private static class Item {
		final byte[] data;
		final long stored = System.currentTimeMillis();
		final long expires;
		final String[] dependencies;

		Item(byte[] data, int timeToLive, String[] dependencies) {
			this.data = data;
			this.expires = stored + timeToLive * 1000L;
			this.dependencies = dependencies;
		}
	}

	private final Map<String, Item> items = new HashMap<String, Item>();

	/** keys of the content stored with each dependency id */
	private final Map<String, Set<String>> dependents = new HashMap<String, Set<String>>();

	/**
	 * @param key the key the content was stored under.
	 * @param lifetime the longest age, in seconds, the caller accepts.
	 * @return the content, or null if there is none, its time to live has passed or it is older
	 *         than lifetime
	 */
	public synchronized byte[] get(String key, int lifetime) {
		Item item = items.get(key);
		if (item == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (now >= item.expires) {
			drop(key);
			return null;
		}
		if (now - item.stored >= lifetime * 1000L) {
			return null;
		}
		return item.data;
	}

	/**
	 * Stores the content for timeToLive seconds; nothing is stored for a time to live of 0 or less.
	 */
	public void put(String key, byte[] data, int timeToLive) {
		put(key, data, timeToLive, null);
	}

	/**
	 * Stores the content for timeToLive seconds, to be dropped as well when one of the dependency
	 * ids is removed; nothing is stored for a time to live of 0 or less.
	 */
	public synchronized void put(String key, byte[] data, int timeToLive, String[] dependencies) {
		drop(key);
		if (timeToLive <= 0 || data == null) {
			return;
		}
		items.put(key, new Item(data, timeToLive, dependencies));
		if (dependencies != null) {
			for (String id : dependencies) {
				Set<String> keys = dependents.get(id);
				if (keys == null) {
					keys = new HashSet<String>();
					dependents.put(id, keys);
				}
				keys.add(key);
			}
		}
	}

	/**
	 * Drops the content stored under the key and all content depending on it as an id.
	 */
	public synchronized void remove(String key) throws CacheException {
		drop(key);
		Set<String> keys = dependents.remove(key);
		if (keys != null) {
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				drop(it.next());
			}
		}
	}

	private void drop(String key) {
		Item item = items.remove(key);
		if (item != null && item.dependencies != null) {
			for (String id : item.dependencies) {
				Set<String> keys = dependents.get(id);
				if (keys != null) {
					keys.remove(key);
					if (keys.isEmpty()) {
						dependents.remove(id);
					}
				}
			}
		}
	}
}
