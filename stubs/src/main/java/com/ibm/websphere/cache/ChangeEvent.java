// Stand-in for the WebSphere dynamic cache (host API): one changed cache entry.
package com.ibm.websphere.cache;

import java.util.EventObject;

public class ChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final Object id;
	private final Object value;

	public ChangeEvent(Object source, Object id, Object value) {
		super(source);
		this.id = id;
		this.value = value;
	}

	public Object getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}
}
