package com.ibm.mashuphub.core.atom;

import com.ibm.mashuphub.core.compatibility.CollectionAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Singleton that routes collection names to CollectionAdapter plugins. Plugins live in a
 * CollectionDelegationTree whose root is the "all" collection. Standard top-level names map to one
 * default identifier each, for example feeds to feed.
 */
public class CollectionDelegator { 
	
	private CollectionDelegationTree collectionTree;

	public static final String all = "all";
	final String allCollection = "com.ibm.mashuphub.core.atom.BaseCollection";
	
	public static final String feeds = "feeds";
	final String feedsIdentifier = "feed";
	
	public static final String pages = "pages";
	final String pagesIdentifier = "mashuppage";
	
	public static final String widgets = "widgets";
	final String widgetsIdentifier = "widget";
	
	public static final String services = "services";
	final String servicesIdentifier = "restService";
	
	public static final String spaces = "spaces";
	final String spacesIdentifier = "spaceTemplate";
	
	private static final String nonuploadables = "nonuploadables";
	
	// We only want one instance of this class
	private static CollectionDelegator cd = null;
	
	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static synchronized CollectionDelegator getInstance() {
		if (cd == null) {
			cd = new CollectionDelegator();
		}
		return cd;
	}
	
	/**
	 * Every plugin is registered under its identifier. A standard top-level collection paired with
	 * its expected identifier, such as ("feeds", "feed"), is also registered under the
	 * collection's own name. A dotted collection never gets that second entry. A null collection
	 * throws NullPointerException.
	 */
	public void addCollectionPlugin(String collection, String identifier, CollectionAdapter clazz) {
		
		// Check for standard collections here to facilitate retrieval
		if (!collection.contains(".")) {
			// Top-level collection
			if (collection.equals(feeds) && identifier.equals(feedsIdentifier)
				|| collection.equals(pages) && identifier.equals(pagesIdentifier)
				|| collection.equals(widgets) && identifier.equals(widgetsIdentifier)
				|| collection.equals(services) && identifier.equals(servicesIdentifier)
				|| collection.equals(spaces) && identifier.equals(spacesIdentifier)) {
				
				// We need to make sure that "feeds" maps to "feed", etc. If these two terms match, then it's fine.
				collectionTree.addSubscriber(collection, new CollectionDelegationTree(collection, clazz));
			}
		}
		
		collectionTree.addSubscriber(collection, new CollectionDelegationTree(identifier, clazz));
	}
	
	public Map<String, CollectionAdapter> getCollectionMap() {
		return collectionTree.getCollectionMap();
	}
	
	/** This method returns the plugin that handles the given collection. If you are looking for a plugin
	 * based on the type of the object, then use getCollectionPluginByIdentifier(). For example,
	 * If you want to get the plugin that handles mashups, you must pass pages.mashuppage. This is true
	 * for any entry, too.
	 * @param collection The full collection hierarchy to search
	 * @return CollectionAdapter that handles the specified collection.
	 */
	public CollectionAdapter getCollectionPlugin(String collection) {
		// Check for standard collections here to facilitate retrieval
		if (collection.contains(".")) {
			// Splits on the last dot, so "pages.mashuppage" gives ("pages", "mashuppage") and
			// "a.b.c" gives ("a.b", "c").
			int index = collection.lastIndexOf(".");
			String col = collection.substring(0, index);
			String identifier = collection.substring(index + 1);
			
			return getCollectionPluginByIdentifier(col, identifier);
		} else {
			// "all" returns the root plugin. Other standard names are looked up with their default
			// identifier.
			if (collection.equals(all)) {
				return collectionTree.getCollectionPlugin();
			} else if (collection.equals(feeds)) {
				return getCollectionPluginByIdentifier(collection, feedsIdentifier);
			} else if (collection.equals(pages)) {
				return getCollectionPluginByIdentifier(collection, pagesIdentifier);
			} else if (collection.equals(widgets)) {
				return getCollectionPluginByIdentifier(collection, widgetsIdentifier);
			} else if (collection.equals(services)) {
				return getCollectionPluginByIdentifier(collection, servicesIdentifier);
			} else if (collection.equals(spaces)) {
				return getCollectionPluginByIdentifier(collection, spacesIdentifier);
			} else if (collection.equals(nonuploadables)) {
				// This name uses itself as the identifier.
				return getCollectionPluginByIdentifier(collection, nonuploadables);
			}
		}
		// An undotted name that is not standard returns null.
		return null;
	}
	
