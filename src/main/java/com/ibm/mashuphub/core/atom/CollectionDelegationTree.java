package com.ibm.mashuphub.core.atom;

import com.ibm.mashuphub.core.compatibility.CollectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the catalog's collection hierarchy: a name, the collection serving it (may be null
 * for a node only made to hold others) and the nodes below it. Paths name nodes below this one,
 * their names joined by dots (feeds.csv).
 */
public class CollectionDelegationTree {

	private final String name;
	private CollectionAdapter collection;
	private final Map<String, CollectionDelegationTree> children = new LinkedHashMap<String, CollectionDelegationTree>();

	public CollectionDelegationTree(String name, CollectionAdapter collection) {
		this.name = name;
		this.collection = collection;
	}

	/**
	 * @return the node of the path, or null
	 */
	private CollectionDelegationTree find(String path) {
		CollectionDelegationTree node = this;
		for (String part : path.split("\\.")) { //$NON-NLS-1$
			node = node.children.get(part);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	/**
	 * Puts the tree below the node of the path (nodes missing on the way are made); a node of the
	 * same name there takes the tree's collection.
	 */
	public void addSubscriber(String path, CollectionDelegationTree tree) {
		CollectionDelegationTree node = this;
		for (String part : path.split("\\.")) { //$NON-NLS-1$
			CollectionDelegationTree child = node.children.get(part);
			if (child == null) {
				child = new CollectionDelegationTree(part, null);
				node.children.put(part, child);
			}
			node = child;
		}
		CollectionDelegationTree existing = node.children.get(tree.name);
		if (existing == null) {
			node.children.put(tree.name, tree);
		} else {
			existing.collection = tree.collection;
		}
	}

	/**
	 * @return the collection of this node
	 */
	public CollectionAdapter getCollectionPlugin() {
		return collection;
	}

	/**
	 * @return the collection of the node named identifier below the node of the path, or null
	 */
	public CollectionAdapter getCollectionPlugin(String path, String identifier) {
		CollectionDelegationTree node = find(path);
		CollectionDelegationTree child = node == null ? null : node.children.get(identifier);
		return child == null ? null : child.collection;
	}

	/**
	 * @return the paths of all nodes below the node of the path (path.a, path.a.b, ...)
	 */
	public ArrayList<String> getSubCollectionList(String path) {
		ArrayList<String> list = new ArrayList<String>();
		CollectionDelegationTree node = find(path);
		if (node != null) {
			node.collect(path, list, null);
		}
		return list;
	}

	/**
	 * @return the collections of all nodes below this one, by path
	 */
	public Map<String, CollectionAdapter> getCollectionMap() {
		Map<String, CollectionAdapter> map = new HashMap<String, CollectionAdapter>();
		for (CollectionDelegationTree child : children.values()) {
			if (child.collection != null) {
				map.put(child.name, child.collection);
			}
			child.collect(child.name, null, map);
		}
		return map;
	}

	private void collect(String path, ArrayList<String> paths, Map<String, CollectionAdapter> map) {
		for (CollectionDelegationTree child : children.values()) {
			String childPath = path + "." + child.name; //$NON-NLS-1$
			if (paths != null) {
				paths.add(childPath);
			}
			if (map != null && child.collection != null) {
				map.put(childPath, child.collection);
			}
			child.collect(childPath, paths, map);
		}
	}

	/**
	 * @return the name of the node holding a node named type (e.g. feeds for csv), or null
	 */
	public String findParentType(String type) {
		for (CollectionDelegationTree child : children.values()) {
			if (child.children.containsKey(type)) {
				return child.name;
			}
			String parent = child.findParentType(type);
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}
}
