package com.ibm.mashuphub.model;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;

import java.util.Map;

/**
 * The Generator plugin is responsible for generating content.
 * For example a search feed plugin is responsible for providing
 * entries
 *
 */
public interface GeneratorPlugin extends Plugin {
	
	public static final String ENTIRES_NUMBER_PLUGIN_PARAM = "max";


	/**
	 * The method renders content according to the 
	 * current request and provided entry.
	 * 
	 * @param request - HTTP request
	 * @param entry - the entry to be rendered or null
	 * @return rendered content
	 */
	FeedContent generateFeed(RequestData request, Entry entry);

	/**
	 * Renders content as {@link #generateFeed(RequestData, Entry)}; a failure that still lets
	 * content be made is stored in <code>failed[0]</code>.
	 * 
	 * @param request - HTTP request
	 * @param entry - the entry to be rendered or null
	 * @param failed - one slot for a failure, or null
	 * @return rendered content
	 */
	FeedContent generateFeed(RequestData request, Entry entry, Throwable[] failed);
	
	/**
	 * The method loads and renders editor of the plugin.
	 * 
	 * @param request - HTTP request
	 * @param entry - the entry to be edited
	 * @return rendered content
	 */
	Object renderEditor(RequestData request, Entry entry);

	/**
	 * The method returns plugin's cache key that should be used in 
	 * the page cache.
	 * 
	 * @param entry - the entry to be rendered or null
	 * @param parameters - map of request parameters
	 * @return plugin's cache key 
	 */
	String getCacheKey(Entry entry, Map<String, String> parameters);	

	 		
}
