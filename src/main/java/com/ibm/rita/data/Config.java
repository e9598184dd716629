/*
 * Holds the application's settings as public static fields, filled from a properties file read
 * through a PropertiesConfigurator. init builds the file path under the application directory and
 * loads it once. loadConfigFile copies each mmms.* property into its field, parsing flags with
 * Boolean.parseBoolean, so any value other than "true" in any case reads as false. The same
 * configurator pc is kept so that installed, uninstall and updateDB can change one property and
 * write the whole set back to the path init computed, which means init must run before those
 * writers. setNewAdminInfo and setKey change only memory and pc until one of the writers saves.
 */
package com.ibm.rita.data;

import com.ibm.mashuphub.util.PropertiesConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {

	final static public long serialVersionUID = 105;


	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.rita.data\n(C) Copyright Example Corp. 2007. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(Config.class);

    /**
     * Configurator from the last load, and null until a load starts; init relies on that null to
     * load only once. The write methods call it directly, so they need a prior load.
     */
    private static PropertiesConfigurator pc = null;

    /**
     * Copied directly from the matching mmms.* properties on each load, with no parsing.
     */
    public static String dbtype, dbname, env, ctxlookup, adminpw, adminuser, structure;

    /**
     * Public key of the admin vendor, kept in mmms.key so that a new install keeps the key the
     * hub's tracking configuration already holds.
     */
    public static String key;
    
	/**
	 * Mirrors mmms.service.installed. installed() sets both the property and this field, while
	 * uninstall() writes false only to the file and leaves this field unchanged until the next
	 * load.
	 */
	public static boolean installed;
    public static boolean debug, errors,
    			cacheservice, cacheconsumer, cacheconsumerlimit, cachegroup, cachegrouplimit;

    /**
     * Application root given to init; it is also the base of getFileBackupPath.
     */
    public static String _path;
    
    /**
     * Set once readProperties returns without throwing, before the fields are copied, and never
     * reset by later loads.
     */
    private static boolean isLoaded = false;
    
    /**
     * Set only by init. Calling loadConfigFile directly with another path does not change it, so
     * writes still go to init's path, or to null if init never ran.
     */
    private static String _filePath;
    private static final String CONFIG_PATH = "META-INF" + File.separator + "config";
    private static final String DB_ERROR_BACKUP_PATH = "META-INF" + File.separator + "tracking_backup";

    
    /**
     * Example: path /opt/app with a Unix separator gives /opt/app/META-INF/config/mmms.config.ini.
     * Once pc exists, later calls are ignored even when they pass a different path.
     */
    public static void init(String path) {
    	if(pc == null) {
	    	_path = path;
			log.debug("App Path: " + path);
	    	_filePath = _path + File.separator + CONFIG_PATH + File.separator + "mmms.config.ini";
	    	loadConfigFile(_filePath);
    	}
    }
    
    public static boolean isLoaded() {
    	return isLoaded;
    }
    
    /**
     * Opens the file and hands the stream to the stream overload. A missing or unreadable file is
     * logged as fatal and leaves the fields as they were. The stream is closed here in finally, so
     * the overload must not keep it.
     */
    public static void loadConfigFile(String file) {
    	InputStream in = null;
    	try {
    		in = new FileInputStream(new File(file));
    		loadConfigFile(in);
    	}catch(Exception e) {
    		log.fatal("Error reading config file.");
    		e.printStackTrace();
    	}finally {
    		try { if(in != null) in.close(); } catch(Exception e) { }
    	}
    }
    
    
    public static void loadConfigFile(InputStream istream) {
    	// A fresh configurator replaces the old one before reading, so pc is non-null even if
    	// reading fails, and init will not try again.
    	pc = new PropertiesConfigurator();

		try {
			pc.readProperties(istream);

			// Marked loaded before the fields are copied, so an exception in a later step can
			// leave some fields holding values from the previous load.
			isLoaded = true;
			
			setInstalled(  	    Boolean.parseBoolean(   pc.getProperty("mmms.service.installed")) );
	
			setAdminuser(                                   pc.getProperty("mmms.admin.username"));
			setAdminpw(                                     pc.getProperty("mmms.admin.password"));
	
			setDBType(                                      pc.getProperty("mmms.db.type"));
			setDBName(                                      pc.getProperty("mmms.db.name"));
			setCtxLookup(                                   pc.getProperty("mmms.db.ctxlookup"));
			setEnvironment(                                 pc.getProperty("mmms.environment"));
			setStructure( 									pc.getProperty("mmms.db.structure"));
			key =                                           pc.getProperty("mmms.key");
			
			setCacheService(        Boolean.parseBoolean(   pc.getProperty("mmms.cache.services")));
			setCacheConsumer(       Boolean.parseBoolean(   pc.getProperty("mmms.cache.consumers")));
			setCacheConsumerLimit(  Boolean.parseBoolean(   pc.getProperty("mmms.cache.consumerlimits")));
			setCacheGroup(          Boolean.parseBoolean(   pc.getProperty("mmms.cache.groups")));
			setCacheGroupLimit(     Boolean.parseBoolean(   pc.getProperty("mmms.cache.grouplimits")));
			
			setDebug(         Boolean.parseBoolean(pc.getProperty("mmms.log.debug")));
			setErrors(        Boolean.parseBoolean(pc.getProperty("mmms.log.errors")));
		}catch(Exception e) {
			log.fatal("Error reading config file");
			e.printStackTrace();
		}
    }
    
    
    /**
     * Example: _path /opt/app gives /opt/app/META-INF/tracking_backup/failedqueries.sql.
     */
    public static String getFileBackupPath() {
    	return Config._path + File.separator + DB_ERROR_BACKUP_PATH + File.separator + "failedqueries.sql";
    }
    
    /**
     * Rewrites the whole property set from pc. Admin credentials or a key set earlier only in
     * memory are saved to the file here as well.
     */
    public static void installed() {
    	try{
			pc.setProperty("mmms.service.installed", "true");
			installed = true;
			pc.writeProperties(_filePath);
	
		}catch(Exception e) {
			log.fatal("Error reading config file");
    		e.printStackTrace();
		}
	}
    
    public static void uninstall() {
		try{
			pc.setProperty("mmms.service.installed", "false");
			pc.writeProperties(_filePath);
		}catch(Exception e) {
			log.fatal("Error reading config file");
    		e.printStackTrace();
		}
    }
    
    /**
     * Database calls this when the hub data source's driver differs from dbtype. Because it writes
     * every property in pc, any pending in-memory admin or key changes are saved too.
     */
    public static void updateDB(String type) {
		try{
			pc.setProperty("mmms.db.type", type);
			dbtype = type;
			pc.writeProperties(_filePath);
		}catch(Exception e) {
			log.fatal("Error reading config file");
    		e.printStackTrace();
		}
    }

    public static void setNewAdminInfo(String username, String pw){
		pc.setProperty("mmms.admin.username", username);
		adminuser = username;
		pc.setProperty("mmms.admin.password", pw);
		adminpw = pw;

	}

    /**
     * Like setNewAdminInfo, only in memory until the next write.
     */
    public static void setKey(String value) {
    	// A null value clears the field but leaves any previous mmms.key in pc, so the old key is
    	// still written on the next save.
    	if(value != null)
    		pc.setProperty("mmms.key", value);
    	key = value;
    }

    private static void setStructure(String value) {
    	structure = value;
    }

    private static void setAdminpw(String value) {
    	adminpw = value;
    }

    private static void setAdminuser(String value) {
    	adminuser = value;
    }

    private static void setInstalled(boolean value) {
    	installed = value;
    }

    private static void setDBType(String value) {
        dbtype = value;
    }

    private static void setDBName(String value) {
        dbname = value;
    }

    private static void setEnvironment(String value) {
        env = value;
    }
    private static void setCtxLookup(String value) {
        ctxlookup = value;
    }

    private static void setDebug(boolean value) {
        debug = value;
    }
    private static void setErrors(boolean value) {
        errors = value;
    }

    private static void setCacheService(boolean value) {
        cacheservice = value;
    }
    private static void setCacheConsumer(boolean value) {
        cacheconsumer = value;
    }
    private static void setCacheConsumerLimit(boolean value) {
        cacheconsumerlimit = value;
    }
    private static void setCacheGroupLimit(boolean value) {
        cachegrouplimit = value;
    }
    private static void setCacheGroup(boolean value) {
        cachegroup = value;
    }
}
