/*
 * Imports catalog entries exported from another server, both plain feeds and mashups, into this
 * server's catalog tables, and rewrites the feed URLs inside mashup flow XML so they point at the
 * newly created target entries. importEntries runs inside one database transaction and makes two
 * passes over the same feed list. Phase one resolves each feed's plugin, writes its objects row
 * and records source object id to target URL in srcIdsToTargetURLs; phase two writes the remaining
 * tables and rewrites flow XML using that map. The two phases share a five-slot String array per
 * feed, indexed by the P1_ constants, and feeds whose objects row was not overwritten skip phase
 * two. Status messages accumulate in importHistory and are returned under key "1" on success or
 * "0" on failure, and setSourceServerInfo must run before importing for source catalog URLs in
 * flow XML to be recognised.
 */
package com.ibm.mashuphub.tools.imports;

import com.ibm.mashuphub.cache.Cache;
import com.ibm.mashuphub.cache.CacheException;
import com.ibm.mashuphub.cache.CacheManager;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.tools.ImportExportUtil;
import com.ibm.mashuphub.tools.exception.ImportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class performs importing of mashups and dependant Feeds from the source
 * instance to target instance. For every mashup getting imported, it will also import all 
 * the dependant feeds. The dependant feeds could themselves turn out to be mashups.<br>  
 * 
 * The import process has two phases.<br> During first phase import call updates 
 * the most important/significant information that is needed by other catalog table
 * entries. <br> 
 * second phase completes the import process. this includes updation of rest of
 * the catalog tables such as connections, plugindata, etc.
 */
public class MashupDependantsImport extends ImportImpl {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(MashupDependantsImport.class);
	/**
	 * Both flags are read once, when the class loads, so a log level changed later does not affect
	 * which messages are built.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isError = log.isErrorEnabled();
	
	/**
	 * Source object id to the URL of the imported copy on this server. Phase one fills it and
	 * phase two reads it when rewriting flow XML, so every feed's phase one must finish before any
	 * flow XML that refers to it is rewritten.
	 */
	private Map<String, String> srcIdsToTargetURLs = null;
	
	/**
	 * Set only through setSourceServerInfo; sourceSslPort is also used when a catalog URL in a
	 * source flow uses plain http.
	 */
	private String sourceHttpPort;
	private String sourceSslPort;
	private String sourceFCMPort;
	
	/**
	 * Lower-cased URL prefixes under which a flow URL counts as a catalog entry: source ones for
	 * rewriting incoming flows, target ones for finding dependencies after rewriting. Stays null
	 * until setSourceServerInfo runs, and then no source URL is treated as a catalog reference.
	 */
	private Set<String> sourceCatalogURLPrefixes;
	private Set<String> targetCatalogURLPrefixes;
	
	/**
	 * Accumulates localized status messages for the lifetime of this instance; nothing in this
	 * class clears it, so repeated imports on one instance keep appending.
	 */
	private List<String> importHistory = null;
    
	/**
	 * Slot layout of the per-feed array filled in phase one and read in phase two; it must be
	 * created with length 5.
	 */
	private static final int P1_PLUGIN_ID = 0;
	private static final int P1_SRC_OBJECT_ID = 1;
	private static final int P1_NEW_OBJECT_ID = 2;
	private static final int P1_OBJECT_TITLE = 3;
	private static final int P1_OVERWRITE = 4;
	
	/**
	 * Slot layout of the two-element array phaseTwoHelper uses to hand a tag name and an
	 * owner-change flag back to phaseTwoImport.
	 */
	private static final int P2_TAG_NAME = 0;
	private static final int P2_OWNER_CHANGE = 1;
	
	/**
	 * Markers that bracket the entry id inside a catalog URL, as parsed by getObjectIdFromUrl.
	 */
	private static final String URL_ENTRYID_PART = "/entryid/";
	private static final String URL_PLUGINID_PART = "/pluginid/";
	
	/**
	 * Default cache from CacheManager, or null when none is available; null simply disables
	 * eviction after an overwrite.
	 */
	private Cache feedCache = null;
	/**
	 * New object ids whose objects row was not written over in phase one; phase two is skipped for
	 * them.
	 */
	private Set<String> skipPhaseTwo = null;
	
	public MashupDependantsImport() {
		super();
		
		srcIdsToTargetURLs = new HashMap<String, String>();
        importHistory = new LinkedList<String>();
        
        String httpPort = String.valueOf(ConfigFileHelper.getHttpPort());
        String sslPort = String.valueOf(ConfigFileHelper.getSslPort());

        // Target prefixes come from this server's configured names and ports, so they are fixed
        // once per instance.
        targetCatalogURLPrefixes = getCatalogURLPrefixes(httpPort, sslPort, ConfigFileHelper.getServerNames());
		
		skipPhaseTwo = new HashSet<String>();
		
		// A missing cache manager or a CacheException is tolerated; the import then runs without
		// cache eviction.
		try {
			CacheManager cacheManager = CacheManager.getInstance();
			feedCache = (cacheManager != null) ? cacheManager.getDefaultCache() : null;
		} catch (CacheException ce) {
			feedCache = null;
		}
	}
	
	/**
	 * Returns the live map itself, not a copy, so callers see and can change the mappings used for
	 * flow rewriting.
	 */
	public Map<String, String> getUrls() {
		return srcIdsToTargetURLs;
	}
	
	public String getSourceHttpPort() {
		return sourceHttpPort;
	}
	
	public String getSourceSslPort() {
		return sourceSslPort;
	}
	
	public String getSourceFCMPort() {
		return sourceFCMPort;
	}
	
