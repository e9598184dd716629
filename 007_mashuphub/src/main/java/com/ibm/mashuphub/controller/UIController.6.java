package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.helper.DatabaseGeneratorHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.MigrationHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.data.Migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIController extends MashupHubServlet {

	private static final Log log = LogFactory.getLog(UIController.class);
	/**
	 * The debug level is read once at class load, so later changes to the log level are not seen
	 * here.
	 */
	private static boolean isDebug = log.isDebugEnabled();

	private String admintrackingtypeUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(TrackingConfigTable.TYPE, "2");
		String host = rdata.getParameter("trackingHost", "");
		// A trailing slash is always ensured, so an empty host is stored as "/".
		if(!host.endsWith("/"))
			host = host + "/";
		values.put(TrackingConfigTable.HOST, host);
		values.put(TrackingConfigTable.VNAME, rdata.getParameter("trackingVender", ""));
		values.put(TrackingConfigTable.VPK, rdata.getParameter("trackingVpk", ""));

		new TrackingConfigTable().updateConfig(values);
		return HubHelper.createJSONResult(-3, i18n.getString("updated.tracking.type"));
	}

	private String admintrackingglobalUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		HashMap<String, String> values = new HashMap<String, String>();
		// Any status other than "on", including a missing one, stores NONE.
		values.put(TrackingConfigTable.TYPE, "on".equals(rdata.getParameter("status", "off")) ? TrackingConfigTable.EXTERNAL : TrackingConfigTable.NONE);
		
		new TrackingConfigTable().updateConfig(values);
		
		String status = rdata.getParameter("status", "off");
		
		// "on" registers every object and "off" disables auto clear. Any other value only changes
		// the type.
		if("on".equals(status)) {
			TrackingHelper.registerAllObjects();
		}
		else if("off".equals(status)) {
			TrackingHelper.setAutoClear(-1);
		}
		
		TrackingHelper.setTrackingType(values.get(TrackingConfigTable.TYPE));

		return HubHelper.createJSONResult(-3, i18n.getString("updated.tracking.status"));
	}

	private String admintrackingobjectUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		ObjectTable object = new ObjectTable();
		String id = "";
		
		Map<String, String> params = rdata.getAllParameters();
		for(String key : params.keySet()){
			
			// Keys such as "track42" give the id "42", and any value but "on" turns tracking off.
			// A failure is logged and the loop goes on to the next key.
			if(key.matches("track[0-9]+")){
				id = key.substring(5);
				String value = params.get(key);
				try {
					object.updateTracking(id, value.equals("on"));
				}
				catch(Exception e) {
					log.warn("Failed to register an object for tracking", e);
				}				
			}
		}
		// This loop runs only after all tracking updates. Keys such as "perm7" give the id "7",
		// and a failure here is not caught, so it stops the loop with the earlier updates kept.
		for(String key : params.keySet()){
			
			if(key.matches("perm[0-9]+")){
				String value = params.get(key);
				id = key.substring(4);
				object.updateTrackingPermissions(id, value.equals("on"));
			}
		}

		return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.permissions"));
	}

	
	/*
	 * If no date is present or the date is invalid send an error message back
	 */
	private String clearTrackedDataUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		String date = rdata.getParameter("trackingDate");
		String messageId = "";

		/*
		 * Date is required for the prune method
		 */
		if(!TrackingHelper.validateDateString(date))
		{
			messageId = "CDHUB0604E";
			return HubHelper.createJSONResult(-3, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
		}

		/*
		 * prune method can throw an exception
		 */
		try {
			// A false result and a HubException from prune both end in CDHUB0605E.
			if(TrackingHelper.prune(date)) {
				return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.tracking.clear"));
			}
		} catch (HubException e) {
		}
		
		messageId = "CDHUB0605E";
		return HubHelper.createJSONResult(-3, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
	}
	
	private String autoClearTrackedDataUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		String messageId = "";
			
		String reset = rdata.getParameter("resetValue");
		// Only an exact "-1" resets auto clear. Any other value, or none, reads persistDate as a
		// day count.
		if(reset != null && "-1".equals(reset)) {
			try {
				TrackingHelper.setAutoClear(-1);
				return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.auto.clear.reset.success"));
			} catch (HubException e) {
			}
		}
		else {				
			String date = rdata.getParameter("persistDate");

			int length = 0;
			try {
				// A missing or non-numeric persistDate makes parseInt throw, and that case gets
				// the same message as a value below 1, such as "0".
				length = Integer.parseInt(date);
			} catch(Exception e) {
				messageId = "CDHUB0607E";
				return HubHelper.createJSONResult(-3, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
			}

			if(length < 1) {
				messageId = "CDHUB0607E";
				return HubHelper.createJSONResult(-3, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
			}
					
			try {
				TrackingHelper.setAutoClear(length);
				return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.auto.clear.success"));
			} catch (HubException e) {
			}
		}
		messageId = "CDHUB0608E";
		return HubHelper.createJSONResult(-3, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
	}

	private String admintdiUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		String result = null;
		
		// Any admin value other than start or stop is treated as a status query, reported from
		// testTDI.
		if(rdata.getParameter("admin").equals("admin_tdiStart")){
			TDIHelper.launchTDI(rdata.getLocale());
			result = i18n.getString("tdi.admin.start");
		}else if(rdata.getParameter("admin").equals("admin_tdiStop")){
			TDIHelper.stopTDI();
			result = i18n.getString("tdi.admin.stop");
		}else{
			result = i18n.getString("tdi.admin.stop");
			if(TDIHelper.testTDI()){
				result = i18n.getString("tdi.admin.start");
			}
		}
		return HubHelper.createJSONResult(-3, result);
	}
	private String adminmigratedb(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		if(DataSrcFactory.isMigrated()) {
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.message.migrated"));
		}

		String driver = rdata.getParameter("db_driver");
		String host = rdata.getParameter("db_host");
		String port = rdata.getParameter("db_port");
		String dbname = rdata.getParameter("db_name");
		String schema = rdata.getParameter("db_schema");
		String user = rdata.getParameter("db_username");
		String password = rdata.getParameter("db_password");
		String jars = rdata.getParameter("db_jdbcjars");

		// Embedded Derby uses the hub database credentials
		if(driver.equals("DERBY_EMBEDDED")){
			user = ConfigFileHelper.getHubDbUsername();
			password = ConfigFileHelper.getHubDbPassword();
			schema = user; // The schema is the user name.
		}

		//Close connections from datasource before we change config
		DBHelper.close();

		// The old connection settings are captured here, before the config setters below overwrite
		// them, because the old data source has to be rebuilt from these values once the config
		// points at the target database.
		DataSrc oldds = DataSrcFactory.getDataSource();
		String oldDb = ConfigFileHelper.getHubDbName();
		String oldDriver = ConfigFileHelper.getHubDbType();
		String oldHost = ConfigFileHelper.getHubDbHost();
		String oldPort = ConfigFileHelper.getHubDbPort();
		String oldUser = null;
		String oldPass = null;
		if (oldds.isMigrated()) {
			oldUser = ConfigFileHelper.getHubDbMigratedUser();
			oldPass = ConfigFileHelper.getHubDbMigratedPassword();
		} else {
			oldUser = ConfigFileHelper.getHubDbUsername();
			oldPass = ConfigFileHelper.getHubDbPassword();
		}
		String oldSchema = ConfigFileHelper.getHubDbSchema();

		// get newds
		DataSrc newds = DataSrcFactory.getDataSource("migdb", driver, host, port, dbname, user, password, schema, jars);

		// Test connections
		InstallerController ic = new InstallerController();
		try {
			// A driver outside this list is not tested at all and goes straight on to open a
			// connection.
			if(driver.equals("DB2"))
				ic.testDB2(rdata);
			else if(driver.equals("IDS"))
				ic.testIDS(rdata);
			else if(driver.equals("Oracle"))
				ic.testOracle(rdata);
			else if(driver.equals("MSSQL"))
				ic.testMSSQL(rdata);
			else if(driver.equals("DERBY") || driver.equals("DERBY_EMBEDDED")) {
				if(!newds.createDatabase()) {
					throw new IllegalArgumentException(i18n.getString("migrate.error.createdb"));
				}
			}
		} catch(IllegalArgumentException ex) {
			String msg = ex.getMessage();
			if(msg == null || msg.equals("")) msg = i18n.getString("migrate.error.connect");
			log.error(msg);
			if(driver.equals("DERBY") || driver.equals("DERBY_EMBEDDED")) {
				throw ex;
			} else {
				return HubHelper.createJSONResult(-3, msg);
			}
		} catch (Exception ex) {
			log.error("Could not connect to target database for migration.", ex);
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.connect"));
		}
		Connection newconn = newds.getConnection();

		// test for Migration
		if (DBHelper.checkIfTableExists(newconn, driver, "associations", schema)) { //$NON-NLS-1$
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.current.hubdb"));  // Trying to connect to the current MH database
		}

		/*
		 * Save the currently configured hub database in case of an error during
		 * migration.
		 */
		File oldConfig = new File(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE);
		// The backup must exist before any config setter runs, because every failure path below
		// restores from this file.
		File savedConfig = new File(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE + ".saved");
		try {
			copyFile(oldConfig, savedConfig);
		} catch (Exception e) {
			log.error("Could not save current configuration before migrating database.");
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.current.nosaveconfig"));  // Cannot migrate without saving original data
		}

		// From here on, each exit clears this flag, except the exits taken when restoring the
		// saved configuration itself fails.
		MigrationHelper.setMigrationInProgress(true);

		Map<String, String> installErrors = new HashMap<String, String>();

		/*
		 * Set the administrative user parameters first.
		 */
		rdata.getAllParameters().put("admin_username", ConfigFileHelper.getHubDbUsername());
		rdata.getAllParameters().put("admin_password", ConfigFileHelper.getHubDbPassword());
		rdata.getAllParameters().put("admin_email", "");
		rdata.getAllParameters().put("db_schema", schema);

		/*
		 * Set the new HubDB details in the config file, and reset the
		 * datasource to use these connections.
		 */
		ConfigFileHelper.setHubDbHost(host);
		ConfigFileHelper.setHubDbPort(port);
		ConfigFileHelper.setHubDbName(dbname);
		ConfigFileHelper.setHubDbType(driver);
		ConfigFileHelper.setHubDbSchema(schema);
		ConfigFileHelper.setHubDbMigratedUser(user);
		ConfigFileHelper.setHubDbMigratedPassword(password);

		String baseURL = ConfigFileHelper.getBaseURL();
		DBHelper.close();
		// This replaces the "migdb" source, which was only used to test the target, with the
		// factory default built from the new settings.
		newds = DataSrcFactory.getDataSource();

		/*
		 * Generate the new database
		 */
		try {
			DataInitHelper.createTables(rdata, installErrors);

			//Close Mmms connections earlier opened
			Database.closeConnection();
			Config.init(ConfigFileHelper.getApplicationPath());

			/*
			 * Generate the database. Will open a new connection to the migrated database.
			 */
			DatabaseGeneratorHelper.installRitaStandalone(ConfigFileHelper.getApplicationPath(), baseURL, rdata.getContextPath(), installErrors, "HubAdmin", null, Config.key != null ? Config.key : "");

		} catch(Exception e) {
			// restore connection info
			try {
				restoreSavedConfiguration(rdata.getLocale());
			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error during database generation", e);
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.error"));   // Could not migrate tables
		}

		/*
		 * Migrate tables from HubDB to target db.
		 */
		// get oldds
		oldds = DataSrcFactory.getDataSource("hubdb", oldDriver, oldHost, oldPort, oldDb, oldUser, oldPass, oldSchema, null);

		try {
			MigrationHelper mh = new MigrationHelper(oldds, newds);
			mh.migrateDatabase();

			Migration mmmMigr = new Migration(oldds, newds);
			mmmMigr.migrateTables();

			if (newds.isDB2) {
				MigrationHelper.addHub20TmpTableSpaceAndBufferPool(newds);
			}
		} catch (Exception e) {
			/*
			 * Migration failed, reset configured database to data in backup file
			 */
			try {
				log.error("Migration failed, attempting to restore previous configuration.");
				restoreSavedConfiguration(rdata.getLocale());

				Database.closeConnection();

			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error migrating database", e);
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.error"));  // Could not migrate tables
		}

		//Commit to config file changes
		try {
			ConfigFileHelper.saveConfigFile(ConfigFileHelper.getApplicationPath()+HubConstants.CONFIG_FILE);
		} catch (HubException e) {
			try {
				restoreSavedConfiguration(rdata.getLocale());
			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error saving new configuration file", e);
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.savenewconfig"));
		}
		
		//Statistic feeds source database migration
		if(isDebug) log.debug("Statistics feed: Start migrating statistics database feed.");
		DBConnsTable dbConnTable = new DBConnsTable();
		// An unlisted driver leaves the type name empty when the feed connections are updated.
		String databaseTypeName = "";
		if (driver.equals("DB2")) {
			databaseTypeName = "db2";
		} else if (driver.equals("IDS")) {
			databaseTypeName = "ids";
		} else if (driver.equals("Oracle")) {
			databaseTypeName = "oracle";
		} else if (driver.equals("MSSQL")) {
			databaseTypeName = "mssql";
		} else if (driver.equals("DERBY")) {
			databaseTypeName = "derby";
		} else if (driver.equals("DERBY_EMBEDDED")) {
			databaseTypeName = "derby_embedded";
		}
		try{
			//Read Plugin table to get the SQLPlugin
			ObjectTable objTable = new ObjectTable();
			PluginsTable plgTable = new PluginsTable();
			PlugindataTable pdTable = new PlugindataTable();
			//get objectIDs for the two feeds
			String title_amup = MashupMessages.getString("TITLE_AMUP");
			String title_lomo = MashupMessages.getString("TITLE_LOMO");
			String amupObjID = (String)objTable.getObjectByTitle(title_amup).get("objectid");
			String lomoObjID = (String)objTable.getObjectByTitle(title_lomo).get("objectid");
			String relPluginID = (String)plgTable.getPluginByName("SQL").get("pluginid");
			String amupCretorID = (String)objTable.getObjectByTitle(title_amup).get("creatorid");
			String lomoCreatorID = (String)objTable.getObjectByTitle(title_lomo).get("creatorid");
			// If either statistics feed is missing, its update is skipped and the migration still
			// reports success.
			if(amupObjID!=null && lomoObjID!=null){
				if(isDebug) log.debug("Statistics feed: Both feed exists, update the sql statement.");
				// Table names are qualified by schema, so a schema of "HUB" gives "HUB.PLUGINS".
				// Informix, Oracle and SQL Server use the bare "PLUGINS".
				String migratedSchema = schema + ".";
				if (newds.isIDS || newds.isOracle || newds.isMSSQL) {
					/*
					 * For Informix, Oracle and SQL Server, the table names are not prefixed with the schema.
					 */
					migratedSchema = "";
				}
				String amupFullTableName = migratedSchema + "PLUGINS";
				String lomoFullTableName = migratedSchema + "OBJECTS";
				String amupQuery = "SELECT PLUGINID, NAME, OBJECTTYPE, DESCRIPTION, CREATORID, CATEGORY FROM " + amupFullTableName;
				String lomoQUery = "SELECT OBJECTID, OBJECTTYPE, PLUGINID, CREATORID, TIMESTAMP FROM " + lomoFullTableName;
				pdTable.setAttribute(amupObjID, relPluginID, amupCretorID, "sql", amupQuery);
				pdTable.setAttribute(lomoObjID, relPluginID, lomoCreatorID, "sql", lomoQUery);
				if(isDebug) log.debug("Statistics feed: SQL statement updated.");
				
				// The stored JSON mirrors the SQL above: the same table, each selected column
				// fully qualified, and the query as "advanced".
				String json = null;
				JSONObject obj = new JSONObject();
				JSONArray tables = new JSONArray();
				tables.add(amupFullTableName);
				obj.put("tables", tables);
				JSONArray columns = new JSONArray();
				columns.add(amupFullTableName + ".PLUGINID");
				columns.add(amupFullTableName + ".NAME");
				columns.add(amupFullTableName + ".OBJECTTYPE");
				columns.add(amupFullTableName + ".DESCRIPTION");		
				columns.add(amupFullTableName + ".CREATORID");
				columns.add(amupFullTableName + ".CATEGORY");
				obj.put("columns",columns);
				obj.put("filters", new JSONArray());
				obj.put("condition","DONE");
				obj.put("orderby", "");
				obj.put("sort", "ASC");
				obj.put("limit", "");
				obj.put("advanced", amupQuery);
				
				json = obj.serialize();
				if(json!=null){
					pdTable.setAttribute(amupObjID, relPluginID, amupCretorID, "json", json);					
				}
				
				json = null;
				obj = new JSONObject();
				tables = new JSONArray();
				tables.add(lomoFullTableName);
				obj.put("tables", tables);
				columns = new JSONArray();
				columns.add(lomoFullTableName + ".OBJECTID");
				columns.add(lomoFullTableName + ".OBJECTTYPE");
				columns.add(lomoFullTableName + ".PLUGINID");		
				columns.add(lomoFullTableName + ".CREATORID");
				columns.add(lomoFullTableName + ".TIMESTAMP");
				obj.put("columns",columns);
				obj.put("filters", new JSONArray());
				obj.put("condition","DONE");
				obj.put("orderby", "");
				obj.put("sort", "ASC");
				obj.put("limit", "");
				obj.put("advanced", lomoQUery);
				
				json = obj.serialize();
				if(json!=null){
					pdTable.setAttribute(lomoObjID, relPluginID, lomoCreatorID, "json", json);					
				}
				if(isDebug) log.debug("Statistics feeds: json updated.");
				//Update SQL Plugin database connection.
				Map<String,String> dbConnectionTableInfo = dbConnTable.getDBConnectionByAlias(amupObjID, "sqlplugin_connection");
				String originalUser = dbConnectionTableInfo.get("creatorid");
				dbConnTable.modifyDBConnection(databaseTypeName, originalUser, dbname, host, port, user, password, host, "", "", dbConnectionTableInfo.get("name"),"sqlplugin_connection", amupObjID);
				dbConnectionTableInfo = dbConnTable.getDBConnectionByAlias(lomoObjID, "sqlplugin_connection");
				originalUser = dbConnectionTableInfo.get("creatorid");
				dbConnTable.modifyDBConnection(databaseTypeName, originalUser, dbname, host, port, user, password, host, "", "", dbConnectionTableInfo.get("name"),"sqlplugin_connection", lomoObjID);
				if(isDebug) log.debug("Statistics feed: Database connection update completed.");
			}
		}catch(Exception e){
			/*
			 * Migration failed, reset configured database to data in backup file
			 */
			try {
				log.error("Migration failed, attempting to restore previous configuration.");
				restoreSavedConfiguration(rdata.getLocale());

				Database.closeConnection();

			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(-3, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error updating statistics mashup feed source", e);
			return HubHelper.createJSONResult(-3, i18n.getString("migrate.error"));  // Could not migrate tables
		}

		MigrationHelper.setMigrationInProgress(false);//end of migration
		return HubHelper.createJSONResult(-3, i18n.getString("migrate.success"));
	}

	/**
	 * Restore the saved configuration to the Mashup Hub configuration file,
	 * saving the changes.
	 *
	 * @param locale The request locale.
	 *
	 * @throws FileNotFoundException
	 * @throws HubException
	 */
	private void restoreSavedConfiguration(Locale locale) throws FileNotFoundException, HubException {
		File savedConfig = new File(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE + ".saved");
		FileInputStream fis = new FileInputStream(savedConfig);
		ConfigFileHelper.loadConfigFile(fis);
		ConfigFileHelper.saveConfigFile(ConfigFileHelper.getApplicationPath()+HubConstants.CONFIG_FILE);

		DBHelper.close();
		Database.closeConnection();
		Database.updateDBFromMH();
	}
	//Update the configuration file
	private void syncConfigFile(String path) throws HubException{
		Map<String,String> configMap = new HashMap<String,String>();
		configMap.put("app.server.ajax.timeout", ConfigFileHelper.getAjaxTimeout()+"");
		configMap.put("app.server.upload.timeout", ConfigFileHelper.getUploadTimeout()+"");
		ConfigFileHelper.syncConfigFile(configMap, ConfigFileHelper.getWorkingDir()+HubConstants.CONFIG_FILE);
	}
}
