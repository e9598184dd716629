package com.ibm.mashuphub.core.extension;

import java.util.Locale;

/**
 * What every collection call gets.
 */
public interface ICollectionContext {

	public String getCategory();

	public Locale getLocale();

	/** Returns the collection path of the request, such as <code>feeds.csv</code>. */
	public String getFullCollectionPath();

	/** Answers the request with an error. */
	public void reportError(int code, String message);

	/** Lets the catalog do the action itself. */
	public void delegateAction() throws CollectionException;
}
