/*
 * Runs a content-manager query with two adjustments layered over ContentQueryAdapter. Before
 * execution, a query with neither a search item class nor selection criteria gets a match-all
 * criterion. When URLs are requested, execute collects the item handles of rows whose item type is
 * 1, frees the first result set, and returns a second result built by an ItemFinder over those
 * handles. Debug logging records the query XML and both timings.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.ItemFinder;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.RepoItemHandle;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.SimpleResultSet;
import com.venetica.vbr.client.VeniceBridgeException;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DB2ContentManagerQuery extends ContentQueryAdapter {

	private static final Log log = LogFactory.getLog(DB2ContentManagerQuery.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch these debug
	 * messages on or off.
	 */
	private static final boolean isDebug = log.isDebugEnabled();

	private Repository cmRepository;
	/**
	 * The constructor always overwrites this default with its argument.
	 */
	private boolean withURLs = true;
	
	public DB2ContentManagerQuery(Query query, Repository owner, boolean withURLs) throws QueryExpressionException {
		super(query, owner);
		// Kept separately so the item-finder pass can use the same repository the adapter was
		// given.
		cmRepository = owner;
		this.withURLs = withURLs;
	}
	
	/**
	 * Null, empty or whitespace-only values all count as empty, here and in
	 * hasEmptySelectionCriteria.
	 */
	private boolean hasEmptySearchItemType(Query query){
		return query.getSearchItemClass() == null || query.getSearchItemClass().trim().length() == 0;
	}

	private boolean hasEmptySelectionCriteria(Query query){
		return query.getSelectionCriteria() == null || query.getSelectionCriteria().trim().length() == 0;
	}
	
	@Override
	public IResultSet execute() throws RemoteException, VeniceBridgeException {

		if (isDebug){
			log.debug("DB2ContentManagerQuery query XML: " + getQuery().toXML());
		}
		
		// an unrestricted query gets a selection criterion matching every item
		if (hasEmptySearchItemType(getQuery()) && hasEmptySelectionCriteria(getQuery())){
			// Changes the query object itself, so the criterion is still set on any later execute.
			// If either the item class or the criteria is present, the query is left as it is.
			getQuery().setSelectionCriteria("ITEMID LIKE '*'");
		}
		
		long time = System.currentTimeMillis();
		IResultSet rs = super.execute();
		time = System.currentTimeMillis() - time;
		if (isDebug){
			log.debug("Time taken to execute the CM query: " + time);
		}
		
		if (!withURLs){
			return rs;
		}else{
			if (isDebug){
				log.debug("Getting native URLs: ");
			}
			time = System.currentTimeMillis();
			ArrayList<RepoItemHandle> handles = new ArrayList<RepoItemHandle>();
			// When the first result is null, null is returned even though URLs were requested.
			if (rs != null){
				int count = rs.getRowCount();
				for (int i = 0; i < count; i++){
					ResultRow row = rs.getRowAt(i);
					RepoItemHandle handle = row.getItemHandle();
					if (isDebug){
						log.debug("Item ID[" + i + "]: " + handle.getItemID());
						log.debug("Item ID Type[" + i + "]: " + handle.getItemTypeString());
					}
					// Only handles whose getItemType() is 1 reach the item finder; every other row
					// is missing from the returned set.
					if (handle.getItemType() == 1){ // filters also folders
						handles.add(handle);
					}
				}
				RepoItemHandle[] harray = new RepoItemHandle[handles.size()];
				handles.toArray(harray);
				// The first set is freed before rs is reassigned, so that freed set is never
				// returned.
				rs.freeInstance(); //free memory
				// The empty string means no extra selection properties are added; the finder runs
				// on the handles alone.
				rs = getPropertiesUsingItemFinder(cmRepository, harray, "");
			}
			time = System.currentTimeMillis() - time;
			if (isDebug){
				log.debug("Time taken to get the native URLs: " + time);
			}
		}
		return rs;
	}
	
	private SimpleResultSet getPropertiesUsingItemFinder(Repository repo, RepoItemHandle[] items, String properties) throws RemoteException, VeniceBridgeException{
		
		//its necesary to check if the items array is empty to avoid getting ALL
		//the existing items in such case.
		if (items.length == 0){
			//we return a result rs instead a NULL
			return new SimpleResultSet();
		}
		
		ItemFinder finder = new IICEHelper().createItemFinderFor(repo);
		finder.setSelectionCriteriaHandles(items);
		
		// A whitespace-only string is treated as empty too.
		if (properties.trim().length() != 0){
			finder.addSelectionProperties(properties);
		}
		
		return finder.execute();
	}
}
