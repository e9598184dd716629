/*
 * Adapts a FeedContent data object to the IFeedContent interface by delegating each getter to it.
 * A null wrapped object is tolerated: getters return null, the time to live returns -1, and
 * dispose does nothing.
 */
package com.ibm.mashuphub.core.compatibility;

import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.model.dataobject.FeedContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class FeedContentAdapter implements IFeedContent {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final long serialVersionUID = 1L;

	private FeedContent feedContent = null;
	
	public FeedContentAdapter(FeedContent feedContent) {
		this.feedContent = feedContent;
	}
	
	/**
	 * The FeedContent will not be disposed
	 */
	public byte[] getFeed() {
		return (feedContent != null) ? feedContent.getFeed() : null;
	}

	/**
	 * The FeedContent will not be disposed
	 */
	public Map<String, String> getHeaders() {
		return (feedContent != null) ? feedContent.getHeaders() : null;
	}

	/**
	 * The FeedContent will not be disposed
	 */
	public InputStream getInputStream() throws IOException {
		// Builds a new stream over the feed bytes on each call, so every caller reads from the
		// start.
		return new ByteArrayInputStream(getFeed());
	}
	
	/**
	 * The FeedContent will not be disposed
	 */
	public String getMimeType() {
		return (feedContent != null) ? feedContent.getMimeType() : null;
	}
	
	public int getTimeToLive() {
		// -1 stands for no time to live when there is no wrapped content.
		return (feedContent != null) ? feedContent.getTimeToLive() : -1;
	}

	public void dispose() {
		if (feedContent != null) {
			// Only dispose clears the wrapped content; the getters leave it untouched.
			feedContent.clear();
		}
	}

}
