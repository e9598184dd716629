/*
 * Creates and maintains WebSphere-managed JDBC data sources through the server's admin
 * configuration service, and hands out pooled connections looked up by JNDI name. The constructor
 * records the connection settings and maps the database type to a pool data source class and a
 * data store helper class. For some names it then deletes and recreates the JDBC provider and data
 * source: test and hubsample always, hubdb while the hub is unconfigured, and migdb before
 * migration. Creation and property updates follow one order: get the admin client, resolve the
 * local server's config object, stage changes in a Session, save, then reload the
 * DataSourceCfgHelper MBean. getConnection looks up the bound data source and returns null instead
 * of throwing on failure.
 */
package com.ibm.mashuphub.data;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.WASHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.util.WASDataSrcLocator;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.File;
import java.sql.Connection;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation object of DataSrc interface for IBM WebSphere Application Server.
 */
public class WASDataSrc extends DataSrc {
    private static final Log log = LogFactory.getLog(WASDataSrc.class);
    /**
     * Evaluated once at class load, so changing the log level at runtime does not switch these
     * debug guards on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();
    
    /**
     * JNDI prefix shared by binding and lookup: a data source named hubdb is bound and looked up
     * at jdbc/MashupHub/hubdb. The same string is the key removed from the locator cache.
     */
    private static final String MASHUPHUB_DATASRC = "jdbc/MashupHub/";

    /**
     * Written as the webSphereDefaultIsolationLevel property of every data source this class
     * creates or updates. It is a string because the property is declared as java.lang.String; 2
     * matches java.sql.Connection.TRANSACTION_READ_COMMITTED.
     */
    private static final String WEBSPHERE_READ_COMMITTED_ISOLATION = "2";
    
    /**
     * Connection pool data source classes, one per database type, used as the JDBC provider's
     * implementationClassName. DB2 and IDS map to the same class.
     */
    private static final String JDBC_DATASRC_DERBY  = "org.apache.derby.jdbc.ClientConnectionPoolDataSource";
    private static final String JDBC_DATASRC_DERBY_EMBEDDED  = "org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource";
    private static final String JDBC_DATASRC_DB2 = "com.ibm.db2.jcc.DB2ConnectionPoolDataSource";
    private static final String JDBC_DATASRC_IDS = "com.ibm.db2.jcc.DB2ConnectionPoolDataSource";
    private static final String JDBC_DATASRC_MYSQL = "com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource";
    private static final String JDBC_DATASRC_ORACLE = "oracle.jdbc.pool.OracleConnectionPoolDataSource";  
    private static final String JDBC_DATASRC_MSSQL = "com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource";

    /**
     * Data store helper classes, used as the data source's datasourceHelperClassname. Both Derby
     * variants share one helper.
     */
    private static final String JDBC_DATASTOREHELPER_DERBY = "com.ibm.websphere.rsadapter.DerbyDataStoreHelper";
    private static final String JDBC_DATASTOREHELPER_DERBY_EMBEDDED = "com.ibm.websphere.rsadapter.DerbyDataStoreHelper";
    private static final String JDBC_DATASTOREHELPER_DB2 = "com.ibm.websphere.rsadapter.DB2DataStoreHelper";
    private static final String JDBC_DATASTOREHELPER_IDS = "com.ibm.websphere.rsadapter.InformixJccDataStoreHelper";
    private static final String JDBC_DATASTOREHELPER_ORACLE = "com.ibm.websphere.rsadapter.OracleDataStoreHelper";
    private static final String JDBC_DATASTOREHELPER_MSSQL = "com.ibm.websphere.rsadapter.MSSQLDataStoreHelper";
    
    /**
     * Built with File.separator, so the jar paths derived from it follow the host platform's
     * separator.
     */
    private static final String APP_LIB_DIR = "WEB-INF" + File.separator + "lib" + File.separator;
    
    /**
     * Sent as the databaseName property, or as the last part of the Oracle thin URL.
     */
    private String dbName;

