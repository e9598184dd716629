// Stand-in for the WebSphere dynamic cache (host API): outside WebSphere caching is never enabled.
package com.ibm.websphere.cache;

public class DynamicCacheAccessor {
	public static boolean isCachingEnabled() {
		return false;
	}
}
