package com.ibm.mashuphub.core.atom;

import com.ibm.mashuphub.atom.CommonMetaInfoCollectionPlugin;

/**
 * The root collection of the catalog ("all"): the common meta information of every entry.
 */
public class BaseCollection extends CommonMetaInfoCollectionPlugin {

	public BaseCollection(String name) {
		super(name, name);
	}
}
