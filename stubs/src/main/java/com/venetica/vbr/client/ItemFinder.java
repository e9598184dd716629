/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * finds the items of given handles (or the items right in given folders) and returns them with
 * the values of the selected properties. When the connector's custom property includeURLsInFinder
 * is "true", the first column holds each item's URL.
 */
package com.venetica.vbr.client;

import java.util.ArrayList;
import java.util.List;

public class ItemFinder {

	private final Repository repository;
	private RepoItemHandle[] searchContainers;
	private RepoItemHandle[] handles;
	private final List<String> selectionProperties = new ArrayList<String>();

	public ItemFinder(Repository repository) {
		this.repository = repository;
	}

	public void setSearchContainers(RepoItemHandle[] containers) {
		this.searchContainers = containers;
	}

	public void setSelectionCriteriaHandles(RepoItemHandle[] handles) {
		this.handles = handles;
	}

	/** @param names comma-separated */
	public void addSelectionProperties(String names) {
		for (String name : names.split(",")) { //$NON-NLS-1$
			if (name.trim().length() > 0) {
				selectionProperties.add(name.trim());
			}
		}
	}

	public SimpleResultSet execute() throws VeniceBridgeException {
		List<RepoItem> items = new ArrayList<RepoItem>();
		if (handles != null) {
			for (RepoItemHandle handle : handles) {
				items.add(repository.getRepoItem(handle));
			}
		}
		if (searchContainers != null) {
			for (RepoItemHandle folder : searchContainers) {
				for (String id : repository.children(repository.getFolder(folder.getItemID()).itemID)) {
					items.add(repository.getRepoItem(repository.handle(id)));
				}
			}
		}
		boolean urls = "true".equalsIgnoreCase(repository.getBridgeConfig().getCustomProperties().getProperty("includeURLsInFinder")); //$NON-NLS-1$ //$NON-NLS-2$
		return resultOf(repository, items, selectionProperties, urls);
	}

	/** The rows of these items, with the values of these properties (after the URL when urls). */
	static SimpleResultSet resultOf(Repository repository, List<RepoItem> items, List<String> properties, boolean urls) {
		int offset = urls ? 1 : 0;
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		if (urls) {
			columns.add(new ColumnInfo(2));
		}
		for (String name : properties) {
			int type = 2;
			for (RepoItem item : items) {
				Property p = item instanceof Content ? ((Content) item).getPropertyByName(name) : null;
				if (p != null) {
					type = p.getType();
					break;
				}
			}
			columns.add(new ColumnInfo(type));
		}
		List<ResultRow> rows = new ArrayList<ResultRow>();
		for (RepoItem item : items) {
			String[][] values = new String[offset + properties.size()][];
			if (urls) {
				values[0] = new String[] { item.file.toURI().toString() };
			}
			for (int i = 0; i < properties.size(); i++) {
				Property p = item instanceof Content ? ((Content) item).getPropertyByName(properties.get(i)) : null;
				values[offset + i] = p != null ? p.getValues() : null;
			}
			rows.add(new ResultRow(repository.handle(item.itemID), item.getName(), values));
		}
		return new SimpleResultSet(rows, columns);
	}
}
