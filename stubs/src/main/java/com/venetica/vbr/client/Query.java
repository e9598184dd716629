/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a content query of a repository. It looks at the items right in its search folders (the root
 * folder when none is set), or at all the items of its item class; keeps folders and/or content
 * items as asked; keeps the content items its selection criteria match (for example
 * "(Author = 'Ann' OR Pages > '3') AND Title LIKE 'Re*'"); sorts and cuts them to the maximum.
 */
package com.venetica.vbr.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

	private final Repository repository;
	private final boolean folders;
	private final boolean contents;
	private RepoItemHandle[] searchContainers;
	private String searchItemClass;
	private int maxResults = Integer.MAX_VALUE;
	private String selectionCriteria;
	private final List<String> selectionProperties = new ArrayList<String>();
	private final List<SortSpecification> sorts = new ArrayList<SortSpecification>();

	/**
	 * @param folders whether the result holds folders
	 * @param contents whether the result holds content items
	 */
	public Query(Repository repository, boolean folders, boolean contents) {
		this.repository = repository;
		this.folders = folders;
		this.contents = contents;
	}

	public void setSearchContainers(RepoItemHandle[] containers) {
		this.searchContainers = containers;
	}

	public String getSearchItemClass() {
		return searchItemClass;
	}

	public void setSearchItemClass(String itemClass) {
		this.searchItemClass = itemClass;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getSelectionCriteria() {
		return selectionCriteria;
	}

	public void setSelectionCriteria(String criteria) throws QueryExpressionException {
		Criteria.parse(criteria);
		this.selectionCriteria = criteria;
	}

	public void addSelectionProperty(String name) {
		if (!selectionProperties.contains(name)) {
			selectionProperties.add(name);
		}
	}

	/** @param names comma-separated */
	public void addSelectionProperties(String names) {
		for (String name : names.split(",")) { //$NON-NLS-1$
			if (name.trim().length() > 0) {
				addSelectionProperty(name.trim());
			}
		}
	}

	public void addSortSpecification(SortSpecification sort) {
		sorts.add(sort);
	}

	public IResultSet execContentQuery() throws VeniceBridgeException {
		List<String> ids = new ArrayList<String>();
		if (searchItemClass != null && searchItemClass.trim().length() > 0) {
			for (String id : repository.walk("")) { //$NON-NLS-1$
				if (repository.file(id).isFile() && searchItemClass.equals(((Content) repository.getRepoItem(repository.handle(id))).getParentFolder().getName())) {
					ids.add(id);
				}
			}
		} else {
			for (RepoItemHandle folder : searchContainers != null ? Arrays.asList(searchContainers) : Arrays.asList(repository.handle(""))) { //$NON-NLS-1$
				repository.getFolder(folder.getItemID());
				ids.addAll(repository.children(folder.getItemID()));
			}
		}
		Criteria criteria = Criteria.parse(selectionCriteria);
		List<RepoItem> items = new ArrayList<RepoItem>();
		for (String id : ids) {
			RepoItem item = repository.getRepoItem(repository.handle(id));
			if (item instanceof Folder ? folders && criteria == null
					: contents && (criteria == null || criteria.matches((Content) item))) {
				items.add(item);
			}
		}
		for (int i = sorts.size() - 1; i >= 0; i--) {
			final SortSpecification sort = sorts.get(i);
			items.sort((a, b) -> (sort.order == 0 ? 1 : -1) * Criteria.compare(first(a, sort.propertyName), first(b, sort.propertyName)));
		}
		return ItemFinder.resultOf(repository, items.subList(0, Math.min(maxResults, items.size())), selectionProperties, false);
	}

	private static String first(RepoItem item, String property) {
		Property p = item instanceof Content ? ((Content) item).getPropertyByName(property) : null;
		return p != null ? p.getValue() : ""; //$NON-NLS-1$
	}

	public String toXML() {
		return "<query itemClass=\"" + searchItemClass + "\" max=\"" + maxResults + "\" folders=\"" + folders + "\" contents=\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ contents + "\"><containers>" + (searchContainers != null ? Arrays.toString(searchContainers) : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ "</containers><criteria>" + selectionCriteria + "</criteria><select>" + selectionProperties + "</select></query>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
