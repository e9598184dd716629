package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.PluginResourceAliasesTable;
import com.ibm.mashuphub.model.table.PluginResourcesTable;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schema and data upgrades for the hub database. Each step builds SQL for the database type
 * reported by DataSrcFactory and runs the statements one at a time through DBHelper.
 */
public class UpgradeHelper {

	private static final Log log = LogFactory.getLog(UpgradeHelper.class);

	/**
     * Load the builtin annotators as a aog
     * @throws HubException 
    */
   private void loadBuiltInAnnotatorsInfo() throws HubException {
       /* annotators folder represents the data folder under app path */
       String antrDataPath = ConfigFileHelper.getApplicationPath() + HubConstants.ANNOTATORS_DATA_DIR;
       File annotatorsPropsFile = new File(antrDataPath,
               "builtin-annotators.properties");
       File aogFile = new File(antrDataPath, "builtin-annotators.aog");
       // The buffer is sized from the file's length before the file is opened.
       byte[] rulesData = new byte[(int) aogFile.length()];
       String rulesName = aogFile.getName();
       Properties annotatorsProps = new Properties();
       try{
           FileInputStream in = new FileInputStream(aogFile);
           in.read(rulesData);
           in.close();
           FileInputStream is = new FileInputStream(annotatorsPropsFile);
           annotatorsProps.load(is);
           is.close();
       } catch (Exception e) {
           new HubException(e.getLocalizedMessage());
       }
       // If either file cannot be read, the properties stay empty. This property is then null, and
       // the method only logs an error without storing anything.
       String annotatorNamesStr = annotatorsProps.getProperty("annotators.names");
       if (annotatorNamesStr != null) {
           // Names are split on commas and trimmed. For example, "a, b ,c" gives a, b and c. An
           // empty entry between two commas is kept, but trailing empty entries are dropped by
           // split.
           String[] annotatorNames = annotatorNamesStr.split(",");
           for (int i = 0; i < annotatorNames.length; i++)
               annotatorNames[i] = annotatorNames[i].trim();
           String description = annotatorsProps.getProperty("annotators.desc", "");
           // The rule data must be stored first because every alias row refers to its returned id.
           // Both rows use plugin id "10".
           String rulesId = storeAnnotatorRuleData(
                   "10", rulesData, rulesName, description);
           storeAnnotatorInfo("10", annotatorNames, rulesId);
       } else {
           log.error("Annotator Names property is not found");
       }
   }
   
	/**
	 * Annotator rules are stored as a separate plugin resource
	 * @param pluginId
	 * @param rulesData
	 * @param name
	 * @param description
	 * @return the id of the stored resource
	 * @throws HubException 
	 */
	private String storeAnnotatorRuleData(String pluginId, byte[] rulesData, String name, String description) throws HubException {
		PluginResourcesTable aogResourcesTable = new PluginResourcesTable();
		String rulesId = aogResourcesTable.addResource(pluginId, name, "application/octet-stream", rulesData,
				description);
		return rulesId;
	}
	
	/**
	 * Store as a separate plugin_resource_aliases
	 * @param pluginId
	 * @param annotatorNames
	 * @param rulesId
	 * @throws HubException 
	 */
	private void storeAnnotatorInfo(String pluginId, String[] annotatorNames, String rulesId) throws HubException {
		PluginResourceAliasesTable annotatorsTable = new PluginResourceAliasesTable();
		for(String name: annotatorNames) {
			// One alias row is added per name, and all of them point at the same rules resource. A
			// name listed twice is added twice.
			annotatorsTable.addResourceAlias(pluginId, name, "systemt-annotator",	 rulesId);
		}
	}