	/** This method returns the plugin that handles the given identifier and collection. The identifier becomes an
	 *  extra level of the query when searching the collection tree, making it possible to have entire collections
	 *  handled by plugins that do not match the name of the collection. This allows collection1.typeA and
	 *  collection1.typeB to be handled by different plugins.
	 *  @param identifier The identifier under which the collection should be searched
	 *  @param collection The parent collection in which to find the plugin
	 *  @return CollectionAdapter that handles the specified identifier and collection
	 */
	public CollectionAdapter getCollectionPluginByIdentifier(String collection, String identifier) {
		return collectionTree.getCollectionPlugin(collection, identifier);
	}
	
	/**
	 * This method returns all the (full hierarchy) collection strings of all sub-collections
	 * of the given collection. You can pass top level collections (feeds, pages) or full
	 * hierarchies (collectionA.collectionAB). The returned values will be complete hierarchies
	 * (ex. collectionA.collectionAB.collectionABC).
	 * @param collection Collection (or hierarchy) to find sub collections of
	 * @return ArrayList containing all sub-collections of the passed collection
	 */
	public ArrayList<String> findSubCollections(String collection) {
		// A null collection gives an empty list, not null.
		if (collection == null) return new ArrayList<String>();
		// Hack for nonuploadables (feeds and services are also nonuploadables)
		if (collection.equals("ui.nonuploadables") || collection.equals("nonuploadables")) {
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(collectionTree.getSubCollectionList("feeds"));
			list.addAll(collectionTree.getSubCollectionList("services"));
			return list;
		} else {
			if (collection.startsWith("ui.")) {
				// replace removes every "ui." in the string, not only the prefix, so "ui.a.ui.b"
				// becomes "a.b".
				collection = collection.replace("ui.", "");
			}
			return collectionTree.getSubCollectionList(collection);
		}
	}
	
	/** This method returns the parent collection for the given collection URL. This must be a
	 * full collection URL i.e. the parse object must contain the collection as well.
	 * @param fullCollectionName Full collection path
	 * @return String containing parent collection URL, or null if there is no parent
	 */
	public String findParentCollection(String fullCollectionName) {
		// A name without a dot is top level and has no parent. A null name throws
		// NullPointerException.
		if (!fullCollectionName.contains(".")) {
			return null;
		}
		
		// "a.b.c" gives "a.b".
		return fullCollectionName.substring(0, fullCollectionName.lastIndexOf("."));
	}
	
	/**
	 * This method finds and returns the type that a given type can be added to.
	 * If it's a top-level collection, or a non-existent collection, "unknown"
	 * is returned.
	 * @param objectType Type of the object to add
	 * @return String of the type that the object can be added to
	 */
	public String findParentType(String objectType) {
		
		/* This method normalizes the types first before passing them
		 * along to the CollectionDelegationTree. This is easier than
		 * duplicating entries in each plugin.
		 */
		if ("mashup".equals(objectType)) {
			// Known aliases are answered here without consulting the tree. "mashup" maps to
			// itself, and the widget variants all map to "widget".
			return "mashup";
		} else if ("feed".equals(objectType)) {
			return "feed";
		} else if ("widget".equals(objectType)
				|| "iwidget".equals(objectType)
				|| "qedwidget".equals(objectType)	
				|| "iwidgetURL".equals(objectType)
				|| "iwidgetPackage".equals(objectType)
				|| "lightweightWP".equals(objectType)) {
			return "widget";
		} else if ("page".equals(objectType) || "mashuppage".equals(objectType)) {
			return "page";
		} else if ("space".equals(objectType) || "spacetemplate".equals(objectType)) {
			return "space";
		}
		
		// The tree answers with a plural collection name, which is turned into a singular type.
		// services becomes "restservice". Any other parent, or none, gives "unknown".
		String parent = collectionTree.findParentType(objectType);
		if (parent != null) {
			if (parent.equals("feeds")) {
				return "feed";
			} else if (parent.equals("pages")) {
				return "page";
			} else if (parent.equals("widgets")) {
				return "widget";
			} else if (parent.equals("services")) {
				return "restservice";
			} else if (parent.equals("spaces")) {
				return "space";
			}
		}
		
		return "unknown";
	}
	
	/**
	 * This is a singleton class. Use getInstance() to get a
	 * reference to the CollectionDelegator.
	 */
	private CollectionDelegator() {
		// If building the root fails, the exception is printed and rethrown, so no instance with a
		// null collectionTree is ever stored and a later getInstance() call tries again.
		try {
			BaseCollection allCollection = new BaseCollection("all");
			collectionTree = new CollectionDelegationTree("all", new CollectionAdapter(allCollection, "0"));
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

}