	public void setSourceFCMPort(String sourceFCMPort) {
	}
	
	/**
	 * Must be called before importing mashups whose flows reference the source catalog; it builds
	 * the source prefixes that flowXMLNodePointsToCatalog matches against.
	 */
	public void setSourceServerInfo(Set<String> sNames, String sourceHttpPort, String sourceSslPort) {
		this.sourceHttpPort = sourceHttpPort;
		this.sourceSslPort = sourceSslPort;
		this.sourceCatalogURLPrefixes = getCatalogURLPrefixes(sourceHttpPort, sourceSslPort, sNames);
	}

	/**
	 * Get the url for targeturl table
	 * @param objectId
	 * @return url - url for targeturl table
	 */
	private String getTargetFeedUrl(String objectId) {
		String targetUrl = null;
		ObjectTable objTable = new ObjectTable();
		// Reads back the objects row that updateObjectsTable wrote in phase one; yields null when
		// no row or an empty row comes back, and that null is then stored as the mapping.
		Map<String, String> objData = objTable.getObjectById(objectId);
		if( objData != null && objData.size() > 0){
			targetUrl = objData.get("url");
		}
		return targetUrl;
	}
	
	/**
	 * Get all the prefixes that could reference local catalog entries that
	 * should be imported into the target catalog.
	 * 
	 * @param httpPort 
	 * @param sslPort
	 * @param sNames
	 * @return A Set of String catalog prefixes.
	 */
	private Set<String> getCatalogURLPrefixes(String httpPort, String sslPort, Set<String> sNames) {
		Set<String> catUrlPrefixes = new HashSet<String> ();
		
		// With no server names the set is empty, so no URL is ever recognised as pointing at that
		// catalog.
		if (sNames == null) {
			return catUrlPrefixes;
		}
		
		String defHttpPort = String.valueOf(80);
	    String defSslPort = String.valueOf(443);
		
		for (String hostRef : sNames) {
			// Lower-cased here because flowXMLNodePointsToCatalog lower-cases the URL before
			// comparing.
			hostRef = hostRef.toLowerCase();
			
			catUrlPrefixes.add("http://" + hostRef + ':' + httpPort + '/');
			catUrlPrefixes.add("https://" + hostRef + ':' + sslPort + '/');
			
			if (httpPort.equals(defHttpPort)) {
				catUrlPrefixes.add("http://" + hostRef + '/');
			}
			
			if (sslPort.equals(defSslPort)) {
				catUrlPrefixes.add("https://" + hostRef + '/');
			}
		}
		
		return catUrlPrefixes;
	}
	
	/**
	 * import the list of feeds into the target instance.
	 * @param feedsList the list of maps containing the feed table information
	 * @param loginUser creator of the feed on the target instance
	 * @return the import history with import status
	 */
	public Map<String, List<String>> importEntries(List<Map<String,List<Map<String,Map<String,Object>>>>> feedsList, String loginUser) {
		// Each list element maps a feed type to that feed's rows; each row maps a catalog table
		// name to its column values. All of phase one runs before any of phase two so that every
		// source-to-target URL mapping exists before flow XML is rewritten.
		Map<String, List<String>> finalResult = new HashMap<String, List<String>>();
		List<String> failureHistory = null;
		// One phase-one array per feed, in iteration order; the second pass reads them back by
		// position.
		List<String[]> phaseOneData = new ArrayList<String[]> ();
		
		try {
			// Every write of both phases belongs to this transaction; each failure path below
			// rolls it back, so a failed import leaves no partial feeds.
			DBHelper.beginTransaction();
			List<Map<String,Map<String,Object>>> tablesData = null;
			Map<String,List<Map<String,Map<String,Object>>>> curMap = null;
			Iterator<Map<String,List<Map<String,Map<String,Object>>>>> itr = feedsList.iterator();
			
			int feedImport = 0;
			String [] phaseOneValues = null;
			while(itr.hasNext()) {
				curMap = itr.next();
				Iterator<String> catalogIds = curMap.keySet().iterator();
				
				while(catalogIds.hasNext()) {
					String feedType = (String) catalogIds.next();
					tablesData = curMap.get(feedType);
					
					try {
						// A new array per feed is needed because the reference is kept in
						// phaseOneData.
						phaseOneValues = new String[5];
						feedImport = phaseOneImport(feedType, loginUser, tablesData, phaseOneValues);
						
						// Zero means the feed had no table data or its plugin is not installed
						// here; importHistory already holds the reason.
						if (feedImport == 0) {
							DBHelper.rollbackTransaction();
							
							finalResult.put("0", importHistory);
						    return finalResult;
						}
						
						phaseOneData.add(phaseOneValues);
					} catch (ImportException ie) {
						return handleImportException(ie);
					}
				}
			}
			
			// The second pass walks the same list and maps again, so currFeed stays aligned with
			// phaseOneData only while the lists and maps are left unchanged between passes.
			int currFeed = 0;
			itr = feedsList.iterator();
			
			while(itr.hasNext()) {
				curMap = itr.next();
				Iterator<String> catalogIds = curMap.keySet().iterator();
				
				while(catalogIds.hasNext()) {
					String feedType = (String) catalogIds.next();
					tablesData = curMap.get(feedType);
					phaseOneValues = phaseOneData.get(currFeed++);
					
					// Feeds whose existing object was kept are left untouched here and produce no
					// success message.
					if (skipPhaseTwo.contains(phaseOneValues[P1_NEW_OBJECT_ID])) {
						continue;
					}
					
					try {
						feedImport = phaseTwoImport(feedType, loginUser, tablesData, phaseOneValues);
						
						if (feedImport == 0) {
							DBHelper.rollbackTransaction();
							
							finalResult.put("0", importHistory);
						    return finalResult;
						}
					} catch (ImportException ie) {
						return handleImportException(ie);
					}
				}
			}
			
			// Committed only after both phases succeeded for every feed.
			DBHelper.endTransaction();
			
			if (importHistory.isEmpty()) {
				//
				// No exception has been thrown, but the import-history is still empty.
				// This means that every feed already existed, and we took no action.
				//
				String success = ImportExportUtil.getNLSString("CDHUB1404I.hubie.import.success");
				importHistory.add(success);
				
				if (isDebug) {
					log.debug("Import was a NO-OP because *ALL* feeds already existed on the target server.");
				}
			}
		} catch (Exception ex){
			// Any other exception, including one from the transaction calls, rolls back and
			// returns a generic internal-error message instead of the accumulated history.
			if (isError) {
				log.error("Problem in importing the feed ::: "+ ex.getLocalizedMessage());
			}
			
			DBHelper.rollbackTransaction();
			
			finalResult = new HashMap<String, List<String>>();
			String failure = ImportExportUtil.getNLSString("CDHUB1608E.catalogFederation.internal.error");
			
			failureHistory = new LinkedList<String>();
			failureHistory.add(failure);
			
			finalResult.put("0", failureHistory);
			
			return finalResult;
		}

		// Key "1" marks success; the failure paths return key "0".
		finalResult.put("1", importHistory);

		return finalResult;
	}
	