    /**
     * Matched case-insensitively everywhere. It also appears in the JDBC provider's name and
     * description.
     */
    private String dbType;
    /**
     * Resolved once in the constructor from dbType. Later changes through the setter do not alter
     * data sources that already exist.
     */
    private String dataSrcClassName;
    private String dataStoreHelperName;
    /**
     * Comma-delimited jar names without a path. When null or empty, addVendorSpecificClasspath
     * reads the list from DatabasesInfo for some types.
     */
    private String dbJars;

    /**
     * Create a WebSphere data source object for the specified parameters
     * @param name name of the data source
     * @param dbType type of the database
     * @param host host name of the database
     * @param port port number of the database
     * @param dbName name of the database
     * @param username user name for accessing the database
     * @param password password for accessing the database
     * @param schema name of the schema to use if applicable
     * @param dbJars jar files required for the connection - comma delimited jar names without path
     */
    public WASDataSrc(String name, String dbType, String host,
			String port, String dbName, String username, String password,
			String schema, String dbJars) throws Exception {
        // The name doubles as the WebSphere data source name and the JNDI suffix that
        // getConnection looks up.
        this.name = name;
		this.type = "javax.sql.DataSource";
		this.dbType = dbType;
		this.host = host;
	    this.port = port;
	    this.dbName = dbName;
		// Both type lookups throw IllegalArgumentException for an unrecognised or null dbType, so
		// the constructor fails before any WebSphere configuration is touched.
		this.dataSrcClassName = getDataSrcClassNameForDbType(dbType);
		this.dataStoreHelperName = getDataStoreHelperNameForDbType(dbType);
		this.username = username;
		this.password = password;
		this.dbJars = dbJars;
		// The flags are compared case-insensitively against distinct strings, so at most one is
		// true. DERBY and DERBY_EMBEDDED both set isDerby.
		this.isMysql = "MYSQL".equalsIgnoreCase(dbType);
		this.isDerby = "DERBY".equalsIgnoreCase(dbType) || 
				   "DERBY_EMBEDDED".equalsIgnoreCase(dbType);
		this.isDB2 = "DB2".equalsIgnoreCase(dbType);
		this.isIDS = "IDS".equalsIgnoreCase(dbType);
		this.isOracle = "Oracle".equalsIgnoreCase(dbType);
		this.isMSSQL = "MSSQL".equalsIgnoreCase(dbType);
		// The schema is kept only for DB2 and Derby; for other types the inherited schema field is
		// left as it was.
		if (this.isDB2 || this.isDerby) { 
		  this.schema = schema; 
		}
	    // for hubsample and test db, create the data source if not configured
	    if ("test".equalsIgnoreCase(name) || 
	    		"hubsample".equalsIgnoreCase(name)) {
	    	if (isDebug) { log.debug("Create and bind WebSphere datasource for " + name); }
	    	// Runs on every construction with these names, so the existing provider and data
	    	// source are deleted and rebuilt from this object's settings each time.
	    	createAndBindWASDataSource(name);
	    }
	    // The three blocks are independent, so one construction can create up to three data
	    // sources. For example, name "test" on an unconfigured hub creates test and then hubdb.
	    // Each is built from this object's type, host, port, credentials and jars.
	    if (!ConfigFileHelper.isConfigured()) {
	    	// create the default data source for the hubdb if not configured
	        if (isDebug) { log.debug("Configuring MashupHub - Create and bind WebSphere datasource for hubdb"); }
	        createAndBindWASDataSource("hubdb");
	    }
	    // for migdb, create the data source if it has not performed the first migration configuration
	    boolean migrating = "migdb".equals(name) && !DataSrcFactory.isMigrated();
		if (migrating) {
	    	if (isDebug) { log.debug("Reconfiguring MashupHub - Create and bind WebSphere datasource for migration"); }
	    	createAndBindWASDataSource("migdb");
	    }
	}

