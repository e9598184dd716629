/*
 * Manages a catalog collection whose entries each carry one uploaded file, decoded from Base64,
 * plus the catalog fields read from a namespaced element inside the request content. create calls
 * executeCreate to make the object, its ACL, tags, categories, resource and attributes. It then
 * rereads the stored row through prepareSQLStatement and writes an entry into the context's XML
 * document. update checks edit rights, applies changes through executeUpdate and rereads the same
 * way; delete, find and findById are handed back to the context. The collection, subcollection and
 * plugin id fields are filled by setInitializationData and read by most other methods, so that
 * call has to come first.
 */
package com.ibm.mashuphub.plugin.csv;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.atom.RequestElement;
import com.ibm.mashuphub.core.atom.RequestEntry;
import com.ibm.mashuphub.core.atom.document.DocumentHelper;
import com.ibm.mashuphub.core.atom.document.Element;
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
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvCollection implements ICollection, IExecutableExtension {

	/**
	 * Value of the "collectionName" attribute; joined with subcollection, it forms the request
	 * name and the title.
	 */
	private String collection;
	/**
	 * Serves as the only category in the meta info, as the object type passed to createNewObject,
	 * and as the path part of getNamespaceUrl.
	 */
	private String subcollection;
	/**
	 * Stored with each new object and used for resource handling and to build the download URL.
	 */
	private String pluginId;

	private static final Log log = LogFactory.getLog(CsvCollection.class);
    /**
     * Every catalog child element is looked up in this namespace, in both executeCreate and
     * executeUpdate.
     */
    public static final String ENTRY_CATALOG_NAMESPACEURI_CSV = "http://www.ibm.com/xmlns/atom/opensearch/csv/1.0/";

    
    
	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		// The plugin id comes from the descriptor of the declaring plugin, not from an attribute,
		// so all collections declared by one plugin share it.
		this.pluginId = config.getDeclaringExtension().getDeclaringPluginDescriptor().getId();
		collection = config.getAttribute("collectionName");
		subcollection = config.getAttribute("subcollection");
	}

	@Override
	public String getCollection() {
		return this.collection;
	}
	
	@Override
	public String getSubCollection() {
		return this.subcollection;
	}
	
	@Override
	public String getPluginId() {
		return pluginId;
	}
	
	private String getCollectionTitle() {
		// With collection "hub" and subcollection "csv", the title is "hub.csv Collection".
		return collection + "." + subcollection + " Collection";
	}

	@Override
	public ICollectionMetaInfo getMetaInfo() {
		// The anonymous class reads the fields at each call, so it returns whatever
		// setInitializationData stored, or null parts if it never ran.
		return new ICollectionMetaInfo() {

			@Override
			public String[] getCategories() {
				return new String[] { subcollection };
			}

			@Override
			public String getRequestName() {
				return collection + "." + subcollection;
			}

			@Override
			public String getTitle() {
				return getCollectionTitle();
			}

			@Override
			public String[] getSearchTypes() {
				// The empty string is a valid type. In prepareSQLStatement, every type without its
				// own branch, including "", "top" and "recent", falls through to the predefined
				// select.
				return new String[]{"top", "discussed", "popular", "recent", "", "favorites", "category","user","tag"};
			}

			@Override
			public String[] getSortings() {
				return new String[]{"ASC", "DESC"};
			}

		};
	}

	@Override
	public void create(ICreateContext context) throws CollectionException {
		// Declared outside the try so that the finally block can close it.
		ResultSet rs = null;
		//read the parameters from the request and call the actual execution method
		String category = context.getCategory();
		// executeCreate returns null when file data is missing, the user is not authenticated, or
		// a CoreException occurred; all of these end in this exception.
		IEntry newentry = executeCreate(category, context);
		if (newentry == null) {
			throw new CollectionException("Entry could not be created, see the log for the cause", (Throwable) null);
		}

        XMLDocument entryDoc = context.getXMLDocument();
		String fullCollectionPath = context.getFullCollectionPath();
		
		/*
    	 * Now reread the created entry to get a complete xml-response
    	 */
		try {
			// Rereading by id makes prepareSQLStatement use the ID select with an empty
			// object-type filter, so the nested-collection scope is not applied.
			SQL sql = prepareSQLStatement(null, null, null, newentry.getObjectId(), null, false, new HashMap<String, Object>(), fullCollectionPath);
			/**
			 * no statement could be built
			 */
			if (sql == null) {
				// The object already exists at this point, but the response document receives no
				// entry.
				return;
			}
	        rs = CollectionHelper.executePreparedStatement(sql);

	        // Only the first row is used; with no row, nothing is written to the document and no
	        // error is raised.
	        if (rs.next()) {
	        	// check the id from the created entry returned from the database
				String dataBaseId = CollectionHelper.getID(rs) ;
				// A mismatch is only logged (code 1003); the entry is still written under the id
				// that executeCreate returned.
				if(!newentry.getObjectId().equalsIgnoreCase(dataBaseId)){
					log.warn(CollectionHelper.getErrorMessageByCode(1003, context.getLocale()));
				}

				// create entry xml
				Element entry = entryDoc.startMashuphubEntry( newentry.getObjectId(), category, true );
			    DocumentHelper dh = entryDoc.getDocumentHelper();
			    // Reads the current row, so this has to happen before the result set is closed in
			    // the finally block.
			    dh.addDefaultEntryElements( newentry.getObjectId(), entry, rs );
	        }
                    }catch (Exception e) {
	            // Catching Exception also wraps runtime failures into a CollectionException with
	            // message 1001. An object created earlier is not removed.
	            if( log.isDebugEnabled()) {
	            	log.debug(CollectionHelper.getErrorMessageByCode(1001, context.getLocale()), e );
	            }
		        
				throw new CollectionException(CollectionHelper.getErrorMessageByCode(1001, context.getLocale()), e );
                    } 
                  finally {
			// close the result set
			try {
				// A failure on close is only logged, so it cannot replace an exception already
				// thrown from the try block.
				if (rs != null) { rs.close(); }
			} catch (SQLException e) {
	            log.warn(CollectionHelper.getErrorMessageByCode(1002, context.getLocale()), e);
			}
		}


	}

	@Override
	public void update(IUpdateContext context) throws CollectionException {
		
		ResultSet rs = null;

		String category = context.getCategory();
		String id = context.getId();
		String fullCollectionPath = context.getFullCollectionPath();
    	
        XMLDocument entryDoc = context.getXMLDocument();

		try {
			
			// A user without edit rights gets error 960 reported on the context and the method
			// returns without throwing; executeUpdate checks the same right again.
			if( !CollectionHelper.canUserEditObject( id ) ) {
        		context.reportError(960, CollectionHelper.getErrorMessageByCode(960, context.getLocale()) );
	            return;
			}

			// executeUpdate returns 0 for every rejected input and 1 otherwise. A rejected update
			// fails; otherwise the entry is reread.
			int updateCount =  executeUpdate(
					id, 
					category, 
					context.getInputEntry(), 
					this.getNamespaceUrl());
			if(log.isInfoEnabled()) {
				log.info(updateCount + " rows was updated, when updateing record with id " + id);
			}
			if (updateCount == 0) {
				throw new CollectionException("Entry " + id + " could not be updated, see the log for the cause", (Throwable) null);
			}
			
			// The same reread as in create, keyed by the id from the request.
			SQL sql = prepareSQLStatement(null, null, null, context.getId(), null, false, new HashMap<String, Object>(), fullCollectionPath);
			/**
			 * no statement could be built
			 */
			if (sql == null) {
				return;
			}
	        rs = CollectionHelper.executePreparedStatement(sql);

		    // Only the first row is turned into the entry; any further row only triggers the 1004
		    // warning below.
		    if(rs.next()) {

				String dataBaseId = CollectionHelper.getID(rs) ;
				if(!id.equalsIgnoreCase(dataBaseId)){
					log.warn(CollectionHelper.getErrorMessageByCode(1003, context.getLocale()));
				}

				// create entry xml
				Element entry = entryDoc.startMashuphubEntry( id, category, true );
			    DocumentHelper dh = entryDoc.getDocumentHelper();
			    dh.addDefaultEntryElements( id, entry, rs );

			    // warn if we found more...
		        if(rs.next()) {
		            log.warn(CollectionHelper.getErrorMessageByCode(1004, context.getLocale()));
		        }

			}

		} catch (HubException e) {
            // Only HubException and SQLException are wrapped here. Unchecked exceptions from
            // executeUpdate or createResource, such as the permission IllegalArgumentException,
            // propagate unchanged.
            if( log.isDebugEnabled()) {
            	log.debug("Unexpected Hub exception", e );
            }
            throw new CollectionException("Unexpected Hub exception", e);
        } catch (SQLException e) {
            if( log.isDebugEnabled()) {
            	log.debug(CollectionHelper.getErrorMessageByCode(1001, context.getLocale()), e );
            }

            throw new CollectionException(CollectionHelper.getErrorMessageByCode(1001, context.getLocale()), e );
        } finally {
			// close the result set
			try {
				if (rs != null) { rs.close(); }
			} catch (SQLException e) {
	            log.warn(CollectionHelper.getErrorMessageByCode(1002, context.getLocale()), e);
			}
		}

	}

	@Override
	public void delete(IDeleteContext context) throws CollectionException {
		// delete, find and findById do no work of their own and leave the action to the context's
		// default handling.
		context.delegateAction();
	}

	@Override
	public void find(IFindContext context) throws CollectionException {
		context.delegateAction();
	}

	@Override
	public void findById(IFindByIdContext context) throws CollectionException {
		context.delegateAction();
	}
	
	/**
	 * Builds the object selection SQL, an optional WHERE clause that ANDs together the non-empty
	 * parts, and an ORDER BY. Returns null if any helper yields null.
	 */
	private SQL prepareSQLStatement(String userName, String searchType, String searchTerm, String id, String sorting, boolean ascending, HashMap<String, Object> params, String fullCollectionPath) {
		CompositeSQL sql = new CompositeSQL();
		sql.add(CollectionHelper.getObjectSelectionSQL());
		SQL query = null;

		// decide whether we have a specific ID retrieval or a query that could return more than one result
        if(id!=null){
        	// An id takes precedence over any searchType, so both callers in this class end up
        	// with a single-object ID select.
        	query =CollectionHelper.getIDSelect(id);
        }else if (searchType != null && searchType.equalsIgnoreCase("category")) {
        	query = CollectionHelper.getCategorySelect(searchTerm);
        } else if (searchType != null && searchType.equalsIgnoreCase("tag")) {
        	query = CollectionHelper.getTagSelect(searchTerm);
        } else if (searchType != null && searchType.equalsIgnoreCase("user")) {
        	query = CollectionHelper.getUserSelect(searchTerm, userName);
        } else if (searchType != null && searchType.equalsIgnoreCase("favorites")) {
        	query = CollectionHelper.getFavoritesSelect(searchTerm, userName);
        }else if (searchType != null && searchType.equalsIgnoreCase("byurl")) {
        	// This is the only branch that passes params, sorting and ordering into the selection
        	// itself.
        	query = CollectionHelper.getUrlSelect(searchTerm, userName, id, searchType, sorting, ascending, params );
        } else {
        	// A null searchType and any unmatched value end here.
        	query = CollectionHelper.getPredefinedSelect(searchTerm); //this is for top, discussed, recent, popular etc
        }

		
		// Both callers here pass a null userName.
		SQL acl = CollectionHelper.getACLSelect(userName);

		SQL saved = CollectionHelper.getSavedSelect();

		SQL withParams = CollectionHelper.getWithParamsSelect(params);
    	
        /*	
         * limit the scope a nested collection if necessary	
         */
    	SQL objectType = (  id == null ? 
    			CollectionHelper.getObjectTypeSelect(fullCollectionPath) :     			
    			new CompositeSQL());

		// if any critical part is missing then fail
		if(query == null || acl == null || saved == null || withParams == null || objectType == null ) {
			// The callers treat null as "nothing to reread" and return without writing an entry.
			return null;
		}
		
    	// " AND " is added only when the condition already has content. Example: query "A", an
    	// empty acl and saved "B" give "A AND B", with no leading or doubled AND.
    	CompositeSQL condition = new CompositeSQL();
    	if (!query.isEmpty()) { 
    		if(!condition.isEmpty()) { condition.add(" AND ");  }
    		condition.add(query); 
    	}
    	if (!acl.isEmpty()) {
    		if(!condition.isEmpty()) { condition.add(" AND "); }
    		condition.add(acl);
    	}
    	if (!saved.isEmpty()) {
    		if(!condition.isEmpty()) { condition.add(" AND "); }
    		condition.add(saved);
    	}
    	if (!withParams.isEmpty()) {
    		if(!condition.isEmpty()) { condition.add(" AND "); }
    		condition.add(withParams);
    	}
    	if (!objectType.isEmpty() ) {
    		if(!condition.isEmpty()) { condition.add(" AND "); }        					
    		condition.add(objectType);
    	}
    	
    	if ( !condition.isEmpty() ) {
    		// WHERE is emitted only when at least one part is non-empty, so an all-empty condition
    		// yields a plain select.
    		sql.add("WHERE ");
    		sql.add(condition);
    	}
		// The ORDER BY is appended even for a single-id lookup.
		sql.add(CollectionHelper.getOrderBy(searchTerm,userName,searchType,sorting, ascending));
		return sql;
	}
	
	/**
	 * Returns 1 once the changes are applied and 0 for each rejected input or a CoreException in
	 * the main block. It throws IllegalArgumentException for permission errors and can throw
	 * IllegalStateException from createResource.
	 */
	private int executeUpdate(
			String id, 
			String category, 
			RequestEntry inputEntry, 
			String namespaceURL) throws HubException {

		// get the current user
		if(!CollectionHelper.isAuthenticated()){
			log.error("user not authenticated");
			return 0;
		}
		
		if ( id == null || inputEntry == null ) {
	        log.error("id or inputentry null");
	        return 0;
		}

		// The first child of the content element is taken as the catalog, whatever its name.
		RequestElement element = inputEntry.getContentElement();
		if(element==null){
			log.error("content element null");
			return 0;
		}
		RequestElement catalog = element.getFirstChild();
		if(catalog==null){
			log.error("catalog element null");
			return 0;
		}

		RequestElement author = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"author"));
		RequestElement permission = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"permission"));
		
		RequestElement documentation_url = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"documentationURL"));
		RequestElement title = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"title"));
		RequestElement description = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"description"));
		RequestElement version = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"version"));

		
		RequestElement file = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"file"));
		RequestElement header = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"headerRow"));
		RequestElement delimiter = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"delimiter"));

			// Edit rights are checked again, so the method also holds when it is called without
			// update's earlier check.
			if(!CollectionHelper.canUserEditObject(id)){
				log.error("No access to edit entry");
				return 0;
			}
			
			if(  file == null ){
				log.error("no filedata");
				return 0;
			}			
			String filename = file.getAttributeValue("filename");
			if(filename==null || "".equals(filename)){
				log.error("no filename");
				return 0;
			}

			String mimetype = file.getAttributeValue("mimetype");
			if(mimetype==null || "".equals(mimetype)){
				log.error("no filename");
				return 0;
			}

			// documentationURL, title, description and version are required. author, permission,
			// headerRow, delimiter, tags and categories may be absent.
			if(documentation_url==null || title==null || description==null || version==null){
				log.error("catalog element missing");
				return 0;
			}

			RequestElement tags = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tags"));

			ArrayList<String> tagArray = new ArrayList<String>();
			if(tags!=null){
					RequestElement tag = tags.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tag"));
					// The do-while runs once even when there is no first tag; the null guards keep
					// that pass harmless. Texts are trimmed and blanks dropped, so " a ", "" and
					// "b" give [a, b].
					do{
						if(tag!=null){
							String tagText = tag.getText();
							if(tagText!=null){
								tagText = tagText.trim();
								if(!"".equals(tagText))
									tagArray.add(tagText);
							}
						}
						tag = tag == null ? null : tag.getNextSibling(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tag"));						
					}while(tag!=null);
			}
			RequestElement categories = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"categories"));

			ArrayList<String> categoryArray = new ArrayList<String>();
			if(categories!=null){
				RequestElement cat = categories.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"category"));
				// Collects category names with the same trim and skip-empty rules as the tag loop.
				do{
					if(cat!=null){
					String catText = cat.getText();
					if(catText!=null){
						catText = catText.trim();
						if(!"".equals(catText))
							categoryArray.add(catText);
							}
					}
					cat = cat == null ? null : cat.getNextSibling(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"category"));						
				}while(cat!=null);
			}
			
			// The creator is read before any change. It drives the ACL level check and is given
			// access again when the permission is reset.
			String creator = ObjectHelper.getObjectAuthor(id,null);
			if(permission!=null){
				/*
				 * You cannot change permission from private or public to custom
				 * 	 
				 */
				int aclLevel = CollectionHelper.getACLLevel(id, creator);
		
				// Custom permission is only accepted when the ACL level is 0. The exception is
				// thrown before anything is written.
				if(aclLevel != 0 && "custom".equals(permission.getText())){
						throw new IllegalArgumentException("Cannot change permission from PRIVATE|PUBLIC to CUSTOM");
				}
			}
			// A CoreException in this block returns 0, but writes already done in it, such as the
			// author or title, are not rolled back.
			try {
				String authorName = CollectionHelper.getUser();
				if (author != null) {
					// only an admin may assign the object to another user
					String requestedAuthor = author.getText();
					// An admin may set any author. Other users may only name themselves or the
					// creator; any other requested name is ignored and the current user is kept.
					if (CollectionHelper.isAdmin()
							|| (requestedAuthor != null && (requestedAuthor.equals(authorName) || requestedAuthor.equals(creator)))) {
						authorName = requestedAuthor;
					}
				}
				CollectionHelper.updateObjectAuthor(id, authorName);

				CollectionHelper.updateObjectConcept(id, documentation_url.getText());


				CollectionHelper.updateObject(id, title.getText(), description.getText(), 
						version.getText(), 
						true);

	        	
				// Tags are replaced only when a tags element is present. An element with no usable
				// tags clears all existing tags.
				if(tags!=null){
					CollectionHelper.deleteAllTagsForObject(id);
					if( tagArray.size() > 0 ){
						CollectionHelper.updateTagsForObject(id, CollectionHelper.getUser(), tagArray);
							}
					}
				if(categories!=null){
					CollectionHelper.deleteAllCategoriesForObject(id);
					// A requested name is added once for each name/id map that contains it as a
					// value; names found in no map are skipped.
					List<Map<String,String>> catNameID = CollectionHelper.getAllNamesIDs();
					for(int i=0;i<categoryArray.size();i++){
						for(int j=0;j<catNameID.size();j++){
							String key = categoryArray.get(i);
							if( catNameID.get(j).containsValue(key) ){
								String cid = CollectionHelper.getCategoryIdByName(key);
								CollectionHelper.addCategoryForObject(cid, id, CollectionHelper.getUser());
							}
						}
					}
				}
		        

			} catch (CoreException e) {
				log.error(e);
				return 0;
			}
			
			// This part runs after the main try block, so a CoreException from createResource
			// escapes as IllegalStateException instead of returning 0.
			String pluginID = this.getPluginId();
			IEntry updateEntry = CollectionHelper.getEntryById(id);
			createResource(updateEntry, pluginID, title, file);
			// The download URL is built from the configured base URL, the object id and the plugin
			// id.
			String downURL = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), id, pluginID);

			try {
				// A failure to store the URL is only logged and the update still counts as done.
				updateEntry.updateURL(downURL);
			} catch (CoreException ex) {
				log.error(ex);
			}


			try {
				if(header!=null){
					String headerText = header.getText();
					// An empty headerRow becomes "-1", and so does a missing one.
					if("".equals(headerText))
						headerText = "-1";
					updateEntry.addAttribute("headerRow", headerText);
				}else
					updateEntry.addAttribute("headerRow", "-1");
				if(delimiter!=null){
					String delimiterText = delimiter.getText();
					// An empty delimiter becomes ","; a missing delimiter element is stored as
					// "-1".
					if("".equals(delimiterText))
						delimiterText = ",";
					updateEntry.addAttribute("delimiter", delimiterText);
				}else
					updateEntry.addAttribute("delimiter", "-1");
				// "custom" leaves the ACL untouched. "public" and "private" clear the ACL, give
				// the creator access again, then set the mode. Any other value throws after the
				// attributes are already stored.
				if(permission!=null && !"custom".equals(permission.getText())){
					if("public".equals(permission.getText())){
						CollectionHelper.clearAclForObject( id ); 
						CollectionHelper.addUserAclForObject( creator, id, true, true ); 
						CollectionHelper.setObjectAclToPublic(id);
					}else{
						if( "private".equals(permission.getText())){
							CollectionHelper.clearAclForObject( id ); 
							CollectionHelper.addUserAclForObject( creator, id, true, true ); 
							CollectionHelper.setObjectAclToPrivate(id); 
						}else{
							throw new IllegalArgumentException(CollectionHelper.getErrorMessageByCode(963, null));
						}
					}
				}
			} catch (CoreException e) {
				// A CoreException while setting attributes or the ACL is only logged; the method
				// still returns 1.
				log.error(e);

			}
			
			return 1;
		
    }
	    
	/**
	 * Returns the new entry, or null when file data is missing, the user is not authenticated, or
	 * a CoreException occurs during creation.
	 */
	private IEntry executeCreate(String category, ICreateContext context) {

		RequestEntry inputEntry = context.getInputEntry();
		
		// The content element and its first child are used without null checks, unlike in
		// executeUpdate.
		RequestElement element = inputEntry.getContentElement();
		RequestElement catalog = element.getFirstChild();
		
		RequestElement version = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"version"));
		RequestElement url = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"url"));
		RequestElement login = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"login"));
		RequestElement description = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"description"));
		RequestElement title = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"title"));
		RequestElement author = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"author"));
		RequestElement permission = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"permission"));
		RequestElement rating = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"rating"));

		RequestElement file = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"file"));
		RequestElement header = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"headerRow"));
		RequestElement delimiter = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"delimiter"));

		RequestElement tags = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tags"));

		ArrayList<String> tagArray = new ArrayList<String>();
		if(tags!=null){
			RequestElement tag = tags.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tag"));
			do{
				if(tag!=null){
					String tagText = tag.getText();
					if(tagText!=null){
						tagText = tagText.trim();
						if(!"".equals(tagText))
							tagArray.add(tagText);
					}
				}
				tag = tag == null ? null : tag.getNextSibling(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"tag"));						
			}while(tag!=null);
		}

		RequestElement categories = catalog.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"categories"));

		ArrayList<String> categoryArray = new ArrayList<String>();
		if(categories!=null){
			RequestElement cat = categories.getFirstChild(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"category"));
			do{
				if(cat!=null){
					String catText = cat.getText();
					if(catText!=null){
						catText = catText.trim();
						if(!"".equals(catText))
							categoryArray.add(catText);
					}
				}
				cat = cat == null ? null : cat.getNextSibling(new QName(ENTRY_CATALOG_NAMESPACEURI_CSV,"category"));						
			}while(cat!=null);
		}

		// The file checks come before any database write, so a request rejected here creates no
		// object.
		if(file==null){
			log.error("no filedata");
			return null;
		}
		String filename = file.getAttributeValue("filename");
		if(filename==null || "".equals(filename)){
			log.error("no filename");
			return null;
		}

		String mimetype = file.getAttributeValue("mimetype");
		if(mimetype==null || "".equals(mimetype)){
			log.error("no filename");
			return null;
		}

		
		String pluginid = this.getPluginId();
			/*
			 *  get the authorized user
			 */
			if ( !CollectionHelper.isAuthenticated()) {
				if (log.isDebugEnabled()) {
					log.debug("createObject: Invalid user credentials\n");
				}
				return null;
			}
			
			// if no user specified for object, 
			// use the creator of the object (if the current user is admin)

			String user = CollectionHelper.getUser();
			// For an admin, the owner is taken from login, then from author if login is empty,
			// then falls back to the admin. Other users always own what they create.
			if (CollectionHelper.isAdmin()) {
			    if (login!=null) user = login.getText(); 
		            if ((user==null)||("".equals(user))){
			    	if (author!=null) user = author.getText();
			    };
		            if ((user==null)||("".equals(user))) user = CollectionHelper.getUser();
			}
			
			String objectid = null;
			IEntry newentry = null;
			// A missing permission element is treated as "private".
			String permissionText = (permission == null ? "private" :  permission.getText());
			try {
				objectid  = CollectionHelper.createNewObject(
						title.getText(), 
						description.getText(), 
						version.getText(),
						user,
						null,
						null,
						null,
						true,
						getSubCollection(), 
						pluginid );
                  
				/*
				 * we have to add the rating into the database
				 */
				if(rating!=null)
					CollectionHelper.updatedObjectRating(objectid, rating.getText(), CollectionHelper.getUser());
								
				// grant rights to the user
		        CollectionHelper.addUserAclForObject( user, objectid, true, true ); 
		        
		        // without a permission the object is made private
		        boolean isPublic = true;
		        // isPublic stays true for "custom" and unknown values. Those only report 914 or
		        // 915 on the context and creation continues with no ACL mode set.
		        if("private".equals(permissionText)){
		        	CollectionHelper.setObjectAclToPrivate(objectid);
		        	isPublic = false;
		        }else
		        	if("public".equals(permissionText)){
		        		CollectionHelper.setObjectAclToPublic(objectid);
		        	}
		        	else
		        		if("custom".equals(permissionText)){
		        			context.reportError(914, CollectionHelper.getErrorMessageByCode(914, context.getLocale()));
		        		}else
		        			context.reportError(915, CollectionHelper.getErrorMessageByCode(915, context.getLocale()));
		        
				newentry = CollectionHelper.getEntryById( objectid );

				// The url element is used only when the plugin is a feed-system plugin.
				if(url!=null && PluginHelper.isFeedSystemPlugin(pluginid)){
					HubHelper.updateFeedSourceUrl(objectid, pluginid,user, url.getText() );
				}

				if(tags!=null){
					CollectionHelper.deleteAllTagsForObject(objectid);
					if( tagArray.size() > 0 ){
						CollectionHelper.updateTagsForObject(objectid, user , tagArray);
							}
					}
				
				if(categories!=null){
					CollectionHelper.deleteAllCategoriesForObject(objectid);
					List<Map<String,String>> catNameID = CollectionHelper.getAllNamesIDs();
					for(int i=0;i<categoryArray.size();i++){
						for(int j=0;j<catNameID.size();j++){
							String key = categoryArray.get(i);
							if( catNameID.get(j).containsValue(key) ){
								String cid = CollectionHelper.getCategoryIdByName(key);
								CollectionHelper.addCategoryForObject(cid, objectid, user);
							}
						}
					}
				}

				// The resource is created before the attributes and the generated URL, so
				// generateURL sees the final resource set.
				createResource(newentry, pluginid, title, file);
				if(header!=null){
					String headerText = header.getText();
					if("".equals(headerText))
						headerText = "-1";
					newentry.addAttribute("headerRow", headerText);
				}else
					newentry.addAttribute("headerRow", "-1");
				if(delimiter!=null){
					String delimiterText = delimiter.getText();
					if("".equals(delimiterText))
						delimiterText = ",";
					newentry.addAttribute("delimiter", delimiterText);
				}else
					newentry.addAttribute("delimiter", "-1");

				// The URL is generated as public unless the permission resolved to "private".
				newentry.generateURL(isPublic);
			   
			} catch (CoreException ex) {
				// A CoreException turns the result into null, which makes create throw. An object
				// created before the failure remains.
				log.error(ex);
				objectid = null;
				newentry = null;
			}

           
		return newentry;
	}

	/**
	 * Decodes the Base64 text of the file element into a new resource, adds it to the entry, then
	 * deletes every existing resource whose filename differs. One resource is left per entry.
	 */
	private void createResource(IEntry entry, String pluginID, RequestElement title, RequestElement file) {
		IResource res = entry.createResource();
		String mimetype = file.getAttributeValue("mimetype");
		String filename = file.getAttributeValue("filename");
		// Both callers already reject an empty filename, so the title fallback does not apply
		// through them.
		if(filename == null || filename.length() == 0)
			filename = title.getText();
				
		try {
			res.setFilename(filename);
			res.setMimetype(mimetype);
			// The Base64 text is turned into UTF-8 bytes before decoding; an encoding failure is
			// only logged below.
			res.setBytes( Base64.decodeBase64( file.getText().getBytes("UTF-8")));
			entry.addResource(res);
			/*
			 * Delete all resources that are currently part of this entry, which are not the
			 * new one.
			 */
			Map<String, IResource> resources = entry.getResources();
			for (IResource res_old : resources.values()) {
				// The new resource is skipped by filename, so an old resource with the same name
				// is not deleted here.
				if(res.getFilename().equals(res_old.getFilename()))
					continue;
				entry.deleteResource(res_old.getFilename());
			}
		} catch (CoreException he) {
			log.error(he);
			// A CoreException is rethrown unchecked, so it passes through catch blocks that only
			// handle CoreException.
			throw new IllegalStateException(he);
		} catch( UnsupportedEncodingException e ) {
			log.error("Unsupported encoding", e );
		}
	}
	
    /**
     * Builds the namespace from the subcollection; with subcollection "csv" it gives the same
     * string as ENTRY_CATALOG_NAMESPACEURI_CSV. A null subcollection gives null.
     */
    private String getNamespaceUrl() { 
		String objectType = this.getSubCollection();
		if ( null == objectType ) {
			if (log.isDebugEnabled()) { log.debug("Object Type is " + objectType); }
			return null;
		}
        return "http://www.ibm.com/xmlns/atom/opensearch/" + this.getSubCollection() + "/1.0/";
    }

}
