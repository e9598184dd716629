package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.Repository;

/**
 * Makes the repository client's queries and item finders.
 */
public class IICEHelper {

	/** A query of folders and content items. */
	public Query createContentQueryFor(Repository repository) {
		return createContentQueryFor(repository, true, true);
	}

	/**
	 * @param folders whether the query returns folders
	 * @param contents whether the query returns content items
	 */
	public Query createContentQueryFor(Repository repository, boolean folders, boolean contents) {
		return new Query(repository, folders, contents);
	}

	public ItemFinder createItemFinderFor(Repository repository) {
		return new ItemFinder(repository);
	}
}
