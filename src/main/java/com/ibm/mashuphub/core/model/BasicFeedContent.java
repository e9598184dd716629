package com.ibm.mashuphub.core.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds feed bytes with a MIME type, a cache time-to-live hint and response headers.
 */
public class BasicFeedContent implements IFeedContent {

	private static final long serialVersionUID = 1L;
	byte[] feed = null;
	/**
	 * -1 means the time to live is undetermined.
	 */
	int timeToLive = -1;
	/**
	 * Must not be null, because getMimeType calls contains on it.
	 */
	String mimeType = "application/xml";
	//We always send application/xml for a feed mashup, regardless
	//of the type of XML produced 
	final String defaultXmlMime = "application/xml";
	Map<String, String> headers = new HashMap<String, String>();
	
	
	
	/**
	 * Empty constructor
	 */
	public BasicFeedContent() {
	}
	/**
	 * Constructs a BasicFeedContent with a byte[] and mimetype.  TTL defaults to undetermined
	 * @param feed
	 * @param mimeType
	 */
	public BasicFeedContent(byte[] feed, String mimeType) {
		this.feed = feed;
		this.mimeType = mimeType;
	}
	
	/**
	 * Constructs a BasicFeedContent with a byte[] without mimetype.  MIME defaults to application/xml.  TTL defaults to undetermined
	 * @param feed
	 */
	public BasicFeedContent(byte[] feed) {
		this.feed = feed;
	}
	
	

	/**
	 * Constructs a BasicFeedContent given a feed, mime type, and cache time to live
	 * @param feed
	 * @param mimeType
	 * @param cacheTimeToLive
	 */
	public BasicFeedContent(byte[] feed, String mimeType, int cacheTimeToLive) {
		this.feed = feed;
		this.mimeType = mimeType;
		this.timeToLive = cacheTimeToLive;
	}

	/**
	 * Constructs a BasicFeedContent given a feed and a cache time to live
	 * The default mimetype is application/xml
	 * @param feed
	 * @param cacheTimeToLive
	 */
	public BasicFeedContent(byte[] feed, int cacheTimeToLive) {
		this.feed = feed;
		this.timeToLive = cacheTimeToLive;
	}

	/**
	 * Headers are copied into this object's own map, so later changes to fc's map do not show
	 * here. A null header map leaves this one empty. The feed array is used as fc.getFeed()
	 * returns it.
	 */
	public BasicFeedContent(IFeedContent fc)
	{
		this.feed = fc.getFeed();
		this.mimeType = fc.getMimeType();
		this.timeToLive = fc.getTimeToLive();
		Map<String, String> hdrs = fc.getHeaders();
		if (hdrs != null){
			for (String name: hdrs.keySet()){
				this.headers.put(name, hdrs.get(name));
			}
		}
	}

	/**
	 * After this, getFeed returns null and getInputStream fails, because ByteArrayInputStream
	 * rejects a null array.
	 */
	public void dispose() {
		feed = null;
		headers.clear();
	}
	

	/**
	 * @return The feed byte array.
	 */
	public byte[] getFeed()
	{
		return feed;
	}

	/**
	 * Returns the live map, so changes made by the caller change this content's headers.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
	/**
	 * @return The feed as a stream.
	 */
	public InputStream getInputStream() throws IOException
	{
		// Each call returns a new stream that starts at the first byte and reads the array in
		// place.
		return new ByteArrayInputStream( feed);
	}

	/**
	 * @return The MIME type.
	 */
	public String getMimeType()
	{
		// Any "+xml" type is reported as plain XML, for example "application/atom+xml" gives
		// "application/xml". Types without "+xml" pass through unchanged.
		if (mimeType.contains("+xml"))
			return this.defaultXmlMime;
		else
			return mimeType;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setFeed(byte[] feed)
	{
		this.feed = feed;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	/**
	 * The map is kept by reference, not copied. Null is rejected so that getHeaders and addHeader
	 * always have a map to use.
	 */
	public void setHeaders(Map<String, String> headers){
		if (headers == null)
			throw new IllegalArgumentException("headers cannot be null");
		else{
			this.headers = headers;
		}
	}
	
	public void addHeader(String name, String value){
		headers.put(name, value);
	}
	
}
