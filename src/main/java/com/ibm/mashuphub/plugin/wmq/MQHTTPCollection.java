/*
 * Stores message-queue catalog objects and returns them as Atom entries and feeds, using SQL built
 * through CollectionHelper. The framework first calls setInitializationData, which fills the
 * collection, subcollection and plugin id fields. The metadata, the object-type filter, the plugin
 * checks and the update namespace all read those fields later. create, update, find and findById
 * each build a query in prepareSQLStatement, run it, and render matching rows with
 * DocumentHelper.addDefaultEntryElements. Before that, create inserts the object through
 * executeCreate and update writes changes through executeUpdate; delete is handed back to the
 * framework.
 */
package com.ibm.mashuphub.plugin.wmq;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.atom.RequestElement;
import com.ibm.mashuphub.core.atom.RequestEntry;
import com.ibm.mashuphub.core.atom.document.DocumentHelper;
import com.ibm.mashuphub.core.atom.document.Element;
import com.ibm.mashuphub.core.atom.document.FeedDocument;
import com.ibm.mashuphub.core.atom.document.XMLDocument;
import com.ibm.mashuphub.core.extension.CollectionException;
import com.ibm.mashuphub.core.extension.ICollection;
import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.core.extension.ICreateContext;
import com.ibm.mashuphub.core.extension.IDeleteContext;
import com.ibm.mashuphub.core.extension.IFindByIdContext;
import com.ibm.mashuphub.core.extension.IFindContext;
import com.ibm.mashuphub.core.extension.IUpdateContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExecutableExtension;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.helper.CollectionHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MQHTTPCollection implements ICollection, IExecutableExtension {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of IBM\n"
				+ "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}

    private static final Log log = LogFactory.getLog(MQHTTPCollection.class);

    /**
     * Configuration values read once in setInitializationData; until that call they are null, so
     * getMetaInfo and getNamespaceUrl would build strings from null values.
     */
    private String collection;
    private String subcollection;
    private String pluginId;

    // WMQ catalog specific XML namespace URI
	public static final String ENTRY_CATALOG_NAMESPACEURI_WMQ    = "http://www.ibm.com/xmlns/atom/opensearch/wmq/1.0/";
    
    /**
     * Called by the extension framework before any other method; propertyName and data are not
     * used, only the declaring plugin's id and two attributes of the configuration element.
     */
    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException {
        pluginId = config.getDeclaringExtension()
                .getDeclaringPluginDescriptor().getId();
        // set the collectionName attribute
        collection = config.getAttribute("collectionName");
        subcollection = config.getAttribute("subcollection");
    }

    public String getCollection() {
        return collection;
    }

    public String getSubCollection() {
        return subcollection;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * For collection "a" and subcollection "wmq" this gives "a.wmq Collection".
     */
    private String getCollectionTitle() {
        return collection + "." + subcollection + " Collection";
    }

    /**
     * The anonymous object reads the collection and subcollection fields each time a method is
     * called, so it reflects their values at call time rather than at creation. The one category
     * is the subcollection name, and the request name is "collection.subcollection", for example
     * "a.wmq".
     */
    public ICollectionMetaInfo getMetaInfo() {
        return new ICollectionMetaInfo() {
            public String[] getCategories() {
                return new String[] { subcollection };
            }

            public String getRequestName() {
                return collection + "." + subcollection;
            }

            public String getTitle() {
                return getCollectionTitle();
            }

            // Only "category", "tag", "user" and "favorites" are matched in prepareSQLStatement.
            // The other values here, the empty string included, fall through to
            // CollectionHelper.getPredefinedSelect.
            public String[] getSearchTypes() {
                return new String[] { "top", "discussed", "popular", "recent",
                        "", "favorites", "category", "user", "tag" };
            }

            public String[] getSortings() {
                return new String[] { "ASC", "DESC" };
            }
        };
    }

    /**
     * Two phases: executeCreate inserts the object and its attributes, then the new row is read
     * back without an ACL filter to fill the response entry. If executeCreate returned null after
     * a CoreException, the getObjectId call inside the try throws, and the generic catch turns
     * that into a CollectionException with message 1001.
     */
    public void create(ICreateContext context) throws CollectionException {
        String category = context.getCategory();

        // Create the entry
        IEntry newentry = executeCreate(category, context);

        // Now start processing to build the information for the entry document
        //
        ResultSet rs = null;

        XMLDocument entryDoc = context.getXMLDocument();
        // The path is passed into prepareSQLStatement, but with a non-null id the object-type
        // filter is skipped, so it has no effect on this lookup.
        String fullCollectionPath = context.getFullCollectionPath();

        try {
            // Execute select statement to get the data from db that will be
            // returned
            SQL sql = prepareSQLStatement(null, // userName - not needed -
                                                // execute the select without
                                                // taking acl into consideration
                    null, // searchType
                    null, // searchTerm
                    newentry.getObjectId(), // id
                    null, // sorting
                    false, // ascending
                    new HashMap<String, Object>(), fullCollectionPath);

            // A null statement means one of the CollectionHelper fragments was null. The method
            // then returns with the object created but no entry written to the response document.
            if (sql == null) {
                return;
            }
            rs = CollectionHelper.executePreparedStatement(sql);

            // Only the first row is rendered. If no row comes back, the response document is left
            // without an entry even though the object exists.
            if (rs.next()) {
                String dataBaseId = CollectionHelper.getID(rs);

                //
                // Make sure that the result retrieved from the database has the
                // same id we were looking for.
                // If not, just log a warning, no need to fail.
                if (!newentry.getObjectId().equalsIgnoreCase(dataBaseId)) {
                    // The check compares ids without regard to case, so "AB12" and "ab12" count as
                    // equal; a mismatch is only logged and the row is still rendered.
                    log.warn(CollectionHelper.getErrorMessageByCode(1003,
                            context.getLocale()));
                }

                // Start the new entry document
                Element entry = entryDoc.startMashuphubEntry(newentry
                        .getObjectId(), category, true);

                DocumentHelper dh = entryDoc.getDocumentHelper();

                dh.addDefaultEntryElements(newentry.getObjectId(), entry, rs);
            }
            return;
        } catch (Exception e) {
            // Add exception
            if (log.isDebugEnabled()) {
                log.debug(CollectionHelper.getErrorMessageByCode(1001, context
                        .getLocale()), e);
            }
            // Every failure in this block is reported under the same code 1001, the null-entry
            // case and the rendering failures included.
            throw new CollectionException(CollectionHelper
                    .getErrorMessageByCode(1001, context.getLocale()), e);
        } finally {
            // The result set is closed on every path, including the early return for a null
            // statement, where rs is still null.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                log.warn(CollectionHelper.getErrorMessageByCode(1002, context
                        .getLocale()), e1);
            }
        }
    }//create()
    
    /**
     * Flow: permission check, then executeUpdate, then a re-read of the object without an ACL
     * filter to render the updated entry. The re-read happens only if the write step did not
     * throw.
     */
    public void update(IUpdateContext context) throws CollectionException {
        String category = context.getCategory();
        String id = context.getId();
        String fullCollectionPath = context.getFullCollectionPath();
        ResultSet rs = null;

        XMLDocument entryDoc = context.getXMLDocument();

        try {

            // check if user is allowed to update object (must be an edit/owner
            // of object) and generate error otherwise
            if (!CollectionHelper.canUserEditObject(id)) {

                context.reportError(960, CollectionHelper.getErrorMessageByCode(
                        960, context.getLocale()));

                return;
            }

            // The input is parsed with getNamespaceUrl(), which is derived from the subcollection,
            // not with the fixed constant that create uses. The two agree only when the
            // subcollection is "wmq".
            int updateCount = executeUpdate(id, category, context.getInputEntry(),
                    getNamespaceUrl());

            // updateCount is always 1 because executeUpdate returns a constant, so this line does
            // not report a real row count from the database.
            if (log.isInfoEnabled()) {
                log.info(updateCount
                        + " rows was updated, when updateing record with id "
                        + id);
            }

            // Execute select statement to get the data from db that will be
            // returned
            SQL sql = prepareSQLStatement(null, // userName
                    null, // searchType
                    null, // searchTerm
                    context.getId(), // id
                    null, // sorting
                    false, // ascending
                    new HashMap<String, Object>(), fullCollectionPath);

            if (sql == null) {
                return;
            }

            rs = CollectionHelper.executePreparedStatement(sql);

            if (rs.next()) {
                String dataBaseId = CollectionHelper.getID(rs);

                //
                // Make sure that the result retrieved from the database has the
                // same id we were looking for.
                // If not, just log a warning, no need to fail.
                if (!id.equalsIgnoreCase(dataBaseId)) {
                    log.warn(CollectionHelper.getErrorMessageByCode(1003,
                            context.getLocale()));
                }

                // Start the new entry document
                Element entry = entryDoc.startMashuphubEntry(id, category, true);

                DocumentHelper dh = entryDoc.getDocumentHelper();

                dh.addDefaultEntryElements(id, entry, rs);

                // A second row for the same id is only logged with 1004. The first row has already
                // been written to the document.
                if (rs.next()) {
                    log.warn(CollectionHelper.getErrorMessageByCode(1004,
                            context.getLocale()));
                }
            }
        } catch (HubException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unexpected Hub exception", e);
            }
            throw new CollectionException("Unexpected Hub exception", e);
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.debug(CollectionHelper.getErrorMessageByCode(1001, context
                        .getLocale()), e);
            }
            throw new CollectionException(CollectionHelper
                    .getErrorMessageByCode(1001, context.getLocale()), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                log.warn(CollectionHelper.getErrorMessageByCode(1002, context
                        .getLocale()), e1);
            }
        }
    }

    /**
     * Deletion is not done by this class; the context carries out the framework's own action.
     */
    public void delete(IDeleteContext context) throws CollectionException {
        context.delegateAction();
    }

    /**
     * The search runs with the current user's name, so the ACL, user and favorites fragments in
     * prepareSQLStatement are limited to that user, unlike the id lookups that pass null.
     */
    public void find(IFindContext context) throws CollectionException {
        String searchTerms = context.getSearchTerms();
        String searchType = context.getSearchType();

        // The window fields work on row positions from 0: rows before scrollTo are counted, and
        // only rows with selectFrom <= i < selectTo are rendered.
        int selectFrom = context.getSelectFrom();
        int selectTo = context.getSelectTo();
        int scrollTo = context.getScrollTo();

        String sorting = context.getSorting();
        boolean ascending = context.isAscending();
        HashMap<String, Object> params = CollectionHelper
                .retrieveAdditionalSearchParameters(context);
        String fullCollectionPath = context.getFullCollectionPath();
        String userName = CollectionHelper.getUser();

        // Execute select statement to get the data from db that will be
        // returned
        SQL sql = prepareSQLStatement(userName, // user name
                searchType, searchTerms,
                null, // id
                sorting, ascending, params, fullCollectionPath);
        // As in the other callers, a null statement ends the search with an empty feed and no
        // error.
        if (sql == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("createStatement / SQL : " + sql.text());
        }
        ResultSet rs = CollectionHelper.executePreparedStatement(sql);
        FeedDocument feed = context.getFeedDocument();
        try {
            // The loop stops at scrollTo or at the end of the results, whichever comes first.
            // Example: selectFrom=10, selectTo=20, scrollTo=50 with 15 matching rows reports
            // positions 0 to 14 and renders rows 10 to 14. Positions are still reported for rows
            // outside the window so the caller can tell how far the results go.
            for (int i = 0; i < scrollTo && rs.next(); i++) {
                // report that resultset contains current offset
                context.reportPresentEntry(i);

                // Document only of current result set parts
                if (selectFrom <= i && i < selectTo) {
                    // The id and category come from each row, so one feed can mix entries from
                    // different categories.
                    String id = CollectionHelper.getID(rs);
                    String category = CollectionHelper.getCategory(rs);

                    // Start a new entry document
                    Element entry = feed.startMashuphubEntry(id, category,
                            true);

                    DocumentHelper dh = feed.getDocumentHelper();

                    dh.addDefaultEntryElements(id, entry, rs);
                }
            }
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.debug(CollectionHelper.getErrorMessageByCode(1001, context
                        .getLocale()), e);
            }
            throw new CollectionException(CollectionHelper
                    .getErrorMessageByCode(1001, context.getLocale()), e);
        } finally {
            try {
                // Errors on close are dropped on purpose, so they cannot hide a
                // CollectionException thrown from the loop.
                rs.close();
            } catch (Exception e) {// ignored
            }
        }
    }

    /**
     * Looks up one object by id without an ACL filter (userName is null) and without the
     * object-type filter, then renders only the first matching row.
     */
    public void findById(IFindByIdContext context) throws CollectionException {

        // Execute select statement to get the data from db that will be
        // returned
        SQL sql = prepareSQLStatement(null, // userName - not needed - execute
                                            // the select without taking acl
                                            // into consideration
                null, // searchType
                null, // searchTerm
                context.getId(), // id
                null, // sorting
                false, // ascending
                new HashMap<String, Object>(), context.getFullCollectionPath());
        if (sql == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("createStatement / SQL : " + sql.text());
        }
        ResultSet rs = CollectionHelper.executePreparedStatement(sql);

        XMLDocument entryDoc = context.getXMLDocument();

        try {
            // With no matching row the method returns quietly and leaves the entry document empty;
            // it does not report an error.
            if (rs.next()) {
                String id = CollectionHelper.getID(rs);
                String category = CollectionHelper.getCategory(rs);

                // Make sure that the result retrieved from the database has the
                // same id we where looking for.
                // If not, just log a warning, no need to fail.
                if (!context.getId().equalsIgnoreCase(id)) {
                    log.warn(CollectionHelper.getErrorMessageByCode(1003,
                            context.getLocale()));
                }

                // Start the new entry document
                Element entry = entryDoc.startMashuphubEntry(id, category, true);

                DocumentHelper dh = entryDoc.getDocumentHelper();

                dh.addDefaultEntryElements(id, entry, rs);
            }
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.debug(CollectionHelper.getErrorMessageByCode(1001, context
                        .getLocale()), e);
            }
            throw new CollectionException(CollectionHelper
                    .getErrorMessageByCode(1001, context.getLocale()), e);
        } finally {
            try {
                rs.close();
            } catch (Exception e) {// ignored
            }
        }
    }

    /**
     * Builds object selection SQL, an optional WHERE clause and ORDER BY. It returns null as soon
     * as any fragment helper returns null, and every caller treats that null as "produce nothing".
     * The sorting is built from searchTerm, userName, searchType, sorting and ascending, whatever
     * branch was chosen.
     */
    private SQL prepareSQLStatement(String userName, String searchType,
            String searchTerm, String id, String sorting, boolean ascending,
            HashMap<String, Object> params, String fullCollectionPath) {
        CompositeSQL sql = new CompositeSQL();

        // Add the select statement
        sql.add(CollectionHelper.getObjectSelectionSQL());

        SQL query = null;
        // A non-null id takes priority over searchType. The searchType tests ignore case, and a
        // null or unmatched type, such as "recent" or "", uses the predefined search.
        if (id != null) {
            // Use the id if there is one
            query = CollectionHelper.getIDSelect(id);
        } else if (searchType != null && searchType.equalsIgnoreCase("category")) {
            // Use the build in search capabilities
            query = CollectionHelper.getCategorySelect(searchTerm);
        } else if (searchType != null && searchType.equalsIgnoreCase("tag")) {
            // Use the build in search capabilities
            query = CollectionHelper.getTagSelect(searchTerm);
        } else if (searchType != null && searchType.equalsIgnoreCase("user")) {
            // Select from a user
            query = CollectionHelper.getUserSelect(searchTerm, userName);
        } else if (searchType != null
                && searchType.equalsIgnoreCase("favorites")) {
            query = CollectionHelper.getFavoritesSelect(searchTerm, userName);
        } else {
            // Use the build in search capabilities
            query = CollectionHelper.getPredefinedSelect(searchTerm);
        }

        SQL acl = CollectionHelper.getACLSelect(userName);
        SQL saved = CollectionHelper.getSavedSelect();
        SQL withParams = CollectionHelper.getWithParamsSelect(params);
        // With an id the object type is not filtered, so an id lookup can return an object
        // whatever its type. An empty CompositeSQL stands for "no condition".
        SQL objectType = (id == null) ? CollectionHelper.getObjectTypeSelect(fullCollectionPath)
                : new CompositeSQL();

        // Join the non-empty conditions with AND into the WHERE clause
        if ((query == null) || (acl == null) || (saved == null)
                || (withParams == null) || (objectType == null)) {
            return null;
        }

        // Each non-empty fragment is added in a fixed order: query, ACL, saved, parameters, object
        // type. " AND " goes between fragments only, never before the first. Example: with a
        // non-empty query, an empty ACL and a non-empty saved filter this gives "query AND saved".
        CompositeSQL condition = new CompositeSQL();

        if (!(query.isEmpty())) {
            if (!condition.isEmpty()) {
                condition.add(" AND ");
            }

            condition.add(query);
        }

        if (!(acl.isEmpty())) {
            if (!condition.isEmpty()) {
                condition.add(" AND ");
            }

            condition.add(acl);
        }

        if (!(saved.isEmpty())) {
            if (!condition.isEmpty()) {
                condition.add(" AND ");
            }

            condition.add(saved);
        }

        if (!(withParams.isEmpty())) {
            if (!condition.isEmpty()) {
                condition.add(" AND ");
            }

            condition.add(withParams);
        }

        if (!(objectType.isEmpty())) {
            if (!condition.isEmpty()) {
                condition.add(" AND ");
            }

            condition.add(objectType);
        }

        // When every fragment is empty, no WHERE keyword is written, so the statement selects
        // without a condition.
        if (!condition.isEmpty()) {
            sql.add("WHERE ");
            sql.add(condition);
        }

        // Add order by
        sql.add(CollectionHelper.getOrderBy(searchTerm, userName, searchType,
                sorting, ascending));

        return sql;
    }

    /**
     * Applies an update request to an existing object: permission check, author, concept, title,
     * description and version, then the ACL, and last the source url. The author, title,
     * description and version elements are read with getText without a null check, so the request
     * has to contain them.
     */
    private int executeUpdate(String id, String category, RequestEntry inputEntry,
            String namespaceURL) throws HubException {
        // extract data from request
        RequestElement element = inputEntry.getContentElement();
        // The catalog is the first child of the content element; every field below is looked up by
        // name in namespaceURL under that node.
        RequestElement catalog = element.getFirstChild();
        RequestElement author = catalog
                .getFirstChild(new QName(namespaceURL, "author"));
        RequestElement permission = catalog.getFirstChild(new QName(
                namespaceURL, "permission"));
        catalog.getFirstChild(new QName(
                namespaceURL, "documentationURL"));
        RequestElement title = catalog.getFirstChild(new QName(namespaceURL,
                "title"));
        RequestElement description = catalog.getFirstChild(new QName(
                namespaceURL, "description"));
        RequestElement version = catalog.getFirstChild(new QName(namespaceURL,
                "version"));
        RequestElement url = catalog.getFirstChild(new QName(namespaceURL,
        "url"));

        // check permission
        String creator = ObjectHelper.getObjectAuthor(id, null);

        // A "custom" permission is rejected with 962 only when the object's ACL level is not 0. At
        // level 0 a "custom" request passes this check and is then left out of the ACL update
        // below.
        if (permission != null) {
            int aclLevel = CollectionHelper.getACLLevel(id, creator);

            if (aclLevel != 0) {
                if ("custom".equals(permission.getText())) {
                    throw new IllegalArgumentException(CollectionHelper
                            .getErrorMessageByCode(962, null));
                }
            }
        }

        // update object
        try {
            CollectionHelper.updateObjectAuthor(id, author.getText());

            // update concept
            CollectionHelper.updateObjectConcept(id, "");

            // update object
            CollectionHelper.updateObject(id, title.getText(), description
                    .getText(), version.getText(), true);

            // update permission, if provided in the input
            if (permission != null && !"custom".equals(permission.getText())) {

                // create ACL entry for owner
                if ("public".equals(permission.getText())) {
                    CollectionHelper.clearAclForObject(id);
                    CollectionHelper.addUserAclForObject(creator, id, true, true);

                    CollectionHelper.setObjectAclToPublic(id);
                } else if ("private".equals(permission.getText())) {
                    CollectionHelper.clearAclForObject(id);
                    CollectionHelper.addUserAclForObject(creator, id, true, true);

                    CollectionHelper.setObjectAclToPrivate(id);
                } else {

                            // report invalid permission
                            throw new IllegalArgumentException(CollectionHelper
                                    .getErrorMessageByCode(963, null));

                }
            }
         } catch (CoreException ex) {
            // A CoreException from any ACL or object update is logged and rethrown as unchecked,
            // so update's catch clauses do not wrap it.
            log.error(ex);

            throw new IllegalStateException(ex);
        }

        String pluginid = getPluginId();

        // The source url is only stored for plugins that PluginHelper counts as feed-system
        // plugins; otherwise a supplied url is ignored.
        if ((url != null) && (PluginHelper.isFeedSystemPlugin(pluginid))) {
        	CollectionHelper.updateSourceUrl(id, pluginid, creator, url.getText());
		}

        return 1;
    }

    /**
     * Creates the object and its attributes from the request, all read in the WMQ namespace. It
     * returns the new entry, or null if a CoreException stops object creation, the ACL setup or
     * the entry lookup. The title, description and version elements are read without null checks.
     */
    private IEntry executeCreate(String category, ICreateContext context) {

        // extract data from request
        RequestEntry entry = context.getInputEntry();

        RequestElement element = entry.getContentElement();
        RequestElement catalog = element.getFirstChild();

        // extracting WMQ entry elements
        RequestElement version = catalog.getFirstChild(new QName(
                ENTRY_CATALOG_NAMESPACEURI_WMQ, "version"));
        RequestElement url = catalog.getFirstChild(new QName(
                ENTRY_CATALOG_NAMESPACEURI_WMQ, "url"));

        RequestElement description = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "description"));
        RequestElement title = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "title"));
        RequestElement author = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "author"));
        RequestElement permission = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "permission"));
        RequestElement rating = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "rating"));
        RequestElement login = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "login"));
       
        RequestElement httpConnDetails = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "httpConnDetails"));
        RequestElement queueName = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "queueName"));
        RequestElement destructiveReads = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "destructiveReads"));
        RequestElement readAll = catalog.getFirstChild(new QName(
        		ENTRY_CATALOG_NAMESPACEURI_WMQ, "readAll"));

        
       
        String pluginid = getPluginId();
        String user = CollectionHelper.getUser();

        // Only an admin can create on behalf of someone else. The owner is the login text, else
        // the author text if the login is missing or empty, else the current user. Non-admin
        // callers are always the owner, and their login and author are ignored.
        if (CollectionHelper.isAdmin()) {
            if (login != null) {
                user = login.getText();
            }
            if ((user == null) || "".equals(user)) {
                if (author != null) {
                    user = author.getText();
                }
            }

            if ((user == null) || "".equals(user)) {
                user = CollectionHelper.getUser();
            }
        }

        // create object
        String objectid = null;
        
        // A missing permission element counts as "private", so objects created without one are
        // private.
        String permissionText = ((permission == null) ? "private" : permission
                .getText());
        IEntry newentry = null;

        try {
            // create object
            objectid = CollectionHelper.createNewObject(title.getText(),
                    description.getText(), version.getText(), user, null, //category.id
                    null, //concept.id
                    null, //metadata.url
                    true, // executable
                    getSubCollection(), pluginid);
           
            
            // update rating
            if (rating != null) {
                // The rating is recorded under the calling user even when an admin created the
                // object for another owner.
                CollectionHelper.updatedObjectRating(objectid, rating.getText(),
                        CollectionHelper.getUser());
            }
            
            // update permission
            CollectionHelper.addUserAclForObject(user, objectid, true, true);

            // object is public by default and configure permissions
            boolean isPublic = true;

            if ("private".equals(permissionText)) {
                CollectionHelper.setObjectAclToPrivate(objectid);
                isPublic = false;
            } else if ("public".equals(permissionText)) {
                CollectionHelper.setObjectAclToPublic(objectid);
            } else if ("custom".equals(permissionText)) {
                // other permission variants can't be set on import
                context.reportError(914,
                        CollectionHelper.getErrorMessageByCode(914, context
                                .getLocale()));
            } else {
                // report invalid permission
                context.reportError(915,
                        CollectionHelper.getErrorMessageByCode(915, context
                                .getLocale()));
            }

            newentry = CollectionHelper.getEntryById(objectid);

            String hcd = null;
            String qn = null;
            String dr = null;
            String ra = null;
            
			
			// Each optional attribute is stored only when the element is present and its text is
			// not empty. A failure to store one is logged and does not stop the creation.
			if (httpConnDetails != null) {
				hcd = httpConnDetails.getText();
				if (!"".equals(hcd)) {
					try {
						newentry.addAttribute("httpConnDetails", hcd);
					} catch (CoreException ex) {
						log.error(ex);
					}
				}
			}
			if (queueName != null) {
				qn = queueName.getText();
				if (!"".equals(qn)) {
					try {
						newentry.addAttribute("queueName", qn);
					} catch (CoreException ex) {
						log.error(ex);
					}
				}
			}
			if (destructiveReads != null) {
				dr = destructiveReads.getText();
				if (!"".equals(dr)) {
					try {
						newentry.addAttribute("destructiveReads", dr);
					} catch (CoreException ex) {
						log.error(ex);
					}
				}
			}
			if (readAll != null) {
				ra = readAll.getText();
				if (!"".equals(ra)) {
					try {
						newentry.addAttribute("readAll", ra);
					} catch (CoreException ex) {
						log.error(ex);
					}
				}
			}
			
			// A missing url element becomes "", so u is never null below.
			String u=(url==null)?"":url.getText();
			if(!"".equals(u)){
				try {
					newentry.addAttribute("url", u);
				} catch (CoreException ex) {
					log.error(ex);
				}
			}
			
			IResource res=newentry.createResource();
			res.setMimetype("text/xml");
			// The filename is the part after the last "/": "a/b/queue.xml" gives "queue.xml". With
			// no slash, lastIndexOf is -1, so the whole string is used, and an empty url gives an
			// empty name.
			res.setFilename(u.substring(u.lastIndexOf("/")+1));
			byte[] content=null;
			try {
				// Fetch errors are only logged. The resource is attached only when bytes came
				// back, so an unreachable or empty url leaves the entry without a resource.
				content = PluginHelper.
				retrieveDataFromUrl(u,new java.sql.Timestamp(System.currentTimeMillis()+100).toString());
			} catch (Exception ex) {
				log.error(ex);
			}
			if (content != null) {
				res.setBytes(content);
				newentry.addResource(res);
			}
            
            try {
                // Uses the isPublic value worked out above; a failure here is logged and the entry
                // is still returned.
                newentry.generateURL(isPublic);
            } catch (CoreException ex) {
                log.error(ex);
            }
        } catch (CoreException ex) {
            log.error(ex);
        	newentry=null;
            objectid = null;
        }
        
        return newentry;
    }
    
    
   /**
    * Builds the update namespace from the subcollection: a fixed prefix, the subcollection name,
    * then "/1.0/". For subcollection "wmq" the result equals ENTRY_CATALOG_NAMESPACEURI_WMQ. When
    * the subcollection is null it returns null, and QName then uses the empty namespace for the
    * lookups in executeUpdate.
    */
   private String getNamespaceUrl() {
		String objectType = getSubCollection();

		if (null == objectType) {
			if (log.isDebugEnabled()) {
				log.debug("Object Type is " + objectType);
			}

			return null;
		} else {

			StringBuffer namespace = new StringBuffer(
					"http://www.ibm.com/xmlns/atom/opensearch/");
			namespace.append(getSubCollection());
			namespace.append("/1.0/");

			return namespace.toString();
		}
   }
}
