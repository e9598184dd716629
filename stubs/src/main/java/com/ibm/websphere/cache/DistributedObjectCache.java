// Stand-in for the WebSphere dynamic cache (host API): a distributed map of one cache region.
// Outside WebSphere no region exists (DynamicCacheAccessor.isCachingEnabled() is false); this
// local map only lets the hub's code compile and run.
package com.ibm.websphere.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedObjectCache extends ConcurrentHashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public void enableListener(boolean enable) {
	}

	public void setDRSBootstrap(boolean bootstrap) {
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Object put(Object key, Object value) {
		Object old = super.put(key, value);
		for (ChangeListener l : listeners)
			l.cacheEntryChanged(new ChangeEvent(this, key, value));
		return old;
	}
}
