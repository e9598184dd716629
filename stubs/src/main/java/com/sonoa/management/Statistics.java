/*
 * Stand-in for the feed control module (FCM) client library: the rate-limit statistics of a feed.
 */
package com.sonoa.management;

public class Statistics {

	private final String feedId;
	private final int rateLimit;

	public Statistics(String feedId, int rateLimit) {
		this.feedId = feedId;
		this.rateLimit = rateLimit;
	}

	public String getFeedId() {
		return feedId;
	}

	public int getRateLimit() {
		return rateLimit;
	}

	/** @return the requests counted; no feed traffic passes through the stand-in. */
	public long getRequestCount() {
		return 0;
	}
}