	/**
     * Get the data source class name for the specified db type
     * @param dbType the db type to get the data source class name for
     */
    private static String getDataSrcClassNameForDbType(String dbType) {
    	// Walks a case-insensitive chain; for example "oracle" returns the Oracle pool class. A
    	// null dbType fails every equalsIgnoreCase check and reaches the exception.
    	if ("MYSQL".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_MYSQL;
    	} else if ("DB2".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_DB2;
    	} else if ("IDS".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_IDS;
    	} else if ("DERBY".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_DERBY;
    	} else if ("DERBY_EMBEDDED".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_DERBY_EMBEDDED;
    	} else if ("Oracle".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASRC_ORACLE;
    	} else if ("MSSQL".equalsIgnoreCase(dbType)) {            
                return JDBC_DATASRC_MSSQL;           
        } else {
    		throw new IllegalArgumentException("Unknown database type.");
    	}
    }

    /**
     * Recognises DB2, IDS, DERBY, DERBY_EMBEDDED, Oracle and MSSQL, in any letter case. Any other
     * value, null included, throws IllegalArgumentException.
     */
    private static String getDataStoreHelperNameForDbType(String dbType) {
    	if ("DB2".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASTOREHELPER_DB2;
    	} else if ("IDS".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASTOREHELPER_IDS;
    	} else if ("DERBY".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASTOREHELPER_DERBY;
    	} else if ("DERBY_EMBEDDED".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASTOREHELPER_DERBY_EMBEDDED;
    	} else if ("Oracle".equalsIgnoreCase(dbType)) {
    		return JDBC_DATASTOREHELPER_ORACLE;
    	} else if ("MSSQL".equalsIgnoreCase(dbType)) {
                return JDBC_DATASTOREHELPER_MSSQL;
        } else {
    		throw new IllegalArgumentException("Unknown database type.");
    	}
    }

	@Override
	public Connection getConnection() {
	    if (isDebug) { log.debug("WASDataSrc - Entering getConnection"); }
		Connection conn = null;
		try {

			// The JNDI name is the prefix plus this object's name. The create and update paths
			// remove this key from the locator cache so that the next lookup here sees the changed
			// configuration.
			DataSource ds = WASDataSrcLocator.getInstance().getDataSource(MASHUPHUB_DATASRC + getName());
			if (isDebug) {
                log.debug("WASDataSrc.getConnection - obtained a DataSource object");
            }
			conn = ds.getConnection();
			// Runs the inherited post-connection hook before the connection is returned. A failure
			// there lands in the catch below, like a failed lookup.
			postConnectionWork(conn);
	        if (isDebug) {
	            log.debug("WASDataSrc.getConnection - obtained a connection");
	        }
        } catch (Exception e) {
			// don't throw an exception back
			log.error("Error creating connection, if persists, try restarting database.  Error: ", e);
			// The method swallows the exception, so callers must check for null. They can read the
			// message from the shared static DBHelper.lastError, which holds only the most recent
			// failure.
			DBHelper.lastError = e.getLocalizedMessage();
			return null;
        }
        // Reached only after a connection was obtained, and it sits outside the try, so anything
        // it throws is not converted into a null return.
        testConnection(conn);
		return conn;
	}

