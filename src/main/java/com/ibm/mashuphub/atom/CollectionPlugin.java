package com.ibm.mashuphub.atom;

import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.model.exception.HubException;

import org.apache.abdera.model.Entry;

/**
 * A catalog collection of the old plug-in generation, served at
 * <code>/client/atom/&lt;collection&gt;[/&lt;id&gt;]</code>: a search answers with an Atom feed,
 * an entry with an Atom entry; entries are created, changed and deleted with the Atom Publishing
 * Protocol.
 */
public interface CollectionPlugin {

	/**
	 * @return the name (request name), title and search types of the collection.
	 */
	public ICollectionMetaInfo getMetaInfo();

	/**
	 * @return the Atom feed of the entries the request searches for (parameters searchTerm,
	 *         searchType, sortBy, sortOrder, startIndex, count)
	 */
	public String getFeed(AbderaContext context) throws HubException;

	/**
	 * @return the Atom entry of the id, or null if there is none the user may read
	 */
	public String getEntry(AbderaContext context, String id) throws HubException;

	/**
	 * @return the id of the entry made from the request's Atom entry, or null if none was made
	 */
	public String createEntry(CreateContext context) throws HubException;

	/**
	 * @return the number of entries changed (0 or 1)
	 */
	public int updateEntry(AbderaContext context, String id, Entry entry) throws HubException;

	/**
	 * @return true if the entry was deleted
	 */
	public boolean deleteEntry(AbderaContext context, String id) throws HubException;
}
