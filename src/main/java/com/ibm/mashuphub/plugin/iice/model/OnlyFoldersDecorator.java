/*
 * Wraps another plug-in query and passes every setter to it unchanged; filtering happens only in
 * execute. There the wrapped result is scanned once, rows whose item type is 2 are copied into a
 * list, and that list backs an anonymous result set. Row count and index refer to the filtered
 * list, while column information is read from the wrapped result.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.ColumnInfo;
import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.VeniceBridgeException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query and keeps only the folders (item type 2) of its result.
 */
public class OnlyFoldersDecorator implements IICEPluginQuery {

	private final IICEPluginQuery query;

	public OnlyFoldersDecorator(IICEPluginQuery query) {
		this.query = query;
	}

	public IResultSet execute() throws RemoteException, VeniceBridgeException {
		final IResultSet rs = query.execute();
		// A null result from the wrapped query is returned as null rather than as an empty set.
		if (rs == null) {
			return null;
		}
		final List<ResultRow> folders = new ArrayList<ResultRow>();
		// The item type is read through each row's item handle.
		for (int i = 0; i < rs.getRowCount(); i++) {
			if (rs.getRowAt(i).getItemHandle().getItemType() == 2) {
				folders.add(rs.getRowAt(i));
			}
		}
		return new IResultSet() {
			public int getRowCount() {
				return folders.size();
			}

			public ResultRow getRowAt(int index) {
				return folders.get(index);
			}

			public ColumnInfo getColumnInfoAt(int column) {
				return rs.getColumnInfoAt(column);
			}

			// Clears the filtered copy and frees the wrapped result set, so callers need to free
			// only the set this method returns.
			public void freeInstance() {
				folders.clear();
				rs.freeInstance();
			}
		};
	}

	public void setSearchContainer(Container container) {
		query.setSearchContainer(container);
	}

	public void setMaxResults(int maxResults) {
		query.setMaxResults(maxResults);
	}

	public void setSelectionCriteria(String criteria) throws QueryExpressionException {
		query.setSelectionCriteria(criteria);
	}

	public void addSortSpecification(String orderBy, String sortOrder) {
		query.addSortSpecification(orderBy, sortOrder);
	}

	public void addSelectionProperties(String selectionProperties) {
		query.addSelectionProperties(selectionProperties);
	}
}