	@Override
	public int importEntry(List<Map<String,Map<String,Object>>> tablesData, String creator, String feedType) throws ImportException {
		// Single-feed variant without its own transaction handling; phase two here only sees URL
		// mappings recorded by earlier calls on this instance.
		String [] phaseOneValues = new String[5];
		
		int importResult = phaseOneImport(feedType, creator, tablesData, phaseOneValues);
		
		// Phase two runs only if phase one returned 1 and did not mark the object as kept.
		if (importResult == 1 && !skipPhaseTwo.contains(phaseOneValues[P1_NEW_OBJECT_ID])) { 
			importResult = phaseTwoImport(feedType, creator, tablesData, phaseOneValues);
		}
		
		return importResult;
	}
	
	/**
	 * Rolls back and returns a fresh map holding one failure message naming the failed feed;
	 * messages already in importHistory are not included.
	 */
	private Map<String, List<String>> handleImportException(ImportException ie){
		if (isError) {
			log.error("Problem in importing the feed ::: "+ ie.getLocalizedMessage());
		}
		
		DBHelper.rollbackTransaction();
		
		Map<String, List<String>> finalResult = new HashMap<String, List<String>>();
		String failure = ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", ie.getLocalizedMessage());
		
		List<String> failureHistory = new LinkedList<String>();
		failureHistory.add(failure);
		
		finalResult.put("0", failureHistory);
		
		return finalResult;
	}
	
	private int phaseOneImport(String feedType, String creator, List<Map<String,Map<String,Object>>> tablesData, String[] p1Values) throws ImportException {
		// Missing table data is a soft failure: it adds a message with the placeholder "NULL" and
		// returns 0 instead of throwing.
		if(tablesData == null || tablesData.isEmpty()) {
			String failure = ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", "NULL");
			importHistory.add(failure);
			
			log.error("Failed import of entry: missing catalog table info.");
			
			return 0;
		}
		
		Map<String, Object> currDataCols = null;
		Map<String,Map<String,Object>> currDataRow = null;
		
		try {
			// Import the plugins first.
			Iterator<Map<String,Map<String,Object>>> rowIterator = tablesData.iterator();
			
			while (rowIterator.hasNext()) {
				currDataRow = (Map<String,Map<String,Object>>) rowIterator.next();
				currDataCols = currDataRow.get("plugins");
				
				if (currDataCols == null || currDataCols.isEmpty()) {
					continue;
				}
		    	
		    	int status = phaseOneHelper(creator, "plugins", currDataCols, p1Values);
		    	
		    	if (status == 0) {
		    		return status;
		    	}
		    	
		    	// Only the first row with non-empty plugin data is used; if no row has any,
		    	// P1_PLUGIN_ID stays null.
		    	break;
			}
			
			// Import the objects value.
			rowIterator = tablesData.iterator();
			
			while (rowIterator.hasNext()) {
				currDataRow = (Map<String,Map<String,Object>>) rowIterator.next();
				currDataCols = currDataRow.get("objects");
				
				if (currDataCols == null || currDataCols.isEmpty()) {
					continue;
				}
		    	
		    	int status = phaseOneHelper(creator, "objects", currDataCols, p1Values);
		    	
		    	if (status == 0) {
		    		return status;
		    	}
		    	
		    	break;
			}
		} catch (Exception ex) {
			if (isError) {
				log.error("Exception in importing a mashup with object Id = "+ p1Values[P1_NEW_OBJECT_ID] +" and error was ::: "+ ex.getLocalizedMessage());
				log.error("Import of feed with source objectid ::: "+ p1Values[P1_SRC_OBJECT_ID] +" ::: failed ", ex);
			}
			
			// The exception carries the feed title, which is still null if the failure happened
			// before the objects row was read.
			throw new ImportException(p1Values[P1_OBJECT_TITLE]);
		}
		
		return 1;
	}