	/**
	 * Bind WAS datasource. Call the admin client to create and bind
	 * a WebSphere datasource using WAS administration APIs.
	 * Any existing datasource will be deleted first and re-created.
	 * @param dataSrcName name of datasource to delete and create
	 */
    private void createAndBindWASDataSource(String dataSrcName) throws Exception {
        try {
            // A null client raises HubException, which the generic catch below logs and rethrows.
            AdminClient adminClient = WASHelper.getAdminClient();
            if (adminClient == null) {
                throw new HubException("Could not get a handle to administration client. "); 
            }
            ConfigServiceProxy configService = new ConfigServiceProxy(adminClient);
            // A fresh Session per call stages every config change below. Only the save call near
            // the end persists them, so a failure earlier leaves nothing saved.
            Session session = new Session();
            AdminService adminService = WASHelper.getAdminService();

            if (isDebug) { log.debug("createAndBindWASDataSource for data source " + dataSrcName); }
    
            // get the configuration object of the local server
            ObjectName localServer = adminService.getLocalServer();
            // The running server's name is turned into a Server config object query, and the first
            // match is taken as the parent for the new provider.
            String serverName = (String)adminService.getAttribute(localServer, "name");
            ObjectName server = ConfigServiceHelper.createObjectName(null,"Server",serverName);
            ObjectName matches[] = configService.queryConfigObjects(session, null, server, null);
            if (matches == null || matches.length == 0) {
                throw new HubException("Could not retrieve the server object.");
            }
            server = matches[0];
            
            // Now create a new JDBC Provider
            String providerName = this.dbType + " JDBC Provider for " + dataSrcName;

            // Try and remove any old providers for the provider name
            WASHelper.deleteJDBCProvider(session, configService, server, providerName);
    
            // For dbType DB2 and dataSrcName hubdb, the provider is named "DB2 JDBC Provider for
            // hubdb". Deleting by this exact name just above lets reruns replace the provider
            // rather than add a second one of the same name.
            AttributeList provAttrs = new AttributeList();
            provAttrs.add(new Attribute("name",providerName));
            provAttrs.add(new Attribute("implementationClassName",this.dataSrcClassName));
            provAttrs.add(new Attribute("description","MHUB Driver for " + this.dbType));
    
            // The provider is created at server scope. It must exist before the data source, which
            // is created as its child.
            ObjectName jdbcProv = configService.createConfigData(session, server, "JDBCProvider", "JDBCProvider", provAttrs);
            
            // add the database driver jars to the provider class path
            addVendorSpecificClasspath(session, configService, jdbcProv);
        
            if (isDebug) { log.debug("createAndBindWASDataSource - Created JDBC provider " + providerName); }
            // The stale cache entry is dropped before the old data source is deleted, so
            // getConnection cannot keep handing out the previous DataSource.
            WASDataSrcLocator.getInstance().removeFromCache(MASHUPHUB_DATASRC + dataSrcName);
            WASHelper.deleteDataSource(session, configService, server, dataSrcName);
            
            /*
             * Need to create and bind new data source
             */
            
            ObjectName rra = WASHelper.getRelationalResourceAdapter(session, configService, server);
    
            AttributeList dsAttrs = new AttributeList();
            dsAttrs.add(new Attribute("name", dataSrcName));
            // This must equal the prefix plus getName() for getConnection to find the data source,
            // which holds when dataSrcName is this object's own name.
            dsAttrs.add(new Attribute("jndiName", MASHUPHUB_DATASRC + dataSrcName));
            dsAttrs.add(new Attribute("datasourceHelperClassname", this.dataStoreHelperName));
            // The prepared statement cache size is fixed at 10 for every data source created here.
            dsAttrs.add(new Attribute("statementCacheSize", new Integer(10)));
            dsAttrs.add(new Attribute("relationalResourceAdapter",rra));
            dsAttrs.add(new Attribute("description","JDBC Datasource for " + dataSrcName));
    
            // Created under jdbcProv, so it inherits that provider's implementation class and jar
            // classpath.
            ObjectName dataSource = configService.createConfigData(session, jdbcProv, "DataSource", "resources.jdbc:DataSource", dsAttrs);
        
            if (isDebug) { log.debug("createAndBindWASDataSource - Created datasource " + dataSrcName); }
    
            // The property set hangs off the data source, so it can only be added once the data
            // source exists.
            addVendorSpecificDatabaseProperties(session, configService, dataSource);
            
            WASHelper.modifyConnectionPool(session, configService, dataSource);
            
            // Save the session changes
            configService.save(session, false);
    
            if (isDebug) { log.debug("createAndBindWASDataSource - Session saved."); }

            // Reloads only after the save, so the running server picks up the persisted
            // configuration.
            reloadMbean(adminClient);
        }
        catch (ConnectorException ce) {
            log.error("ConnectorException in createAndBindWASDataSource ", ce);
            throw ce;
        }
        catch (Exception e) {
            log.error("Exception in createAndBindWASDataSource ", e);
            throw e;
        }
    }
    
