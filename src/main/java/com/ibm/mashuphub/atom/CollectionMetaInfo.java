/*
 * Holds a catalog collection's request name, title and search types exactly as the constructor
 * receives them. It answers categories with none and sortings with five fixed column names.
 */
package com.ibm.mashuphub.atom;

import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.core.extension.OSearchConstants;

/**
 * The name, title and search types of a catalog collection.
 */
public class CollectionMetaInfo implements ICollectionMetaInfo {

	/** the search types every catalog collection offers */
	public static final String[] SEARCH_TYPES = { OSearchConstants.SEARCH_TYPE_TOP, OSearchConstants.SEARCH_TYPE_TAG,
			OSearchConstants.SEARCH_TYPE_DISCUSSED, OSearchConstants.SEARCH_TYPE_POPULAR, OSearchConstants.SEARCH_TYPE_RECENT,
			OSearchConstants.SEARCH_TYPE_ALL, OSearchConstants.SEARCH_TYPE_FAVORITES, OSearchConstants.SEARCH_TYPE_CATEGORY,
			OSearchConstants.SEARCH_TYPE_USER };

	private final String requestName;
	private final String title;
	/**
	 * The array is stored and returned without copying, so changes a caller makes to it show up
	 * here.
	 */
	private final String[] searchTypes;

	public CollectionMetaInfo(String requestName, String title, String[] searchTypes) {
		this.requestName = requestName;
		this.title = title;
		this.searchTypes = searchTypes;
	}

	public String[] getCategories() {
		// Each call builds a new empty array, so no collection lists categories.
		return new String[0];
	}

	public String getRequestName() {
		return requestName;
	}

	public String getTitle() {
		return title;
	}

	public String[] getSearchTypes() {
		return searchTypes;
	}

	public String[] getSortings() {
		// Each call returns a new array, so a caller may change it without affecting later calls.
		return new String[] { "name", "rating", "hits", "timestamp", "numcomments" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
