// Stand-in for the WebSphere dynamic cache (host API): listener for changed cache entries.
package com.ibm.websphere.cache;

public interface ChangeListener {
	public void cacheEntryChanged(ChangeEvent event);
}
