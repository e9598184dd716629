/*
 * Restores exported hub objects into the database. Each method takes one exported record as a map
 * keyed by column name, reads its fields and writes them through the matching table class.
 * updateObjectsTable returns the object id that the connection, db connection, plugin data,
 * parameter, tag, resource and ACL methods take as objectId, so it runs before them. getPluginId
 * resolves the plugin id from the exported plugin name in the same way. Secrets come in two forms:
 * overloads with a dbPassword argument decrypt with PBEHelper and return false when that fails,
 * while overloads without it Base64-decode.
 */
package com.ibm.mashuphub.tools.imports;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TmpResourcesTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.security.UserManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ImportImpl implements Importable {
	
	private static final Log log			= LogFactory.getLog(ImportImpl.class);
	/**
	 * These flags are read once when the class loads, so changing the log level at run time does
	 * not change which guarded messages are written.
	 */
	private static boolean isDebug  = log.isDebugEnabled();
	private static boolean isError  = log.isErrorEnabled();

	/**
	 * Looks up the plugin row by the exported "name" entry and returns its "pluginid" column. It
	 * returns null when the map is null or empty, or when no row matches.
	 */
	public String getPluginId(Map<String, Object> plugins) throws Exception{
		String pluginId = null;
		if( plugins != null && plugins.size()>0 ){
			String pluginName = (String)plugins.get("name");
			PluginsTable ptable = new PluginsTable();
			Map<String,String> dbValue = ptable.getPluginByName(pluginName);
			if(dbValue != null && dbValue.size() > 0) {
				pluginId = dbValue.get("pluginid");
				if(isDebug)
					log.debug("pluginId = "+pluginId);
			}
		}
		return pluginId;
	}

	/**
	 * Imports the object row through importObjectIfDoesNotExist, passing overwriteExistingObject
	 * through as a one-element holder. For a new object it then finishes the setup, and it returns
	 * the id either way (null if the map was empty).
	 */
	public String updateObjectsTable(Map<String, Object> objects, String creator, String pluginId, Boolean[] overwriteExistingObject)
	throws HubException{
		String objectId = null;
		if( objects != null && objects.size()>0 ){
			String uuid          = (String)objects.get("uuid");
			String createTS      = (String)objects.get("creationtime");
			String lastUpdateTS  = (String)objects.get("timestamp");
			String title         = (String)objects.get("title");
			String description   = (String)objects.get("description");
			String version       = (String)objects.get("version");
			String objecttype    = (String)objects.get("objecttype");
			String mimetype		 = (String)objects.get("mimetype");
			String acf			 = (String)objects.get("acf");
			String httpMethod    = (String)objects.get("httpmethod");

			ObjectTable objTable = new ObjectTable();
			objectId = objTable.importObjectIfDoesNotExist(uuid, createTS, lastUpdateTS, title, description, version, creator, objecttype, pluginId, mimetype, acf, httpMethod, overwriteExistingObject);

			// A null array, or a null first slot after the import call, is what this code takes to
			// mean the object was newly created.
			boolean isNewObject = (overwriteExistingObject==null || overwriteExistingObject[0]==null);    // true when this is a new object
			// Only a new object with a non-empty id gets a URL, the saved flag, an objectdata row,
			// a creator ACL with read and edit, and a public ACL. An existing object keeps the
			// settings it already has.
			if( isNewObject && objectId != null && !objectId.equals("")){
				//get the object url and update object
				String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectId, pluginId);
				if(isDebug)
					log.debug("object url = "+url);
				// The URL is built from the configured base URL, the new object id and the plugin
				// id, so it can only be set after the import step has produced the id.
				objTable.updateUrl(objectId,url);
				//Set object as saved
				objTable.setSaved(objectId, 1);
				//Create new objectdata
				ObjectdataTable objDataTable = new ObjectdataTable();
				objDataTable.insertNewData(objectId);			
				//update user acl
				AclsTable aclTable = new AclsTable();
				aclTable.addObjectUserAcl(creator, objectId, true, true);
				//make object public
				aclTable.addPublicAcl(objectId);
			}
		}
		return objectId;
	}

	/**
	 * Decrypts the exported password with the key the user gave and returns true only when that
	 * succeeds. When the key is null or empty, the password is stored as it appears in the export
	 * and false is returned. overwrite chooses modifyConnection over addConnection. "active" and
	 * "type" must hold Integer values, because unboxing a missing entry throws
	 * NullPointerException.
	 */
	public boolean updateConnectionsTable(Map<String, Object> connections, String creator, String objectId, String pluginId, String dbPassword, boolean overwrite)
	throws HubException {
		boolean passwordFlag = false;
		if( connections != null && connections.size()>0){
			String cname    = (String)connections.get("cname");
			String username = (String)connections.get("username");
			String password = (String)connections.get("password");
			String data     = (String)connections.get("data");
			int active      = (Integer)connections.get("active");
			int type        = (Integer)connections.get("type");
			String config	= (String)connections.get("config");

			if( isDebug )
			{
				log.debug("Decrypting the password from exported XML");					
			}

			if(dbPassword != null && !dbPassword.equals(""))
			{
				// Trimming keeps whitespace around the entered key from producing a different
				// decryption key.
				dbPassword = (dbPassword).trim();
				try
				{
					//Decrypt the password given in exported XML if security has not changed
					//if it has been, will fail to decrypt and return.

					password =PBEHelper.decrypt(password, dbPassword);


					passwordFlag = true;
					if(isDebug)
					{
						log.debug(" ENCRYPTED KEY ON EXPORT & IMPORT IS SAME");
						log.debug(" PASSWORD DECRYPTED SUCCESSFULLY");		
					}



				}catch(HubException hubex)
				{
					if( isDebug )
					{
						log.debug(" ENCRYPTED KEY ON EXPORT & IMPORT IS DIFFERENT");
						log.debug(" PASSWORD FAILED TO DECRYPT  ...."+hubex.getMessage());
					}

					// The early return means a connection whose password cannot be recovered is
					// not written at all.
					return passwordFlag;
				}
			}


			//hold the map
			Map<String,String> conn = new HashMap<String,String>();
			conn.put("cname", cname);
			conn.put("username", username);
			conn.put("password", password);
			conn.put("data", data);
			// The row map holds only strings, so the numeric fields are converted here.
			conn.put("active", String.valueOf(active));
			conn.put("type", String.valueOf(type));
			conn.put("config", config);
			ConnectionsTable conTable = new ConnectionsTable(); 
			if(overwrite)
				conTable.modifyConnection(conn, creator, objectId);
			else
				conTable.addConnection(conn, creator, objectId);
		}

		return passwordFlag;
	}

	/**
	 * Base64 variant. Here "active" and "type" are read as strings, and "cname" must be present
	 * because indexOf is called on it. The decoded password bytes are turned into a String with
	 * the platform default charset.
	 */
	public void updateConnectionsTable(Map<String, Object> connections, String creator, String objectId, String pluginId, boolean overwrite)
	throws HubException {
		if( connections != null && connections.size()>0){
			String cname    = (String)connections.get("cname");
			String username = (String)connections.get("username");
			String password = (String)connections.get("password");
			String data     = (String)connections.get("data");
			String active      = (String)connections.get("active");
			String type        = (String)connections.get("type");
			String config	= (String)connections.get("config");

			password=new String(Base64.decode(password));

			// Rewrite connection names made of ':'-separated parts so that they point to the
			// imported plugin and object:
			// - 4 parts with a non-empty last part become <first>:<plugin id>:<object id>:<last>
			// - any other count except 2 becomes <first>:<plugin id>:<object id>
			// - 2 parts are left unchanged

			if (cname.indexOf(":") != -1) { // contains :, i.e. we might have an issue

				if(isDebug)
					log.debug( " Old connection name form connections table : cname = "+cname);

				// String.split drops trailing empty parts. With plugin P and object O, "a:b:c"
				// becomes "a:P:O", "a:b:c:d" becomes "a:P:O:d", and "a:b:c:" splits into 3 parts
				// and becomes "a:P:O".
				String[] cnameInfo = cname.split(":");

				if (cnameInfo.length == 3) {

					cname = cnameInfo[0] + ":" + pluginId + ":" + objectId;

				} else if ( cnameInfo.length == 4 ) {

					if (cnameInfo[3] != null && !"".equals(cnameInfo[3])){
						// keep the last part
						cname = cnameInfo[0] + ":" + pluginId + ":" + objectId + ":" + cnameInfo[3]; 
					} else {
						cname = cnameInfo[0] + ":" + pluginId + ":" + objectId;
					}

				} else if (cnameInfo.length > 0 && cnameInfo.length != 2){

					// For example, "a:" splits into one part and becomes "a:P:O", and "a:b:c:d:e"
					// becomes "a:P:O". "::" splits into zero parts, so the guard leaves it
					// unchanged.
					cname = cnameInfo[0] + ":" + pluginId + ":" + objectId;

				}

				if(isDebug)
					log.debug( " New connection name form connections table : cname = "+cname);


			}

			//hold the map
			Map<String,String> conn = new HashMap<String,String>();
			conn.put("cname", cname);
			conn.put("username", username);
			conn.put("password", password);
			conn.put("data", data);
			conn.put("active", active);
			conn.put("type", type);
			conn.put("config", config);
			ConnectionsTable conTable = new ConnectionsTable(); 
			if(overwrite)
				conTable.addConnection(conn, creator, objectId);
			else
				conTable.addConnection(conn, creator, objectId);
		}
	}

	/**
	 * Used for replacing/updating the contents in dbconns table
	 * @param db_conns
	 * @param creator
	 * @param objectId
	 * @param pluginId
	 * @param dbPassword
	 * @param overwrite
	 * @return true if the password was decrypted with the given key
	 * @throws HubException
	 */
	public boolean updateDBConnsTable(Map<String, Object> db_conns, String creator, String objectId, String pluginId, String dbPassword, boolean overwrite)
	throws HubException {
		// The result stays false unless decryption succeeds, so a missing key also yields false.
		boolean passwordFlag = false;
		if( db_conns != null && db_conns.size()>0){
			String dbtype    = (String)db_conns.get("dbtype");
			String dbname    = (String)db_conns.get("dbname");
			String dbhost    = (String)db_conns.get("dbhost");
			String dbport         = (String)db_conns.get("dbport");
			String dbusr 		= (String)db_conns.get("dbusr");
			String dbpwd     = (String)db_conns.get("dbpwd");
			String dbsrv = (String)db_conns.get("dbsrv");
			String dburl = "";
			String dbjndi = "";
			String objectid   ="";
			String alias     ="";
			String profileName ="";
			dburl   = (String)db_conns.get("dburl");
			dbjndi           = (String)db_conns.get("dbjndi");
			// This overload takes objectid from the exported record rather than from the objectId
			// parameter, and it does not check the profile name against the creator's existing
			// connections.
			objectid         = (String)db_conns.get("objectid");
			alias            = (String)db_conns.get("alias");
			profileName		 = (String)db_conns.get("name");
			

			if( isDebug )
			{
				log.debug("Decrypting the password from exported XML");					
			}

			// Without a key, dbpwd is stored exactly as exported.
			if(dbPassword != null && !dbPassword.equals(""))
			{
				dbPassword = (dbPassword).trim();
				try
				{
					//Decrypt the password given in exported XML if security has not changed
					//if it has been, will fail to decrypt and return.				

					dbpwd =PBEHelper.decrypt(dbpwd, dbPassword);


					passwordFlag = true;
					if(isDebug)
					{
						log.debug(" ENCRYPTED KEY ON EXPORT & IMPORT IS SAME");
						log.debug(" PASSWORD DECRYPTED SUCCESSFULLY");		
					}



				}catch(HubException hubex)
				{
					if( isDebug )
					{
						log.debug(" ENCRYPTED KEY ON EXPORT & IMPORT IS DIFFERENT");
						log.debug(" PASSWORD FAILED TO DECRYPT  ...."+hubex.getMessage());
					}

					// On a decryption failure nothing is written to the dbconns table.
					return passwordFlag;
				}
			}

			DBConnsTable dbconTable = new DBConnsTable(); 
			if(overwrite)
			{
				dbconTable.modifyDBConnection(dbtype,creator, dbname, dbhost, dbport, dbusr, dbpwd, dbsrv , dburl, dbjndi, profileName, alias , objectid);
			}
			else
				dbconTable.addDBConnection(dbtype, creator, dbname, dbhost, dbport, dbusr, dbpwd, dbsrv , dburl, dbjndi, profileName, alias , objectid);

		}
		return passwordFlag;
	}


	/**
	 * Adds or replaces a db connection whose password is Base64 encoded;
	 * the profile name gets a suffix if the creator already has one with that name.
	 * @param db_conns
	 * @param creator
	 * @param objectId
	 * @param pluginId
	 * @param overwrite
	 * @throws HubException
	 */
	public void updateDBConnsTable(Map<String, Object> db_conns, String creator, String objectId, String pluginId, boolean overwrite)
	throws HubException {
		if( db_conns != null && db_conns.size()>0){
			String dbtype    = (String)db_conns.get("dbtype");
			String dbname    = (String)db_conns.get("dbname");
			String dbhost    = (String)db_conns.get("dbhost");
			String dbport         = (String)db_conns.get("dbport");
			String dbusr 		= (String)db_conns.get("dbusr");
			String dbpwd     = (String)db_conns.get("dbpwd");
			String dbsrv = (String)db_conns.get("dbsrv");
			String dburl = "";
			String dbjndi = "";
			String profileName ="";
			String alias="";

			dburl  = (String)db_conns.get("dburl");
			dbjndi = (String)db_conns.get("dbjndi");
			profileName = (String)db_conns.get("name");
			alias=(String)db_conns.get("alias");

			// The decoded bytes become a String with the platform default charset.
			dbpwd=new String(Base64.decode(dbpwd));

			DBConnsTable dbconTable = new DBConnsTable(); 
			// Every connection the creator already has is scanned for a profile with the same
			// name.
			List<Map<String,String>> connections = dbconTable.getDBConnections(creator);
			boolean conflict = false;
			for(Map<String,String> con:connections){
				if ( con.get("name").equals(profileName) ) {
					conflict = true;
				}
			}
			if (conflict) {
				// For example, profile "sales" imported for object 42 becomes "sales_Export42".
				// The suffixed name is not checked again, and a non-conflicting name is kept as it
				// is.
				profileName += "_Export" + objectId;
			}

			if(overwrite)
			{
				// Unlike the other overload, this one stores the objectId parameter as the
				// connection's object id.
				dbconTable.modifyDBConnection(dbtype,creator, dbname, dbhost, dbport, dbusr, dbpwd, dbsrv , dburl, dbjndi, profileName, alias , objectId);
			}
			else
				dbconTable.addDBConnection(dbtype, creator, dbname, dbhost, dbport, dbusr, dbpwd, dbsrv , dburl, dbjndi, profileName, alias , objectId);

		}
	}

	/**
	 * Stores one name/value attribute for the object, plugin and creator. When any of those three
	 * is null nothing is written, and the debug log reports inserted as false.
	 */
	public void updatePluginDataTable(Map<String, Object> plugindata, String creator, String objectId, String pluginId)
	throws HubException {
		if( plugindata != null && plugindata.size()>0){
			String name  = (String)plugindata.get("name");
			String value = (String)plugindata.get("value");
			boolean inserted = false;

			if ( objectId != null && pluginId != null && creator != null ){
				PlugindataTable pdataTable = new PlugindataTable();
				inserted = pdataTable.setAttribute(objectId, pluginId, creator, name, value);
			}

			if(isDebug)
				log.debug("data inserted in the table plugindata "+inserted);
		}
	}

	public boolean updateParamsTable(Map<String, Object> params, String creator, String objectId, String pluginId, String dbPassword)
	throws HubException {
		// The flag starts as true, so non-password parameters, or a password parameter with no
		// key, return true.
		boolean passwordFlag = true;
		if( params != null && params.size()>0){
			String parametername      = (String)params.get("parametername");
			String parametertype      = (String)params.get("parametertype");
			String defaultvalue       = (String)params.get("defaultvalue");
			String helptext             = (String)params.get("helptext");
			String prompt    = (String)params.get("prompt");
			String parameterorder         = (String)params.get("parameterorder");
			String optional   = (String)params.get("optional");
			String displayname    = (String)params.get("displayname");

			// parametertype must be non-null here, since equals is called on it before the key
			// checks.
			if(parametertype.equals("password") && dbPassword != null && !dbPassword.equals(""))
			{

				dbPassword = (dbPassword).trim();
				try
				{
					//Decrypt the password given in exported XML if security has not changed
					//if it has been, will fail to decrypt and return.

					defaultvalue =PBEHelper.decrypt(defaultvalue, dbPassword);


					passwordFlag = true;
					if(isDebug)
					{
						log.debug(" ENCRYPTED KEY ON EXPORT & IMPORT IS SAME");
						log.debug(" PASSWORD DECRYPTED SUCCESSFULLY");		
					}

					//encrypt the password again before storing it in the db
					defaultvalue = PBEHelper.encrypt(defaultvalue);

				}catch(HubException hubex)
				{
					if( isError )
					{
						log.error(" ENCRYPTED KEY ON EXPORT & IMPORT IS DIFFERENT");
						log.error(" PASSWORD FAILED TO DECRYPT  ...."+hubex.getMessage());
					}
					passwordFlag = false;
					// Returning here skips setParameter, so a password parameter that cannot be
					// decrypted is not stored.
					return passwordFlag;
				}


			}


			if ( objectId != null && pluginId != null && creator != null ){
				ParametersTable paramsTable = new ParametersTable();
				// parameterorder must parse as an int, otherwise Integer.parseInt throws
				// NumberFormatException.
				paramsTable.setParameter(objectId, parametername, parametertype, defaultvalue, creator, helptext, prompt,
						Integer.parseInt(parameterorder), optional, displayname);
			}

			if(isDebug)
				log.debug("data inserted in the table params ");
		}
		return passwordFlag;
	}

	/**
	 * Base64 variant. Password parameters are decoded and then encrypted before storage. A null
	 * parametertype is allowed here and simply skips that step.
	 */
	public void updateParamsTable(Map<String, Object> params, String creator, String objectId, String pluginId)
	throws HubException {
		if( params != null && params.size()>0){
			String parametername      = (String)params.get("parametername");
			String parametertype      = (String)params.get("parametertype");
			String defaultvalue       = (String)params.get("defaultvalue");
			String helptext             = (String)params.get("helptext");
			String prompt    = (String)params.get("prompt");
			String parameterorder         = (String)params.get("parameterorder");
			String optional   = (String)params.get("optional");
			String displayname    = (String)params.get("displayname");

			if(parametertype != null && parametertype.equals("password"))
			{
				defaultvalue  =new String(Base64.decode(defaultvalue));
				defaultvalue = PBEHelper.encrypt(defaultvalue);
			}


			if ( objectId != null && pluginId != null && creator != null ){
				ParametersTable paramsTable = new ParametersTable();
				paramsTable.setParameter(objectId, parametername, parametertype, defaultvalue, creator, helptext, prompt,
						Integer.parseInt(parameterorder), optional, displayname);
			}

			if(isDebug)
				log.debug("data inserted in the table params ");
		}
	}

	/**
	 * Updates the tags based on the given tag names
	 * @param allTagNames
	 * @param creator
	 * @param objectId
	 * @param overwrite
	 * @throws HubException
	 */
	public void updateTagsTable(String allTagNames, String creator, String objectId, boolean overwrite) throws HubException {

		// allTagNames must be non-null, because equals is called on it. An empty string means no
		// tag change at all, even when overwrite is set.
		if ( objectId != null && creator != null && !allTagNames.equals("")) {			
			TagsTable tagsTable = new TagsTable();

			if (overwrite) {				
				// Deleting first makes an overwriting import replace the object's tags rather than
				// add to them.
				tagsTable.deleteAllTagsForObject(objectId);
			}
			tagsTable.updateTagsForObject(objectId, creator, allTagNames);
		}

		if(isDebug)
			log.debug("data inserted in the table tags ");
	}

	/**
	 * Decodes the Base64 "content" into bytes and uploads them as a resource of the object.
	 * Missing or empty content is skipped, while filename and mimetype are passed on even when
	 * null.
	 */
	public void updateResourcesTable(Map<String, Object> resources, String creator, String objectId, String pluginId)
	throws HubException {
		if( resources != null && resources.size()>0){
			String mimetype = (String)resources.get("mimetype");
			String filename = (String)resources.get("filename");
			String content  = (String)resources.get("content");

			if ( objectId != null && content != null && !content.equals("")) {
				Resource resource = new Resource();
				resource.setObjectid(objectId);
				resource.setFilename(filename);
				resource.setMimetype(mimetype);
				resource.uploadResource(Base64.decode(content));
			}

			if(isDebug)
				log.debug("data inserted in the table resources ");
		}
	}

	public void deleteResource(Map<String, Object> resources, String objectId) throws HubException {
		if( resources != null && objectId != null ) {
			String filename = (String)resources.get("filename");
			// Only the resource named exactly "mashup" is ever deleted; any other filename returns
			// at once.
			if (!"mashup".equals(filename)) return;
			
			ResourcesTable resource = new ResourcesTable();
			resource.deleteResourceByName(objectId, filename);
			// The stored resource is removed first. The temporary copy is removed only when an
			// editor key is available, and without one it stays.
			String editKey = ObjectHelper.getEditorKeyForTmpTables();
			if (editKey == null || editKey.length() <= 0) return;
			TmpResourcesTable tmp = new TmpResourcesTable();
			tmp.deleteResourceByName(objectId,filename, editKey);
		}
	}

	/**
	 * Adds one ACL entry from an exported record. A username is kept only if isValidUser accepts
	 * it, otherwise the creator is used. Read and edit become true only for the string "1", so
	 * null or any other value means false.
	 */
	public void updateAclsTable(Map<String, Object> acls, String creator, String objectId, String pluginId)
	throws Exception {
		if( acls != null && acls.size()>0){
			String username        = (String)acls.get("username");
			if  (!isValidUser(username)) {
				username = creator;
			}
			String groupname       = (String)acls.get("groupname");
			String read             = (String)acls.get("r");
			String edit     = (String)acls.get("e");
			boolean r = false;
			boolean e = false;
			if(read!=null && read.equals("0"))
				r = false;
			if(read!=null && read.equals("1"))
				r = true;

			if(edit!=null && edit.equals("0"))
				e = false;
			if(edit!=null && edit.equals("1"))
				e = true;

			// A non-empty user takes precedence, and any group named in the same record is then
			// ignored. The group branch runs only when the resolved user is null or empty.
			if ( username != null && !username.equals("") && objectId != null ){
				AclsTable aclsTable = new AclsTable();
				boolean userAdded = aclsTable.addObjectUserAcl(username, objectId, r, e);
				// always grant read access to the ANONYMOUS & REGISTERED groups
				aclsTable.addObjectGroupAcl("ANONYMOUS",objectId,true,false);
				aclsTable.addObjectGroupAcl("REGISTERED",objectId,true,false);

				if(userAdded && isDebug)
					log.debug("user added in the AclsTable ::: "+username);
			} else if ( groupname != null && !groupname.equals("") && objectId != null  ){
				AclsTable aclsTable = new AclsTable();
				boolean groupAdded = aclsTable.addObjectGroupAcl(groupname, objectId, r, e);

				// always grant read access to the ANONYMOUS & REGISTERED groups
				aclsTable.addObjectGroupAcl("ANONYMOUS",objectId,true,false);
				aclsTable.addObjectGroupAcl("REGISTERED",objectId,true,false);

				if(groupAdded && isDebug)
					log.debug("group added in the AclsTable ::: "+groupname);
			}
			// This runs after the grants above, so an entry with read "0" and edit "0" ends by
			// calling makeObjectPrivate on the object.
			if  ((read!=null && read.equals("0")) && (edit!=null && edit.equals("0"))) {
				AclManager.getInstance().makeObjectPrivate(objectId);
			}
		}
	}

	/**
	 * Grants the creator read and edit access, then handles only the ANONYMOUS and REGISTERED
	 * entries of the list; entries for other groups are skipped. Afterwards it marks the object
	 * public or private from those two entries and the size of the list.
	 */
	public void updateAclsTable(List aclList,String creator,String objectId)
	throws HubException {
		AclsTable aclsTable = null;
		boolean privatePermReg = false;
		boolean privatePermAnonym = false; 
		boolean publicPermReg = false;
		boolean publicPermAnonym = false;

		if(creator != null && objectId != null && aclList!=null ){
			aclsTable = new AclsTable();
			boolean userAdded = aclsTable.addObjectUserAcl(creator, objectId, true, true);
			if(userAdded && isDebug)
				log.debug("user added in the AclsTable ::: "+creator);

			for(Iterator itr = aclList.iterator();itr.hasNext();){
				// Each element must be a map of strings, or the cast fails.
				Map<String,String> acls = (Map)itr.next();

				if( acls != null && acls.size()>0){
					String groupname  = acls.get("groupname"); 
					String read     = acls.get("r");
					String edit     = acls.get("e"); 

					boolean e = false;
					boolean r = false;
					if(read!=null && read.equals("0"))
						r = false;
					if(read!=null && read.equals("1"))
						r = true;

					if(edit!=null && edit.equals("0"))
						e = false;
					if(edit!=null && edit.equals("1"))
						e = true;

					// An ACL is added only when searchGroups returns a non-null list.
					if( groupname!=null && !"".equals(groupname) && groupname.equals("ANONYMOUS") ){
						List<String> validGroup = UserManager.getInstance().searchGroups(groupname);
						// add the group acl only if the group search returned a result
						if ( validGroup != null && aclsTable != null ) {
							aclsTable = new AclsTable();
							boolean groupAdded = aclsTable.addObjectGroupAcl(groupname, objectId, r, e);

							if(groupAdded && isDebug)
								log.debug("group added in the AclsTable ::: "+groupname);

							// Entries for ANONYMOUS must carry both "r" and "e", since equals is
							// called on them directly.
							if(read.equals("0") && edit.equals("0")){
								privatePermAnonym = true; 
							} else if(read.equals("1") && edit.equals("0")){
								publicPermAnonym = true;
							}
						}


					} else if( groupname!=null && !"".equals(groupname) && groupname.equals("REGISTERED") ){
						List<String> validGroup = UserManager.getInstance().searchGroups(groupname);
						// add the group acl only if the group search returned a result
						if ( validGroup != null && aclsTable != null ) {
							aclsTable = new AclsTable();
							boolean groupAdded = aclsTable.addObjectGroupAcl(groupname, objectId, r, e);

							if(groupAdded && isDebug)
								log.debug("group added in the AclsTable ::: "+groupname);

							if(read.equals("0") && edit.equals("0")){
								privatePermReg = true; 
							} else if(read.equals("1") && edit.equals("0")){
								publicPermReg = true;
							}
						}
					} // end Acl 

				} //size check for the acls

			} // end for loop for Acl
			// For example, ANONYMOUS and REGISTERED both at r=1, e=0 make the object public. If
			// REGISTERED has e=1 instead, neither public flag pair holds and the object becomes
			// private. A list of four or more entries is always private.
			if( (privatePermReg && privatePermAnonym) || aclList.size() > 3 ){
				//Will make the object private
				aclsTable.addPrivateAcl(objectId);

			}else if((publicPermReg && publicPermAnonym)){
				aclsTable.addPublicAcl(objectId);
			} else {
				aclsTable.addPrivateAcl(objectId);
			}
		}
	}

	/**
	 * Asks UserManager.loginUser with a null password. The result decides whether an imported ACL
	 * username is kept or replaced by the creator.
	 */
	public boolean isValidUser(String userName) {
		return UserManager.getInstance().loginUser(userName, null);
	}
}