	/**
	 * Changes to the plugins table for version 2.0
	 */
	private void alterColumnsForPluginsTable20() {
		String tableName = "plugins";
		String sql = null;
		sql  = getAlterColumnSQL("plugins",       "editor",         "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
		sql  = getAlterColumnSQL("plugins",       "generator",      "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
		sql  = getAlterColumnSQL("plugins",       "collection",     "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
		sql  = getAlterColumnSQL("plugins",       "collectionname", "VARCHAR(255)","default NULL");
		DBHelper.execute(sql);
	}

	/**
	 * Changes to the resources table for version 2.0
	 */
	private void alterColumnsForResourcesTable20() {
		String tableName = "resources";

		String sql = null;
		sql  = getAlterColumnSQL("resources",     "mimetype",     "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
		sql  = getAlterColumnSQL("resources",     "filename",     "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
	}

	private void addColumnsToPluginsTable20() {
		DataSrc ds = DataSrcFactory.getDataSource();

		String tableName = "plugins";
		String classNameColumnName = "classname";
		String manifestVersionColumnName = "manifestVersion";
		
		String sql = null;
		// On MSSQL, text columns use the N-prefixed types. MySQL string defaults are written in
		// double quotes, while the other databases use single quotes.
		if(ds.isMSSQL){
			sql = getAddColumnSQL("plugins", "classname", "NVARCHAR(255)", "");
		}else{
			sql = getAddColumnSQL("plugins", "classname", "VARCHAR(255)", "");
		}
		DBHelper.execute(sql);
		
		if(ds.isMysql){
			sql = getAddColumnSQL("plugins", "manifestVersion", "VARCHAR(20)", "DEFAULT \"1.0\"");
		}else if(ds.isMSSQL){
			sql = getAddColumnSQL("plugins", "manifestVersion", "NVARCHAR(20)", "DEFAULT '1.0'");
		}else{
			sql = getAddColumnSQL("plugins", "manifestVersion", "VARCHAR(20)", "DEFAULT '1.0'");
		}
		DBHelper.execute(sql);
	}

	private void dropColumnsToObjectsTable20() {
		DataSrcFactory.getDataSource();
		String tableName = "objects";
		String formatColumnName = "format";
		String methodColumnName = "method";
		String implColumnName = "implementation";
		
		String sql = null;
		// Three columns are removed from objects, each in its own statement.
		sql = getDropColumnSQL("objects", "format");
		DBHelper.execute(sql);
		sql = getDropColumnSQL("objects", "method");
		DBHelper.execute(sql);
		sql = getDropColumnSQL("objects", "implementation");
		DBHelper.execute(sql);
	}

	private void addColumnsToConnectionsTables20() {
		DataSrc ds = DataSrcFactory.getDataSource();
		String tableName = "db_conns";
		String tableName2 = "connections";
		String aliasColName = "alias";
		String objectIdColName = "objectid";
		
		String sql = null;
		// The integer type is chosen per database, and the column defaults to 0 in every case.
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("db_conns", "objectid", "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("db_conns", "objectid", "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("db_conns", "objectid", "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("db_conns", "objectid", "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("connections", "objectid", "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("connections", "objectid", "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("connections", "objectid", "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("connections", "objectid", "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);

		// The new alias column defaults to the empty string, so existing rows get "" until the
		// merge fills them.
		if(ds.isMysql) {
			sql = getAddColumnSQL("db_conns", "alias", "VARCHAR(255)", "DEFAULT \"\"");
		} else if(ds.isMSSQL) {
			sql = getAddColumnSQL("db_conns", "alias", "VARCHAR(255)", "DEFAULT ''");
		} else {
			sql = getAddColumnSQL("db_conns", "alias", "VARCHAR(255)", "DEFAULT ''");
		}
		DBHelper.execute(sql);
	}

	//
	//Changes to the db_conns and connections tables for version 2.0:
	//	- Move the data in the db_conns_use table to the db_conns(columns alias and objectid)
	//	- Move the data in the connections_use table to the connections
	//

	private void mergeAndDropConnectionUseTables20() {
		//
		//DB Connections
		//
		String sqlalias = "sqlplugin_connection";
		String purexmlalias = "purexmlplugin_connection";
		// Each db_conns_use row is joined to its db_conns and objects rows, which supplies the id,
		// objectid and pluginid used by the updates below.
		String sql =   "select * from db_conns_use"+
				" LEFT JOIN db_conns"+
				" ON db_conns_use.dbconnid = db_conns.id"+
				" LEFT JOIN objects"+
				" ON db_conns_use.objectid = objects.objectid";
		// injectSchema runs first, then the legacy _use table is qualified by
		// internSchemaForOldTables. Both steps must finish before the query is executed.
		sql = DBHelper.injectSchema(sql);
		sql = internSchemaForOldTables(sql,"db_conns_use");

		String sql2 = "select * from connections_use LEFT JOIN connections"+
				" ON connections_use.connectionid = connections.id";
		sql2 = DBHelper.injectSchema(sql2);
		sql2 = internSchemaForOldTables(sql2,"connections_use");

		List<Map<String, String>> updates_for_db_conns = DBHelper.executeQuery(new PlainSQL(sql));

		String update = "update db_conns set alias = ?, "+
				"objectid = ? where "+
				"id = ?";
		update = DBHelper.injectSchema(update);
		// This single connection is shared by both update loops and is closed only after the
		// second loop ends.
		Connection conn = DataSrcFactory.getDataSource().getConnection();

		for(Map<String,String> toUpdate : updates_for_db_conns) {
			String pluginId = toUpdate.get("pluginid");
			String aliasToUse = sqlalias;
			// Rows whose pluginid is "13" get the purexml alias. Every other row, including one
			// with no pluginid, gets the sql alias.
			if("13".equals(pluginId)) {
				aliasToUse = purexmlalias;
			}

			try {
				PreparedStatement ps = conn.prepareStatement(update);
				ps.setString(1,aliasToUse);
				// A missing or non-numeric objectid or id makes parseInt throw. The catch logs the
				// failure and moves on, so one bad row does not stop the remaining updates.
				ps.setInt(2,Integer.parseInt(toUpdate.get("objectid")));
				ps.setInt(3,Integer.parseInt(toUpdate.get("id")));
				ps.executeUpdate();
				ps.close();
			} catch(Exception e) {
				log.error("Failed moving db_conns_use table", e);
			}
		}

		List<Map<String, String>> updates_for_connections = DBHelper.executeQuery(new PlainSQL(sql2));

		update = "update connections set "+
				"objectid = ? where "+
				"id = ?";
		update = DBHelper.injectSchema(update);

		// The connections table has no alias column here, so only objectid is copied across.
		for(Map<String,String> toUpdate : updates_for_connections) {
			try {
				PreparedStatement ps = conn.prepareStatement(update);
				ps.setInt(1,Integer.parseInt(toUpdate.get("objectid")));
				ps.setInt(2,Integer.parseInt(toUpdate.get("id")));
				ps.executeUpdate();
				ps.close();
			} catch(Exception e) {
				log.error("Failed moving db_conns_use table", e);
			}
		}
		try {
			conn.close();
		} catch(Exception e) {
			//Ignore failures on close
		}
	}

	/**
	 * Rewrites references to a legacy table so they carry the schema prefix. The prefix is added
	 * only when the data source is DB2; on every other database the SQL comes back unchanged.
	 */
	private String internSchemaForOldTables(String sql, String table) {
		String fullTable = "";

		DataSrc hubdb = DataSrcFactory.getDataSource();
		if(DataSrcFactory.getDataSource().isDB2) {
			fullTable = hubdb.getSchema()+"."+table;
		} else {
			fullTable = table;
		}

		//Replace table in different parts of SQL with the fully qualified name
		sql = sql.replace(" "+table+".", " "+fullTable+".");
		sql = sql.replace(","+table+".", ","+fullTable+".");
		sql = sql.replace("("+table+".", "("+fullTable+".");
		sql = sql.replace(" "+table+" ", " "+fullTable+" ");
		sql = sql.replace(" "+table+")", " "+fullTable+")");
		return sql;
	}

	private void addColumnsToObjectsTable20() {
		DataSrc ds = DataSrcFactory.getDataSource();
		String tableName = "objects";
		String acfColumnName = "acf";
		String httpmethodColumnName = "httpmethod";
		String creationtimeColumnName = "creationtime";
		String mimetypeColumnName = "mimetype";
		String statusColumnName = "status";
		String revisionColumnName = "revision";
		
		String sql = null;
		if(ds.isMysql) {
			sql = getAddColumnSQL("objects", acfColumnName, "CHAR(1)", "DEFAULT \"N\"");
		} else if(ds.isMSSQL){
			sql = getAddColumnSQL("objects", acfColumnName, "NCHAR(1)", "DEFAULT 'N'");
		} else {
			sql = getAddColumnSQL("objects", acfColumnName, "CHAR(1)", "DEFAULT 'N'");
		}
		DBHelper.execute(sql);
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			// The new httpmethod column defaults to 3. The acf, mimetype, status and revision
			// columns that follow get their own defaults.
			sql = getAddColumnSQL("objects", httpmethodColumnName, "INTEGER","DEFAULT 3");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("objects", httpmethodColumnName, "NUMBER(38)", "DEFAULT 3");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("objects", httpmethodColumnName, "int", "DEFAULT 3");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("objects", httpmethodColumnName, "int(20)", "DEFAULT 3");
		}
		DBHelper.execute(sql);
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("objects", creationtimeColumnName, "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("objects", creationtimeColumnName, "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("objects", creationtimeColumnName, "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("objects", creationtimeColumnName, "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);
		if(ds.isMysql) {
			sql = getAddColumnSQL("objects", mimetypeColumnName, "VARCHAR(200)", "DEFAULT \"application/xml\"");
		} else if(ds.isMSSQL) {
			sql = getAddColumnSQL("objects", mimetypeColumnName, "NVARCHAR(200)", "DEFAULT 'application/xml'");
		} else {
			sql = getAddColumnSQL("objects", mimetypeColumnName, "VARCHAR(200)", "DEFAULT 'application/xml'");
		}
		DBHelper.execute(sql);
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("objects", statusColumnName, "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("objects", statusColumnName, "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("objects", statusColumnName, "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("objects", statusColumnName, "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("objects", revisionColumnName, "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("objects", revisionColumnName, "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("objects", revisionColumnName, "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("objects", revisionColumnName, "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);
	}

	private void addColumnsToUsersTable20() {
		DataSrc ds = DataSrcFactory.getDataSource();
		String tableName = "users";
		String creationtimeColumnName = "creationtime";
		
		String sql = null;
		if (ds.isDerby || ds.isDB2 || ds.isIDS){
			sql = getAddColumnSQL("users", creationtimeColumnName, "INTEGER","DEFAULT 0");
		}else if (ds.isOracle){
			sql = getAddColumnSQL("users", creationtimeColumnName, "NUMBER(38)", "DEFAULT 0");
		}else if (ds.isMSSQL){
			sql = getAddColumnSQL("users", creationtimeColumnName, "int", "DEFAULT 0");
		}else if(ds.isMysql) {
			sql = getAddColumnSQL("users", creationtimeColumnName, "int(20)", "DEFAULT 0");
		}
		DBHelper.execute(sql);
	}

}