	/**
	 * Update the catalog tables
	 * @param creator of the feed on the target instance
	 * @param tableName name of the catalogtable
	 * @param currDataCols feedtable list and the mashup table conetnts
	 * @param p1Values values of catalog table fields from Phase One import
	 * @return 1 on success, 0 if the plugin is not installed on the target instance
	 * @throws Exception
	 */
	private int phaseOneHelper(String creator, String tableName, Map<String,Object> currDataCols, String[] p1Values) throws Exception {
		
		// Returns 0 only when the named plugin is missing on this server, which stops the whole
		// import; every other path returns 1.
		if (tableName.equals("plugins")) {
	    	/*
	    	 * Get the plugin ID for the plugin name specified.
	    	 * Returns null if the plugin isn't already installed.
	    	 */
	    	String pluginId = getPluginId(currDataCols);
	    	
	    	p1Values[P1_PLUGIN_ID] = pluginId;
	    	
	    	String pluginName = (String) currDataCols.get("name");
	    	if (pluginId == null) {
	        	//-- Plugin isn't installed.  We can't process this feed then...
	        	
	    		if (isDebug) {
	    			log.debug(" Plugin :: "+ pluginName + " :: is not installed on the target instance");
	    		}
	    		
	    		String invalidPlugin = ImportExportUtil.getNLSString("CDHUB1605E.catalogFederation.import.remote.plugin.invalid", pluginName);
	    		
	    		importHistory.add(invalidPlugin);
	    		return 0;
	    	}
		} else if (tableName.equals("objects")) {
			String objectId;
			
			String sourceObjectId = (String) currDataCols.get("objectid");
			p1Values[P1_SRC_OBJECT_ID] = sourceObjectId;
			p1Values[P1_OBJECT_TITLE] = (String) currDataCols.get("title");
			
			// One-element array used as an out parameter: updateObjectsTable leaves it null or
			// sets true to mean the existing object was overwritten, false to mean it was kept.
			Boolean[] overwriteObject = new Boolean[1];
			overwriteObject[0] = null;
			
			objectId = updateObjectsTable(currDataCols, creator, p1Values[P1_PLUGIN_ID], overwriteObject);
			
			// True becomes "true" so phase two clears the old feed data; false also registers the
			// id in skipPhaseTwo.
			if (overwriteObject[0] != null) {
				if (overwriteObject[0].booleanValue()) {
					p1Values[P1_OVERWRITE] = "true";
				} else {
					p1Values[P1_OVERWRITE] = "false";
					
					// Because we didn't import the feed (it probably already existed), we need
					// to ensure we skip over the remaining catalog tables for this feed.
					skipPhaseTwo.add(objectId);
				}
			} else {
				// A null slot later reads as false through Boolean.valueOf, so phase two runs
				// without clearing.
				p1Values[P1_OVERWRITE] = null;
			}
			
			p1Values[P1_NEW_OBJECT_ID] = objectId;
    			
    		if (isDebug) {
    			log.debug(" ***** start of importing the feed with object id ::: "+ objectId);
    		}
    		
    		// The target URL is looked up for every feed, including kept ones, so mashups that
    		// depend on a kept feed still get rewritten to it.
    		String targetUrl = getTargetFeedUrl(objectId);
    		
    		//-- Keep mapping of updated url and origial url in map
    		
    		if (isDebug) {
    			log.debug("***** source objectid for the feed ::: "+ objectId +" = "+ sourceObjectId);
    			log.debug("***** New ObjectId for the feed on Target Instance ::: = "+ objectId);
				log.debug("***** targetUrl for the feed ::: "+ objectId +" = "+ targetUrl);
				log.debug("key for the new object url:: "+ targetUrl +" = "+ sourceObjectId);
			}
    		
    		// Without a source id the feed cannot be referenced by other flows, so no mapping is
    		// stored.
    		if (sourceObjectId != null) {
    			srcIdsToTargetURLs.put(sourceObjectId, targetUrl);
    		}
		}
		
		return 1;
	}
	
