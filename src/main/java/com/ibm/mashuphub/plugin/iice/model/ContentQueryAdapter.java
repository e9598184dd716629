/*
 * Adapts a repository Query to IICEPluginQuery, so that ContentManager can set the container, the
 * limit, the filter and the sort and then run it as a content query. The constructor calls
 * customizeQuery, an empty hook that subclasses can override. Because the hook runs inside the
 * constructor, subclass fields are not yet set when it runs.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.SortSpecification;
import com.venetica.vbr.client.VeniceBridgeException;

import java.rmi.RemoteException;

public class ContentQueryAdapter implements IICEPluginQuery {

	private Query query;

	public ContentQueryAdapter(Query query, Repository repository) throws QueryExpressionException {
		this.query = query;
		customizeQuery(query, repository);
	}

	protected Query getQuery() {
		return query;
	}

	protected void customizeQuery(Query query, Repository repository) throws QueryExpressionException {
		// nothing to customize
	}

	@Override
	public IResultSet execute() throws RemoteException, VeniceBridgeException {
		return getQuery().execContentQuery();
	}

	@Override
	public void setSearchContainer(Container container) {
		container.setSearchContainerToQuery(getQuery());
	}

	@Override
	public void setMaxResults(int maxResults) {
		getQuery().setMaxResults(maxResults);
	}

	@Override
	public void setSelectionCriteria(String criteria) throws QueryExpressionException {

		// Null, blank and "()" filters leave the query's criteria unchanged.
		if (isEmptyFilterExpression(criteria)) {
			return;
		}

		getQuery().setSelectionCriteria(criteria);
	}

	protected boolean isEmptyFilterExpression(String filters) {
		return filters == null || filters.trim().length() == 0 || filters.trim().equals("()");
	}

	@Override
	public void addSortSpecification(String orderBy, String sortOrder) {

		if (isEmptySortExpression(orderBy)) {
			return;
		}

		// 0 sorts ascending, 1 descending
		short sp;
		// Only an exact "ASC" sorts ascending; any other value, lower-case "asc" included, sorts
		// descending, and a null sortOrder throws once orderBy is set.
		if (sortOrder.equals("ASC"))
			sp = 0;
		else
			sp = 1;
		SortSpecification sort = new SortSpecification(orderBy, sp);

		getQuery().addSelectionProperty(orderBy);
		getQuery().addSortSpecification(sort);

	}

	protected boolean isEmptySortExpression(String orderBy) {
		return orderBy == null || orderBy.trim().length() == 0;
	}

	@Override
	public void addSelectionProperties(String selectionProperties) {
		getQuery().addSelectionProperties(selectionProperties);

	}


}
