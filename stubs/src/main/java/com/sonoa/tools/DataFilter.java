/*
 * Stand-in for the feed control module (FCM) client library: a data filter of a domain. A global
 * filter replaces a text (getFilter) with getReplaceValue; an element filter masks the element
 * named by getFilter with getElementValue.
 */
package com.sonoa.tools;

public class DataFilter {

	public enum FILTER_TYPE {
		GLOBAL, ELEMENT
	}

	final String id;
	private final FILTER_TYPE filterType;
	private final Domain.FeedType feedType;
	private final String filter;
	private final String value;

	DataFilter(String id, FILTER_TYPE filterType, Domain.FeedType feedType, String filter, String value,
			boolean maskAllAttributes) {
		this.id = id;
		this.filterType = filterType;
		this.feedType = feedType;
		this.filter = filter;
		this.value = value;
	}

	public FILTER_TYPE getFilterType() {
		return filterType;
	}

	public Domain.FeedType getFeedType() {
		return feedType;
	}

	public String getFilter() {
		return filter;
	}

	public String getReplaceValue() {
		return filterType == FILTER_TYPE.GLOBAL ? value : null;
	}

	public String getElementValue() {
		return filterType == FILTER_TYPE.ELEMENT ? value : null;
	}
}