	private int phaseTwoImport(String feedType, String creator, List<Map<String,Map<String,Object>>> tablesData, String[] p1Values) throws ImportException {
		// Returns 0 only for empty table data; any failure inside is rethrown as ImportException
		// carrying the feed title.
		if (tablesData == null || tablesData.isEmpty()) {
			return 0;
		}
		
		List<Map<String, Object>> aclList = new LinkedList<Map<String, Object>>();
    	StringBuilder allTagNames = new StringBuilder();
    	String[] p2Values = new String[2];
		
		String pluginId = p1Values[P1_PLUGIN_ID];
		String objectId = p1Values[P1_NEW_OBJECT_ID];
		String objectTitle = p1Values[P1_OBJECT_TITLE];
		String sourceObjectid = p1Values[P1_SRC_OBJECT_ID];
		// A missing overwrite value parses as false.
		boolean overwrite = Boolean.valueOf(p1Values[P1_OVERWRITE]).booleanValue();
		
		Map<String, Object> currDataCols = null;
		Map<String,Map<String,Object>> currDataRow = null;
		
		try {
			// Existing feed data is cleared before the tables are rewritten so overwritten feeds
			// don't keep old rows.
			if (overwrite) {
				ImportExportUtil.clearFeedData(objectId);
			}
			
			//
			// Work with the remainder of the tables (everything but plugins and objects).
			//
			Iterator<Map<String,Map<String,Object>>> rowIterator = tablesData.iterator();
			
			// Every table of every row is handed to phaseTwoHelper, including plugins and objects,
			// which it ignores.
			while (rowIterator.hasNext()) {
				currDataRow = (Map<String,Map<String,Object>>) rowIterator.next();
				Iterator<String> catalogIds = currDataRow.keySet().iterator();
				
				while(catalogIds.hasNext()) {
					String tableName = (String) catalogIds.next();
					currDataCols = currDataRow.get(tableName);
					
					if (currDataCols == null || currDataCols.isEmpty()) {
						continue;
					}
					
			    	int valSet = phaseTwoHelper(feedType, creator, pluginId, objectId, tableName,  currDataCols, p2Values, overwrite);
			    	
			    	// ACL rows are collected and written together after the loop; other rows only
			    	// add a tag when the helper returned 0.
			    	if (tableName.equals("acls")) {
			    		aclList.add(currDataCols);
			    	} else if (valSet == 0) {
			    		allTagNames.append(p2Values[P2_TAG_NAME]);
			    		allTagNames.append(",");
			    	}
				}
			}
			
			// Tags are joined with a trailing comma, for example rows "a" and "b" give "a,b,", and
			// are written in one call.
			if (allTagNames.length() > 0) {
				//-- update tag contents
		    	updateTagsTable(allTagNames.toString(), creator, objectId, overwrite);
			}
			
			if (!aclList.isEmpty()) {
				updateAclsTable(aclList, creator, objectId);
			}
			
			if (isDebug) {
				log.debug(" ***** end of importing the feed with object id ::: "+ objectId);
			}
			
			// After an overwrite, any copy cached under the object id is removed; a failure here
			// is only logged and does not fail the import.
			if (overwrite && feedCache != null) {
				try {
					feedCache.remove(objectId);
				} catch (Exception e) {
					if (isDebug) {
						log.debug("WARNING: Failed to remove cache entry for overwritten object '" + objectId + "'.");
					}
				}
			}
			
			String success = ImportExportUtil.getNLSString("CDHUB1600I.catalogFederation.import.success", objectTitle);
			importHistory.add(success);
			
			// The flag stays set once any ACL row names a user other than the importing user.
			if (Boolean.parseBoolean(p2Values[P2_OWNER_CHANGE])) {
				String ownerChanged = ImportExportUtil.getNLSString("CDHUB1601I.catalogFederation.import.change.owner", objectTitle, creator);
				
				importHistory.add(ownerChanged);
			}
		} catch (Exception ex) {
			if (isError) {
				log.error("Exception in importing a mashup with object Id ="+ objectId + " ::: "+ ex.getLocalizedMessage());
    			log.error("Import of feed with source objectid ::: "+ sourceObjectid + " ::: failed ", ex);
			}
			
			throw new ImportException(objectTitle);
		}
		
		return 1;
	}
	
	/**
	 * Update the catalog tables
	 * @param feedType type of the feed
	 * @param creator of the feed on the target instance
	 * @param pluginId value of the pluginid table
	 * @param objectId value of the objectid table
	 * @param tableName name of the catalogtable
	 * @param currDataCols feedtable list and the mashup table conetnts
	 * @param p2Values values of catalog table fields from Phase Two import
	 * @param overwrite 
	 * @return 0 if a tag name was set, 1 if the owner changed, -1 otherwise
	 * @throws Exception
	 */
	private int phaseTwoHelper(String feedType, String creator, String pluginId, String objectId, 
									  String tableName, Map<String,Object> currDataCols, String[] p2Values,
									  boolean overwrite) throws Exception {
		
		// Dispatches one catalog table's row to its writer. Returns 0 when a tag name was placed
		// in p2Values, 1 when an ACL row names another user, and -1 otherwise.
		if (tableName.equals("connections") ) {
			updateConnectionsTable(currDataCols, creator, objectId, pluginId, overwrite);
			
		} else if (tableName.equals("db_conns")) {
			updateDBConnsTable(currDataCols, creator, objectId, pluginId, overwrite);
			
		} else if (tableName.equals("plugindata")) {
			boolean updateFlow = false;
			
			// Only the plugindata row named "mashup" of a mashup feed holds flow XML to rewrite;
			// any other plugindata is stored as is.
			if (feedType != null && feedType.equals("mashup")) {
				String name = (String) currDataCols.get("name");
				
				if(name.equals("mashup")) {
					updateFlow = true;
				}
			}
			
			if (!updateFlow) {
				updatePluginDataTable(currDataCols, creator, objectId, pluginId);
				return -1;
			}
			
			//-- Create the rule xml with the updated entryids
			//-- Pass updatePluginData with feedmap (scr + target map)
			currDataCols = updatePluginData(currDataCols, getUrls(), creator);
			String updatedFlowXml = (String) currDataCols.get("value");
	    	if (isDebug) {
	    		log.debug("FLOW XML :: final update :: flowXml = "+ updatedFlowXml);
	    	}
			
			ObjectTable oTable = new ObjectTable();
			FeedDependenciesTable fTable = new FeedDependenciesTable();
			
			// Dependencies are read from the rewritten flow, so they are matched against this
			// server's own catalog prefixes.
			Set<String> feedIds = getDependentFeedIds(updatedFlowXml, targetCatalogURLPrefixes);
			
			// On overwrite the old dependency rows go first, so re-importing a mashup does not
			// duplicate them.
			if (overwrite) {
				fTable.clearDependencies(objectId);
			}
			
			// Each dependency is stored with the referenced object's title as it is now on this
			// server.
			for(String eid : feedIds) {
				//-- Get title for dependent feed
				String title = (String) oTable.getObjectById(eid).get("title");
				fTable.addDependency(objectId, eid, title, creator);
			}

			updatePluginDataTable(currDataCols, creator, objectId, pluginId);
	    	
		} else if (tableName.equals("params")) {
			updateParamsTable(currDataCols, creator, objectId, pluginId);
			
		} else if (tableName.equals("tags")) {
			// A tag row without a tag name returns -1 and contributes nothing.
			String tagname = (String) currDataCols.get("tagname");
	    	if (tagname != null) {
	    		p2Values[P2_TAG_NAME] = tagname;
	    		return 0;
	    	}
		} else if (tableName.equals("resources")) {
			// Mashups never import resource rows; on overwrite their existing resource is deleted,
			// and other feed types write the row.
			if (feedType != null) {
			    if (overwrite && feedType.equals("mashup")) {
					deleteResource(currDataCols, objectId);
			    } else if (!feedType.equals("mashup")) {
			    	updateResourcesTable(currDataCols, creator, objectId, pluginId);
				}
			}
		} else if (tableName.equals("acls")) {
			// ACL rows are not written here; the username is only compared to the importing user
			// to report an owner change.
			String userInXml = (String) currDataCols.get("username");
	    	
	    	if (userInXml != null && !userInXml.equals(creator)) {
	    		p2Values[P2_OWNER_CHANGE] = "true";
	    		return 1;
	    	}
		} else if (isDebug && !(tableName.equals("plugins") || tableName.equals("objects"))) {
			log.debug("WARNING: No import action taken for catalog '" + tableName + "'...");
		}
		
		return -1;
	}

