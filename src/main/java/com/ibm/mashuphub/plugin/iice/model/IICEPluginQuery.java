package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.VeniceBridgeException;

import java.rmi.RemoteException;

/**
 * A query of the repository as the plug-in runs it, whatever the repository's own query is.
 */
public interface IICEPluginQuery {

	IResultSet execute() throws RemoteException, VeniceBridgeException;

	void setSearchContainer(Container container);

	void setMaxResults(int maxResults);

	void setSelectionCriteria(String criteria) throws QueryExpressionException;

	void addSortSpecification(String orderBy, String sortOrder);

	void addSelectionProperties(String selectionProperties);
}
