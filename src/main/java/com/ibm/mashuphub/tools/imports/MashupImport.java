/*
 * Imports one serialized mashup entry into the hub's database tables inside a single DBHelper
 * transaction. Each element of the input list maps a table name to a row map. Both importEntry
 * overloads scan that list once per table. They first take the plugin id from the "plugins" row,
 * then write objects, connections, db_conns, plugindata, params, tags and acls in that fixed
 * order, because the object id returned by the objects step is passed to every later step. The
 * first overload also checks a database password and returns an int code; the second returns
 * localized messages keyed by "1" or "0".
 */
package com.ibm.mashuphub.tools.imports;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.tools.ImportExportUtil;
import com.ibm.mashuphub.tools.exception.ImportException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>MashupImport</code> is an implementation of <code>ImportImpl</code>
 * 
 * Provides methods for importing mashup entries into mashup hub.
 * 
 * 
 *@see com.ibm.mashuphub.tools.imports.ImportImpl
 */
public class MashupImport extends ImportImpl {
	
	/**
	 * Creates copyright information.
	 * 
	 * @return copyright information
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n" +
		"Package: com.ibm.mashuphub\n" +
		"(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	/**
	 * A commons-logging reference
	 */
	private static final Log log = LogFactory.getLog(MashupImport.class);	
	