	/**
	 * Replaces the "value" entry of the given map with the rewritten flow XML and returns that
	 * same map; a null or empty map is returned unchanged.
	 */
	private Map<String, Object> updatePluginData(Map<String,Object> plugindata,
												 Map<String,String> srcIdsToTargetURLs, 
												 String owner) throws Exception {
		
		if(plugindata != null && plugindata.size() > 0) {
			
			String flowXml = (String) plugindata.get("value");
	    	if (isDebug) {
	    		log.debug("FLOW XML :: Before updation :: flowXml = "+ flowXml);
	    	}
			flowXml = updateFlowXml(flowXml, srcIdsToTargetURLs, owner);
			
	    	if (isDebug) {
	    		log.debug("FLOW XML :: After updation :: flowXml = "+ flowXml);
	    	}
			plugindata.put("value", flowXml);
		}
		
		return plugindata;
	}
	
	/**
	 * Returns the updated flow XML with modifying all the URLs based on newly 
	 * imported feeds for publish and source part.
	 * @param flowXml original xml
	 * @param srcIdsToTargetURLs key - obkectids , Value- target server url's
	 * @param owner 
	 * @return updated flow xml
	 * @throws Exception
	 */
	public String updateFlowXml(String flowXml, Map<String,String> srcIdsToTargetURLs, String owner) throws Exception {
		
		// Parses without namespaces and with external entities and external DTD loading turned
		// off, so parsing doesn't read outside resources.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse( new ByteArrayInputStream(flowXml.getBytes("UTF-8")));
		
		XPathFactory xfactory = XPathFactory.newInstance();
        XPath xpath = xfactory.newXPath();
        // Publish parameters are rewritten first, then source elements; the two steps touch
        // different nodes.
        XPathExpression expr = xpath.compile("/flow/publish/param");

        NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		updatePublishPartOfFlowXML(nodes, srcIdsToTargetURLs, owner);
		        
        // Each source element is handled separately by updateSourcePartOfFlowXML, which rewrites
        // its url and param children.
        expr = xpath.compile("/flow/source"); 
        nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET); 
        updateSourcePartOfFlowXML(nodes, srcIdsToTargetURLs);
        
