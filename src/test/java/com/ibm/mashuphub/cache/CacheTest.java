package com.ibm.mashuphub.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The feed cache as the generators use it: content kept for its lifetime, dropped when an entry
 * it depends on changes.
 */
class CacheTest {

	@Test
	void feedServedUntilLifetimeEndsAndDroppedWhenDependencyChanges() throws Exception {
		Cache cache = CacheManager.getInstance().getDefaultCache();
		byte[] feed = "<feed/>".getBytes("UTF-8");

		cache.put("7_a_ep_rp_r_", feed, 1, new String[] { "7" });
		assertArrayEquals(feed, cache.get("7_a_ep_rp_r_", 1));
		Thread.sleep(1100);
		assertNull(cache.get("7_a_ep_rp_r_", 1));

		cache.put("7_a_ep_rp_r_", feed, 60, new String[] { "7" });
		cache.put("http://localhost/other", feed, 60);
		cache.remove("7");
		assertNull(cache.get("7_a_ep_rp_r_", 60));
		assertArrayEquals(feed, cache.get("http://localhost/other", 60));
	}
}
