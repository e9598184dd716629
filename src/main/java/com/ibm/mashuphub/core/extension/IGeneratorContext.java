package com.ibm.mashuphub.core.extension;

import java.util.List;

/**
 *
 *         This is the feed generator context for generator plugins at runtime.
 *      A feed generator generates an ATOM feed based on a given entry.
 */
public interface IGeneratorContext extends IExecutionContext {

	public List<String> getMashupRequestors();
	public String getType();

	/**
	 * Returns the feeds this generation is called through: those the request names in its
	 * header <code>MHUB_FEED_REQUEST_CHAIN</code>, then the current entry's URL. A generator
	 * that calls another feed sends the list on in that header.
	 */
	public List<String> getFeedRequestChain();
}
