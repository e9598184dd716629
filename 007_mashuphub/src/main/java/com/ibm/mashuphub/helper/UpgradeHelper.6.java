package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mmms.utils.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Steps that migrate the database and configuration files to later product versions.
public class UpgradeHelper {
	
	private static final Log log = LogFactory.getLog(UpgradeHelper.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not affect the debug
	 * lines here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private static String path;
	
	/**
	 * Stores the running product's short version in systemdata under "version".
	 */
	private void updateDbVersionToLatest() throws HubException {
		SystemdataTable st = new SystemdataTable();
		ProductInfo pi = ProductInfo.getInstance();
		st.set("version", pi.getShortVersionString());
	}
	
	/**
	 * Relies on path naming the directory that holds the hub config file.
	 */
	private void updateConfigFileTo11() throws HubException {
		DataSrc ds = DataSrcFactory.getDataSource();
		
		// Derby folds unquoted names to upper case, so the schema named after the user is stored
		// in upper case.
		if (ds.isDerby) {
			ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
		}
		ConfigFileHelper.setDeployIWidgetPackage("all");
		// Portal integration and its URL are reset to empty values.
		ConfigFileHelper.setEnablePortalIntegration("");
		ConfigFileHelper.setDefaultPortalURL("");
		ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);		
	}
	
	/**
	 * A failure here is only logged as a warning and does not stop the upgrade. The cache settings
	 * are then left unchanged.
	 */
	private void updateMMMSConfigTo11() {
		String mmmsConfigFile = path + File.separator + HubConstants.CONFIG_DIR + File.separator + "mmms.config.ini";
		PropertiesConfigurator pc = new PropertiesConfigurator();
		try {
			// The file is read fully and closed before being written back to the same path.
			FileInputStream fis = new FileInputStream(mmmsConfigFile);
			pc.readProperties(fis);
			fis.close();
			
			pc.setProperty("mmms.cache", "true");
			pc.setProperty("mmms.cache.region", "mmmsRegion");
			
			pc.writeProperties(mmmsConfigFile);
		}
		catch (Exception e) {
			log.warn("Error updating mmms.config.ini, mmms.cache.region=mmmsRegion not set.", e);
		}
	}
	
	/**
	 * Each feed is migrated in its own transaction. A failure rolls back only that feed, is
	 * logged, and the loop goes on with the next one.
	 */
	private void updateWSFeedsTo11() {
		log.info("Web Service Feeds of 1.0 being migrated to 1.1");
		
		String ws_pluginid = (String) new PluginsTable().getPluginByName("Web Service").get("pluginid");
		
		WSDLMigration migrator = new WSDLMigration();
		ObjectTable objTbl = new ObjectTable();
		List<Map<String,String>> ws_feeds = objTbl.getObjectsIdsByPluginId(ws_pluginid);
		for (Map<String,String> feed : ws_feeds) {
			// Built up during the attempt, so each feed gets one info line stating success or
			// failure.
			String log_data = "Migrating Feed id " + feed.get("objectid");
			
			try {
				DBHelper.beginTransaction();
				migrator.migrateWSFeed(feed.get("objectid"));
				DBHelper.endTransaction();
				log_data += " ... Completed Successfully";
			}
			catch (Exception e) {
				DBHelper.rollbackTransaction();
				log_data += " ... Failed";
				log.error("Migrate Failed for feed id " + feed.get("objectid"), e);
			}
			
			log.info(log_data);
		}
		
		log.info("WS Feeds migration complete");
	}
	
	/**
	 * Does nothing when SYSTEMDATA already exists. Otherwise it creates the table in the current
	 * database's dialect and stores the current short version under "version".
	 */
	private void createSystemDataTable() throws HubException {
		DataSrc ds = DataSrcFactory.getDataSource();
		
		if (DBHelper.checkIfTableExists("SYSTEMDATA")) {
			return;
		}
		
		String systemdatasql = null;
		if (ds.isDB2) {
			systemdatasql = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".SYSTEMDATA (" +
					"name varchar(200) NOT NULL," +
					"value varchar(1024), PRIMARY KEY (NAME))";
		} else if (ds.isDerby) {
			systemdatasql = "CREATE TABLE "  + ConfigFileHelper.getHubDbSchema() + ".SYSTEMDATA (" +
					"name varchar(200) NOT NULL," +
					"value varchar(1024), PRIMARY KEY (NAME) )";
		} else if (ds.isIDS) {
			// IDS uses lvarchar for the value column and no schema prefix.
			systemdatasql = "CREATE TABLE SYSTEMDATA (name varchar(200) NOT NULL,value lvarchar(1024), PRIMARY KEY (NAME) )";
		} else if (ds.isMysql) {
			systemdatasql = "CREATE TABLE `SYSTEMDATA` (`name` varchar(200) NOT NULL," +
					"`value` varchar(1024), PRIMARY KEY (`name`) ) ENGINE=MyISAM DEFAULT CHARSET=utf8";
		}
	
		DBHelper.execute(systemdatasql);
		
		SystemdataTable st = new SystemdataTable();
		ProductInfo pi = ProductInfo.getInstance();
		st.set("version", pi.getShortVersionString());
	}
	
