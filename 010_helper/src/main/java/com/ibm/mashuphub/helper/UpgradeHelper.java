/*
 * Runs a one-shot database and configuration upgrade from the command line, taking the product
 * install directory as its only argument. main loads the config file and Config from that
 * directory, opens the shared DBHelper connection, runs the upgrade and closes the connection. The
 * upgrade step is picked by reflection from the stored schema version and the running ProductInfo
 * version. Each upgrade method is public, because doUpgrade can only find public methods. The 1.0
 * to 1.1 path rewrites the config file, creates SYSTEMDATA, encrypts stored password parameters,
 * rebuilds the plugin and temp tables through copies, and moves existing iWidget objects onto
 * newly installed plugins.
 */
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
import com.ibm.mmms.data.Config;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for database upgrades between product versions.
 * The upgrade method to run is looked up by name from the stored version and the current product version,
 * e.g. upgrade10to11.
 */
public class UpgradeHelper {
    
    /**
     * Shared by the static main and the instance upgrade steps.
     */
    private static final Log log = LogFactory.getLog(UpgradeHelper.class);
    /**
     * Install directory from args[0]. It is static and only main sets it, so updateConfigFileTo11
     * writes to the right file only when the upgrade was started through main.
     */
    private static String path;
    
    public UpgradeHelper() {
        
    }
    
    /**
     * Config loading failures are logged and the run continues, so the upgrade still goes ahead
     * against whatever configuration ConfigFileHelper and Config hold at that point. The
     * connection is opened before doUpgrade and closed after it, and every upgrade step shares it
     * through DBHelper.
     */
    public static void main(String[] args) {
        UpgradeHelper uh = new UpgradeHelper();
        // A missing argument throws ArrayIndexOutOfBoundsException here, before the try block, so
        // nothing is loaded or opened.
        path = args[0];
        
        try {
            File configTemplate = new File(path + File.separator + HubConstants.CONFIG_FILE);
            // The stream is closed only on the success path; if loadConfigFile throws, the catch
            // below just logs the error.
            FileInputStream fis = new FileInputStream(configTemplate);
            ConfigFileHelper.loadConfigFile(fis);
            fis.close();
            Config.init(path);
        } catch (Exception e) {
            log.error(e);
        }
       //initiates the connection to the database
        DBHelper.getCurrentConnection();

        uh.doUpgrade();

        DBHelper.close();
    }

