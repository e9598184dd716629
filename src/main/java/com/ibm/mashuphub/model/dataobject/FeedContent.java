package com.ibm.mashuphub.model.dataobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The feed a generator plug-in returns: its bytes, mime type, extra response headers and how
 * long it may be cached.
 */
public class FeedContent implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_MIME_TYPE = "application/atom+xml"; //$NON-NLS-1$

	private byte[] feed;
	private String mimeType;
	private int timeToLive;
	private Map<String, String> headers = new HashMap<String, String>();

	public FeedContent(byte[] feed) {
		this(feed, DEFAULT_MIME_TYPE, -1);
	}

	public FeedContent(byte[] feed, int timeToLive) {
		this(feed, DEFAULT_MIME_TYPE, timeToLive);
	}

	public FeedContent(byte[] feed, String mimeType, int timeToLive) {
		this.feed = feed;
		this.mimeType = mimeType;
		this.timeToLive = timeToLive;
	}

	/**
	 * Passes on the answer of a remote service: its headers, body and content type. The status
	 * is not kept; the hub answers with its own.
	 */
	public FeedContent(int statusCode, String statusMessage, Map<String, String> headers, byte[] feed,
			String mimeType, int timeToLive) {
		this(feed, mimeType, timeToLive);
		if (headers != null) {
			this.headers.putAll(headers);
		}
	}

	public byte[] getFeed() {
		return feed;
	}

	public void setFeed(byte[] feed) {
		this.feed = feed;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Returns the cache lifetime in seconds: -1 for the hub's default, 0 for none.
	 */
	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Drops the content.
	 */
	public void clear() {
		feed = null;
		headers.clear();
	}
}
