package com.ibm.mashuphub.core.compatibility;

import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.core.extension.ICollection;

/**
 * One type for the collections of both plug-in generations, as {@link
 * com.ibm.mashuphub.core.atom.CollectionDelegator} routes them: an old {@link CollectionPlugin}
 * or a new {@link ICollection}.
 */
public class CollectionAdapter {

	private final CollectionPlugin collectionPlugin;
	private final ICollection collection;
	private final String pluginId;

	/**
	 * Wraps an old-generation collection.
	 * @param collectionPlugin the collection.
	 * @param pluginId the id of its plug-in.
	 */
	public CollectionAdapter(CollectionPlugin collectionPlugin, String pluginId) {
		this.collectionPlugin = collectionPlugin;
		this.collection = null;
		this.pluginId = pluginId;
	}

	/**
	 * Wraps a new-generation collection.
	 * @param collection the collection.
	 */
	public CollectionAdapter(ICollection collection) {
		this.collectionPlugin = null;
		this.collection = collection;
		this.pluginId = collection.getPluginId();
	}

	/**
	 * Returns the old-generation collection, or <code>null</code>.
	 */
	public CollectionPlugin getCollectionPlugin() {
		return collectionPlugin;
	}

	/**
	 * Returns the new-generation collection, or <code>null</code>.
	 */
	public ICollection getCollection() {
		return collection;
	}

	public String getPluginId() {
		return pluginId;
	}
}
