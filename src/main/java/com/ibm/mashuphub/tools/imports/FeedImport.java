/*
 * Writes one exported feed into the target database inside one DBHelper transaction; the feed
 * arrives as a list of single-table maps keyed by table name. Both importEntry methods first scan
 * for a plugins map to resolve the plugin id, then call the inherited update methods table by
 * table in a fixed order. Objects comes first because it yields the object id that every later
 * table is written against; connections, db_conns, plugindata, params, tags, resources and acls
 * follow. An object the target already holds is either overwritten or kept, as decided by a flag
 * returned through a one-element array. The password method returns a numeric code; the other
 * returns messages keyed by outcome.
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
 * Import a feed entry into target db
 * 
 */
public class FeedImport extends ImportImpl {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	private static final Log log = LogFactory.getLog(FeedImport.class);
	/**
	 * Both flags are read once when the class loads, so changing the log level at runtime does not
	 * change what this class logs.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isError = log.isErrorEnabled();

	/**
	 * Returns 1 on commit or when the existing object is kept, and 2 when a connection,
	 * database-connection or parameter password check fails, after rolling back. Returns 0 when
	 * any exception occurs, also after rolling back. dbPassword is passed only to the
	 * password-aware update methods.
	 */
	@Override
	public int importEntry( List<Map<String, Map<String, Object>>> tablesData, String creator, String dbPassword ) throws ImportException {

		//Default import result will be failure
		int importResult = 0;
		String pluginId = null;
		String objectId = null;
		// Set once the target already holds this object and the decision is to overwrite; the
		// connection, db_conns and tags updates receive it.
		boolean overwrite = false;
		
		try {

			Iterator<Map<String,Map<String, Object>>> itr = null;
			Map<String,Map<String,Object>> curMap = null;
			Map<String, Object> plugins = null;
			// Only the first map carrying a non-empty plugins table counts; with no such map
			// pluginId stays null and is still passed to every update below.
			if (tablesData != null && tablesData.size() > 0) {
				for (itr = tablesData.iterator(); itr.hasNext();) {
					curMap = itr.next();
					plugins = curMap.get("plugins");
					if (plugins != null && plugins.size() > 0) {
						pluginId = getPluginId(plugins);
						break;
					} // END IF
				} // END FOR
			}

			
			// The transaction starts only after the read-only plugin lookup; every early return
			// below ends it or rolls it back first.
			DBHelper.beginTransaction();
			if( tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> objects = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ) {
					curMap = itr.next();
					objects = curMap.get("objects");
					if(objects != null && objects.size() > 0){
						// One-element array used as an out parameter: null means no decision about
						// an existing object was made, true means overwrite and false means keep
						// it.
						Boolean[] overwriteObject = { null };
						objectId = updateObjectsTable(objects, creator, pluginId,overwriteObject);
						if (overwriteObject[0] != null) {
							if (overwriteObject[0]) {
								overwrite = true;
							} else {
								// Keeping the existing object commits what was written so far and
								// returns 1 without importing any of the remaining tables.
								DBHelper.endTransaction();
								return 1;
							}
						}
						if (isDebug) {
							log.debug("*****   New ObjectId for the feed on Target Instance ::: = " + objectId);
						}
						// Only the first objects table is imported, so objectId names a single
						// object for all later tables.
						break;
					} //END IF
				} //END FOR
			}

			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> connections = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					connections = curMap.get("connections");
					if (connections != null && connections.size() > 0) {
						// A false result means the password check failed, so the whole import is
						// undone and 2 is returned.
						boolean passwordFlag = updateConnectionsTable(connections, creator, objectId, pluginId, dbPassword, overwrite);
						if( !passwordFlag ){
								DBHelper.rollbackTransaction();
								importResult = 2;
								return 2;
						}
						break;
					}
					
				} //END FOR
			}
			
			
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> db_conns = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					db_conns = curMap.get("db_conns");
					if (db_conns != null && db_conns.size() > 0) {
						boolean passwordFlag = updateDBConnsTable(db_conns, creator, objectId, pluginId, dbPassword, overwrite);
						if( !passwordFlag ){
								DBHelper.rollbackTransaction();
								importResult = 2;
								return 2;
						}						
						break;
					}
					
				} //END FOR
			}

			
			/**
			 * plugin_data table
			 **/
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> plugindata = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					plugindata = curMap.get("plugindata");
					if (plugindata != null && plugindata.size() > 0) {
						// Unlike objects and connections, every non-empty plugindata map is
						// imported, not just the first.
						updatePluginDataTable(plugindata, creator, objectId, pluginId);
					} //END IF
				} //END FOR
			}
			

			/**
			 * params table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> params = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					params = curMap.get("params");
					if (params != null && params.size() > 0) {
						boolean passwordFlag = updateParamsTable(params, creator, objectId, pluginId, dbPassword);
					if( !passwordFlag ){
							DBHelper.rollbackTransaction();
							importResult = 2;
							return 2;
						}
					} //END IF
				} //END FOR
			}

			/**
			 *tags table 
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				// Tag names accumulate across maps, and updateTagsTable runs after each tags map
				// with the list so far: tags a then b give calls with "a," and then "a,b,".
				String allTagNames = "";//comma separated one line
				Map<String, Object> tags = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					tags = curMap.get("tags");
					if (tags != null && tags.size() > 0) {
						String tagname = (String)tags.get("tagname");
						if( tagname != null && !tagname.equals("") ){
							allTagNames += tagname + ",";
						}
						if( !allTagNames.equals("") ){
							updateTagsTable(allTagNames, creator, objectId,overwrite);
						}
					} //END IF
				} //END FOR
			}
			

			/**
			 * resources table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> resources = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					resources = curMap.get("resources");
					if (resources != null && resources.size() > 0) {
						updateResourcesTable(resources, creator, objectId, pluginId);
					} //END IF
				} //END FOR
			}
			

			/**
			 * acls table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> acls = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					acls = curMap.get("acls");
					if (acls != null && acls.size() > 0) {
						updateAclsTable(acls, creator, objectId,pluginId);
					} //END IF
				} //END FOR
			}
			
			// Reached only when no password check failed; commits every table written above at
			// once.
			DBHelper.endTransaction();
			importResult = 1;			
		}catch (Exception ex) {
			if( isError ){
				log.error("Exception in importing a feed with object Id = " + objectId, ex );
			}
			DBHelper.rollbackTransaction();
		}

		return importResult;
	}

	
	/**
	 * Variant without password handling. Returns a map with one key: "1" holds a list of success
	 * messages, plus an owner-change note when an ACL user differs from creator. "0" holds a
	 * failure message, which names the plugin when the target lacks it.
	 */
	public Map importEntry( List<Map<String, Map<String, Object>>> tablesData, String creator) throws ImportException {

		//Default import result will be failure
		int importResult = 0;
		String pluginId = null;
		String objectId = null;
		String object_title = null;
		boolean ownerChange = false;
		boolean overwrite = false;
		String pluginName = null;
		boolean pluginNotPresent = false;
		List<String> importHistory =  new LinkedList<String>();
		Map finalResult =  new HashMap();
		try {

			Iterator<Map<String,Map<String, Object>>> itr = null;
			Map<String,Map<String,Object>> curMap = null;
			Map<String, Object> plugins = null;
			if (tablesData != null && tablesData.size() > 0) {
				for (itr = tablesData.iterator(); itr.hasNext();) {
					curMap = itr.next();
					plugins = curMap.get("plugins");
					if (plugins != null && plugins.size() > 0) {
						pluginId = getPluginId(plugins);
						pluginName = (String)plugins.get("name");
						break;
					} // END IF
				} // END FOR
			}

			// A null plugin id means the plugin is not installed on the target, so no transaction
			// is started and nothing is written.
			if( pluginId == null ){
				pluginNotPresent = true;
				if( isDebug ){
					log.debug( " Plugin :: " + pluginName + " :: is not installed on the target instance" );
				}
			}else{
			DBHelper.beginTransaction();
			if( tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> objects = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ) {
					curMap = itr.next();
					objects = curMap.get("objects");
					if(objects != null && objects.size() > 0){
						Boolean[] overwriteObject = { null };
						objectId = updateObjectsTable(objects, creator, pluginId,overwriteObject);
						if (overwriteObject[0] != null) {
							if (overwriteObject[0]) {
								// Overwriting keeps the objectId returned above, and the
								// connection, db_conns and tags updates below receive overwrite =
								// true.
								overwrite = true;
								//delete the old entries for the feed 
								ImportExportUtil.clearFeedData(objectId);
							} else {
								// Keeping the existing object commits and returns a single success
								// entry at once, without the title-based message or the remaining
								// tables.
								DBHelper.endTransaction();
								String success = ImportExportUtil.getNLSString("CDHUB1404I.hubie.import.success");
								importHistory.add( success );
								finalResult.put("1", importHistory);
								return finalResult;
							}
						}
						// The title feeds the success and failure messages; it stays null if a
						// failure happens before this point.
						object_title =(String) objects.get("title");
						if (isDebug) {
							log.debug("*****   New ObjectId for the feed on Target Instance ::: = " + objectId);
						}
						break;
					} //END IF
				} //END FOR
			}

			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> connections = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					connections = curMap.get("connections");
					if (connections != null && connections.size() > 0) {
						updateConnectionsTable(connections, creator, objectId, pluginId, overwrite);						
						break;
					}
					
				} //END FOR
			}
			
			
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> db_conns = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					db_conns = curMap.get("db_conns");
					if (db_conns != null && db_conns.size() > 0) {
						updateDBConnsTable(db_conns, creator, objectId, pluginId, overwrite);						
						break;
					}
					
				} //END FOR
			}

			
			/**
			 * plugin_data table
			 **/
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> plugindata = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					plugindata = curMap.get("plugindata");
					if (plugindata != null && plugindata.size() > 0) {
						updatePluginDataTable(plugindata, creator, objectId, pluginId);
					} //END IF
				} //END FOR
			}
			

			/**
			 * params table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> params = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					params = curMap.get("params");
					if (params != null && params.size() > 0) {
						updateParamsTable(params, creator, objectId, pluginId);
					} //END IF
				} //END FOR
			}

			/**
			 *tags table 
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				String allTagNames = "";//comma separated one line
				Map<String, Object> tags = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					tags = curMap.get("tags");
					if (tags != null && tags.size() > 0) {
						String tagname = (String)tags.get("tagname");
						if( tagname != null && !tagname.equals("") ){
							allTagNames += tagname + ",";
						}
						if( !allTagNames.equals("") ){
							updateTagsTable(allTagNames, creator, objectId,overwrite);
						}
					} //END IF
				} //END FOR
			}
			

			/**
			 * resources table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> resources = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					resources = curMap.get("resources");
					if (resources != null && resources.size() > 0) {
						updateResourcesTable(resources, creator, objectId, pluginId);
					} //END IF
				} //END FOR
			}
			

			/**
			 * acls table
			 */
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> acls = null;
				// All ACL maps are gathered first and passed in one call, unlike the per-map call
				// in the password method.
				List<Map<String,Object>> aclList = new LinkedList<Map<String,Object>>();
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					acls = curMap.get("acls");
					if (acls != null && acls.size() > 0) {
						aclList.add(acls);
					} //END IF
				} //END FOR
				if( aclList.size() > 0 ){
					updateAclsTable(aclList, creator, objectId);
				}
			}
			
			// This second pass over the ACL maps only decides whether to report an owner change:
			// the first ACL whose username is present and differs from creator sets it, e.g.
			// username "userA" imported by "userB".
			if(tablesData != null && tablesData.size()>0){
				itr = null;
				Map<String, Object> acls = null;
				for( itr = tablesData.iterator(); itr.hasNext(); ){
					curMap = itr.next();
					acls = curMap.get("acls");
					if (acls != null && acls.size() > 0) {
						String userInXml = (String)acls.get("username");
						if( userInXml != null && !userInXml.equals( creator) ){
							ownerChange = true;
							break;
						}
					} //END IF
				}
			}
			
			
			DBHelper.endTransaction();
			importResult = 1;			
			}
		}catch (Exception ex) {
			// The catch returns its own map directly, so the result handling below only sees the
			// committed or missing-plugin cases.
			importResult = 0;
			if( isError ){
				log.error("Exception in importing a feed with object Id = " + objectId, ex );
			}
			DBHelper.rollbackTransaction();
			Map importFailed =  new HashMap();
			String failure = ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", object_title);
			importHistory.add( failure );
			importFailed.put("0", importHistory);
			return  importFailed;
		}
		    // importResult is 1 only after the commit; a null or empty tablesData leaves pluginId
		    // null and so lands in the missing-plugin branch.
		    if ( importResult == 1){
		    	String success = ImportExportUtil.getNLSString("CDHUB1600I.catalogFederation.import.success", object_title);
				importHistory.add( success );
				if( ownerChange ){
					String ownerChanged = ImportExportUtil.getNLSString("CDHUB1601I.catalogFederation.import.change.owner", object_title, creator);
					importHistory.add( ownerChanged );
				}
				finalResult.put("1", importHistory);
			}
		    else {
		    	if (pluginNotPresent == true) {
	    			String invalidPlugin = ImportExportUtil.getNLSString("CDHUB1605E.catalogFederation.import.remote.plugin.invalid", pluginName);
	    			importHistory.add(invalidPlugin);
	    			finalResult.put("0", importHistory);
	    			return finalResult;    			
		    	} else {
	    			String failure = ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", object_title);
	    			importHistory.add( failure );
	    			finalResult.put("0", importHistory);
		    	}	    		
		    }
		
		return finalResult;
	}
	
}
