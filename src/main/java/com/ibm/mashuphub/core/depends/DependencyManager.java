/*
 * Records and queries which hub entries depend on which other entries, through one process-wide
 * instance that owns a single FeedDependenciesTable. Writes check their arguments first, and
 * addDependency also confirms both entries exist in the object table and copies the provider's
 * title into the dependency row. Every write to the table runs inside a block synchronized on the
 * instance, while the queries call the table without locking. Table failures reported as
 * HubException are rethrown as DependencyException with the original as cause. Query rows become
 * id lists by reading objectid0 for the dependent side and objectid1 for the provider side.
 */
package com.ibm.mashuphub.core.depends;

import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>DependencyManager</code> stores entry dependency information
 * such as which entry depends on another entry.
 */

public final class DependencyManager {

    // __SECTION__ COPYRIGHT
    static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

    // __SECTION__ LOG
    private static final Log log = LogFactory.getLog(DependencyManager.class);
    /**
     * Read once when the class loads, so a later change to the log level does not change whether
     * debug messages are written here.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private static boolean isTrace = log.isTraceEnabled();

    // __SECTION__ SINGLETON
    private static DependencyManager instance;

    private DependencyManager()
    {}

    /**
     * Creates or returns instance of DependencyManager
     * @return instance of DependencyManager
     */
    public synchronized static DependencyManager getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
        	instance = new DependencyManager();
        }
        return instance;
    }

    /*****************************************************************************
     *
     * Dependency Table
     *
     ****************************************************************************/


    private FeedDependenciesTable dmTable = new FeedDependenciesTable();

    /**
     * Every method reaches the single table held by the instance through this accessor.
     */
    private FeedDependenciesTable getDependencyTable() {
        return dmTable;
    }

    /*****************************************************************************
     *
     * Add Dependencies
     *
     ****************************************************************************/

    /**
     * Adds dependency relationship
     *
     * @param dependentId
     * @param providerId
     * @param creatorId
     * @throws DependencyException
     */
    public void addDependency(String dependentId, String providerId, String creatorId) throws DependencyException {

        // Empty strings are rejected as well as null for all three ids; the other write methods
        // reject only null.
        if (dependentId == null || dependentId.equals(""))
            throw new IllegalArgumentException("dependentId cannot be null or empty string");

        if (providerId == null || providerId.equals(""))
            throw new IllegalArgumentException("providerId cannot be null or empty string");

        if (creatorId == null || creatorId.equals(""))
            throw new IllegalArgumentException("creatorId cannot be null or empty string");

        // Both entries are checked in the object table before the dependency row is written, so a
        // missing dependent or provider throws DependencyException and leaves the dependency table
        // unchanged.
        ObjectTable objTable = new ObjectTable();

        // ensure dependentId exists
        Map<String,String> depRow = objTable.getObjectById(dependentId);
        if (depRow == null) {
            String msg = "Dependent entry '"+dependentId+"' does not exist";
            if (isDebug) log.debug(msg);
            throw new DependencyException(msg);
        }

        // lookup provider to see if it exists
        Map<String,String> provRow = objTable.getObjectById(providerId);
        if (provRow == null) {
            String msg = "Provider entry '"+providerId+"' does not exist";
            if (isDebug) log.debug(msg);
            throw new DependencyException(msg);
        }
        // The title is copied from the provider's object row at this moment and stored with the
        // dependency.
        String provTitle = provRow.get("title");

        FeedDependenciesTable table = getDependencyTable();
        // Locks on the instance so table writes from add, delete, update and clear run one at a
        // time.
        synchronized(this) {
            try {
                table.addDependency(dependentId, providerId, provTitle, creatorId);
            } catch (HubException ex) {
                // The HubException is kept as the cause so callers can see the underlying table
                // error.
                throw new DependencyException("Entry add dependency error occurred", ex);
            }
        }
    }

    /*****************************************************************************
     *
     * Delete Dependencies
     *
     ****************************************************************************/

    /**
     * Deletes dependency relationship
     *
     * @param dependentId
     * @param providerId
     * @throws DependencyException
     */
    public void deleteDependency(String dependentId, String providerId) throws DependencyException {

        // Only null is rejected here; empty ids are passed on to the table.
        if (dependentId == null || providerId == null)
            throw new IllegalArgumentException("Arguments cannot be null");

        FeedDependenciesTable table = getDependencyTable();
        synchronized(this) {
            try {
                table.deleteDependency(dependentId, providerId);
            } catch (HubException ex) {
                throw new DependencyException("Entry delete dependency error", ex);
            }
        }
    }

    /**
     * Update dependency relationship titles
     *
     * @param dependentId
     * @param provTitle
     * @throws DependencyException
     */
    public void updateDependency(String dependentId, String provTitle) throws DependencyException {

        if (dependentId == null) {
        	throw new IllegalArgumentException("dependentId cannot be null");
        }
        
        FeedDependenciesTable table = getDependencyTable();
        synchronized(this) {
            try {
                // provTitle is not checked and is passed on as given, including null.
                table.updateDependency(dependentId, provTitle);
            } catch (HubException ex) {
                throw new DependencyException("Entry update dependency error", ex);
            }
        }
    }

    /**
     * Deletes all dependencies for a given dependent entry
     *
     * @param dependentId
     * @throws DependencyException
     */
    public void clearDependencies(String dependentId) throws DependencyException {

        if (dependentId == null) {
        	throw new IllegalArgumentException("dependentId cannot be null");
        }
        
        FeedDependenciesTable table = getDependencyTable();
        synchronized(this) {
            try {
                table.clearDependencies(dependentId);
            } catch (HubException ex) {
                throw new DependencyException("Entry clear dependencies error", ex);
            }
        }
    }

    /*****************************************************************************
     *
     * Queries
     *
     ****************************************************************************/

    /**
     * Returns a list of entries that are immediate providers for
     * the specified dependent
     *
     * @param dependentId
     * @return providerId list
     */
    public List<String> getImmediateProviders(String dependentId) {

        if (dependentId == null) {
        	throw new IllegalArgumentException("dependentId cannot be null");
        }
        
        FeedDependenciesTable table = getDependencyTable();
        // Queries do not synchronize on the instance, unlike the write methods.
        List<Map<String,String>> rows = table.getImmediateProviders(dependentId);

        List<String> idList = new java.util.ArrayList<String>();
        for (Map<String,String> cols : rows) {
            // objectid1 holds the provider side of each row; ids come back in the table's row
            // order.
            String id = cols.get("objectid1");
            idList.add(id);
        }
        return idList;
    }

    /**
     * Returns a list of all providers that the entry
     * is dependent on.
     *
     * @param dependentId
     * @return providerId list
     */
    public List<String> getProviders(String dependentId) {

    	if (dependentId == null) {
    		throw new IllegalArgumentException("dependentId cannot be null");
    	}
        
        FeedDependenciesTable table = getDependencyTable();
        // Same row mapping as getImmediateProviders; the table query decides which providers
        // beyond the immediate ones are included.
        List<Map<String,String>> rows = table.getProviders(dependentId);

        List<String> idList = new java.util.ArrayList<String>();
        for (Map<String,String> cols : rows) {
            String id = cols.get("objectid1");
            idList.add(id);
        }
        return idList;
    }

    /**
     * Returns a list of all dependent entries affected by
     * a provider change.
     *
     * @param providerId
     * @return dependentId list
     */
    public List<String> getDependents(String providerId) {

    	if (providerId == null) {
    		throw new IllegalArgumentException("providerId cannot be null");
    	}
        
        FeedDependenciesTable table = getDependencyTable();
        List<Map<String,String>> rows = table.getDependents(providerId);

        List<String> idList = new java.util.ArrayList<String>();
        for (Map<String,String> cols : rows) {
            // Here the dependent side, objectid0, is collected because the query is keyed by
            // provider.
            String id = cols.get("objectid0");
            idList.add(id);
        }
        return idList;
    }

    /**
     * Returns a complete list of all dependency relationships
     * @return list of Dependency objects
     */
    public List<Dependency> getDependencies() {

        List<Dependency> depList = new java.util.ArrayList<Dependency>();

        FeedDependenciesTable table = getDependencyTable();
        List<Map<String,String>> rows = table.getDependencies();

        for (Map<String,String> row : rows) {
            // Each row maps to a Dependency: objectid0 is the dependent, objectid1 the provider,
            // title1 the provider title and creatorid the creator.
            String  dependentId = row.get("objectid0");
            String  providerId  = row.get("objectid1");
            String  provTitle   = row.get("title1");
            String  creatorId   = row.get("creatorid");
            String  isDirect    = row.get("direct");
            // Only the exact string 1 counts as direct; 0 or any other value gives false.
            boolean bDirect     = isDirect.equals("1");
            depList.add(new Dependency(dependentId, providerId, provTitle, creatorId, bDirect));
        }

        return depList;
    }
}
