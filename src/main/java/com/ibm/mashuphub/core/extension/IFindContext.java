package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.atom.document.FeedDocument;

/**
 * The context of a search.
 */
public interface IFindContext extends ICollectionContext {

	public String getSearchTerms();

	public String getSearchType();

	public int getSelectFrom();

	public int getSelectTo();

	public int getScrollTo();

	public String getSorting();

	public boolean isAscending();

	public FeedDocument getFeedDocument();

	/** Tells the catalog that the result holds an entry at this offset. */
	public void reportPresentEntry(int offset);
}