    /**
     * Builds the method name from the stored version and the product version and calls it by
     * reflection. For example, stored "1.0" gives from = {1, 0}, and product 1.1 gives
     * "upgrade10to11". Returns false if the method does not exist or throws. An exception thrown
     * inside the upgrade reaches the catch wrapped in InvocationTargetException.
     */
    private boolean doUpgrade() {
       int[] from = getFromVersion();      
       ProductInfo pi = ProductInfo.getInstance();
       // Digits are concatenated with no separator, so each version part contributes exactly its
       // decimal digits to the name.
       String upgradeMethod = "upgrade" + from[0] + from[1] + "to" + pi.getMajorVersion() + pi.getMinorVersion();
       
       try {
          Class c = Class.forName("com.ibm.mashuphub.helper.UpgradeHelper");
          // getMethod finds only public methods with no parameters, so a new upgrade path must be
          // declared as public void upgradeXYtoZW() to be reachable.
          Method m = c.getMethod(upgradeMethod);
          m.invoke(this);
        } catch (Exception e) {
            log.error("Exception during upgrade", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Steps run in a fixed order. The config file is saved first. SYSTEMDATA is created next and
     * stamped with the product version. Passwords are encrypted before the tables are rebuilt, and
     * the iWidget migration comes last, after the plugins table has been recreated. Once
     * SYSTEMDATA holds the current version, the guard at the top makes any later call return
     * immediately.
     */
    public void upgrade10to11() throws HubException  {
        // Compares the stored version with the product version. On a fresh 1.0 database,
        // getFromVersion falls back to "1.0", so this is false and the steps run.
        if (currentVersion()) {
            return;
        }
        updateConfigFileTo11();
        createSystemDataTable();
        //encrypt all TDI passwords
        encryptTDIPasswords();
        recreatePluginAndTempTables();
        updateiWidgets();
        
        // update of the tracking db schema
        TrackingHelper.update10To11();
        
    }
    
    /**
     * Chosen when the stored version already equals a 1.1 product version; it only logs.
     */
    public void upgrade11to11() {
        log.warn("Database already upgraded to current version.");
    }
    
    /**
     * Runs the same steps as the 1.1 upgrade. The guard inside compares against the running
     * product version: stored {1,0} against product 2.0 gives 1 >= 2, which is false, so the steps
     * run.
     */
    public void upgrade10to20() throws HubException {
    	upgrade10to11();
   }
    
    /**
     * Changes three settings and writes the whole config back to the file main loaded, at path +
     * CONFIG_FILE.
     */
    private void updateConfigFileTo11() throws HubException {
        DataSrc ds = DataSrcFactory.getDataSource(); 
        
        // On Derby the schema becomes the user name in upper case. Every later schema-qualified
        // statement in this upgrade reads getHubDbSchema, so it picks up this value.
        if (ds.isDerby) {
            ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
        }
        
        ConfigFileHelper.setDeployIWidgetPackage("all");
        ConfigFileHelper.setEnablePortalIntegration("");
        ConfigFileHelper.saveConfigFile(path + File.separator + HubConstants.CONFIG_FILE);       
    }
    
    /**
     * Creates the name/value SYSTEMDATA table with dialect-specific DDL, then stores the short
     * product version under "version". That row is what getFromVersion reads on later runs.
     */
    private void createSystemDataTable() throws HubException {
        DataSrc ds = DataSrcFactory.getDataSource(); 
        
        String systemdatasql = null;
        // DB2 and Derby qualify the table with the configured schema. IDS and MySQL use the bare
        // name, and MySQL quotes identifiers with backticks.
        if (ds.isDB2) {
            systemdatasql = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".SYSTEMDATA (" +
                            "name varchar(200) NOT NULL," +                    
                            "value varchar(1024), " +
                            "PRIMARY KEY (NAME))";            
        }
        else if (ds.isDerby) {
            systemdatasql = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".SYSTEMDATA (" +
                            "name varchar(200) NOT NULL," +                    
                            "value varchar(1024), " +
                            "PRIMARY KEY (NAME)" +
                            " )";            
        }
        else if (ds.isIDS) {
            // IDS uses lvarchar for the 1024-character value column.
            systemdatasql = "CREATE TABLE SYSTEMDATA (name varchar(200) NOT NULL," +
                            "value lvarchar(1024), " +
                            "PRIMARY KEY (NAME)" +
                            " )";    
        }
        else if (ds.isMysql) {
            systemdatasql = 
                "CREATE TABLE `SYSTEMDATA` (" +
                "`name` varchar(200) NOT NULL," +
                "`value` varchar(1024), PRIMARY KEY (`name`) ) ENGINE=MyISAM DEFAULT CHARSET=utf8";            
        }
        DBHelper.execute(systemdatasql);
        SystemdataTable st = new SystemdataTable();
        ProductInfo pi = ProductInfo.getInstance();
        // getFromVersion parses the characters at positions 0 and 2 of this string, so the stored
        // value must put the major and minor digits there, as in "1.1".
        st.set("version", pi.getShortVersionString());
    }

    /**
     * Encrypts the default value of every parameter whose type is "password". It first finds the
     * distinct object ids that have such a parameter, then loads and rewrites each object's
     * parameters through ParametersTable.
     */
    private void encryptTDIPasswords() throws HubException {
        DataSrc ds = DataSrcFactory.getDataSource();
        String prefix = "";
        // Only Derby and DB2 qualify the params table with the schema; IDS and MySQL use the bare
        // name.
        if (ds.isDerby || ds.isDB2) {
            prefix = ConfigFileHelper.getHubDbSchema() + ".";
        }
        
        String paramselectsql = "select distinct objectid from " + prefix + "params where parametertype = ?";
        StringParamSQL sql = new StringParamSQL(paramselectsql, "password");
        
        List<Map<String, String>> objectids = DBHelper.executeQuery(sql);
        
        for(Map<String, String> map : objectids) {
            String objectid = map.get("objectid");
            
            ParametersTable pt = new ParametersTable();
            List<Map<String, String>> params = pt.getAllParameters(objectid);
            // getAllParameters returns every parameter of the object, so the type is checked again
            // here to leave non-password parameters untouched.
            for (Map<String, String> param : params) {
                if ("password".equals(param.get("parametertype"))) {
                    String password = param.get("defaultvalue");
                    try {
                        // The row map is updated in place and passed back whole to setParameter,
                        // so every other column is written back with its loaded value.
                        param.put("defaultvalue", PBEHelper.encrypt(password));
                        pt.setParameter(param);
                    } catch (HubException e) {
                        // A failed encryption is logged and skipped, so the remaining parameters
                        // and objects are still processed and the method does not throw for that
                        // parameter.
                        log.error("encryptTDIPasswords: Could not encrypt password for objectid " + objectid);  
                    }
                }
            }
        }
    }

    /**
     * Rebuilds five tables by copying. It drops plugindata's foreign keys, creates temp copies
     * with the new layout, copies the rows out, drops and recreates the originals, copies the rows
     * back, drops the temps, and finally re-adds two foreign keys on plugindata.
     */
    private void recreatePluginAndTempTables() {
        DataSrc ds = DataSrcFactory.getDataSource();
        // prefix is the statement head "CREATE TABLE " plus the schema qualifier where used, and
        // shortprefix is just the qualifier. Each element of sqls holds only the table name and
        // column list that follow the prefix.
        String prefix = null;
        String shortprefix = null;
        
        String[] sqls = new String[5];
        // These names must match, by name, the tables created by the bodies in sqls. The copy and
        // drop loops use this array, while the create loops derive the temp names from sqls.
        String[] tables = new String[] { "plugins", "tmpobjects", "tmpplugindata", "tmpparams", "tmpresources" };
        
        // DB2 and Derby share one DDL set, using CLOB(size) and blob(1G) with the schema-qualified
        // prefix.
        if (ds.isDB2 || ds.isDerby) {
            shortprefix = ConfigFileHelper.getHubDbSchema() + ".";
            prefix = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".";
            
            sqls[0] = "plugins (" +
            "pluginid" + " INTEGER NOT NULL, " + 
            "name" + " varchar(32) NOT NULL, " + 
            "dir" + " varchar(100) NOT NULL, " + 
            "editor" + " varchar(32) NOT NULL, " + 
            "generator" + " varchar(32) NOT NULL, " + 
            "collection" + " varchar(32) default NULL, " + 
            "collectionname" + " varchar(32) default NULL, " + 
            "objecttype" + " varchar(20) default NULL, " + 
            "description" + " varchar(255) NOT NULL, " + 
            "icon16path" + " varchar(255) NOT NULL, " + 
            "icon32path" + " varchar(255) NOT NULL, " + 
            "icon64path" + " varchar(255) NOT NULL, " + 
            "creatorid" + " varchar(100) default NULL, " + 
            "category" + " varchar(32) NOT NULL, " + 
            "timestamp" + " INTEGER default 0, " + 
            "version" + " varchar(20) default '1.0', " + 
            "PRIMARY KEY  (pluginid))"
            ;
            sqls[1] = 
                "tmpobjects ( " +
                "objectid" + " INTEGER NOT NULL, " +
                "creatorid" + " varchar(100) NOT NULL, " +
                "startedit" + " INTEGER default 0, " +
                "PRIMARY KEY  (objectid))"
                ;
            
            sqls[2] = 
                "tmpplugindata ( " +
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "pluginid" + " INTEGER NOT NULL, " + 
                "name" + " varchar(100) NOT NULL, " + 
                "value" + " CLOB(10M) NOT NULL default '', " + 
                "creatorid" + " varchar(100) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "version" + " varchar(20) default '1.0', " + 
                "PRIMARY KEY  (id))";
            sqls[3] = 
                "tmpparams (" +
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "parametername" + " varchar(100) NOT NULL, " + 
                "parametertype" + " varchar(20) default NULL, " + 
                "defaultvalue" + " CLOB(65K) default '', " + 
                "creatorid" + " varchar(100) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "version" + " varchar(20) default '1.0', " + 
                "helptext" + " varchar(256) default '', " + 
                "prompt" + " varchar(256) default NULL, " + 
                "parameterorder" + " INTEGER default NULL, " + 
                "optional" + " char, " + 
                "displayname" + " varchar(256) default '', " + 
                "PRIMARY KEY  (id))";
            sqls[4] = 
                "tmpresources ( " + 
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "content" + " blob(1G) NOT NULL, " + 
                "mimetype" + " varchar(30) NOT NULL, " + 
                "filename" + " varchar(60) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "PRIMARY KEY  (id))"
                ;                                    
        }
        else if (ds.isIDS) {
            // IDS uses unqualified names, sizeless CLOB and blob columns, and lvarchar for the
            // long text columns of tmpparams.
            shortprefix = "";
            prefix =  "CREATE TABLE ";
            sqls[0] =
            "plugins (" + 
            "pluginid" + " INTEGER NOT NULL, " + 
            "name" + " varchar(32) NOT NULL, " +  
            "dir" + " varchar(100) NOT NULL, " +  
            "editor" + " varchar(32) NOT NULL, " +  
            "generator" + " varchar(32) NOT NULL, " +  
            "collection" + " varchar(32) default NULL, " + 
            "collectionname" + " varchar(32) default NULL, " + 
            "objecttype" + " varchar(20) default NULL, " + 
            "description" + " varchar(255) NOT NULL, " + 
            "icon16path" + " varchar(255) NOT NULL, " + 
            "icon32path" + " varchar(255) NOT NULL, " + 
            "icon64path" + " varchar(255) NOT NULL, " + 
            "creatorid" + " varchar(100) default NULL, " + 
            "category" + " varchar(32) NOT NULL, " + 
            "timestamp" + " INTEGER default 0, " + 
            "version" + " varchar(20) default '1.0', " + 
            "PRIMARY KEY  (pluginid))"
            ;
            
            sqls[1] =
                "tmpobjects ( " + 
                "objectid" + " INTEGER NOT NULL, "  + 
                "creatorid" + " varchar(100) NOT NULL, "  + 
                "startedit" + " INTEGER default 0, " + 
                "PRIMARY KEY  (objectid))"
                ;
            
            sqls[2] = 
                "tmpplugindata ( " + 
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "pluginid" + " INTEGER NOT NULL, " + 
                "name" + " varchar(100) NOT NULL, " + 
                "value CLOB NOT NULL, " + 
                "creatorid" + " varchar(100) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "version" + " varchar(20) default '1.0', " + 
                "PRIMARY KEY  (id))"
                ;
            sqls[3] =
                "tmpparams (" + 
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "parametername" + " varchar(100) NOT NULL, " + 
                "parametertype" + " varchar(20) default NULL, " + 
                "defaultvalue" + " CLOB default '', " + 
                "creatorid" + " varchar(100) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "version" + " varchar(20) default '1.0', " + 
                "helptext" + " lvarchar(256) default '', " + 
                "prompt" + " lvarchar(256) default NULL, " + 
                "parameterorder" + " INTEGER default NULL, " + 
                "optional" + " char, " + 
                "displayname" + " lvarchar(256) default '', " + 
                "PRIMARY KEY  (id))"
                ;
            sqls[4] = 
                "tmpresources ( " + 
                "id" + " INTEGER NOT NULL, " + 
                "objectid" + " INTEGER NOT NULL, " + 
                "content blob NOT NULL, " + 
                "mimetype" + " varchar(30) NOT NULL, " + 
                "filename" + " varchar(60) NOT NULL, " + 
                "timestamp" + " INTEGER default 0, " + 
                "PRIMARY KEY  (id))"
                ;
        }
        else if (ds.isMysql) {
            // MySQL uses unqualified, backtick-quoted names, mediumtext and text for the large
            // text columns, longblob for content, and MyISAM tables.
            shortprefix = "";
            prefix = "CREATE TABLE ";
            sqls[0] = "`plugins` (" +
                "`pluginid` int(11) NOT NULL, " +
                "`name` varchar(32) NOT NULL, " +
                "`dir` varchar(100) NOT NULL, " +
                "`editor` varchar(32) NOT NULL, " +
                "`generator` varchar(32) NOT NULL, " +
                "`collection` varchar(32) default NULL, " +
                "`collectionname` varchar(32) default NULL, " +
                "`objecttype` varchar(20) default NULL, " +
                "`description` varchar(255) NOT NULL, " +
                "`icon16path` varchar(255) NOT NULL, " +
                "`icon32path` varchar(255) NOT NULL, " +
                "`icon64path` varchar(255) NOT NULL, " +
                "`creatorid` varchar(100) default \"\", " +
                "`category` varchar(32) NOT NULL, " +
                "`timestamp` int(20) default 0, " +
                "`version` varchar(20) default \"1.0\", " +
                "PRIMARY KEY  (`pluginid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";     
            
            sqls[1] = 
                "`tmpobjects` ( " + 
                "`objectid` int(20) NOT NULL, " + 
                "`creatorid` varchar(100) default \"\", " + 
                "`startedit` int(20) default 0, " + 
                "PRIMARY KEY  (`objectid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
            
            sqls[2] = 
                "`tmpplugindata` ( " + 
                "`id` int(20) NOT NULL, " +
                "`objectid` int(20) NOT NULL, " +
                "`pluginid` int(20) NOT NULL, " +
                "`name` varchar(100) NOT NULL, " +
                "`value` mediumtext default NULL, " +
                "`creatorid` varchar(100) default \"\", " +
                "`timestamp` int(20) default 0, " +
                "`version` varchar(20) default \"1.0\", " +
                "PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
            
            sqls[3] = 
                "`tmpparams` (" +
                "`id` int(20) NOT NULL, " +
                "`objectid` int(20) NOT NULL, " +
                "`parametername` varchar(100) NOT NULL, " +
                "`parametertype` varchar(20) default NULL, " +
                "`defaultvalue` text default NULL, " +
                "`creatorid` varchar(100) default \"\", " +
                "`timestamp` int(20) default 0, " +
                "`version` varchar(20) default \"1.0\", " +
                "`helptext` varchar(256) default \"\", " +
                "`prompt` varchar(256) default \"\", " +
                "`parameterorder` int(20) default 0, " +
                "`optional` char, " +
                "`displayname` varchar(256) default \"\", " +
                "PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
            
            sqls[4] = 
                "`tmpresources` ( " + 
                "`id` int(20) NOT NULL, " + 
                "`objectid` int(20) NOT NULL, " + 
                "`content` longblob NOT NULL, " + 
                "`mimetype` varchar(30) NOT NULL, " + 
                "`filename` varchar(60) NOT NULL, " + 
                "`timestamp` int(20) default 0, " + 
                "PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
        }

        //drop existing constraints
        log.debug("Dropping constraints from plugindata");
        // The plugindata foreign keys are removed first because one of them references plugins,
        // which is dropped and recreated below. Each dialect reads the names of its foreign keys
        // from its own catalog view.
        PlainSQL constraintPlainSQL = null;
        String dropsql = null;
        if (ds.isDerby) {
            constraintPlainSQL = new PlainSQL("select constraintname from sys.sysconstraints where tableid = (select tableid from sys.systables where tablename='PLUGINDATA') and type = 'F'");
            dropsql = "alter table plugindata drop foreign key ";
        }
        else if (ds.isDB2) {
            // DB2 filters by the configured schema in upper-case table-name form.
            constraintPlainSQL = new PlainSQL("select constname from syscat.tabconst where tabschema='" + ConfigFileHelper.getHubDbSchema() +"' and tabname='PLUGINDATA' and type='F'");
            dropsql = "alter table plugindata drop foreign key ";
        }
        else if (ds.isIDS) {
            // IDS marks referential constraints with constrtype 'R' and drops them with DROP
            // CONSTRAINT rather than DROP FOREIGN KEY.
            constraintPlainSQL = new PlainSQL("SELECT constrname FROM sysconstraints WHERE tabid = (SELECT tabid FROM systables WHERE tabname = 'plugindata') and constrtype='R'");
            dropsql = "alter table plugindata drop constraint ";
        }
        else if (ds.isMysql) {
            constraintPlainSQL = new PlainSQL("select constraint_name from information_schema.table_constraints where constraint_type='FOREIGN KEY' and table_schema='" + 
                                              ConfigFileHelper.getHubDbSchema() + "' and table_name='PLUGINDATA'");
            dropsql = "alter table plugindata drop foreign key ";
        }
        // Each catalog view returns the constraint name under a different column label, so the
        // same dialect test picks the key to read from each row.
        List<Map<String, String>> result = DBHelper.executeQuery(constraintPlainSQL);
        for (Map<String, String> map : result) {
            String cname = null;
            if (ds.isDerby) {
                cname = map.get("constraintname");
            }
            else if (ds.isDB2) {
                cname = map.get("constname");
            }
            else if (ds.isIDS) {
                cname = map.get("constrname");
            }
            else if (ds.isMysql) {
                cname = map.get("constraint_name");
            }
            PlainSQL drop = new PlainSQL(dropsql + cname);
            DBHelper.execute(drop);
        }
        
        log.debug("Creating temp tables");
        for (String sql : sqls) {
            // Builds the temp table name by putting "temp" in front of the table name. A MySQL
            // body such as "`plugins` (" becomes "`tempplugins` (", keeping the backtick first,
            // while "plugins (" becomes "tempplugins (".
            PlainSQL temptable = new PlainSQL(prefix + (sql.startsWith("`") ? "`temp" + sql.substring(1) : "temp" + sql));
            DBHelper.execute(temptable);
        }
        log.debug("Moving data to temp tables");
        for (String table : tables) {
            // INSERT ... SELECT * copies columns by position. Each body in sqls must therefore
            // list the same number of columns, in the same order, as the existing table it
            // replaces, or the copy fails or shifts values between columns.
            PlainSQL movetotemp = new PlainSQL("INSERT INTO " + shortprefix + "temp" + table + " select * from " + shortprefix + table);
            DBHelper.execute(movetotemp);
        }
        log.debug("Dropping old tables");
        for (String table : tables) {
            // Dropping plugins is possible here because the plugindata foreign keys were removed
            // above.
            PlainSQL droptable = new PlainSQL("DROP TABLE " + shortprefix + table);
            DBHelper.execute(droptable);
        }
        log.debug("Create new tables");
        for (String sql : sqls) {
            PlainSQL temptable = new PlainSQL(prefix + sql);
            DBHelper.execute(temptable);
        }
        log.debug("Moving data back to tables");
        for (String table : tables) {
            // The data comes back through the same positional copy, from temp tables that share
            // the new layout, so it lines up exactly.
            PlainSQL movetotemp = new PlainSQL("INSERT INTO " + shortprefix + table + " select * from " + shortprefix + "temp" + table);
            DBHelper.execute(movetotemp);
        }
        log.debug("Dropping temp tables");
        for (String table : tables) {
            PlainSQL droptable = new PlainSQL("DROP TABLE " + shortprefix + "temp" + table);
            DBHelper.execute(droptable);
        }
        
        //adding back the constraints
        log.debug("Adding constraints back to plugindata");
       // Turns the create head into an alter head: for example "CREATE TABLE HUB." becomes "ALTER
       // TABLE HUB.".
       String alterprefix = prefix.replaceFirst("CREATE ", "ALTER "); 
         // IDS needs the word CONSTRAINT in the ADD clause. The other dialects get an empty
         // string, which only leaves an extra space. Both keys cascade deletes from objects and
         // plugins into plugindata.
         PlainSQL addobjectc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS?"CONSTRAINT":"") + " FOREIGN KEY (objectid) REFERENCES " + shortprefix + "objects(objectid) ON DELETE CASCADE");
        
        PlainSQL addpluginc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS?"CONSTRAINT":"") + " FOREIGN KEY (pluginid) REFERENCES " + shortprefix + "plugins(pluginid) ON DELETE CASCADE");
        
        DBHelper.execute(addobjectc);
        DBHelper.execute(addpluginc);         
    }
    
    /**
     * Moves every object owned by the old iwidgets plugin to one of two newly installed plugins.
     * Objects with a non-empty definitionUrl attribute go to the iwidgeturl plugin, and all others
     * go to the iwidgetpackage plugin. Both the objects row and its plugindata rows are updated.
     */
    private void updateiWidgets() throws HubException {
        PluginsTable pluginsTable = new PluginsTable();
        ObjectTable objectTable = new ObjectTable();
        PlugindataTable plugindataTable = new PlugindataTable();
        
        // The old plugin's id is read before installing, because the lookups after the install
        // depend on the new plugin rows existing.
        String pluginId = (String)pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgets").get("pluginid");
        Map<String, String> installErrors = new HashMap<String, String>();
        try {
            // Install errors are collected in installErrors, while an exception stops the
            // upgrade. The lookups below depend on the new plugins being present.
            DataInitHelper.installPluginsStandalone(ConfigFileHelper.getApplicationPath(),
                                                installErrors);
        } 
        catch (Exception e) {
            e.printStackTrace();
            // Wrapping the exception stops the whole upgrade. doUpgrade receives it inside
            // InvocationTargetException, logs it and returns false. Per-plugin problems collected
            // in installErrors do not stop the upgrade, and the map is not examined afterwards.
            throw new RuntimeException(e);
        }
        String widgetURLPluginId = (String)pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgeturl").get("pluginid");
        String widgetPackagePluginId = (String)pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgetpackage").get("pluginid");
        // The object type is copied from each new plugin's row, so the migrated objects carry the
        // type their new plugin declares.
        String widgetURLObjectType = (String)pluginsTable.getPluginById(widgetURLPluginId).get("objecttype");
        String widgetPackageObjectType = (String)pluginsTable.getPluginById(widgetPackagePluginId).get("objecttype");
        
        List<Map<String, String>> iwidgets = objectTable.getObjectsIdsByPluginId(pluginId);        
        for (Map<String, String> iwidget : iwidgets) {
            String objectId = iwidget.get("objectid");
            // The attribute is read under the old plugin id, because the plugindata rows still
            // belong to it until the second update below.
            String definitionUrl  = plugindataTable.getAttribute(objectId, pluginId, "definitionUrl");
            String updatedPluginId = "";
            String updateObjectType = "";
            // A null or empty definitionUrl both count as no URL, which selects the package
            // plugin.
            if (definitionUrl != null && !"".equals(definitionUrl)) { 
                updatedPluginId = widgetURLPluginId;
                updateObjectType = widgetURLObjectType;
            }
            else {
                updatedPluginId = widgetPackagePluginId;
                updateObjectType = widgetPackageObjectType;
            }
            
            // CompositeSQL joins the text pieces with bound parameters. The numeric ids arrive as
            // strings and are passed through IntParamSQL.
            CompositeSQL sql = new CompositeSQL();
            sql.add("update ");
            sql.add(objectTable.getFullTableName());
            sql.add(" set ");
            sql.add("pluginid");
            sql.add(new IntParamSQL(" = ?", updatedPluginId));
            sql.add(", ");
            sql.add("objecttype");
            sql.add(new StringParamSQL(" = ?", updateObjectType));
            sql.add(" where ");
            sql.add(new IntParamSQL("objectid = ?", objectId));
            DBHelper.execute(sql);
            
            // The object's attribute rows are re-pointed to the same new plugin id, so later
            // lookups by object and plugin find them.
            sql = new CompositeSQL();
            sql.add("update ");
            sql.add(plugindataTable.getFullTableName());
            sql.add(" set ");
            sql.add("pluginid");
            sql.add(new IntParamSQL(" = ?", updatedPluginId));
            sql.add(" where ");
            sql.add(new IntParamSQL("objectid = ?", objectId));
            DBHelper.execute(sql);
        }
    }
    
    /**
     * Returns {major, minor} of the stored schema version. A database without a systemdata table
     * is treated as "1.0". The digits are taken from characters 0 and 2, so "1.1" gives {1, 1}.
     */
    private int[] getFromVersion() {
      String fromVersion = null;
      int[] result = new int[2];
      
      if (DBHelper.checkIfTableExists("systemdata")) {        
          SystemdataTable st = new SystemdataTable();
          // Reads the "version" row that createSystemDataTable wrote.
          fromVersion = st.get("version");
      }
      else {         
          fromVersion = "1.0";
      }  
      
      result[0] = Integer.parseInt(String.valueOf(fromVersion.charAt(0)));
      result[1] = Integer.parseInt(String.valueOf(fromVersion.charAt(2)));
      return result;
    }
    
    /**
     * True only when both the stored major and the stored minor are at least the product's. For
     * example, stored {1,1} against product 1.1 gives true, while {1,0} against 1.1 gives false.
     */
    private boolean currentVersion() {
       ProductInfo pi = ProductInfo.getInstance();
       int[] fromVersion = getFromVersion();
       if (fromVersion[0] >= pi.getMajorVersion() && fromVersion[1] >= pi.getMinorVersion()) {
           return true;
       }
       return false;
    }    


}
