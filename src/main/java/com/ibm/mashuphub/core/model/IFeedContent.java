package com.ibm.mashuphub.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Mashup Info: 
 * Default Toolkit Imports: com.ibm.mashuphub.core.model.*
 * Export Name: FeedContent
 * Mashup Description: IFeedContent is an interface for providing raw feed data content.
 *
 */
public interface IFeedContent extends Serializable {

	/**
	 * Releases the content. BasicFeedContent drops its byte array and clears its headers here, so
	 * the feed and headers should not be read after this call.
	 */
	public abstract void dispose();
	/**
	 * Mashup Visibility: public
	 */
	/**
	 * Description: Get the feed as a byte array.  Use this method only if you are sure that you will not exhaust the available heap (for example by reading a lot of feeds into memory)
	 * Return Type: byte[]
	 */
	public abstract byte[] getFeed();

	/**
	 * Description: Get the feed as a stream.
	 * Return Type: InputStream
	 */
	public abstract InputStream getInputStream()
			throws IOException;

	/**
	 * Description: Get the MIME type.
	 * Return Type: String
	 */
	public abstract String getMimeType();

	/**
	 * Description: Get the time to live hint associated with this feed.
	 * Return Type: int
	 */
	public abstract int getTimeToLive();

	/**
	 * Description: gets the response headers
	 * Return Type: Map(String,String)
	 */
	public abstract Map<String, String> getHeaders();

}
