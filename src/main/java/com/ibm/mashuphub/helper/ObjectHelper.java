package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.controller.SessionManager;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.CommentsTable;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.FavoritesTable;
import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.RatingsTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TmpConnectionsTable;
import com.ibm.mashuphub.model.table.TmpDBConnsTable;
import com.ibm.mashuphub.model.table.TmpObjectTable;
import com.ibm.mashuphub.model.table.TmpParametersTable;
import com.ibm.mashuphub.model.table.TmpPlugindataTable;
import com.ibm.mashuphub.model.table.TmpResourcesTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.util.Util;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This code is responsible for returning information about catalog entries.
 */
public class ObjectHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Acme\nPackage: com.ibm.mashuphub\n(C) Copyright Acme Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
	}

	private static final Log log=LogFactory.getLog(ObjectHelper.class);
	/**
	 * This is read once at class load, so later log level changes do not affect the debug checks
	 * in this class.
	 */
	private static boolean isDebug=log.isDebugEnabled();	
	
	/**
	 * getFeedsDependingOnEntry
	 * @param entryid ObjectId of the item that is depended on by feeds
	 * @return List of all object dependent on this entry
	 */
	public static List<Map<String,String>> getFeedsDependingOnEntry(String entryid) {
		return new FeedDependenciesTable().getDependents(entryid);
	}

	/**
	 * getFeedsEntryDependsOn
	 * @param entryid the entryid to check for which feeds/widgets this entry depends on
	 * @return List of all objects this entry depends on
	 */
	public static List<Map<String,String>> getFeedsEntryDependsOn(String entryid) {
		return new FeedDependenciesTable().getProviders(entryid);
	}

	/**
	 * get the tags for the object specified
	 * @param objectid
	 * @return An array of Strings that are the tags on this item
	 */
	public static String[] getObjectTagNames(String objectid){
		List<Map<String,String>> tags=new TagsTable().getTagNamesForObject(objectid, false);
		String[] result=new String[tags.size()];
		int i=0;
		for(Map<String,String> tag : tags)
			result[i++]=tag.get("tagname");
		return result;
	}
	
	public static String[] getObjectTagNamesByUser(String objectid, String username) {
		List<Map<String,String>> tags=new TagsTable().getTagNamesForObjectByUser(objectid, username);
		String[] result=new String[tags.size()];
		int i=0;
		for(Map<String,String> tag : tags)
			result[i++]=tag.get("tagname");
		return result;
	}
	
	/**
	 * retrieve a single item that matches the id specified
	 * @param objectid
	 * @return A Map object representing all of the columns in the Objects table for this id
	 */
	public static Map<String,String> getItem(String objectid){
		// A null id returns null without a query.
		if(objectid==null) return null;
		
		return new ObjectTable().getObjectById(objectid);
	}
	
	public static Map<String,String> getCompleteItem(String objectid){
		if(objectid==null) return null;
		
		return new ObjectTable().getAllObjectDataById(objectid);
	}
	
	/**
	 * Returns true if the object's type is one of the widget types, false otherwise
	 * @param objectid The Id to check
	 * @return true if this object is listed in the database as a widget
	 */
	protected static boolean isWidget(String objectid){
		if (objectid==null)
			throw new IllegalArgumentException("Object's ID is null.");
		String type=new ObjectTable().getObjectById(objectid).get("objecttype");
		// The type match ignores case, and any type not listed gives false.
		return "widget".equalsIgnoreCase(type) || 
			"qedwidget".equalsIgnoreCase(type) ||
			"iwidget".equalsIgnoreCase(type) ||
			"iwidgetPackage".equalsIgnoreCase(type) ||
			"iwidgetURL".equalsIgnoreCase(type) ||
			"oaagadget".equalsIgnoreCase(type) ||
			"iwidgetGen".equalsIgnoreCase(type);
	}
	
	/**
	 * Returns true if the object is a space or a spacetemplate, returns <code>false</code> otherwise.
	 * @param objectid The Id to check
	 * @return <code>true</code> if this object is listed in the database as a space or spacetemplate, <code>false</code> otherwise
	 */
	protected static boolean isSpace(String objectid){
		if (objectid==null)
			throw new IllegalArgumentException("Object's ID is null.");
		String type=new ObjectTable().getObjectById(objectid).get("objecttype");
		return "space".equalsIgnoreCase(type) || "spacetemplate".equalsIgnoreCase(type); 
	}

	/**
	 * getObjectAuthor
	 * @param objectid
	 * @param creatorid
	 * @return creatorid if it is not null. Otherwise, return the creatorid from the ObjectTable for this objectid
	 * @throws IllegalArgumentException if creatorid is null and no object has objectid
	 */
	public static String getObjectAuthor(String objectid, String creatorid) {
		// A non-null creatorid is returned as is, without a database lookup.
		if (creatorid==null){
			Map<String,String> row=new ObjectTable().getObjectById(objectid);
			if (row==null)
				throw new IllegalArgumentException("Unknown object id: "+objectid);
			creatorid=row.get("creatorid");
		}
		return creatorid;
	}
	
	/**
	 *
	 * @return a List of the names of all categories to which a given object belongs
	 */
	public static List<String> getObjectCategoryNames(String objectid){
		return new CategoryNamesTable().getCategoryNamesByObject(objectid);
	}
	
	public static List<String> getObjectCategoryNames(String objectid, Connection connection){
		return new CategoryNamesTable().getCategoryNamesByObject(objectid, connection);
	}
	
	/**
	 * @return a List of Maps describing the relations defined for this object
	 */
	public static List<Map<String,String>> getObjectRelations(String objectid){
		return new AssociationsTable().getRelationsByObject(objectid);
	}

	
	/**
	 * @return true if the login has added this object to their favorites
	 */
	public static boolean isFavorite(String objectid,String login){
		return new FavoritesTable().hasObject(login,objectid);
	}
	
	/**
	 * return the rating this user gave this object
	 * @param objectid the objectid to check
	 * @param login the login to check
	 * @return the rating that the user specified by "login" gave the object with the id "objectid"
	 */
	public static int getUserRating(String objectid,String login){
		return new RatingsTable().getRatingForUser(objectid,login);
	}
	
	/** Retrieve the rating for an object */
	public static float getObjectRatingAverage(String objectid){
		Map<String,String> ratingInfo=new ObjectdataTable().getRatingInfo(objectid);
		// An entry without a summary row averages 0.
		return ratingInfo==null ? 0:Float.parseFloat(ratingInfo.get("rating"));
	}
		
	/** Retrieve the number of ratings for this object */
	public static int getObjectRatingCount(String objectid){
		Map<String,String> ratingInfo=new ObjectdataTable().getRatingInfo(objectid);
		// An entry without a summary row has 0 voters.
		return ratingInfo==null ? 0:Integer.parseInt(ratingInfo.get("totalvoters"));
	}
	
	/**
	* @return true if any parameters are defined for the object
	*/
	public static boolean hasParams(String objectid){
		return new ParametersTable().getAllParameters(objectid).size()>0;
	}

	
	/**
	* @return a List of Parameter Settings
	*/
	public static List<Map<String,String>> getParams(String objectid){
		return new ParametersTable().getAllParameters(objectid);
	}
	
	/**
	* determines if there are any parameters that should be prompted for
	* @param objectId
	* @return true if there are parameters for the specified object that will be prompted
	*/
	public static boolean hasPromptParams(String objectId) {
		List<Map<String,String>> list = new ParametersTable().getAllParameters(objectId);
		return hasPromptParams(list);
	}
	
	/**
	*  determines if there are any parameters that should be prompted for
	* @param list Output of getParams(objectid)
	* @return true if any of the parameters are flagged as "prompt"
	*/
	public static boolean hasPromptParams(List<Map<String,String>> list) {
		// The list must not be null, and an empty list gives false. Only an exact, case-sensitive
		// "Y" counts as a prompt.
		if (list.size()==0) return false;
		Iterator<Map<String,String>> iterator=list.iterator();
		Map<String,String> map=null;
		while (iterator.hasNext()) {
			map=iterator.next();
			if ("Y".equals(map.get("prompt")))
				return true;
		}
		return false;
	}

	public static void updateRating(String id,String value,String login) throws HubException {
		RatingsTable rt=new RatingsTable();
		// The value is parsed before anything is written, so a non-numeric rating throws
		// NumberFormatException and leaves both tables unchanged. A null return counts as the
		// user's first vote; otherwise it is taken as the user's previous score.
		Integer oldRating=rt.updateRatingForUser(id,login,Integer.parseInt(value));
		ObjectdataTable ot=new ObjectdataTable();
		// A rating summary row must already exist for the id; its totalvoters and totalvotes are
		// read as integers.
		Map<String,String> ratingInfo=ot.getRatingInfo(id);
		int totalvoters=Integer.parseInt(ratingInfo.get("totalvoters"));
		int totalvotes=Integer.parseInt(ratingInfo.get("totalvotes"));
		int rating=Integer.parseInt(value);
		// A changed vote swaps the old score for the new one and keeps the voter count, while a
		// first vote adds one voter. Example: 12 votes from 3 voters, and a user changes 2 to 5,
		// giving 15/3 = 5.0. If a new user votes 5 instead, the result is 17/4 = 4.25.
		if(oldRating!=null)
			totalvotes=totalvotes-oldRating.intValue()+rating;
		else{
			totalvoters++;
			totalvotes+=rating;
		}
		// This is float division. The average is stored in its String form, which
		// getObjectRatingAverage parses back.
		float newRating=(float)totalvotes/(float)totalvoters;
		ratingInfo.put("totalvotes",String.valueOf(totalvotes));
		ratingInfo.put("totalvoters",String.valueOf(totalvoters));
		ratingInfo.put("rating",String.valueOf(newRating));
		ot.updateRating(id,ratingInfo);
	}

	/**
	 * Updates the rating for the specified object using the connection passed in.
	 * @param connection The DB connection to use
	 * @param id The objectid to update
	 * @param value The rating
	 * @param login The login of the user updating the rating.
	 * @throws HubException if an error occurs
	 */
	public static void updateRating(Connection connection, String id,String value,String login) throws HubException {
		RatingsTable rt=new RatingsTable();
		// The arithmetic is the same as in the overload above. The rating change and the summary
		// write use the given connection, but the summary row is read without it.
		Integer oldRating=rt.updateRatingForUser(connection, id,login,Integer.parseInt(value));
		ObjectdataTable ot=new ObjectdataTable();
		Map<String,String> ratingInfo=ot.getRatingInfo(id);
		int totalvoters=Integer.parseInt(ratingInfo.get("totalvoters"));
		int totalvotes=Integer.parseInt(ratingInfo.get("totalvotes"));
		int rating=Integer.parseInt(value);
		if(oldRating!=null)
			totalvotes=totalvotes-oldRating.intValue()+rating;
		else{
			totalvoters++;
			totalvotes+=rating;
		}
		float newRating=(float)totalvotes/(float)totalvoters;
		ratingInfo.put("totalvotes",String.valueOf(totalvotes));
		ratingInfo.put("totalvoters",String.valueOf(totalvoters));
		ratingInfo.put("rating",String.valueOf(newRating));
		ot.updateRating(connection, id,ratingInfo);
	}

	
	/**
	 * This method returns a list of all categories
	 * @return A List of Maps containing columns for all categories
	 */
	public static List<Map<String,String>> getAllCategories(){
		return new CategoryNamesTable().getAll();
	}
	
	/**
	 * This method returns an ArrayList of category ids assigned to this object
	 * @param id The objectid for the object to get category IDs on
	 * @return An ArrayList of category IDs; one element per assigned categoryid
	 */
	public static List<String> getObjectCategoryIds(String id){
		List<Map<String,String>> rows=new CategoryTable().getCategoriesByObject(id);
		List<String> ids=new ArrayList<String>();
		for(Map<String,String> row : rows)
			ids.add(row.get("categoryid"));
		return ids;
	}
	
	/**
	 * remove any categories from the object that are not in the specified List
 	 * Add any categories to the object that are in the list and not already assigned
 	 * @param objectid The entryid to update
	 * @param cat_ids The list of category IDs that should be assigned to the entry when this call is finished
	 * @param login The login ID listed as adding the category in the Hub if one is new.
	 * @throws HubException If any error occurs
	 */
	public static void updateCategories(String objectid,List<String> cat_ids, String login) throws HubException {
		
		// The update is a set difference both ways: assigned ids absent from cat_ids are deleted
		// first, then ids in cat_ids not yet assigned are added with login as the adder. Example:
		// current [1,2] and cat_ids [2,3] delete 1 and add 3.
		List<String> current_ids=getObjectCategoryIds(objectid);
		
		List<String> remove=new ArrayList<String>(current_ids);
		remove.removeAll(cat_ids);
		CategoryTable ctable=new CategoryTable();
		for(String cid : remove) ctable.deleteCategoryForObject(cid,objectid);
		
		List<String> add=new ArrayList<String>(cat_ids);
		add.removeAll(current_ids);
		for(String cid : add) ctable.addCategoryForObject(cid,objectid,login);
		
	}
	
	/**
	 * Deletes an entry together with all data associated with it, including its data in the temporary tables.
	 */
	public static void deleteObject(String id) throws HubException {
		new AssociationsTable().deleteAllForObject(id);
		new AclsTable().deleteAllForObject(id);
		// An empty list makes updateCategories delete every current category assignment.
		updateCategories(id,new ArrayList<String>(),null);
		new CommentsTable().deleteAllForObject(id);
		new FavoritesTable().deleteAllForObject(id);
		new ObjectdataTable().deleteAllForObject(id);
		new ParametersTable().deleteAllForObject(id);
		new RatingsTable().deleteAllForObject(id);
		new ResourcesTable().deleteAllForObject(id);
		new TagsTable().deleteAllForObject(id);
		new ObjectTable().deleteObject(id);
		// Tmp cleanup uses the current session's key, so tmp rows other sessions hold for this
		// entry remain.
		cleanObjectDataInTmpTables(id, null);
		new DBConnsTable().deleteAllForObject(id);
		new ConnectionsTable().deleteAllForObject(id);
	}
	
	/** 
	 * Delete the entry information for an entry, including associated tables, using the connection passed in.
	 * The categories are removed without that connection.
	 * @param id The entryid to delete
	 * @param connection The Connection object to use
	 * @return the number of deleted rows
	 */
	public static int deleteObject(String id, Connection connection) throws HubException {
		// This returns the summed row counts from the given connection only. Category removal runs
		// outside that connection and is not counted. Tmp tables, DB connections and connections
		// are not touched by this overload.
		int i=0;
		i=new AssociationsTable().deleteAllForObject(id,connection);
		i+=new AclsTable().deleteAllForObject(id,connection);
		updateCategories(id,new ArrayList<String>(),null);
		i+=new CommentsTable().deleteAllForObject(id,connection);
		i+=new FavoritesTable().deleteAllForObject(id,connection);
		i+=new ObjectTable().deleteObject(id,connection);
		i+=new ObjectdataTable().deleteAllForObject(id,connection);
		i+=new ParametersTable().deleteAllForObject(id,connection);
		i+=new RatingsTable().deleteAllForObject(id,connection);
		i+=new ResourcesTable().deleteAllForObject(id,connection);
		i+=new TagsTable().deleteAllForObject(id,connection);
		return i;
	}
	
	public static void updateDocumentation(String objectid,String format_desc,String doc_url) throws HubException {
		ObjectTable om = new ObjectTable();
		// Both values are written to the same field. format_desc wins, doc_url is stored only when
		// format_desc is null, and two nulls change nothing.
		if(format_desc!=null) om.setConceptForObject(objectid,format_desc);
		if(doc_url!=null && format_desc==null) om.setConceptForObject(objectid,doc_url);
	}
	
	public static List<String> getObjectRelatedIds(String id){
		return new AssociationsTable().getRelatedIdsByObject(id);
	}
	
	public static List<Map<String,String>> getAllFeedsAndWidgets(){
		return new ObjectTable().getAllFeedsAndWidgets();
	}

	/**
	 * Retrieve the number of times this object has been hit for tracking
	 * 
	 */
	public static int getTrackedHits(String id){
		try{
			// A null or non-numeric hit count gives 0, since parseInt throws NumberFormatException
			// for both.
			return Integer.parseInt(new ObjectdataTable().getHitsInfo(id));
		}catch (NumberFormatException e){
			return 0;
		}
	}
	
	
	
	
	/**
	 * get the tags for the object specified
	 * @param objectid
	 * @return An array of Strings that are the tags on this item
	 */
	public static String[] getObjectTagNames(Connection connection, String objectid){
		List<Map<String,String>> tags=new TagsTable().getTagNamesForObject(connection, objectid, false);
		String[] result=new String[tags.size()];
		int i=0;
		for(Map<String,String> tag : tags)
			result[i++]=tag.get("tagname");
		return result;
	}
	
	public static String generateExtenalURL(String serverName, String contextPath, String objectid,String pluginid) {
		return generateExtenalURL(serverName, contextPath, objectid, pluginid, false);
	}
	
	public static String generateExtenalURL(String serverName, String contextPath, String objectid,String pluginid, boolean secureRequired) {
		// The entry's parameters are looked up separately and appended after the plugin generation
		// URL is built.
		return appendParamsToURL(generateExtenalURLWithoutParams(serverName, contextPath, objectid, pluginid, secureRequired), 
				new ParametersTable().getAllParameters(objectid));
	}
	
	public static String generateExtenalURLWithoutParams(String serverName, String contextPath, String objectid,String pluginid) {
		return generateExtenalURLWithoutParams(serverName, contextPath, objectid, pluginid, false);
	}
	
	public static String generateExtenalURLWithoutParams(String serverName, String contextPath, String objectid,String pluginid, boolean secureRequired) {
		StringBuilder ext_url=new StringBuilder();
		
		// HTTPS is used when required or when the ANONYMOUS read check returns 0; otherwise plain
		// HTTP is used.
		if (secureRequired || ( 0 == new AclsTable().canReadObject(null, "ANONYMOUS", objectid))) { //not anon
			// Use https protocol          
            ext_url.append("https://");
            ext_url.append(serverName);
            if(ConfigFileHelper.getSslPort()!=443 || (ConfigFileHelper.isFeedControlEnabled() && ConfigFileHelper.getFCMSslPort()!=443)){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getSslPort());
            }
		} else {//Anon
			// Use http protocol           
            ext_url.append("http://");
            ext_url.append(serverName);
            // The HTTP branch follows the same rule with 80, and again only the hub HTTP port is
            // written.
            if(ConfigFileHelper.getHttpPort()!=80 || (ConfigFileHelper.isFeedControlEnabled() && ConfigFileHelper.getFCMPort()!=80)){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getHttpPort());
            }
		}
		ext_url.append(contextPath);
		ext_url.append("/client");
		
		return PluginController.createGenerationURL(ext_url.toString(),objectid,pluginid);
	}
	
	/**
	 * Builds the launch URL without looking up the anonymous permissions of the objectid;
	 * the protocol is chosen from secureRequired and isPublic.
	 * @param serverName The Host Name and optional port number
	 * @param contextPath The Mashup Hub context path
	 * @param objectid The objectid to build a URL for
	 * @param pluginid The pluginid to run the entry on with this URL
	 * @param secureRequired true if a secure connection is needed on this URL
	 * @param isPublic true if it is a public object or false if it is a secure object.
	 * @return A URL to launch this object with the pluginid passed in 
	 */
	public static String generateExtenalURLWithoutParams(String serverName, String contextPath, String objectid,String pluginid, boolean secureRequired, boolean isPublic) {
		StringBuilder ext_url=new StringBuilder();
		
		// Unlike the ACL-checked overload, the feed control ports are compared whether or not feed
		// control is enabled.
		if (secureRequired || !isPublic) { //not anon
			// Use https protocol          
            ext_url.append("https://");
            ext_url.append(serverName);
            if(ConfigFileHelper.getSslPort()!=443 || ConfigFileHelper.getFCMSslPort()!=443){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getSslPort());
            }
		} else {//Anon
			// Use http protocol           
            ext_url.append("http://");
            ext_url.append(serverName);
            if(ConfigFileHelper.getHttpPort()!=80 || ConfigFileHelper.getFCMPort()!=80){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getHttpPort());
            }
		}
		ext_url.append(contextPath);
		ext_url.append("/client");
		
		return PluginController.createGenerationURL(ext_url.toString(),objectid,pluginid);
	}
	
	/**
	 * Generates a permalink for the specified entry.
	 * @param serverName
	 * @param contextPath
	 * @param entryid
	 * @return the permalink URL
	 */
	public static String generateEntryPermalink(String serverName, String contextPath, String entryid) {
		StringBuilder ext_url=new StringBuilder();

		// The group read check here goes through AclManager. Readable entries get
		// /public/permalink over HTTP, and all others get /secured/permalink over HTTPS. The
		// entryid is appended as given.
		boolean isPublicPermission = AclManager.getInstance().canGroupReadObject("ANONYMOUS", entryid);
		if (!isPublicPermission) {
			// Use https protocol          
            ext_url.append("https://");
            ext_url.append(serverName);
            if(ConfigFileHelper.getSslPort()!=443 || (ConfigFileHelper.isFeedControlEnabled() && ConfigFileHelper.getFCMSslPort()!=443)){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getSslPort());
            }
            ext_url.append(contextPath);
            ext_url.append("/secured/permalink?entryid=" + entryid);
    	} else {//Anon
		// Use http protocol           
            ext_url.append("http://");
            ext_url.append(serverName);
            if(ConfigFileHelper.getHttpPort()!=80 || (ConfigFileHelper.isFeedControlEnabled() && ConfigFileHelper.getFCMPort()!=80)){
                ext_url.append(':');
                ext_url.append(ConfigFileHelper.getHttpPort());
            }
            ext_url.append(contextPath);
    	ext_url.append("/public/permalink?entryid=" + entryid);
    	}
		return ext_url.toString();
	}
	
	public static String appendParamsToURL(String ext_url,List<Map<String,String>> parameters) {
		// An empty list returns the URL unchanged. Any non-empty list adds '?', even if every
		// parameter is then skipped.
		if (parameters.isEmpty()) return ext_url;
	
		StringBuilder result = new StringBuilder(ext_url.toString());
		result.append('?');
		
		boolean firstTime=true;
		String paramName=null;
		
		try{
			for(Map<String,String> parameter : parameters) {
				paramName=parameter.get("parametername");
				if (paramName==null) continue;
				// Only parameters whose prompt is exactly "Y" are written, and nameless ones are
				// skipped. Name and default value are both encoded, and a missing default gives
				// "name=". Example: a prompted "q" with default "a b" plus a prompted password
				// gives "url?q=" followed by the encoded "a b".
				if ("Y".equals(parameter.get("prompt"))) {
					if ("password".equalsIgnoreCase(parameter.get("parametertype")))
						continue;// Password parameters are never put into the URL.
					if (firstTime) {
						firstTime=false;
					}else {
						result.append('&');
					}
					result.append(Util.encodeURIComponent(paramName));
					result.append('=');
					// paramName is reused here to hold the default value.
					paramName=parameter.get("defaultvalue");
					result.append(paramName==null ? "" : Util.encodeURIComponent(paramName));
				}
			}
		}catch(UnsupportedEncodingException e){
			// the URL built so far is returned
		}
		return result.toString();
	}
	
	public static boolean requiresObjectTmpTablesXAct(String pluginid)
	{
		// This is true for every plugin that is not a mashup system plugin. Only those entries
		// copy and restore their dependent tables through the tmp tables.
		boolean isSysMashupPlugin = PluginHelper.isMashupSystemPlugin(pluginid);
		
		return (!isSysMashupPlugin);
	}
	
	/**
	 * Copy data related to an object from the main tables to the tmp tables.
	 * @param objectid The object's ID.
	 * @param creatorid The entryid's creator ID.
	 * @param lastUpdate The entryid's last update.
	 * @return <code>true</code>, if the data were successfully copied, <code>false</code> otherwise.
	 */
	public static boolean copyObjectDataToTmpTables(String objectid, String creatorid, String lastUpdate){
		boolean bXact = false;
		// Any tmp rows this session already holds for the entry are dropped first, so the copy
		// starts from the main tables alone.
		cleanObjectDataInTmpTables(objectid, null);
		// This uses the thread's current connection as is; with none, nothing is copied and false
		// is returned.
		Connection connection = DBHelper.getCurrentConnectionAsIs();
		if (connection == null)
		{
			log.error("The copyObjectDataToTmpTables method failed to get DB connection and it will be interrupted.");
			return false;
		}
		try 
		{
			// Tmp rows are keyed by entry id plus this session's ID, so each session works on its
			// own copy.
			String editor = getEditorKeyForTmpTables();
			TmpObjectTable tmp_obj_table = new TmpObjectTable();
			// The tmpobject row is written first, and the dependent tables are copied only if that
			// insert succeeds.
			bXact = tmp_obj_table.addObject(objectid, creatorid, lastUpdate, connection, editor);
			if(bXact) {
				if (isDebug) log.debug("Row inserted into the tmpobject table");
				String pluginid = PluginHelper.getPluginIdByObjectId(objectid);
				// Entries run by a mashup system plugin get only the tmpobject row. Parameters,
				// plugin data, resources and both connection tables are copied only for other
				// plugins.
				if(ObjectHelper.requiresObjectTmpTablesXAct(pluginid)){
					int copiedRows = -1;
					copiedRows = new TmpParametersTable().copyRecordsFromParameters(objectid, connection, editor);
					if (isDebug) log.debug("Rows were inserted into the tmpparameters table: " + copiedRows);
					
					copiedRows = new TmpPlugindataTable().copyRecordsFromPlugindata(objectid, connection, editor);
					if (isDebug) log.debug("Rows were inserted into the tmpplugindata table: " + copiedRows);
					
					copiedRows = new TmpResourcesTable().copyRecordFromResources(objectid, connection, editor);
					if (isDebug) log.debug("Rows were inserted into the tmpresources table: " + copiedRows);
					
					copiedRows = new TmpConnectionsTable().copyRecordsFromConnections(objectid, connection, editor);
					if (isDebug) log.debug("Rows were inserted from the tmpconnections_use table: " + copiedRows);

					copiedRows = new TmpDBConnsTable().copyRecordsFromDBConns(objectid, connection, editor);
					if (isDebug) log.debug("Rows were inserted from the tmpdb_conns_use table: " + copiedRows);
				}
			}  else {
				if (isDebug) log.debug("Unable to insert row into tmpobject table");
				return false;
			}
		} catch (Exception e) {
			log.error("An error has occurred during copying data to the temporary tables.", e);
			// Any failure removes the partial copy, so no half-filled tmp set remains, and false
			// is returned.
			cleanObjectDataInTmpTables(objectid, null);
			bXact = false;
		}
		return bXact;
	}
	
	/**
	 * Clean the TMP tables of the entries edited in the given session. The method applies to tmpobject, tmpresources, tmpparameters,
	 * tmpplugindata, tmpconnections_use and tmpdb_conns_use tables.
	 * @param userId The user's ID, used for the deletion of unsaved entries.
	 * @param lastAccess The user's session last access time.
	 * @param session An HTTP session object to use for the session ID retrieval.
	 * @param removeUnsavedEntries If <code>true</code>, the unsaved entries of the user are deleted.
	 * @throws HubException If an exception occurs during the unsaved entries deletion.
	 */
	public static void cleanAndRestoreObjectsByUser(String userId, long lastAccess, HttpSession session, boolean removeUnsavedEntries) throws HubException
	{
		// Unsaved entries are deleted before the tmp cleanup. A HubException from that deletion
		// skips the cleanup.
		if (removeUnsavedEntries)
		{
			// Delete unsaved entries of the user.
			new ObjectTable().deleteUnsavedObjectsForUser(userId);
		}	
		restoreObjectsFromTmpTablesByUser(userId, lastAccess, session);
	}

	/**
	 * Clean the TMP tables of the entries edited in the current session. The method applies to tmpobject, tmpresources, tmpparameters, tmpplugindata,
	 * tmpconnections_use and tmpdb_conns_use tables.
	 * @param userId The user's ID, used for the deletion of unsaved entries.
	 * @param removeUnsavedEntries If <code>true</code>, the unsaved entries of the user are deleted.
	 * @throws HubException If an exception occurs during the unsaved entries deletion.
	 */
	public static void cleanAndRestoreObjectsByUser(String userId, boolean removeUnsavedEntries) throws HubException
	{
		if (removeUnsavedEntries)
		{
			// Delete unsaved entries of the user.
			new ObjectTable().deleteUnsavedObjectsForUser(userId);
		}
		restoreObjectsFromTmpTablesByUser(userId);
	}
	
	private static void restoreObjectsFromTmpTablesByUser(String userId, long lastAccess, HttpSession session)
	{
		// Retrieve entries from TMP tables.
		List<Map<String,String>> items = new TmpObjectTable().getObjectsByEditor(getEditorKeyForTmpTables(session));
		String entryid = null;
		for(Map<String,String> item: items)
		{
			entryid = item.get("objectid");
			if (entryid != null)
			{
				cleanObjectDataInTmpTables(entryid, session);
			}
		}
	}
	
	private static void restoreObjectsFromTmpTablesByUser(String userId){
		// Retrieve entries from TMP tables.
		List<Map<String,String>> items = new TmpObjectTable().getObjectsByEditor(getEditorKeyForTmpTables());
		String entryid = null;
		for(Map<String,String> item: items)
		{
			entryid = item.get("objectid");
			if (entryid != null)
				cleanObjectDataInTmpTables(entryid, null);
		}
	}
	
	
	/**
	 * Restore the object data from the tmp tables to the original tables.
	 * @param objectid The entry ID
	 */
	public static void copyObjectDataFromTmpTables(String objectid){
		Connection connection = DBHelper.getCurrentConnectionAsIs();
		if (connection == null)
		{
			log.warn("The restoreObjectDataFromTmpTables method failed to get DB connection and it will be interrupted.");
			return;
		}
		try {
			String editor = getEditorKeyForTmpTables();
			String pluginid = PluginHelper.getPluginIdByObjectId(objectid);
			
			// Nothing is restored for mashup system plugin entries; their tmp rows are only
			// removed in the finally block.
			if(ObjectHelper.requiresObjectTmpTablesXAct(pluginid)){	
				int copiedRows = -1;
				
				copiedRows = new TmpParametersTable().restoreRecordsFromTmpParameters(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpparameters table: " + copiedRows);
				
				copiedRows = new TmpPlugindataTable().restoreRecordsFromTmpPlugindata(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpplugindata table: " + copiedRows);
				
				copiedRows = new TmpResourcesTable().restoreRecordsFromTmpResources(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpresources table: " + copiedRows);
				
				copiedRows = new TmpConnectionsTable().restoreRecordsFromTmpConnections(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpconnections_use table: " + copiedRows);
				
				copiedRows = new TmpDBConnsTable().restoreRecordsFromTmpDBConns(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpdb_conns_use table: " + copiedRows);
			
				// The tmpobject row goes after its dependent tables have been written back.
				copiedRows = new TmpObjectTable().deleteObject(objectid, connection, editor);
				if (isDebug) log.debug("Rows were restored from the tmpobject table: " + copiedRows);
			}
		} catch (Exception e) {
			log.error("An error has occurred during object restoration", e);
			throw new IllegalStateException(e);
		} finally{
			// This runs on success and on failure, so this session's tmp data for the entry is
			// dropped (a failure is thrown on, and the caller's rollback keeps them).
			cleanObjectDataInTmpTables(objectid, null);
		}

	}
	
	/**
	 * Clean data from the temporary tables for an entry
	 * @param objectid The entry ID
	 * @param session The HTTP session whose ID identifies the editor; the current session is used if null
	 */
	public static void cleanObjectDataInTmpTables(String objectid, HttpSession session){
		Connection connection = DBHelper.getCurrentConnectionAsIs();
		if (connection == null)
		{
			log.warn("The cleanObjectDataInTmpTables method failed to get DB connection and it will be interrupted.");
			return;
		}
		try {
			String editor = getEditorKeyForTmpTables(session);
			// Without any session the key is empty and nothing is deleted.
			if(!("".equals(editor))){
				
				int deletedRows = -1;
				// Dependent tables are cleared before tmpobject. A failure stops at that table,
				// and the rest keep their rows; the error is only logged.
				deletedRows = new TmpParametersTable().deleteRecordsFromTmpParameters(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpparameters table: " + deletedRows);
				
				deletedRows = new TmpPlugindataTable().deleteRecordsFromTmpPlugindata(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpplugindata table: " + deletedRows);
				
				deletedRows = new TmpResourcesTable().deleteRecordsFromTmpResources(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpresources table: " + deletedRows);
				
				deletedRows = new TmpConnectionsTable().deleteRecordsFromTmpConnections(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpconnections_use table: " + deletedRows);
				
				deletedRows = new TmpDBConnsTable().deleteRecordsFromTmpDBConns(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpdb_conns_use table: " + deletedRows);
				
				deletedRows = new TmpObjectTable().deleteObject(objectid, connection, editor);
				if (isDebug) log.debug("Rows were deleted from the tmpobject table: " + deletedRows);
			}
		} catch (Exception e) {
			log.error("An error has occurred during clearing data from the temporary tables for entry id "+objectid, e);
		}
	}
	
	/**
	 * 
	 * @param objectid The ID of the entry to check for, to see if it is a slated Edit.
	 * @param login The login ID of the caller who wishes to check if this entry is their slated edit.
	 * @return <code>true</code> if the object is in the tmp table
	 */
	public static boolean checkIsEditedByUser(String objectid, String login){
		try {
			// This looks only at the current session's tmp copy and is true only when its creatorid
			// equals login. A missing row, a null login or any lookup error all give false.
			Map<String,String> obj = new TmpObjectTable().getObjectById(objectid, ObjectHelper.getEditorKeyForTmpTables());
			if ((obj==null)||(obj.size()==0))
				return false;
			else{
				if (login.equals(obj.get("creatorid"))){
					if (isDebug) log.debug("Entry is already edit by user. Arg: objectid = "+objectid+"; user = "+obj.get("creatorid")+"; startedit = "+obj.get("editorid"));
					return true;
				}else
					return false;
			}
		} catch (Exception he) {
			log.warn("The checkIfObjectIsLocked method failed to get the entry info. Arg: objectid = "+objectid, he);
		}
		return false;
	}
	
	/**
	 * @return <code>true</code> if the tmp copy of the entry has a last update different from lastedit
	 */
	public static boolean checkRejectUpdate(String objectid, String lastedit){
		try {
			// This is true only when the current session's tmp copy exists and its lastupdate
			// differs from lastedit. A missing copy, a null lastedit or any error all give false.
			Map<String,String> obj = new TmpObjectTable().getObjectById(objectid, ObjectHelper.getEditorKeyForTmpTables());
			if ((obj==null)||(obj.size()==0))
				return false;
			else{
				if (lastedit.equals(obj.get("lastupdate")))
					return false;
				else{
					if (isDebug) log.debug("Entry is changed by another user. Arg: objectid = "+objectid+"; user = "+obj.get("creatorid")+"; startedit = "+obj.get("startedit"));
					return true;
				}
			}
		} catch (Exception he) {
			log.warn("The checkIfEntryWasUpdated method failed to get the entry info. Arg: objectid = "+objectid, he);
		}
		return false;
	}
	/**
	 * 
	 * @param objectId Id for the entry which is suppose to have entry
	 * @return true, if there is entry in one of following TMP Tables, otherwise false
	 * 		tmpobject
	 * 		tmpconnections_use
	 * 		tmpdb_conns_use
	 * 		tmpparameters
	 * 		tmpplugindata
	 * 		tmpresources
	 */
	
	public static boolean checkIfObjectHasTmpData(String objectId)
	{
		try {
			String editor = getEditorKeyForTmpTables();
			// One UNION query covers the six tmp tables, each filtered by entry id and the current
			// session key; any row returned means true. objectId is bound through IntParamSQL, and
			// query errors give false.
			CompositeSQL sql = new CompositeSQL();
			
			String tableName = new TmpObjectTable().getFullTableName();
			StringBuilder sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));
			
			sql.add(" UNION ");
			
			tableName = new TmpPlugindataTable().getFullTableName();
			sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));
			
			sql.add(" UNION ");
			
			tableName = new TmpParametersTable().getFullTableName();
			sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));
			
			sql.add(" UNION ");
			
			tableName = new TmpResourcesTable().getFullTableName();
			sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));
			
			sql.add(" UNION ");
			
			tableName = new TmpConnectionsTable().getFullTableName();
			sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));
			
			sql.add(" UNION ");
			
			tableName = new TmpDBConnsTable().getFullTableName();
			sb = new StringBuilder();

			sb.append("select ");
			sb.append("objectid");
			sb.append(" from ");
			sb.append(tableName);
			sb.append(" where ");
			sql.add(sb.toString());
			sql.add(new IntParamSQL("objectid = ?", objectId));
			sql.add(" AND ");
			sql.add(new StringParamSQL("editorid = ?", editor));

			List<Map<String, String>> map = DBHelper.executeQuery(sql);
			
			if(map == null || (map.size() == 0))
				return false;
			else
				return true;
			
		} catch (Exception he) {
			log.warn("The checkIfObjectHasTmpData method failed to get the entry info. Arg: objectid = "+objectId, he);
		}
		return false;
	}
	
	public static void cleanAllObjectDataInTmpTables(){
		// At start no connection is bound to the thread yet: this binds one (the start closes it).
		Connection connection = DBHelper.getCurrentConnection();
		if (connection == null)
		{
			log.warn("The cleanAllObjectDataInTmpTables method failed to get DB connection and it will be interrupted.");
			return;
		}
		try {
			
			// This empties all six tmp tables for every session, not just the current one.
			// Everything sits in one try, so a failure leaves the later tables uncleared and is
			// only logged.
			int deletedRows = -1;
			deletedRows = new TmpParametersTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpparameters table: " + deletedRows);
			
			deletedRows = new TmpPlugindataTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpplugindata table: " + deletedRows);
			
			deletedRows = new TmpResourcesTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpresources table: " + deletedRows);
			
			deletedRows = new TmpObjectTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpobjects table: " + deletedRows);
			
			deletedRows = new TmpConnectionsTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpconnections_use table: " + deletedRows);
			
			deletedRows = new TmpDBConnsTable().clearTable(connection);
			if (isDebug) log.debug("Rows were deleted from the tmpdb_conns_use table: " + deletedRows);
		} catch (Exception e) {
			log.warn("An exception has happend during clearing all data from the temporary tables.", e);
		}
	}
	
	/**
	 * Unlike the rest of the class, this is an instance method. Update failures are only logged,
	 * and the caller is not told.
	 */
	public void updateObject(String objectId, String title, String description, String version, boolean pub){
		try {
			new ObjectTable().updateObject(objectId, title, description, version, pub);
		} catch (HubException e) {
			log.warn("An exception has happend during updating an object.", e);
		}
	}
	
	public static String getEditorKeyForTmpTables(HttpSession session){
		// The key is the HTTP session ID, falling back to SessionManager's current session when
		// none is passed. With no session, or if getId fails, the key is empty.
		if (session==null)
			session = SessionManager.getSession();
		if (session!=null)
			try{
				return session.getId();
			}catch(Exception e){
				log.warn("Failed to get a session ID.", e);
				return "";
			}
		return "";
	}
	
	public static String getEditorKeyForTmpTables(){
		return getEditorKeyForTmpTables(null);
	}
	
	public static boolean isACFEnabled(String objectid){
		// A lookup error gives false.
		boolean result = false;
		try {
			result = new ObjectTable().isAcfEnabled(objectid);
		} catch (HubException e) {
			log.warn("An exception has occurred during retrieving ACF of object.", e);
		}
		return result;
	}
	
	public static boolean canUseHttpMethod(int mask, String mth){
		// bit 1 allows GET, bit 2 allows POST
		if (("get".equalsIgnoreCase(mth)) &&((mask&1)==1))
			return true;
		// Examples: mask 3 allows both, 1 allows only GET, 2 allows only POST, and 0 allows
		// neither. The method name is compared ignoring case, and any other method gives false.
		if (("post".equalsIgnoreCase(mth)) &&((mask&2)==2))
			return true;
		return false;
	}
	
	public static boolean canUseHttpMethod(String objectid, String mth){
		int mask = getHttpMethods(objectid);
		return canUseHttpMethod(mask, mth);
	}
	
	public static int getHttpMethods(String objectid){
		// The mask stays 0 on a lookup error, so canUseHttpMethod then rejects every method.
		int result = 0;
		try {
			result = new ObjectTable().getHttpMethod(objectid);
		} catch (HubException e) {
			log.warn("An exception has occurred while retrieving allowed Http methods of object.", e);
		}
		return result;
	}

	public static void updateHttpMethods(String objectid,int httpmethod) throws HubException{
		new ObjectTable().updateHttpMethod(objectid,httpmethod);
	}
	
	/**
	 * Get the mimetype for an entry
	 * @param objectid
	 * @return the mimetype
	 * @throws HubException
	 */
	public static String getMimetype(String objectid) throws HubException {
		return new ObjectTable().getMimetype(objectid);
	}

	public static void updateMimetype(String objectid, String mimetype) throws HubException {
		new ObjectTable().updateMimetype(objectid, mimetype);
	}
}