    /**
     * add the vendor specific database jar files in to the classpath.
     * @param session  the Session in which to work
     * @param configService  the ConfigService in use
     * @param jdbcProv  the JDBCProvider object
     */   
    private void addVendorSpecificClasspath(Session session, ConfigServiceProxy configService, ObjectName jdbcProv) throws Exception {
        // An explicit dbJars value wins. Otherwise the list comes from DatabasesInfo for DB2,
        // MSSQL, IDS or Oracle, and for Derby it stays as it was given.
        String jarFiles = dbJars; 
        if (jarFiles == null || "".equalsIgnoreCase(jarFiles)) {
            if (isDebug) { log.debug("Getting the jar file names from the config file"); }
            if (isDB2) {
                jarFiles = DatabasesInfo.getDatabaseProperty("db2", "jars");
            }
            if (isMSSQL) {
                jarFiles = DatabasesInfo.getDatabaseProperty("mssql", "jars");
            }
            if (isIDS) {
                jarFiles = DatabasesInfo.getDatabaseProperty("ids", "jars");
            }
            if (isOracle) {
                jarFiles = DatabasesInfo.getDatabaseProperty("oracle", "jars");
            }
        }
        // A null list reaches addDbClasspath, which then adds nothing.
        addDbClasspath(session, configService, jdbcProv, jarFiles);
    }

    /**
     * add diff db jars in to the classpath.
     * @param session  the Session in which to work
     * @param configService  the ConfigService in use
     * @param jdbcProv  the JDBCProvider object
     * @param jarFiles  the string contains the database jar files comma separated
     */
    private void addDbClasspath(Session session, ConfigServiceProxy configService, ObjectName jdbcProv, String jarFiles) throws Exception {
        // No separator is inserted before WEB-INF, so the application path must already end with
        // one. For example "/apps/hub/" becomes "/apps/hub/WEB-INF/lib/", and db2jcc.jar is added
        // as "/apps/hub/WEB-INF/lib/db2jcc.jar".
        String dbclasspath = ConfigFileHelper.getApplicationPath() + APP_LIB_DIR;
        if (jarFiles != null) {
            // Names are split on commas without trimming. "a.jar, b.jar" therefore adds a path
            // ending in " b.jar", so names must be listed without spaces.
            String[] jarNames = jarFiles.split(",");
            for (int i = 0; i < jarNames.length; i++) {
                // Each jar is added as its own element of the provider's classpath attribute.
                configService.addElement(session, jdbcProv, "classpath", dbclasspath + jarNames[i], -1);
            }
        }
    }
    