	/**
	 * Encrypts every stored parameter of type "password" once. The TEMPUPGRADE10 marker table, or
	 * the systemdata flag, stops a second run from encrypting values that are already encrypted.
	 */
	private void encryptTDIPasswords() throws HubException {
		if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
			return;
		}
		
		if (DBHelper.checkIfTableExists("SYSTEMDATA")) {
			SystemdataTable sdt = new SystemdataTable();
				
			if (sdt.get("upgrade.10to11.tdiPasswordsEncrypted").equals("true"))						
					return;
		}
		
		DataSrc ds = DataSrcFactory.getDataSource();
		// Only DB2 and Derby tables are qualified with the hub schema; IDS and MySQL use
		// unqualified names.
		String prefix = (ds.isDerby || ds.isDB2) ? ConfigFileHelper.getHubDbSchema() + "." : "";

		String paramselectsql = "select objectid from " + prefix + "params where parametertype = ?";
		StringParamSQL sql = new StringParamSQL(paramselectsql, "password");
		List<Map<String,String>> objectids = DBHelper.executeQuery(sql);

		for (Map<String,String> map : objectids) {
			String objectid = map.get("objectid");
			
			ParametersTable pt = new ParametersTable();
			List<Map<String,String>> params = pt.getAllParameters(objectid);

			for (Map<String,String> param : params) {
				if (param.get("parametertype").equals("password")) {
					String password = param.get("defaultvalue");

					try {
						param.put("defaultvalue", PBEHelper.encrypt(password));
						pt.setParameter(param);
					} catch (HubException e) {						
						log.error("encryptTDIPasswords: Could not encrypt password for objectid " + objectid);
					}
				}
			}
		}
		
