package com.ibm.mashuphub.core.model.impl;

import com.ibm.mashuphub.model.dataobject.Resource;

/**
 * The resources an {@link EntryImpl} creates.
 */
public class ResourceImpl extends Resource {

	private static final long serialVersionUID = 1L;

	/**
	 * @param useTmpTable <code>true</code> to read and write the edit session's copy.
	 */
	public ResourceImpl(boolean useTmpTable) {
		super(useTmpTable);
	}
}