        return serializeDocumentToString(doc);
	}
	
	/**
	 * Updates the flow xml publish part with new URLs.
	 * @param nodes flow xml list - /flow/publish/param
	 * @param srcIdsToTargetURLs key - obkectids , Value- target server url's
	 * @param owner 
	 */
	private void updatePublishPartOfFlowXML(NodeList nodes, 
											Map<String,String> srcIdsToTargetURLs, String owner) {
		
		// Each publish param holding a URL whose entry id is in the map is replaced whole by the
		// mapped target URL; other params stay as they are.
		int nodeLength = nodes.getLength();
    	if (isDebug) {
    		log.debug("flow xml :: /flow/publish/ - nodeLength = "+ nodeLength);
    	}

		for (int i=0; i < nodeLength; i++) {
			Node curNode = nodes.item(i);
			String paramUrl =  curNode.getTextContent();
	    	
			if (paramUrl != null && paramUrl.indexOf("https://") != -1 ||
						paramUrl.indexOf("http://") != -1) {
				// Returns null for URLs without both markers in order, and those params are left
				// unchanged.
				String sourceObjId = getObjectIdFromUrl(paramUrl);
		    	if (isDebug) {
		    		log.debug("key (sourceObjId) from source url ::: "+ paramUrl +" = "+ sourceObjId);
		    	}
		    	
				if(sourceObjId != null && srcIdsToTargetURLs.containsKey(sourceObjId)) {
					String targetUrl = srcIdsToTargetURLs.get(sourceObjId);
		    		if (isDebug) {
		    			log.debug("source url ::: "+ paramUrl +" target url = "+ targetUrl);
		    		}
					
		    		curNode.setTextContent(targetUrl);
				}
			}
		}
	}

	/**
	 * Updates the flow xml source part with new URLs.
	 * @param nodes flow xml list - /flow/source
	 * @param srcIdsToTargetURLs key - obkectids , Value- target server url's
	 */
	private void updateSourcePartOfFlowXML(NodeList nodes, Map<String,String> srcIdsToTargetURLs) {
		// Rewrites catalog URLs under each /flow/source element and the param children that repeat
		// parts of them.
		int nodeLength = nodes.getLength();
    	if (isDebug) {
    		log.debug("flow xml :: flow/source/ nodeLength = "+ nodeLength);
    	}

		for (int i=0; i < nodeLength; i++) {
			Node curSrcNode = nodes.item(i);
			
			// Reset per source element; they are set by that element's catalog url child, so param
			// children only get updated when they come after it in document order.
			String newUrl = null, newDomain = null, newEntryId = null, newPluginId = null;
			
			//-- Inspect the child nodes for useful URLs:
			NodeList nodeList = curSrcNode.getChildNodes();
			int nodeListLen = nodeList.getLength();
			Node curNode;
			
			for (int j=0; j < nodeListLen; j++) {
				curNode = nodeList.item(j);
				
				if (curNode != null && curNode.getNodeType() == Node.ELEMENT_NODE) {
					// An advanced child's URL lives in its first param element; the inner loop
					// stops there and clears paramWithUrl when none is found.
					if (curNode.getNodeName().equals("advanced")) {
						NodeList advParams = curNode.getChildNodes();
						Node paramWithUrl = null;
						int nLen = advParams.getLength();
						
						if (nLen > 0) {
							for (int k = 0; k < nLen; ++k) {
								paramWithUrl = advParams.item(k);
								
								if (paramWithUrl != null && 
									paramWithUrl.getNodeType() == Node.ELEMENT_NODE &&
									paramWithUrl.getNodeName().equals("param")) {
									break;
								}
								
								paramWithUrl = null;
							}
							
							if (paramWithUrl != null) {
								String paramUrl = paramWithUrl.getTextContent();
								String tempUrl = null;
		
								//-- strip /feedref/position0 url pattern from url
								if (paramUrl != null && paramUrl.indexOf("/feedref/")!=-1) {
									tempUrl = paramUrl.substring(paramUrl.indexOf("/feedref/"));
						    		if (isDebug) {
						    			log.debug("tempUrl in /flow/source/advanced/param = "+tempUrl);
						    		}
		
									paramUrl = paramUrl.substring(0,paramUrl.indexOf("/feedref/"));
								}
		
								String sourceObjId = getObjectIdFromUrl(paramUrl);
					    		if (isDebug) {
					    			log.debug("key (sourceObjId) from source url ::: "+ paramUrl +" = "+ sourceObjId);
					    		}
					    		
			        			if (sourceObjId != null && srcIdsToTargetURLs.containsKey(sourceObjId)) {
									String newAdvUrl = srcIdsToTargetURLs.get(sourceObjId);
		
									if (tempUrl != null) {
										newAdvUrl += tempUrl;
									}
		
									if (isDebug) {
										log.debug("old url = "+ paramUrl +" ::: new url = "+ newAdvUrl);
									}
									paramWithUrl.setTextContent(newAdvUrl);
								}
							}
						}
					} else if (flowXMLNodePointsToCatalog(curNode, sourceCatalogURLPrefixes)) {
						String url = curNode.getTextContent();
						String feedParams = null;
						String oldUrl = url;
						
						// The query string is kept apart so it can be appended to the new URL.
						if (oldUrl.indexOf("?") != -1) {
							feedParams = oldUrl.substring(oldUrl.indexOf("?"));						
							oldUrl   = oldUrl.substring(0, oldUrl.indexOf("?"));
						}
						
						if( url!= null && url.indexOf("http://") != -1 ){
							if (isDebug) {
								log.debug("oldUrl from xml = " + oldUrl);
							}
							
							String[] tokens = oldUrl.split("[/]");
							String domain = tokens[2];
							String portno = domain.substring(domain.indexOf(":")+1);
							oldUrl = oldUrl.replaceAll("http://", "https://");
							oldUrl = oldUrl.replaceAll(portno, getSourceSslPort());
							
							if (isDebug) {
								log.debug("oldUrl in the urls map = " + oldUrl);
							}							
						}
						
						// The id is read from the full URL; the query comes after /pluginid/, so
						// it doesn't affect the extracted id.
						String sourceObjId = getObjectIdFromUrl(url);
			    		if (isDebug) {
			    			log.debug("key (sourceObjId) from source url ::: "+ url +" = "+ sourceObjId);
			    		}
			    		
				    	if (sourceObjId != null && url != null &&
							srcIdsToTargetURLs.containsKey(sourceObjId)) {
							newUrl = srcIdsToTargetURLs.get(sourceObjId);
				    		if (isDebug) {
				    			log.debug("newUrl = "+ newUrl);
				    		}
							
							String[] tokens = newUrl.split("[/]");
							newDomain = tokens[2];
							newEntryId = tokens[8];
							newPluginId = tokens[10];
							
							int qMark = newPluginId.indexOf("?");
							if(qMark != -1)
							{
								newPluginId = newPluginId.substring(0, qMark);
							}
				    		
							if (isDebug) {
								log.debug("domain = "+ newDomain +" :: entryid = "+ newEntryId +
										"  :: pluginid = "+ newPluginId);
							}
							
							//-- Reset the url in xml node to use appropriate port
							//   based on if it is public or private. 
							if (url.indexOf("http://") != -1) {
								if (isDebug) {
									log.debug("newUrl ::: before modificaton for public feed = "+newUrl);
								}
								newUrl = newUrl.replaceFirst("https://", "http://");
								
								String httpPort = "" + ConfigFileHelper.getHttpPort();
								int portPos = newDomain.indexOf(":");
								
								if (portPos > 0) {
									String httpsPort = newDomain.substring(portPos+1);
									// replaceFirst swaps the first matching text, which for this
									// URL layout is the port inside the host part.
									newUrl = newUrl.replaceFirst(httpsPort, httpPort);
									
									newDomain = newDomain.replaceFirst(httpsPort, httpPort);
								}
							
								if (feedParams != null)
									newUrl = newUrl.concat(feedParams);
								
								if (isDebug) {
									log.debug("newUrl ::: after modificaton for public feed = "+newUrl);
								}											
								
								curNode.setTextContent(newUrl);
								
								// The catalogid attribute is updated to the new entry id together
								// with the URL text.
								curNode.getAttributes()
									.getNamedItem("catalogid")
									.setNodeValue(newEntryId);
							} else {
								if (feedParams != null)
									newUrl = newUrl.concat(feedParams);
									
								curNode.setTextContent(newUrl);
								
								curNode.getAttributes()
									.getNamedItem("catalogid")
									.setNodeValue(newEntryId);
							}
						}
					} else if (curNode.getNodeName().equals("param")) {
						Element sParam = (Element) curNode;
						final String position = sParam.getAttribute("position");
						if ("-1".equals(position) && newUrl != null) {
							//-- Reset the url in xml node (/flow/source/param)
							sParam.setTextContent(newUrl);
						} else if ("0".equals(position) && newDomain != null) {
							sParam.setTextContent(newDomain);
						} else if ("6".equals(position) && newEntryId != null) {
							sParam.setTextContent(newEntryId);
						} else if ("8".equals(position) && newPluginId != null) {
							sParam.setTextContent(newPluginId);
						}				
					} 
				}
			}
		}
	}
	
	/**
	 * Serialize flow-xml doc into string
	 * @param doc xml document
	 * @return string
	 * @throws IOException
	 */
	private String serializeDocumentToString(Document doc) throws IOException {
	
		// Writes the root element only, as UTF-8 without an XML declaration or indentation.
		OutputFormat formatter = new OutputFormat(doc, "UTF-8", true);
		formatter.setOmitXMLDeclaration(true);
		formatter.setStandalone(true);
		formatter.setIndenting(false);
	
		StringWriter sw = new StringWriter();
		XMLSerializer serial = new XMLSerializer(sw, formatter);
		serial.asDOMSerializer();
		
		serial.setNamespaces(true); 
		
		final Element documentElement = doc.getDocumentElement();
		serial.serialize(documentElement);
	
		return sw.toString();
	}
	
	/**
	 * Parse flow.xml and return the feedids
	 * @param flowXml updated flow xml with target urls and entryids 
	 * @return entryids
	 * @throws Exception 
	 */
	private Set<String> getDependentFeedIds(String flowXml, Set<String> catalogURLPrefixes) throws Exception {
	
		// Collects the entry id of every /flow/source/url that points at the given catalog; the
		// set removes duplicate references.
		Set<String> feedIds = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse( new ByteArrayInputStream(flowXml.getBytes("UTF-8")));
	
		XPathFactory xfactory = XPathFactory.newInstance();
		XPath xpath = xfactory.newXPath();
		XPathExpression expr = xpath.compile("/flow/source/url");
	
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
		int nodeLength = nodes.getLength();
	
		feedIds = new HashSet<String>();
		for (int i=0; i < nodeLength; i++) {
			Node curNode = nodes.item(i);
		    
		    // Matching goes by prefix or type="catalog", so url nodes referencing other servers
		    // don't become dependencies.
		    if (flowXMLNodePointsToCatalog(curNode, catalogURLPrefixes)) {
		    	String url = curNode.getTextContent();
		    	String entryid = getObjectIdFromUrl(url);
	    		if (isDebug) {
	    			log.debug("dependent feed id from updated flow.xml ::: "+ entryid);
	    		}
		    	feedIds.add(entryid);
		    }   
		}
	
		return feedIds;
	}
	
	/**
	 * Get object id in string format from url
	 * @param url 
	 * @return object id
	 */
	private String getObjectIdFromUrl(String url){
		String objId = null;
		
		int eIdPos = url.indexOf(URL_ENTRYID_PART);
		int pIdPos = url.indexOf(URL_PLUGINID_PART);
		
		// A "/entryid/" at position 0 is not accepted, since a catalog URL has a scheme and host
		// before it.
		if (eIdPos > 0 && pIdPos > eIdPos){
			eIdPos += URL_ENTRYID_PART.length();
			
			objId = url.substring(eIdPos, pIdPos);
		}
		
		return objId;
	}
	
	/**
	 * A node counts as a catalog reference only if it is named "url" and either has type="catalog"
	 * or its text holds an entry id and starts with one of the given prefixes.
	 */
	private boolean flowXMLNodePointsToCatalog(Node curNode, Set<String> catalogURLPrefixes) {
		if (catalogURLPrefixes == null) {
			return false;
		}
		
		String nodeName = curNode.getNodeName();
	    
	    if (nodeName != null && nodeName.equals("url")) {
	    	NamedNodeMap atts = curNode.getAttributes();
	    	
	    	if (atts != null) {
	    		Node srcType = atts.getNamedItem("type");
	    		
	    		// An explicit type="catalog" attribute is enough on its own, without checking the
	    		// URL's host.
	    		if (srcType != null && "catalog".equals(srcType.getNodeValue())) {
	    			return true;
	    		}
	    	}
	    	
	    	String url = curNode.getTextContent();
	    	String eid = getObjectIdFromUrl(url);
	    	
	    	// URLs without an entry id can't be mapped, so they never count as catalog references.
	    	if (eid == null) {
	    		return false;
	    	}
	    	
	    	// Lower-cased to match the lower-cased prefixes; only scheme and host casing matter
	    	// for the comparison.
	    	url = url.toLowerCase();
	    	
	    	for (String cPrefix : catalogURLPrefixes) {
	    		if (url.startsWith(cPrefix)) {
	    			return true;
	    		}
	    	}
	    }
	    
	    return false;
	}
}