		// Marker table that shows the passwords have already been encrypted
		DBHelper.execute("CREATE TABLE " + ((ds.isDB2 || ds.isDerby) ? ConfigFileHelper.getHubDbSchema() + "." : "") + "TEMPUPGRADE10 (i int)");
	}
	

	/**
	 * Rebuilds plugins and the four tmp tables with the column definitions in sqls, keeping their
	 * rows. Each table is copied to a "temp" twin, dropped, recreated and filled back, then the
	 * twin is dropped. The foreign keys of plugindata are removed first and added again last,
	 * because plugindata references plugins and plugins cannot be dropped while that reference
	 * stands.
	 */
	private void recreatePluginAndTempTables() {
		DataSrc ds = DataSrcFactory.getDataSource();
		
		String prefix = null;
		String shortprefix = null;
		String[] sqls = new String[5];
		// Must name the same tables as sqls. The create loops use sqls and the copy and drop loops
		// use tables, so a name in one list and not the other breaks the round trip.
		String[] tables = { "plugins", "tmpobjects", "tmpplugindata", "tmpparams", "tmpresources" };
		
		if (ds.isDB2 || ds.isDerby) {
			shortprefix = ConfigFileHelper.getHubDbSchema() + ".";
			prefix = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".";
			sqls[0] = "plugins (pluginid INTEGER NOT NULL, name varchar(32) NOT NULL, dir varchar(100) NOT NULL, editor varchar(32) NOT NULL, " +
					"generator varchar(32) NOT NULL, collection varchar(32) default NULL, collectionname varchar(32) default NULL, objecttype varchar(20) default NULL, " + 
					"description varchar(255) NOT NULL, icon16path varchar(255) NOT NULL, icon32path varchar(255) NOT NULL, icon64path varchar(255) NOT NULL, " + 
					"creatorid varchar(100) default NULL, category varchar(32) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " + 
					"PRIMARY KEY  (pluginid))";
			sqls[1] = "tmpobjects ( objectid INTEGER NOT NULL, creatorid varchar(100) NOT NULL, startedit INTEGER default 0, " +
					"PRIMARY KEY  (objectid))";
			sqls[2] = "tmpplugindata ( id INTEGER NOT NULL, objectid INTEGER NOT NULL, pluginid INTEGER NOT NULL, name varchar(100) NOT NULL, " +
					"value CLOB(10M) NOT NULL default '', creatorid varchar(100) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " +
					"PRIMARY KEY  (id))";
			sqls[3] = "tmpparams (id INTEGER NOT NULL, objectid INTEGER NOT NULL, parametername varchar(100) NOT NULL, parametertype varchar(20) default NULL, " +
					"defaultvalue CLOB(65K) default '', creatorid varchar(100) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " +
					"helptext varchar(256) default '', prompt varchar(256) default NULL, parameterorder INTEGER default NULL, optional char, " +
					"displayname varchar(256) default '', PRIMARY KEY  (id))";
			sqls[4] = "tmpresources ( id INTEGER NOT NULL, objectid INTEGER NOT NULL, content blob(1G) NOT NULL, mimetype varchar(30) NOT NULL, " +
					"filename varchar(60) NOT NULL, timestamp INTEGER default 0, PRIMARY KEY  (id))";
		} else if (ds.isIDS) {
			shortprefix = "";
			prefix = "CREATE TABLE ";
			sqls[0] = "plugins (pluginid INTEGER NOT NULL, name varchar(32) NOT NULL, dir varchar(100) NOT NULL, editor varchar(32) NOT NULL, " +
					"generator varchar(32) NOT NULL, collection varchar(32) default NULL, collectionname varchar(32) default NULL, objecttype varchar(20) default NULL, " + 
					"description varchar(255) NOT NULL, icon16path varchar(255) NOT NULL, icon32path varchar(255) NOT NULL, icon64path varchar(255) NOT NULL, " + 
					"creatorid varchar(100) default NULL, category varchar(32) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " + 
					"PRIMARY KEY  (pluginid))";
			sqls[1] = "tmpobjects ( objectid INTEGER NOT NULL, creatorid varchar(100) NOT NULL, startedit INTEGER default 0, " +
					"PRIMARY KEY  (objectid))";
			sqls[2] = "tmpplugindata ( id INTEGER NOT NULL, objectid INTEGER NOT NULL, pluginid INTEGER NOT NULL, name varchar(100) NOT NULL, " +
					"value CLOB NOT NULL, creatorid varchar(100) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " +
					"PRIMARY KEY  (id))";
			sqls[3] = "tmpparams (id INTEGER NOT NULL, objectid INTEGER NOT NULL, parametername varchar(100) NOT NULL, parametertype varchar(20) default NULL, " +
					"defaultvalue CLOB default '', creatorid varchar(100) NOT NULL, timestamp INTEGER default 0, version varchar(20) default '1.0', " +
					"helptext lvarchar(256) default '', prompt lvarchar(256) default NULL, parameterorder INTEGER default NULL, optional char, " +
					"displayname lvarchar(256) default '', PRIMARY KEY  (id))";
			sqls[4] = "tmpresources ( id INTEGER NOT NULL, objectid INTEGER NOT NULL, content blob NOT NULL, mimetype varchar(30) NOT NULL, " +
					"filename varchar(60) NOT NULL, timestamp INTEGER default 0, PRIMARY KEY  (id))";
		} else if (ds.isMysql) {
			shortprefix = "";
			prefix = "CREATE TABLE ";
			sqls[0] = "`plugins` (`pluginid` int(11) NOT NULL, `name` varchar(32) NOT NULL, `dir` varchar(100) NOT NULL, `editor` varchar(32) NOT NULL, " +
					"`generator` varchar(32) NOT NULL, `collection` varchar(32) default NULL, `collectionname` varchar(32) default NULL, `objecttype` varchar(20) default NULL, " + 
					"`description` varchar(255) NOT NULL, `icon16path` varchar(255) NOT NULL, `icon32path` varchar(255) NOT NULL, `icon64path` varchar(255) NOT NULL, " + 
					"`creatorid` varchar(100) default \"\", `category` varchar(32) NOT NULL, `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " + 
					"PRIMARY KEY  (`pluginid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[1] = "`tmpobjects` ( `objectid` int(20) NOT NULL, `creatorid` varchar(100) default \"\", `startedit` int(20) default 0, " +
					"PRIMARY KEY  (`objectid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[2] = "`tmpplugindata` ( `id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `pluginid` int(20) NOT NULL, `name` varchar(100) NOT NULL, " +
					"`value` mediumtext default NULL, `creatorid` varchar(100) default \"\", `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " +
					"PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[3] = "`tmpparams` (`id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `parametername` varchar(100) NOT NULL, `parametertype` varchar(20) `default` NULL, " +
					"`defaultvalue` text default NULL, `creatorid` varchar(100) default \"\", `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " +
					"`helptext` varchar(256) default \"\", `prompt` varchar(256) default \"\", `parameterorder` int(20) default 0, `optional` char, " +
					"`displayname` varchar(256) default \"\", PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[4] = "`tmpresources` ( `id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `content` longblob NOT NULL, `mimetype` varchar(30) NOT NULL, " +
					"`filename` varchar(60) NOT NULL, `timestamp` int(20) default 0, PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";			
		}
		
		// Need to drop the contraints for plugindata
		if (isDebug) log.debug("Dropping constraints from plugindata");
		
		PlainSQL constraintsql = null;
		String dropsql = null;
		// Each database keeps foreign key names in a different catalog, under a different column
		// name, and IDS drops them with "drop constraint" instead of "drop foreign key".
		if (ds.isDerby) {
			constraintsql = new PlainSQL("select constraintname from sys.sysconstraints where tableid = " +
					"(select tableid from sys.systables where tablename='PLUGINDATA') and type = 'F'");
			dropsql = "alter table plugindata drop foreign key ";
		} else if (ds.isDB2) {
			constraintsql = new PlainSQL("select constname from syscat.tabconst where " +
					"tabschema='" + ConfigFileHelper.getHubDbSchema() + "' and tabname='PLUGINDATA' and type='F'");
			dropsql = "alter table plugindata drop foreign key ";
		} else if (ds.isIDS) {
			constraintsql = new PlainSQL("SELECT constrname FROM sysconstraints WHERE tabid = (SELECT tabid " +
					"FROM systables WHERE tabname = 'plugindata') and constrtype='R'");
			dropsql = "alter table plugindata drop constraint ";
		} else if (ds.isMysql) {
			constraintsql = new PlainSQL("select constraintname from information_schema.table_constraints " +
					"where constraint_type='FOREIGN KEY' and table_schema='" + ConfigFileHelper.getHubDbSchema() + "' and table_name='PLUGINDATA'"); 
			dropsql = "alter table plugindata drop foreign key "; 
		}
			
			List<Map<String,String>> result = DBHelper.executeQuery(constraintsql);
			// The column read here must match the one selected above for the same database.
			for (Map<String,String> map : result) {
				String cname = null;
				if (ds.isDerby) {
					cname = map.get("constraintname");
				} else if (ds.isDB2) {
					cname = map.get("constname");
				} else if (ds.isIDS) {
					cname = map.get("constrname");
				} else if (ds.isMysql) {
					cname = map.get("constraintname");
				}
				
				PlainSQL drop = new PlainSQL(dropsql + cname);
				DBHelper.execute(drop);
			}
		
		if (isDebug) log.debug("Creating temp tables");
		
		// Create the temp tables
		for (String sql : sqls) {
			PlainSQL temptable = new PlainSQL(prefix + "temp" + sql);
			DBHelper.execute(temptable);
		}
		
		if (isDebug) log.debug("Moving data to temp tables");
		
		// Copy data to the temp tables
		for (String table : tables) {
			PlainSQL movetotemp = new PlainSQL("INSERT INTO " + shortprefix + "temp" + table + " select * from " + shortprefix + table); 
			DBHelper.execute(movetotemp);
		}
		
		if (isDebug) log.debug("Dropping old tables");
		
		// The old tables are dropped only after every copy into the temp tables has run.
		for (String table : tables) {
			PlainSQL droptable = new PlainSQL("DROP TABLE " + shortprefix + table); 
			DBHelper.execute(droptable);
		}
	
		if (isDebug) log.debug("Create new tables");
		
		// Create new tables
		for (String sql : sqls) {
			PlainSQL temptable = new PlainSQL(prefix + sql);
			DBHelper.execute(temptable);
		}
		
		
		if (isDebug) log.debug("Moving data back to tables");
		
		// Copy data back to new tables
		for (String table : tables) {
			PlainSQL movetotemp = new PlainSQL("INSERT INTO " + shortprefix + table + " select * from " + shortprefix + "temp" + table); 
			DBHelper.execute(movetotemp);
		}
		
		if (isDebug) log.debug("Dropping temp tables");
		
		// Drop temp tables
		for (String table : tables) {
			PlainSQL droptable = new PlainSQL("DROP TABLE " + shortprefix + "temp" + table); 
			DBHelper.execute(droptable);
		}
		
		if (isDebug) log.debug("Adding constraints back to plugindata");
		
		// Reapply the constraints
		String alterprefix = prefix.replaceFirst("CREATE ", "ALTER ");
		// Both keys cascade, so deleting an object or a plugin also removes its plugindata rows.
		// IDS needs the CONSTRAINT keyword before FOREIGN KEY.
		PlainSQL addobjectc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS ? "CONSTRAINT" : "") + " FOREIGN KEY (objectid) REFERENCES " + shortprefix + "objects(objectid) ON DELETE CASCADE");
		PlainSQL addpluginc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS ? "CONSTRAINT" : "") + " FOREIGN KEY (pluginid) REFERENCES " + shortprefix + "plugins(pluginid) ON DELETE CASCADE");
		DBHelper.execute(addobjectc);
		DBHelper.execute(addpluginc);
	}
	
	/**
	 * Moves objects of the old iWidgets plugin to the URL or package iWidget plugin, updating the
	 * object row and its plugindata rows.
	 */
	private void updateiWidgets() throws HubException {
		PluginsTable pluginsTable = new PluginsTable();
		ObjectTable objectTable = new ObjectTable();
		PlugindataTable plugindataTable = new PlugindataTable();

		// id of the old iWidgets plugin
		String pluginId = (String) pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgets").get("pluginid");

		// 1 install the plugins
		Map<String,String> installErrors = new HashMap<String,String>();
		// Installing comes first because the new plugin IDs are looked up below. Install failures
		// are only printed, and installErrors is not checked.
		try {
			DataInitHelper.installPluginsStandalone(ConfigFileHelper.getApplicationPath(), installErrors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 2 change over the iwidgets
		
		// these are the known iwidgets plugin IDs
		String widgetURLPluginId = (String) pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgeturl").get("pluginid");
		String widgetPackagePluginId = (String) pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgetpackage").get("pluginid");
		// query them for these object types
		String widgetURLObjectType = (String) pluginsTable.getPluginById(widgetURLPluginId).get("objecttype");
		String widgetPackageObjectType = (String) pluginsTable.getPluginById(widgetPackagePluginId).get("objecttype");
		List<Map<String, String>> iwidgets = objectTable.getObjectsIdsByPluginId(pluginId);
		for (Map<String,String> iwidget : iwidgets) {
			String objectId = iwidget.get("objectid");
			
			// widgets with a definition URL move to the URL plugin, all others to the package plugin
			String definitionUrl = plugindataTable.getAttribute(objectId, pluginId, "definitionUrl");
			
			String updatedPluginId = "";
			String updateObjectType = "";
			// A null or empty definitionUrl both count as having no URL and send the widget to the
			// package plugin.
			if (definitionUrl != null && !"".equals(definitionUrl)) {
				updatedPluginId = widgetURLPluginId;
				updateObjectType = widgetURLObjectType;
			} else {
				updatedPluginId = widgetPackagePluginId;
				updateObjectType = widgetPackageObjectType;
			}
			CompositeSQL sql = new CompositeSQL();
			// update the object
			sql.add("update "); sql.add(objectTable.getFullTableName());
			sql.add(" set ");
			sql.add("pluginid"); sql.add(new IntParamSQL(" = ?",updatedPluginId)); sql.add(", ");
			sql.add("objecttype"); sql.add(new StringParamSQL(" = ?",updateObjectType));
			sql.add(" where ");
			sql.add(new IntParamSQL("objectid = ?",objectId));

			// The object row and its plugindata rows are updated by separate statements with no
			// transaction around them.
			DBHelper.execute(sql);
			// update the object's plugin data
			sql = new CompositeSQL();
			sql.add("update "); sql.add(plugindataTable.getFullTableName());
			sql.add(" set ");
			sql.add("pluginid"); sql.add(new IntParamSQL(" = ?",updatedPluginId));
			sql.add(" where ");
			sql.add(new IntParamSQL("objectid = ?",objectId)); 

			DBHelper.execute(sql);

		}
		
	}
	
};