	/**
	 * Both level flags are read once, when the class loads, so a log level changed at runtime is
	 * not picked up here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
	private static boolean isError = log.isErrorEnabled();	

	
	/**
	 * Imports a Mashup entry.
	 * 
         * @param tablesData: the parsed Mashup instance present in XML serialized in form of a Map
         * @param owner the user creating the imported entry
         * @param dbPassword the database administration password
         * @return the int result 0: failure; 1: Success; 2: password not provided 
	 */
	@Override
	public int importEntry(List<Map<String, Map<String, Object>>> tablesData, String owner, String dbPassword)
		throws ImportException{
		
		// Stays 0 unless every table step finishes; the catch block leaves it at 0, so any
		// exception makes the method return 0.
		int importResult = 0;
		String pluginId = null;
		String objectId = null;
		// Becomes true only when updateObjectsTable writes true into its out-parameter, and is
		// then passed to the connections, db_conns and tags steps.
		boolean overwrite = false;
		try {
			
			Iterator<Map<String, Map<String, Object>>> itr = null;
			Map<String, Object> plugins = null;
			
			// Only the first element with a non-empty "plugins" map supplies pluginId; if there is
			// none, pluginId stays null and this overload still goes on with the import.
			if(tablesData != null && tablesData.size() >0){
				itr = tablesData.iterator();
				
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					plugins = curMap.get("plugins");
					if(plugins != null && plugins.size() >0){
						pluginId = getPluginId(plugins);
						break;
					}
				}
			}
					
			// The transaction starts after the plugin lookup; each early return below either ends
			// it or rolls it back before leaving.
			DBHelper.beginTransaction();
						
			// update objects table   ---   1
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> objects = null;
					
				itr = tablesData.iterator();
				
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					objects = curMap.get("objects");
					if(objects != null && objects.size() >0){
						// A one-element array serves as an out-parameter. If updateObjectsTable
						// leaves it null, overwrite stays false; false ends the import at once;
						// true sets overwrite for the later steps.
						Boolean[] overwriteObject = new Boolean[]{null};
						objectId = updateObjectsTable(objects, owner, pluginId,overwriteObject );
						if(overwriteObject[0] != null){
							if (false == overwriteObject[0]) {
								// The transaction is ended, not rolled back, so whatever
								// updateObjectsTable wrote is kept; 1 is returned and no other
								// table is touched.
								DBHelper.endTransaction();
								return 1;
							}
							overwrite = true;
						}
						if(isDebug)
							log.debug("*****   New ObjectId for the feed on Target Instance ::: = " + objectId );
						
						// Only the first objects map is used, and its objectId feeds every later
						// step; if no element has one, objectId stays null.
						break;
					}
				}				
			}

			
			// update connections table   --   2
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> connections = null;
					
				itr = tablesData.iterator();
				
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					connections = curMap.get("connections");
					if(connections != null && connections.size() >0){
						// A false result is treated as a missing password. The whole transaction,
						// including the objects row, is rolled back and 2 is returned.
						boolean passwordFlag = updateConnectionsTable(connections, owner, objectId, pluginId, dbPassword,overwrite);
						if(passwordFlag == false){
							DBHelper.rollbackTransaction();
							importResult = 2;
							return 2;
						}

						break;
					}
				}				
			}			
			
			// for updation for db_conns table
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> db_conns = null;
					
				itr = tablesData.iterator();
					
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					db_conns = curMap.get("db_conns");
					if(db_conns != null && db_conns.size() >0){
						// Same password rule as the connections step: false discards everything
						// written so far and returns 2.
						boolean passwordFlag = updateDBConnsTable(db_conns, owner, objectId, pluginId, dbPassword,overwrite);
						if(passwordFlag == false){
							DBHelper.rollbackTransaction();
							importResult = 2;
							return 2;							

						}
	
						break;
					}
				}				
			}
			
			// update plugindata table   --   4
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> plugindata = null;
					
				itr = tablesData.iterator();
					
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					plugindata = curMap.get("plugindata");
					if(plugindata != null && plugindata.size() >0){
						// Unlike the earlier steps there is no break here, so every element
						// carrying plugindata is written; three such elements give three calls.
						updatePluginDataTable(plugindata, owner, objectId, pluginId);
					}
				}				
			}
			

			// update params table   --   5
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> params = null;
					
				itr = tablesData.iterator();
					
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					params = curMap.get("params");
					if(params != null && params.size() >0){
						// Every params map is written in turn, and a false result from any of them
						// rolls back the earlier params and all the other tables too.
						boolean passwordFlag = updateParamsTable(params, owner, objectId, pluginId, dbPassword);
						if(passwordFlag == false){
							DBHelper.rollbackTransaction();
							importResult = 2;	
							return 2;
						}

					}
				}				
			}
			
			// update tags table   --  6
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> tags = null;
				// The names build up across elements, and updateTagsTable is called after each
				// tags element with the string so far. For tags "a" then "b", the calls get "a,"
				// and then "a,b,".
				String allTagNames = "";
					
				itr = tablesData.iterator();
					
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					tags = curMap.get("tags");
					if(tags != null && tags.size() >0){
						String tagname = (String)tags.get("tagname");
						if(tagname != null && !(tagname.equals("")))
							allTagNames = allTagNames + tagname + ",";
						
						// An element whose tagname is empty still triggers a call if an earlier
						// element already added a name.
						if(!(allTagNames.equals("")))
							updateTagsTable(allTagNames, owner, objectId, overwrite);
					}
				}
			}
			
			// update acls table  -- 7
			if(tablesData != null && tablesData.size() >0){
				itr = null;		
				Map<String, Object> acls = null;
					
				itr = tablesData.iterator();
					
				while(itr.hasNext()){
					Map<String, Map<String, Object>> curMap = itr.next();
					acls = curMap.get("acls");
					if(acls != null && acls.size() >0){
						// Each acls map is written in its own call, together with pluginId.
						updateAclsTable(acls, owner, objectId, pluginId);
					}
				}				
			}
			
			// This line is reached only if no step returned early or threw, so the commit covers
			// every table written above.
			DBHelper.endTransaction();
		    importResult = 1;
		}catch (Exception ex) {
			if (isError)
				log.error("Exception in importing a mashup with object Id = " + objectId + " and error was ::: " + ex.getMessage() );
			DBHelper.rollbackTransaction();
		}
		
		return importResult;
	}

	
	
	/*
	 * Imports a new or updated mashup entry and returns the import history
	 * keyed by the result ("1" success, "0" failure).
	 * @see com.ibm.mashuphub.tools.imports.ImportImpl#importEntry(java.util.List, java.lang.String)
	 */
	public Map importEntry(List<Map<String, Map<String, Object>>> tablesData, String owner)
	throws ImportException {
	
		int importResult = 0;
		String pluginId = null;
		String objectId = null;
		String object_title = null;
		boolean ownerChange = false;
		String pluginName = null;
		boolean pluginNotPresent = false;
		boolean overwrite = false;
		// Collects the localized messages for this import; finalResult maps "1" or "0" to this
		// list.
		List importHistory = new LinkedList(); 

		Map finalResult = new HashMap();
		try {

			Iterator<Map<String, Map<String, Object>>> itr = null;
			Map<String, Object> plugins = null;

			if (tablesData != null && tablesData.size() > 0) {
				itr = tablesData.iterator();

				while (itr.hasNext()) {
					Map<String, Map<String, Object>> curMap = itr.next();
					plugins = curMap.get("plugins");
					if (plugins != null && plugins.size() > 0) {
						pluginId = getPluginId(plugins);
						pluginName = (String) plugins.get("name");
						break;
					}
				}
			}

			// check if the plugin is present in the system
			if (pluginId == null) {
				pluginNotPresent = true;
				if (isDebug)
					log.debug(" Plugin :: " + pluginName + " :: is not installed"
						+ " on the target instance");
			} else {
				DBHelper.beginTransaction();
				// update objects table ---   1
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> objects = null;

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						objects = curMap.get("objects");
						if (objects != null && objects.size() > 0) {
							Boolean[] overwriteObject = new Boolean[]{null};
							objectId = updateObjectsTable(objects, owner,
							pluginId,overwriteObject );
							if(overwriteObject[0] != null){
								// Leaves early with a success message under key "1", skipping the
								// tags and acls steps and the owner check; the object changes made
								// so far are kept.
								if (false == overwriteObject[0]) {
									DBHelper.endTransaction();
									String success = ImportExportUtil.getNLSString
									("CDHUB1404I.hubie.import.success");
									importHistory.add(success);
									finalResult.put("1", importHistory);
									return finalResult;
								}
								overwrite =true;
							}

							// The title from the first objects row is used in every message that
							// follows; it stays null if this step threw first or no objects row
							// exists.
							object_title = (String) objects.get("title");

							if (isDebug)
								log.debug("*****   New ObjectId for the feed on Target Instance ::: = "
								+ objectId);
							break;
						}
					}
				}

				// update connections table -- 2
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> connections = null;

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						connections = curMap.get("connections");
						if (connections != null && connections.size() > 0) {
							// This overload calls the variants without a password and ignores
							// their results, so no password failure is possible here.
							updateConnectionsTable(connections, owner, objectId,
									pluginId,overwrite);
							break;
						}
					}
				}

				// for updation for db_conns table
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> db_conns = null;

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						db_conns = curMap.get("db_conns");
						if (db_conns != null && db_conns.size() > 0) {
							updateDBConnsTable(db_conns, owner, objectId,
									pluginId,overwrite);
							break;
						}
					}
				}

				// update plugindata table -- 4
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> plugindata = null;

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						plugindata = curMap.get("plugindata");
						if (plugindata != null && plugindata.size() > 0) {
							updatePluginDataTable(plugindata, owner, objectId,
									pluginId);
						}
					}
				}

				// update params table -- 5
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> params = null;

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						params = curMap.get("params");
						if (params != null && params.size() > 0) {
							// As in the first overload, every params element is written, but any
							// result is ignored.
							updateParamsTable(params, owner, objectId, pluginId);
						}
					}
				}

				// update tags table -- 6
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> tags = null;
					String allTagNames = "";

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						tags = curMap.get("tags");
						if (tags != null && tags.size() > 0) {
							String tagname = (String) tags.get("tagname");
							if (tagname != null && !(tagname.equals("")))
							allTagNames = allTagNames + tagname + ",";

							if (!(allTagNames.equals("")))
							updateTagsTable(allTagNames, owner, objectId,overwrite);
						}
					}
				}

				// update acls table -- 7
				if (tablesData != null && tablesData.size() > 0) {
					itr = null;
					Map<String, Object> acls = null;
					// Acls maps are gathered from all elements and written in one call without
					// pluginId, unlike the per-map calls of the first overload.
					List aclList = new LinkedList();

					itr = tablesData.iterator();

					while (itr.hasNext()) {
						Map<String, Map<String, Object>> curMap = itr.next();
						acls = curMap.get("acls");
						if (acls != null && acls.size() > 0) {
							aclList.add(acls);
						}
					}
					
					// When no element has acls, updateAclsTable is not called at all.
					if(aclList.size() > 0)
						updateAclsTable(aclList, owner, objectId);
				}
				
				// check if the owner of the entry is changed
				// if changed send a nls message
				if(tablesData != null && tablesData.size() > 0){
					itr = null;		
					Map<String, Object> acls = null;
						
					itr = tablesData.iterator();
						
					while(itr.hasNext()){
						Map<String, Map<String, Object>> curMap = itr.next();
						acls = curMap.get("acls");
						if(acls != null && acls.size() >0){
							// Only the first acls row is compared with the importing owner; a
							// different username adds the owner-change message after a successful
							// import.
							String userInXml = (String) acls.get("username");
							if(!(userInXml.equals(owner)))
								ownerChange = true;
							break;
						}
					}				
				}

				// The commit comes after the owner check, so an exception in that check still
				// rolls back the whole import.
				DBHelper.endTransaction();
				importResult = 1;
			}
		} catch (Exception ex) {
			// The catch builds its own map holding only the failure message under "0", and returns
			// it in place of finalResult.
			importResult = 0;
			if (isError)
				log.error("Exception in importing a mashup with object Id = "
				+ objectId + " and error was ::: " + ex.getMessage());
			DBHelper.rollbackTransaction();
			Map importFailed = new HashMap();
			String failure = ImportExportUtil.getNLSString
			("CDHUB1602E.catalogFederation.import.failure",object_title);
			importHistory.add(failure);
			importFailed.put("0", importHistory);
			return importFailed;
		}

		// On success the list holds the success message and, if the owner changed, a second
		// message naming the new owner.
		if (importResult == 1) {
			String success = ImportExportUtil.getNLSString
			("CDHUB1600I.catalogFederation.import.success",object_title);
			importHistory.add(success);
			if(ownerChange){
				String ownerChanged = ImportExportUtil.getNLSString
				("CDHUB1601I.catalogFederation.import.change.owner",object_title,owner);
				importHistory.add(ownerChanged);
			}
			finalResult.put("1", importHistory);
		}
		else{
			// A missing plugin gives the invalid-plugin message with the plugin name from the
			// "plugins" row, in place of the generic failure message.
			if(pluginNotPresent){
				String invalidPlugin = ImportExportUtil
				.getNLSString("CDHUB1605E.catalogFederation.import.remote.plugin.invalid",pluginName);
				importHistory.add(invalidPlugin);
				finalResult.put("0", importHistory);
				return finalResult;
		}

			String failure = ImportExportUtil.getNLSString
			("CDHUB1602E.catalogFederation.import.failure",object_title);
			importHistory.add(failure);
			finalResult.put("0", importHistory);
		}
		
		return finalResult;
	}
	

}