    /**
     * add the vendor specific datasource properties.
     * @param session  the Session in which to work
     * @param configService  the ConfigService in use
     * @param dataSource  the DataSource object
     */
    private void addVendorSpecificDatabaseProperties(Session session, 
                                                     ConfigServiceProxy configService, 
                                                     ObjectName dataSource) throws Exception {
        
        // The property set starts empty; each addDataSourceProperty call below adds one named,
        // typed property to it.
        AttributeList propSetAttrs = new AttributeList();
        ObjectName resourcePropertySet = 
            configService.createConfigData(session, dataSource, "propertySet", "", propSetAttrs);
        // Added for every database type, before any type-specific properties.
        WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "webSphereDefaultIsolationLevel", "java.lang.String", WEBSPHERE_READ_COMMITTED_ISOLATION);
        // Derby gets no host or port here. The create=true connection attribute tells Derby to
        // create the database on first connect if it does not exist.
        if (this.isDerby) { 
            if (isDebug) { log.debug("Adding properties for Derby datasource"); }
            // properties for Derby datasource
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "databaseName", "java.lang.String", this.dbName);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "connectionAttributes",  "java.lang.String", "create=true");
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "user", "java.lang.String", this.username);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "password", "java.lang.String", this.password);  
        }
        if (this.isDB2) { 
            if (isDebug) { log.debug("Adding properties for DB2 datasource"); }
            // properties for DB2 datasource
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "databaseName", "java.lang.String", this.dbName);
            // driverType 4 selects the DB2 JCC type 4 (pure network) driver, which needs the
            // server name and port set below.
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "driverType", "java.lang.String", "4");
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "serverName", "java.lang.String", this.host);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "portNumber", "java.lang.String", this.port);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "user", "java.lang.String", this.username);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "password", "java.lang.String", this.password); 
        }
        // MSSQL and Informix receive the same five properties as DB2, without driverType.
        if (this.isMSSQL) {
                if (isDebug) {
                    log.debug("Adding properties for MSSQL datasource");
                }
                // properties for MSSQL datasource
                WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "databaseName", "java.lang.String", this.dbName);
                WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "serverName", "java.lang.String", this.host);
                WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "portNumber", "java.lang.String", this.port);
                WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "user", "java.lang.String", this.username);
                WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "password", "java.lang.String", this.password);
        }
        if (this.isIDS) { 
            if (isDebug) { log.debug("Adding properties for Informix datasource"); }
            // properties for IDS datasource
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "databaseName", "java.lang.String", this.dbName);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "serverName", "java.lang.String", this.host);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "portNumber", "java.lang.String", this.port);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "user", "java.lang.String", this.username);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "password", "java.lang.String", this.password); 
        }
        if (this.isOracle) {
            if (isDebug) { log.debug("Adding properties for Oracle datasource"); }
          // properties for Oracle thin datasource
            String url = "jdbc:oracle:thin:@" + this.host + ":" + this.port + ":" + this.dbName;
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "URL", "java.lang.String", url);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "user", "java.lang.String", this.username);
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "password", "java.lang.String", this.password); 
            WASHelper.addDataSourceProperty(session, configService, resourcePropertySet, "SetBigStringTryClob", "java.lang.String", "true");
        }
    } 
    
    /**
     * update the datasource properties such as username and password
     */  
    @Override
    public void updateDataSourceProperties() throws Exception {
        try {
            // Resolves the admin client and local server config object the same way as
            // createAndBindWASDataSource.
            AdminClient adminClient = WASHelper.getAdminClient();
            if (adminClient == null) {
                throw new HubException("Could not get a handle to administration client. "); 
            }
            ConfigServiceProxy configService = new ConfigServiceProxy(adminClient);
            Session session = new Session();
            AdminService adminService = WASHelper.getAdminService();

            if (isDebug) { log.debug("updateDataSourceProperties for data source " + name); }
    
            // get the configuration object of the local server
            ObjectName localServer = adminService.getLocalServer();
            String serverName = (String)adminService.getAttribute(localServer, "name");
            ObjectName server = ConfigServiceHelper.createObjectName(null,"Server",serverName);
            ObjectName matches[] = configService.queryConfigObjects(session, null, server, null);
            if (matches == null || matches.length == 0) {
                throw new HubException("Could not retrieve the server object.");
            }
            server = matches[0];
            
            // Now find the datasource to update
            ObjectName dataSource = WASHelper.getDataSource(session, configService, server, this.name);
            // Unlike the create path, this requires a data source named after this object to exist
            // already; nothing is created if it is missing.
            if (dataSource == null) {
                throw new HubException("Could not find WAS datasource " + this.name);
            }
    
            // Writes the current field values, including any username or password changed through
            // the setters, into a new property set on the existing data source.
            addVendorSpecificDatabaseProperties(session, configService, dataSource);
    
            // remove cached datasource - need to get new connection after change
            WASDataSrcLocator.getInstance().removeFromCache(MASHUPHUB_DATASRC + name);

            // Save the session changes
            configService.save(session, false);
    
            if (isDebug) { log.debug("updateDataSourceProperties - Session saved."); }

            // As in the create path, the reload follows the save so the server sees the saved
            // properties.
            reloadMbean(adminClient);
        }
        catch (ConnectorException ce) {
            log.error("ConnectorException in updateDataSourceProperties ", ce);
            throw ce;
        }
        catch (Exception e) {
            log.error("Exception in updateDataSourceProperties ", e);
            throw e;
        }
    }

    private void reloadMbean(AdminClient adminClient) throws Exception {
        // need to reload the MBean
        if (isDebug) { log.debug("Calling reload on DataSourceConfigHelper Mbean "); }
        ObjectName handle = null;
        // The trailing * matches any other key properties, so every DataSourceCfgHelper MBean the
        // client can see is returned.
        String objName = "WebSphere:type=DataSourceCfgHelper,*";
        try {
            ObjectName queryName = new ObjectName(objName);
            java.util.Set s = adminClient.queryNames(queryName, null);
            java.util.Iterator iter = s.iterator();
            // Only the first element returned by the set's iterator is used. With several matches,
            // which one is picked is not defined.
            if (iter.hasNext()) {
                handle = (ObjectName) iter.next();
            }
        } catch (MalformedObjectNameException mone) {
            log.error("MalformedObjectNameException for " + objName, mone);
            throw mone;
        } catch (ConnectorException ce) {
            log.error("reload:queryNames - Cannot connect to the application server" + ce);
            throw ce;
        }
        // now call reload on the DataSourceConfigHelper Mbean
        Object result = null;
        try {
            // Invokes the no-argument reload operation, hence the empty parameter and signature
            // arrays.
            result = adminClient.invoke(handle, "reload", new Object[] {}, new String[] {});
        } catch (MBeanException mbe) {
            log.error("MBeanException when calling reload. ", mbe);
            throw mbe;
        } catch (InstanceNotFoundException infe) {
            log.error("InstanceNotFoundException - cannot find reload. ", infe);
            throw infe;
        } catch (ConnectorException ce) {
            log.error("reload:invoke - Cannot connect to the application server. " + ce);
            throw ce;
        } catch (Exception e) {
            log.error("Exception when invoking reload. " + e);
            throw e;
        }
        // The success message is logged only when the reload returns null.
        if (result == null) {
            if (isDebug) { log.debug("DataSourceConfigHelper Mbean reload successful"); }
        }
    }
    
    @Override
	public void setUsername(String username) {
        // Only updates the in-memory field. WebSphere sees the new value after
        // updateDataSourceProperties runs.
        this.username = username;
    }

	@Override
	public void setPassword(String password) {
        // Only updates the in-memory field. WebSphere sees the new value after
        // updateDataSourceProperties runs.
        this.password = password;
    }

	/**
     * Returns the dataSrcClassName.
     * @return String
     */
    public String getDataSrcClassName() {
        return dataSrcClassName;
    }

    /**
     * Sets the dataSrcClassName.
     * @param dataSrcClassName The dataSrcClassName to set
     */
    public void setDataSrcClassName(String dataSrcClassName) {
        // Overrides the value resolved from dbType. Data sources already created keep the class
        // they were created with.
        this.dataSrcClassName = dataSrcClassName;
    }


	/**
     * Returns the dataStoreHelperName.
     * @return String
     */
    public String getDataStoreHelperName() {
        return dataStoreHelperName;
    }

    /**
     * Sets the dataStoreHelperName.
     * @param dataStoreHelperName The dataStoreHelperName to set
     */
    public void setDataStoreHelperName(String dataStoreHelperName) {
        // Overrides the value resolved from dbType. Data sources already created keep the helper
        // they were created with.
        this.dataStoreHelperName = dataStoreHelperName;
    }

    @Override
    public String getDBName() {
        return dbName;
	}

	@Override
	public Connection shutdownDerby() throws Exception {
		// Always returns null and performs no shutdown.
		return null;
	}

	@Override
	public void reset() {
	}

	@Override
	public void configureConnectionPool() {
	}

	@Override
	public boolean createDatabase() {
		return true;
	}
}
