/*
 * Upgrades a hub installation's database schema, stored content and configuration files to the
 * version reported by ProductInfo. main takes the install directory and an optional method suffix
 * from the command line, copies key=value arguments into system properties, loads the
 * configuration, opens the shared DBHelper connection and calls doUpgrade, which invokes a public
 * no-argument upgradeXtoY method by reflection. Each route runs a fixed sequence of private steps
 * that build SQL for the Derby, DB2, IDS, MySQL, MSSQL and Oracle flags of the data source and
 * hand it to DBHelper. The static path must be set before any step saves a configuration file, and
 * the SYSTEMDATA version row both selects the route and is rewritten at the end of most routes.
 */
package com.ibm.mashuphub.helper;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.WASDataSrc;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.util.NLSMessages;
import com.ibm.rita.data.Config;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.table.PluginResourceAliasesTable;
import com.ibm.mashuphub.model.table.PluginResourcesTable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.util.PropertiesConfigurator;
import com.ibm.damia.MashupWorkUnit;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.mashup.MashupException;
import com.ibm.mashuphub.plugin.mashup.MashupObject;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Base64;


public class UpgradeHelper {

  /**
   * Shared by every static and instance method in this class, including the static
   * rectifyMimeTypeFor2001, which is why the logger is static.
   */
  private static final Log log = LogFactory.getLog(UpgradeHelper.class);
  /**
   * Captured once when the class loads, so raising the log level to debug after that point does
   * not enable the debug messages that are guarded by this flag.
   */
  private static boolean isDebug = log.isDebugEnabled();

  /**
   * Package-private and holds the same value as the literal "10" passed to storeAnnotatorRuleData,
   * storeAnnotatorInfo and the plugindata lookup in collectFeedDependencies; those calls use the
   * literal, not this constant, so changing the constant alone does not change them.
   */
  static final String MASHUP_PLUGIN_ID = "10";

  private static final String MIMETYPE_ATOM = "application/atom+xml";
  private static final String MIMETYPE_XML = "application/xml";
  private static final String MIMETYPE_OCTET_STREAM = "application/octet-stream";

  /**
   * Maps plugin ids, as strings "1" through "21", to the mimetype that rectifyMimeTypeFor2001
   * writes for objects of that plugin. The map is filled once in the static block below and only
   * read afterwards; an id outside this range gets null from getDefaultMimeType, and objects with
   * such ids are left unchanged.
   */
  private static Map<String, String> DEFAULT_MIMETYPE_MAP = new HashMap<String, String>();

  static {
    DEFAULT_MIMETYPE_MAP.put("1", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("2", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("3", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("4", MIMETYPE_XML);
    DEFAULT_MIMETYPE_MAP.put("5", MIMETYPE_OCTET_STREAM);
    DEFAULT_MIMETYPE_MAP.put("6", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("7", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("8", MIMETYPE_OCTET_STREAM);
    DEFAULT_MIMETYPE_MAP.put("9", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("10", MIMETYPE_XML);
    DEFAULT_MIMETYPE_MAP.put("11", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("12", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("13", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("14", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("15", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("16", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("17", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("18", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("19", MIMETYPE_OCTET_STREAM);
    DEFAULT_MIMETYPE_MAP.put("20", MIMETYPE_ATOM);
    DEFAULT_MIMETYPE_MAP.put("21", MIMETYPE_ATOM);
  }

  /**
   * Looks up the default mimetype for a plugin id taken from an object row. A null id returns null
   * before the lookup; otherwise the id is trimmed and looked up, so " 19" and "19" both give
   * application/octet-stream, while "22" or "abc" give null because the map has no such key.
   */
  static String getDefaultMimeType(String pluginId) {
    //key should be pluginId in String
    if (pluginId == null) {
      return null;
    }
    // Trimming lets ids that carry surrounding spaces, as a fixed-width column value might, still
    // match the unpadded map keys.
    pluginId = pluginId.trim();
    return DEFAULT_MIMETYPE_MAP.get(pluginId);
  }

  /**
   * Install directory that config writes are resolved against: main sets it from args[0], and
   * upgrade11to20ByCopy replaces it with ConfigFileHelper's application path.
   * updateConfigFileTo11, updateConfigFileTo20, upgrade1100to1101, updateMMMSConfigTo11 and
   * moveProxySettingsToCatalog all build file names from it, so it must be set before any of them
   * run.
   */
  private static String path;

  /**
   * Message bundle handed to FeedMashupMigrator by both 2.0 routes; it is created per instance, so
   * the single instance made in main supplies it.
   */
  private final NLSMessages i18n = new NLSMessages("com.ibm.mashuphub.helper.nls.upgrade");


  /**
   * Entry point. Expects the install directory in args[0]; for example "/opt/hub 11to20ByCopy
   * Hub11Dbtype=DB2" sets path to /opt/hub, selects upgrade11to20ByCopy and sets the system
   * property Hub11Dbtype to DB2. Steps then run in a fixed order: properties, config load, default
   * install property, connection, upgrade, close.
   */
  public static void main(String[] args) {
    UpgradeHelper uh = new UpgradeHelper();
    path = args[0];
    String method = null;
    // A second argument counts as a method suffix only when it has no '='; with "/opt/hub
    // Hub11Schema=HUB" the method stays null and doUpgrade derives the route from the stored and
    // product versions instead.
    if (args.length > 1 && args[1].indexOf('=') < 0) // if args[1] is not in key=value pattern,
                                                     // then treat it as upgrade method
    {
      method = args[1];
    }

    // Arguments go to processProperty only when there are two or more. args[0] is blanked first
    // so the path is not passed on as a property.
    if (args.length > 1) {
      args[0] = "";
      for (String arg : args) {
        // processProperty ignores any argument without an '=' after its first character, so the
        // blanked path and the method suffix pass through without setting a property.
        processProperty(arg);
      }
    }

    // A failure here is only logged; main goes on to open the database and run the upgrade with
    // whatever state ConfigFileHelper and Config already hold.
    try {
      File configTemplate = new File(path + File.separator + HubConstants.CONFIG_FILE);
      FileInputStream fis = new FileInputStream(configTemplate);
      ConfigFileHelper.loadConfigFile(fis);
      fis.close();
      Config.init(path);
    } catch (Exception e) {
      log.error(e);
    }
    // Runs after the argument loop so that a caller-supplied was.or.eclipse.install=... argument
    // wins over this default.
    if (System.getProperty("was.or.eclipse.install") == null) {
      System.setProperty("was.or.eclipse.install", "WAS");
    }
    // Opens the shared current connection before any upgrade step touches the database;
    // DBHelper.close after the upgrade ends it.
    DBHelper.getCurrentConnection();

    // The boolean from doUpgrade is not examined, so main reaches DBHelper.close whether or not
    // the upgrade method threw.
    uh.doUpgrade(method);
    DBHelper.close();

  }

  private boolean doUpgrade(String method) {
    // getFromVersion runs before the try block, so a version string that cannot be parsed, or one
    // with fewer than two parts, throws out of doUpgrade instead of returning false.
    int[] from = getFromVersion();
    ProductInfo pi = ProductInfo.getInstance();
    String upgradeMethod = null;
    if (method == null) {
      upgradeMethod =
          "upgrade" + from[0] + from[1] + "to" + pi.getMajorVersion() + pi.getMinorVersion();
    } else {
      upgradeMethod = "upgrade" + method;
    }

    if (isDebug) {
      log.debug("Invoking upgrade method: " + upgradeMethod);
    }

    try {
      // Get the Class object for this class
      Class c = Class.forName("com.ibm.mashuphub.helper.UpgradeHelper");

      // Get the method from the class
      Method m = c.getMethod(upgradeMethod);
      // invoke the method
      m.invoke(this);
      // Reached only when the invoked method returned normally. Any failure, including a
      // HubException thrown inside the method and wrapped by reflection, lands in the catch below
      // and yields false.
      return true;
    } catch (Exception e) {
      log.error("Exception during upgrade", e);
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Applies the 1.0 to 1.1 upgrade steps, including database schema updates
   * 
   * @throws HubException
   */
  public void upgrade10to11() throws HubException {
    // currentVersion is true when both stored major and minor are at least the product's, for
    // example stored 1.1 against a 1.1 product, and then nothing below runs.
    if (currentVersion()) {
      return;
    }

    // These configuration and content steps run before the SYSTEMDATA check below, so they happen
    // on both the short path and the full schema path.
    updateConfigFileTo11();
    updateMMMSConfigTo11();
    // Guarded inside by the TEMPUPGRADE10 marker table and by the SYSTEMDATA flag written at the
    // end of this method, so running this route again does not encrypt the same passwords twice.
    encryptTDIPasswords();
    updateiWidgets();
    updateWSFeedsTo11();

    DataSrc ds = DataSrcFactory.getDataSource();
    SystemdataTable sdt = new SystemdataTable();

    // An existing SYSTEMDATA table is taken to mean the schema changes were already applied: only
    // the version row is set to 1.1, the marker table is dropped, the encryption flag is recorded
    // and the method returns without touching the plugin or temp tables.
    if (DBHelper.checkIfTableExists("SYSTEMDATA")) {
      DBHelper.execute("update "
          + ((ds.isDB2 | ds.isDerby) ? ConfigFileHelper.getHubDbSchema() + "." : "")
          + "SYSTEMDATA SET VALUE='1.1' WHERE NAME='version'");
      // TEMPUPGRADE10 is the marker that encryptTDIPasswords creates after encrypting; once the
      // flag below is stored in SYSTEMDATA the marker is no longer needed.
      if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
        DBHelper.execute("DROP TABLE "
            + ((ds.isDB2 || ds.isDerby) ? ConfigFileHelper.getHubDbSchema() + "." : "") + "TEMPUPGRADE10");
      }
      // Recording the flag lets later calls of encryptTDIPasswords return early even though the
      // marker table has just been dropped.
      sdt.set("upgrade.10to11.tdiPasswordsEncrypted", "true");
      return;
    }

    // SYSTEMDATA is created first so its version row exists, then the plugin and temp tables are
    // rebuilt and tracking data updated. Any exception stops the remaining steps in this block,
    // logs a pointer to the manual SQL script and then falls through to the marker drop and flag
    // write below.
    try {
      createSystemDataTable();
      recreatePluginAndTempTables();
      TrackingHelper.update10To11();
    } catch (Exception e) {
      if (isDebug) {
        log.debug(e);
      }
      log.warn("Schema updates could not be applied.");
      log.warn("Run mashuphub-1.1-schema-update.sql to complete the upgrade.");
    }

    // Reached on the full schema path whether or not the block above succeeded; the marker is
    // dropped only if it exists, so a run where encryptTDIPasswords returned early is also
    // handled.
    if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
      DBHelper.execute("DROP TABLE "
          + ((ds.isDB2 || ds.isDerby) ? ConfigFileHelper.getHubDbSchema() + "." : "") + "TEMPUPGRADE10");
    }

    sdt.set("upgrade.10to11.tdiPasswordsEncrypted", "true");
  }

  public void upgrade1100to1101() throws HubException {
    DataSrc ds = DataSrcFactory.getDataSource();
    if (ds.isDerby) {
      ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
    }
    // Cleared before saveConfig so the saved file carries an empty host and zero ports for both
    // FCM port settings.
    ConfigFileHelper.setFCMHost("");
    ConfigFileHelper.setFCMPort(0);
    ConfigFileHelper.setFCMSslPort(0);
    ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);
    SystemdataTable sdt = new SystemdataTable();
    // Sets the flag without encrypting anything itself, so a later encryptTDIPasswords call on
    // this database returns early.
    sdt.set("upgrade.10to11.tdiPasswordsEncrypted", "true");
    updateMMMSConfigTo11();
    createFeedcontrolTable();
  }

  /**
   * Nothing to upgrade; only logs that the database is at the current version.
   * 
   * @throws HubException
   */
  public void upgrade11to11() throws HubException {
    // doUpgrade builds this name when the stored version and the product are both 1.1.
    log.warn("Database has been upgraded to current version.");
  }

  public void upgrade10to20() throws HubException {
    upgrade10to11();
    upgrade1100to1101();
    upgrade11to20();
  }

  /**
   * Database schema changes for MashupHub 2.0
   * 
   * @throws HubException
   */
  public void upgrade11to20() throws HubException {
    // In-place 2.0 upgrade. The order matters: tables and columns are created or changed before
    // the steps that read or index them, constraints are renamed after the new tables exist, and
    // the version row is written last.
    updateConfigFileTo20();
    // Drops and recreates the six temp tables, so any rows in the existing temp tables are
    // discarded.
    recreateTempTables20();
    createNewTables20();
    dropColumnsToObjectsTable20();
    alterColumnsForResourcesTable20();
    alterColumnsForPluginsTable20();
    addColumnsToUsersTable20();
    addColumnsToPluginsTable20();
    addColumnsToObjectsTable20();
    // Adds the objectid and alias columns that mergeAndDropConnectionUseTables20 on the next line
    // writes into; swapping these two calls would make every update there fail.
    addColumnsToConnectionsTables20();
    mergeAndDropConnectionUseTables20();
    // Several of these indexes are on PLUGINRESOURCES, PLUGINRESOURCEALIASES and their temp
    // copies, which createNewTables20 made earlier in this sequence.
    addIndexesFor20();
    // Runs after all table creation so the fixed-name keys are also added to the tables created in
    // this upgrade.
    renameConstraints20();
    updatePlugins20();
    // Writes rows into PLUGINRESOURCES and PLUGINRESOURCEALIASES, so it has to follow
    // createNewTables20 and the key changes.
    loadBuiltInAnnotatorsInfo();
    moveProxySettingsToCatalog();
    TrackingHelper.updateTo20();

    FeedMashupMigrator mashupMigrator = new FeedMashupMigrator(i18n);
    // getFromVersion still returns the pre-upgrade version here because the version row is updated
    // only on the next statement.
    mashupMigrator.migrateMashups20(getFromVersion(), "0");

    // Last on purpose: if any earlier step throws, the stored version stays at the old value and
    // doUpgrade will derive the same route on the next run.
    updateDbVersionToLatest();
  }

  /**
   * The overload doUpgrade can find, since it takes no parameters. It reads the six Hub11* system
   * properties, which main sets from key=value arguments; any that were not given arrive as null.
   */
  public void upgrade11to20ByCopy() throws Exception {
    upgrade11to20ByCopy(System.getProperty("Hub11Dbtype"), System.getProperty("Hub11Schema"),
        System.getProperty("Hub11HttpPort"), System.getProperty("Hub11SslPort"),
        System.getProperty("Hub11DbUsername"), System.getProperty("Hub11MigUsername"));
  }

  /**
   * 2.0 upgrade by copying from a separate 1.1 database (oldds) into the current one (newds)
   * instead of altering tables in place. Blank or unparsable arguments abort before any data is
   * copied; a copy failure rethrows; later failures in tracking, dependency collection and file
   * cleanup are logged and the method continues to the version update.
   */
  public void upgrade11to20ByCopy(String dbtype, String schema, String oldhport, String oldsport,
      String dbuser, String miguser) throws Exception {
    String msg = "";
    if (isDebug) {
      log.debug("upgrade11to20ByCopy enter...");
    }
    // 0. Reinitialize PBE and save the config file
    path = ConfigFileHelper.getApplicationPath();
    PBEHelper.reinit();
    ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);
    // 1. Check the old DB type
    if (dbtype == null || dbtype.length() == 0) {
      msg = "Upgrade aborted, Hub11Dbtype field in config.properties is empty.";
      log.error(msg);
      throw new IllegalArgumentException(msg);
    }

    // 2. Get Ports
    int oldHTTPPort;
    // A blank or absent value falls back to the current configured HTTP port; "9080" gives 9080,
    // and a value such as "90x" raises NumberFormatException, which becomes
    // IllegalArgumentException with the bad value in the message.
    try {
      oldHTTPPort =
          (oldhport != null && oldhport.length() != 0) ? Integer.parseInt(oldhport) : ConfigFileHelper
              .getHttpPort();
    } catch (NumberFormatException e1) {
      msg = "Upgrade aborted, number format exception parsing Hub11HttpPort: " + oldhport;
      log.error(msg);
      throw new IllegalArgumentException(msg);
    }

    int oldSSLPort;
    try {
      // Same rule as the HTTP port: blank falls back to the configured SSL port, and a non-numeric
      // value aborts the upgrade.
      oldSSLPort =
          (oldsport != null && oldsport.length() != 0) ? Integer.parseInt(oldsport) : ConfigFileHelper
              .getSslPort();
    } catch (NumberFormatException e1) {
      msg = "Upgrade aborted, number format exception parsing Hub11SSLPort: " + oldsport;
      log.error(msg);
      throw new IllegalArgumentException(msg);
    }

    // 3. See if the old Schema is valid, report abortion is it's Derby or DB2 but schema field has
    // not been set up in config file
    if (schema == null) {
      schema = "";
    }
    // For an Oracle source with no schema the migration user name is used as the schema. Other
    // types keep the empty string, and for DB2 or Derby that empty value aborts below.
    if ("".equals(schema) && dbtype.equals("Oracle")) {
      schema = miguser;
    }
    // Set unconditionally here, unlike main which only supplies a default, so this route overrides
    // a caller-supplied value.
    System.setProperty("was.or.eclipse.install", "WAS");

    log.debug("dbtype: " + dbtype + " schema: " + schema + " oldhport: " + oldhport + " oldsport: "
        + oldsport);

    // 4. Initialize DSs
    DataSrc newds = DataSrcFactory.getDataSource();
    // Describes the 1.1 database with only its name "hubdb_1.1", type and schema filled in; the
    // remaining constructor arguments are empty strings.
    DataSrc oldds = new WASDataSrc("hubdb_1.1", dbtype, "", "", "", "", "", schema, "");

    // The isDB2 and isDerby flags read here belong to the source data source just built from
    // dbtype, not to the target database.
    if ((oldds.isDB2 || oldds.isDerby) && schema.equals("")) {
      msg =
          "Upgrade aborted, MashupHub 1.1 database is DB2 or Derby and schema name not set in config.properties.";
      log.error(msg);
      throw new IllegalStateException(msg);
    }

    // 5. Do the data copying.

    // Migrate Hub data
    try {
      // A failure is logged and rethrown, so none of the following steps run and the stored
      // version is not updated.
      MigrationHelper20 migrationHelper = new MigrationHelper20(oldds, newds);
      migrationHelper.migrateDatabase();
    } catch (Exception e) {
      log.error("Upgrade aborted, error copying 1.1 data to 2.0 database: ", e);
      throw e;
    }

    // Update tracking data
    if (TrackingHelper.updateTo20ByCopy(oldds, newds) == false) {
      log.error("Failed to update tracking data to 2.0");
    }

    // Update Feed data 
    FeedMashupMigrator mashupMigrator = new FeedMashupMigrator(i18n);
    mashupMigrator.migrateMashups20(getFromVersion(), "0");
    // Uses the host name taken from the configured base URL and the current SSL port as a string,
    // for example 9443 becomes "9443".
    FeedControlHelper.configFeedUrls(ConfigFileHelper.getHostNameFromBaseUrl(),
        Integer.valueOf(ConfigFileHelper.getSslPort()).toString());

    //update feed dependency
    try {
      // Recompiles mashup plans against the old ports. Per-object problems come back as a list of
      // object ids and are only logged; an exception thrown out of the method is caught below and
      // logged as well.
      List<String> errorList = collectFeedDependencies(oldHTTPPort, oldSSLPort);
      if (errorList.size() > 0) {
        log.warn("Error collecting dependency info for the following object ids=" + errorList);
      }
    } catch (Exception e) {
      log.error("Failed to update dependency info", e);
    }

    // Update mashup urls
    FeedControlHelper.configMashupUrls(oldHTTPPort, oldSSLPort,
        ConfigFileHelper.getServerNames());

    // 6.Delete old generated feeds
    new ResourcesTable().deleteResourcesWithName("__mhub_generated_feed");

    // 7.Remove the samples log
    String samplesLogPath = ConfigFileHelper.getApplicationPath() + HubConstants.SAMPLES_LOG_FILE;
    // File.delete reports failure by returning false, which is not checked, so a missing file
    // passes silently; the catch only sees exceptions such as a SecurityException.
    File samplesLog = new File(samplesLogPath);
    try {
      samplesLog.delete();
    } catch (Exception e) {
      log.error("Failed to delete samples.log file " + samplesLogPath, e);
    }

    // 8.Install sample applications
    PluginHelper.installPluginSamples();

    // 9. Delete invalid objects
    DBHelper.execute("DELETE FROM "
        + ((newds.isDB2 || newds.isDerby) ? (ConfigFileHelper.getHubDbSchema() + ".") : "")
        + "OBJECTS WHERE OBJECTID < 30");

    // 10. Update DB version string
    updateDbVersionToLatest();
    if (isDebug) {
      log.debug("upgrade11to20ByCopy completes");
    }
  }

  /**
   * Nothing to upgrade; only logs that the database is at the current version.
   */
  public void upgrade20to20() {
    log.warn("Database already upgraded to current version.");
  }

  /**
   * MashupHub 2.0.0.1 schema changes
   * 1. Rectify mimetype of objects stored as application/xml
   * 2. Update db version string
   * 
   * @throws HubException
   */
  public void upgrade2000to2001() throws HubException {
    DataSrcFactory.getDataSource();
    // Runs before the version row is updated, so a failure before that point leaves the stored
    // version as it was.
    rectifyMimeTypeFor2001();
    updateDbVersionToLatest();
  }

  /**
   * For each object row whose plugin id has a default in DEFAULT_MIMETYPE_MAP and whose mimetype
   * is application/xml in any letter case, writes that default. For example pluginid "1" with
   * "APPLICATION/XML" becomes application/atom+xml, pluginid "4" is rewritten to application/xml
   * itself, and pluginid "30" or a null mimetype is left alone.
   */
  private static void rectifyMimeTypeFor2001() {
    //set default mimetype for objects stored as application/xml
    ObjectTable objectTable = new ObjectTable();
    List<Map<String, String>> entries = objectTable.getAllObjects();
    // A null list from getAllObjects ends the method without changes; an empty list simply skips
    // the loop.
    if (entries == null) {
      return;
    }
    for (Map<String, String> entry : entries) {
      String objectId = entry.get("objectid");
      String pluginId = entry.get("pluginid");
      String mimeType = entry.get("mimetype");
      String newMimeType = getDefaultMimeType(pluginId);

      if (newMimeType != null) {
        try {
          // Each object's update has its own try, so one failing row is logged and the loop goes
          // on with the next.
          if (mimeType != null && mimeType.equalsIgnoreCase("application/xml")) {
            objectTable.updateMimetype(objectId, newMimeType);
          }
        } catch (Exception ex) {
          //ignore failure to update mimetype
          log.warn("Failed to update mimetype for objectid=" + objectId);
        }
      }
    }
  }

  /**
   * Nothing to upgrade; only logs that the database is at the current version.
   */
  public void upgrade2001to2001() {
    // doUpgrade never derives this name, since its derived names use two digits per side; it runs
    // only when "2001to2001" is passed as the method argument.
    log.warn("Database already upgraded to current version.");
  }

  /**
   * Same Derby schema rule as upgrade1100to1101: the schema becomes the upper-cased database user
   * name before the config is saved under path.
   */
  private void updateConfigFileTo20() throws HubException {
    DataSrc ds = DataSrcFactory.getDataSource();
    if (ds.isDerby) {
      ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
    }
    ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);
  }



	/**
	 * Replaces the six temp tables with versions that add editorid to the rows and keys. Existing
	 * rows are not copied. The order is: Oracle sequences and triggers dropped, tables dropped,
	 * tables created, Oracle sequences and triggers created, indexes created.
	 */
	private void recreateTempTables20(){
		DataSrc ds = DataSrcFactory.getDataSource();
		String tables[] = {
				"tmpobjects",
				"tmpplugindata",
                "tmpparams",
                "tmpresources",
                "tmpdb_conns_use",
                "tmpconnections_use"
            };
		String ora_seqs[] = {
				"tmpplugindata_seq",
                "tmpparams_seq",
                "tmpresources_seq"
			};
		String ora_triggers[] = {
				"tmpplugindata_trigger",
                "tmpparams_trigger",
                "tmpresources_trigger"
			};
		String prefix = "CREATE TABLE ";
		String shortprefix = "";
		// Only the create loop reads sqls, and each entry carries its own table name, so the IDS,
		// MSSQL and Oracle branches can list the two connection-use tables in the opposite order
		// from tables without any effect.
		String[] sqls = new String[tables.length];

		// Derby and DB2 get schema-qualified names; the other vendors leave shortprefix empty and
		// use the unqualified "CREATE TABLE " prefix set above.
		if ( ds.isDB2 || ds.isDerby )
        {
            shortprefix = ConfigFileHelper.getHubDbSchema()+".";
            prefix = "CREATE TABLE "+ConfigFileHelper.getHubDbSchema()+".";

            sqls[0] = "tmpobjects (objectid INTEGER NOT NULL,creatorid varchar(100) NOT NULL,startedit INTEGER default 0,lastupdate INTEGER default 0,editorid varchar(100) NOT NULL, PRIMARY KEY  (objectid, editorid))";
            sqls[1] = "tmpplugindata (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY, objectid INTEGER NOT NULL, pluginid INTEGER NOT NULL, name varchar(100) NOT NULL, value CLOB(10M) NOT NULL default '',creatorid varchar(100) NOT NULL,timestamp INTEGER default 0,version varchar(20) default '1.0',editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[2] = "tmpparams (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,objectid INTEGER NOT NULL,parametername varchar(100) NOT NULL,parametertype varchar(20) default NULL,defaultvalue CLOB(65K) default '',creatorid varchar(100) NOT NULL,timestamp INTEGER default 0,version varchar(20) default '1.0',helptext varchar(256) default '',prompt varchar(256) default NULL,parameterorder INTEGER default NULL,optional char,displayname varchar(256) default '',editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[3] = "tmpresources (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,objectid INTEGER NOT NULL,content blob(1G) NOT NULL,mimetype varchar(255) NOT NULL,filename varchar(255) NOT NULL,timestamp INTEGER default 0,editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[4] = "tmpdb_conns_use (dbconnid INTEGER NOT NULL, objectid INTEGER NOT NULL, timestamp INTEGER default 0, editorid varchar(100) NOT NULL)";
            sqls[5] = "tmpconnections_use (connectionid INTEGER NOT NULL, objectid INTEGER NOT NULL, timestamp INTEGER default 0, editorid varchar(100) NOT NULL)";
        }
		else if( ds.isIDS ){
			sqls[0] = 	"tmpobjects (objectid INTEGER NOT NULL, creatorid varchar(100) NOT NULL,startedit INTEGER default 0,lastupdate INTEGER default 0,editorid varchar(100) NOT NULL,PRIMARY KEY  (objectid, editorid))";
            sqls[1] = 	"tmpplugindata (id SERIAL NOT NULL,objectid INTEGER NOT NULL,pluginid INTEGER NOT NULL,name varchar(100) NOT NULL,value CLOB NOT NULL,creatorid varchar(100) NOT NULL,timestamp INTEGER default 0,version varchar(20) default '1.0',editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[2] = 	"tmpparams (id SERIAL NOT NULL,objectid INTEGER NOT NULL,parametername varchar(100) NOT NULL,parametertype varchar(20) default NULL,defaultvalue CLOB,creatorid varchar(100) NOT NULL,timestamp INTEGER default 0,version varchar(20) default '1.0',helptext lvarchar(256) default '',prompt lvarchar(256) default NULL,parameterorder INTEGER default NULL,displayname lvarchar(256) default '',optional char,editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[3] = 	"tmpresources (id SERIAL NOT NULL,objectid INTEGER NOT NULL,content blob NOT NULL,mimetype varchar(255) NOT NULL,filename varchar(255) NOT NULL,timestamp INTEGER default 0,editorid varchar(100) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[4] = 	"tmpconnections_use (connectionid INTEGER NOT NULL,objectid INTEGER NOT NULL,timestamp INTEGER default 0,editorid varchar(100) NOT NULL)";
            sqls[5] = 	"tmpdb_conns_use (dbconnid INTEGER NOT NULL,objectid INTEGER NOT NULL,timestamp INTEGER default 0,editorid varchar(100) NOT NULL)";
		}
		else if( ds.isMysql ){
			sqls[0] = 	"`tmpobjects` (`objectid` int (20) NOT NULL,`creatorid` varchar(100) default \"\",`startedit` int(20) default 0,`lastupdate` int(20) default 0,`editorid` varchar(100) NOT NULL, PRIMARY KEY  (`objectid`, `editorid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[1] = 	"`tmpplugindata` (`id` int(20) NOT NULL auto_increment,`objectid` int(20) NOT NULL,`pluginid` int(20) NOT NULL,`name` varchar(100) NOT NULL,`value` mediumtext default NULL,`creatorid` varchar(100) NOT NULL,`timestamp` int(20) default 0,`version` varchar(20) default \"1.0\",`editorid` varchar(100) NOT NULL,PRIMARY KEY  (`id`, `objectid`, `editorid`)) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
			sqls[2] = 	"`tmpparams` (`id` int(20) NOT NULL auto_increment,`objectid` int(20) NOT NULL,`parametername` varchar(100) NOT NULL,`parametertype` varchar(20) default NULL,`defaultvalue` text default NULL,`creatorid` varchar(100) default \"\",`timestamp` int(20) default 0,`version` varchar(20) default \"1.0\",`helptext` varchar(256) default '',`prompt` varchar(256) default NULL,`parameterorder` INTEGER default NULL,`optional` char,`displayname` varchar(256) default '',`editorid` varchar(100) NOT NULL,PRIMARY KEY  (`id`, `objectid`, `editorid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[3] = 	"`tmpresources` (`id` int(20) NOT NULL auto_increment,`objectid` int(20) NOT NULL,`content` longblob NOT NULL,`mimetype` varchar(255) NOT NULL,`filename` varchar(255) NOT NULL,`timestamp` int(20) default 0,`editorid` varchar(100) NOT NULL,PRIMARY KEY  (`id`, `objectid`, `editorid`)) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
			sqls[4] = 	"`tmpdb_conns_use` (`dbconnid` int(20) NOT NULL,`objectid` int(20) NOT NULL,`timestamp` int(20) default 0,`editorid` varchar(100) NOT NULL) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
			sqls[5] = 	"`tmpconnections_use` (`connectionid` int(20) NOT NULL,`objectid` int(20) NOT NULL,`timestamp` int(20) default 0,`editorid` varchar(100) NOT NULL) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
		}
		else if( ds.isMSSQL ){
			sqls[0] = 	"tmpobjects (objectid int NOT NULL,creatorid nvarchar(60) NOT NULL,startedit int default 0,lastupdate int default 0,editorid varchar(60) NOT NULL,PRIMARY KEY  (objectid, editorid))";
            sqls[1] = 	"tmpplugindata (id int IDENTITY(1,1) NOT NULL,objectid int NOT NULL,pluginid int NOT NULL,name nvarchar(100) NOT NULL,value nvarchar(max) NOT NULL default '',creatorid nvarchar(100) NOT NULL,timestamp int default 0,version nvarchar(20) default '1.0',editorid nvarchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[2] = 	"tmpparams (id int IDENTITY(1,1) NOT NULL,objectid int NOT NULL,parametername nvarchar(100) NOT NULL,parametertype nvarchar(20) default NULL,defaultvalue nvarchar(max) default '',creatorid nvarchar(100) NOT NULL,timestamp int default 0,version nvarchar(20) default '1.0',helptext nvarchar(256) default '',prompt nvarchar(256) default NULL,parameterorder int default NULL,optional nchar,displayname nvarchar(256) default '',editorid nvarchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[3] = 	"tmpresources (id int IDENTITY(1,1) NOT NULL,objectid int NOT NULL,content varbinary(max) NOT NULL,mimetype nvarchar(255) NOT NULL,filename nvarchar(255) NOT NULL,timestamp int default 0,editorid varchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[4] = 	"tmpconnections_use (connectionid int NOT NULL,objectid int NOT NULL,timestamp int default 0,editorid varchar(60) NOT NULL)";
            sqls[5] = 	"tmpdb_conns_use (dbconnid int NOT NULL,objectid int NOT NULL,timestamp int default 0,editorid varchar(60) NOT NULL)";
		}
		else if( ds.isOracle ){
			sqls[0] = 	"tmpobjects (objectid NUMBER(38) NOT NULL,creatorid varchar(60) NOT NULL,startedit NUMBER(38) default 0,lastupdate NUMBER(38) default 0,editorid varchar(60) NOT NULL,PRIMARY KEY  (objectid, editorid))";
            sqls[1] = 	"tmpplugindata (id NUMBER(38) NOT NULL,objectid NUMBER(38) NOT NULL,pluginid NUMBER(38) NOT NULL,name varchar(100) NOT NULL,value CLOB default '',creatorid varchar(100) NOT NULL,timestamp NUMBER(38) default 0,version varchar(20) default '1.0',editorid varchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[2] = 	"tmpparams (id NUMBER(38) NOT NULL, objectid NUMBER(38) NOT NULL,parametername varchar(100) NOT NULL,parametertype varchar(20) default NULL,defaultvalue CLOB default '',creatorid varchar(100) NOT NULL,timestamp NUMBER(38) default 0,version varchar(20) default '1.0',helptext varchar(256) default '',prompt varchar(256) default NULL,parameterorder NUMBER(38) default NULL,optional char,displayname varchar(256) default '',editorid varchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[3] = 	"tmpresources (id NUMBER(38) NOT NULL,objectid NUMBER(38) NOT NULL,content BLOB NOT NULL,mimetype varchar(255) NOT NULL,filename varchar(255) NOT NULL,timestamp NUMBER(38) default 0,editorid varchar(60) NOT NULL,PRIMARY KEY  (id, objectid, editorid))";
            sqls[4] = 	"tmpconnections_use (connectionid NUMBER(38) NOT NULL,objectid NUMBER(38) NOT NULL,timestamp NUMBER(38) default 0,editorid varchar(60) NOT NULL)";
            sqls[5] = 	"tmpdb_conns_use (dbconnid NUMBER(38) NOT NULL,objectid NUMBER(38) NOT NULL,timestamp NUMBER(38) default 0,editorid varchar(60) NOT NULL)";
		}

		// Oracle sequences and triggers are dropped by name before the tables and created again
		// afterwards, so each table's id source stays paired with that table.
		if( ds.isOracle ){
			if ( isDebug )
    			log.debug("Dropping old Oracle sequences ...");
    		for( String seq : ora_seqs ){
    			PlainSQL dropseq = new PlainSQL("DROP SEQUENCE "+seq);
    			DBHelper.execute(dropseq);
    		}

			if ( isDebug )
    			log.debug("Dropping old Oracle triggers ...");
    		for( String trigger : ora_triggers ){
    			PlainSQL droptrigger = new PlainSQL("DROP TRIGGER "+trigger);
    			DBHelper.execute(droptrigger);
    		}
		}

		if ( isDebug )
			log.debug("Dropping old tmp tables...");
		// Runs for every vendor whether or not the table exists, using shortprefix so Derby and
		// DB2 drop the schema-qualified table.
		for(String table: tables){
    		PlainSQL droptable = new PlainSQL("DROP TABLE "+shortprefix+table);
    		DBHelper.execute(droptable);
    	}

		if ( isDebug )
			log.debug("Creating new tmp tables...");
    	for (String sql : sqls) {
    		PlainSQL temptable = new PlainSQL(prefix + sql);
            DBHelper.execute(temptable);
    	}

    	// The Oracle DDL above has no identity column, so each table with an id gets a sequence
    	// starting at 1 and a BEFORE INSERT trigger that copies nextval into :new.id.
    	if( ds.isOracle ){
    		if ( isDebug )
    			log.debug("Creating new Oracle sequences ...");
    		String[] create_seq_sqls = new String[ora_seqs.length];
    		String create_seq_prefix = "CREATE SEQUENCE ";

    		create_seq_sqls[0] = 	"tmpplugindata_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
    		create_seq_sqls[1] = 	"tmpparams_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
    		create_seq_sqls[2] = 	"tmpresources_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";

    		for (String sql : create_seq_sqls) {
        		PlainSQL createseq = new PlainSQL(create_seq_prefix + sql);
                DBHelper.execute(createseq);
        	}
    		if ( isDebug )
    			log.debug("Creating new Oracle triggers ...");
    		String[] create_trig_sqls = new String[ora_triggers.length];
    		String create_trigs_prefix = "CREATE TRIGGER ";

    		create_trig_sqls[0] = "tmpplugindata_trigger BEFORE INSERT ON tmpplugindata for each row begin SELECT tmpplugindata_seq.nextval into :new.id from dual;end;";
    		create_trig_sqls[1] = "tmpparams_trigger BEFORE INSERT ON tmpparams for each row begin SELECT tmpparams_seq.nextval into :new.id from dual; \tend;";
    		create_trig_sqls[2] = "tmpresources_trigger BEFORE INSERT ON tmpresources for each row begin SELECT tmpresources_seq.nextval into :new.id from dual; end;";
    		for (String sql : create_trig_sqls) {
        		PlainSQL createtrig = new PlainSQL(create_trigs_prefix + sql);
                DBHelper.execute(createtrig);
        	}
    	}
    	if ( isDebug )
			log.debug("Creating tmp table indexes...");
		// indexes, idxtables and idxcolumns are parallel arrays read with the same i, so they must
		// keep the same length and order. For i = 0 on a vendor other than Derby, DB2 or MySQL the
		// statement is "CREATE INDEX TMPOBJ_IDX_CID ON TMPOBJECTS( CREATORID )".
		String[] indexes = {
    					"TMPOBJ_IDX_CID",
    					"TMPPLGDATA_IDX_OBJID",
    					"TMPPARAM_IDX_OBJID",
    					"TMPRES_IDX_OBJID",
    					"TMPCONNUSE_IDX_OBJID",
    					"TMP_DBCONNUSE_IDX_OBJID"
    				};

    	String[] idxtables = {
    					"TMPOBJECTS",
    					"TMPPLUGINDATA",
    					"TMPPARAMS",
    					"TMPRESOURCES",
    					"TMPCONNECTIONS_USE",
    					"TMPDB_CONNS_USE"
    				};

    	String[][] idxcolumns = {
    			{"CREATORID"},
    			{"OBJECTID"},
    			{"OBJECTID"},
    			{"OBJECTID"},
    			{"OBJECTID"},
    			{"OBJECTID"}
    	};

    	for(int i=0; i<indexes.length; i++ ){
    		PlainSQL createindex = new PlainSQL(getCreateIndexSQL(indexes[i], idxtables[i], idxcolumns[i]));
    		DBHelper.execute(createindex);
    	}
	}

	/**
	 * Creates seven indexes on every vendor, then a vendor-specific set: Derby and DB2 add their
	 * extras, IDS, MSSQL and Oracle add only the four-column TMPPLUGINDATA index, and MySQL adds
	 * nothing.
	 */
	private void addIndexesFor20() throws HubException{
		DataSrc ds = DataSrcFactory.getDataSource();
		PlainSQL createindex = null;

		//first, add indexes for all databases

    	String[] indexes = {
    					"PLGRES_IDX_NAME",
    					"PLGRESALIASES_IDX_NAME",
    					"TMPPLGRES_IDX_PID",
    					"TMPPLGRESALIASES_IDX_PID",
    					"ACLS_IDX_R",
    					"ACLS_IDX_USERNAME",
    					"ACLS_IDX_GROUPNAME"
    				};

    	String[] idxtables = {
    					"PLUGINRESOURCES",
    					"PLUGINRESOURCEALIASES",
    					"TMPPLUGINRESOURCES",
    					"TMPPLUGINRESOURCEALIASES",
    					"ACLS",
    					"ACLS",
    					"ACLS"
    				};

    	String[][] idxcolumns = {
    			{"NAME"},
    			{"NAME"},
    			{"PLUGINID"},
    			{"PLUGINID"},
    			{"R"},
    			{"USERNAME"},
    			{"GROUPNAME"}
    	};

    	// Same parallel-array pattern as the temp-table indexes; entry i of each array forms one
    	// CREATE INDEX statement.
    	for(int i=0; i<indexes.length; i++ ){
    		createindex = new PlainSQL(getCreateIndexSQL(indexes[i], idxtables[i], idxcolumns[i]));
    		DBHelper.execute(createindex);
    	}

    	//now some vendor-specific indexes
    	if(ds.isDerby){

    		String[] derbyindexes = {
					"ACLS_IDX_OBJID",
					"TMPPLGDATA_IDX_OPNE",
    		};

    		String[] derbyidxtables = {
    				"ACLS",
    				"TMPPLUGINDATA"
    		};

    		String[][] derbyidxcolumns = {
    				{"OBJECTID"},
    				{"OBJECTID", "PLUGINID", "NAME", "EDITORID"}
    		};



    		// On a Derby schema HUB, entry 1 yields "CREATE INDEX HUB.TMPPLGDATA_IDX_OPNE ON
    		// HUB.TMPPLUGINDATA( OBJECTID,PLUGINID,NAME,EDITORID )".
    		for(int i=0; i<derbyindexes.length; i++ ){
        		createindex = new PlainSQL(getCreateIndexSQL(derbyindexes[i], derbyidxtables[i], derbyidxcolumns[i]));
        		DBHelper.execute(createindex);
        	}

    	} else if(ds.isDB2){

			String[] db2indexes = {
					"PLGRES_IDX_PID",
					"PLGRESALIASES_IDX_RID",
					"PLGRESALIASES_IDX_PID",
					"TMPPLGDATA_IDX_OPNE"
				};

			String[] db2idxtables = {
					"PLUGINRESOURCES",
					"PLUGINRESOURCEALIASES",
					"PLUGINRESOURCEALIASES",
					"TMPPLUGINDATA"
				};

			String[][] db2idxcolumns = {
					{"PLUGINID"},
					{"RID"},
					{"PLUGINID"},
					{"OBJECTID", "PLUGINID", "NAME", "EDITORID"}
			};

			for(int i=0; i<db2indexes.length; i++ ){
				createindex = new PlainSQL(getCreateIndexSQL(db2indexes[i], db2idxtables[i], db2idxcolumns[i]));
				DBHelper.execute(createindex);
			}

		} else if( ds.isIDS ){

			String[] idsindexes = {
					"TMPPLGDATA_IDX_OPNE"
				};

			String[] idsidxtables = {
					"TMPPLUGINDATA"
				};

			String[][] idsidxcolumns = {
					{"OBJECTID", "PLUGINID", "NAME", "EDITORID"}
			};

			for(int i=0; i<idsindexes.length; i++ ){
				createindex = new PlainSQL(getCreateIndexSQL(idsindexes[i], idsidxtables[i], idsidxcolumns[i]));
				DBHelper.execute(createindex);
			}

		}else if(ds.isMSSQL) {

			String[] mssqlindexes = {
					"TMPPLGDATA_IDX_OPNE"
				};

			String[] mssqlidxtables = {
					"TMPPLUGINDATA"
				};

			String[][] mssqlidxcolumns = {
					{"OBJECTID", "PLUGINID", "NAME", "EDITORID"}
			};

			for(int i=0; i<mssqlindexes.length; i++ ){
				createindex = new PlainSQL(getCreateIndexSQL(mssqlindexes[i], mssqlidxtables[i], mssqlidxcolumns[i]));
				DBHelper.execute(createindex);
			}

		}else if(ds.isOracle) {

			String[] orclindexes = {
					"TMPPLGDATA_IDX_OPNE"
				};

			String[] orclidxtables = {
					"TMPPLUGINDATA"
				};

			String[][] orclidxcolumns = {
					{"OBJECTID", "PLUGINID", "NAME", "EDITORID"}
			};

			for(int i=0; i<orclindexes.length; i++ ){
				createindex = new PlainSQL(getCreateIndexSQL(orclindexes[i], orclidxtables[i], orclidxcolumns[i]));
				DBHelper.execute(createindex);
			}

		} else if( ds.isMysql ){
			//do nothing
		}
	}

	/**
	 * Renames the plugins row with pluginid 15 from 'Relational' to 'SQL'. The name condition in
	 * the WHERE clause means a second run updates no rows.
	 */
	private void updatePlugins20() throws HubException{
    	DataSrc ds = DataSrcFactory.getDataSource();
    	String tableName = "plugins";
		String columnName = "name";
		String newColumnValue = "'SQL'";
    	String sql = null;

    	if ((ds.isDB2) || (ds.isDerby))
			sql = "UPDATE " + ConfigFileHelper.getHubDbSchema() + "." + tableName + " SET " + columnName + "=" +
			newColumnValue + " WHERE pluginid=15 AND name='Relational'";
    	else
			sql = "UPDATE " + tableName + " SET " + columnName + "=" +
			newColumnValue + " WHERE pluginid=15 AND name='Relational'";

		DBHelper.execute(new PlainSQL(sql));
    }



	/**
     * Load the builtin annotators as a aog
     * @throws HubException 
    */
   private void loadBuiltInAnnotatorsInfo() throws HubException {
       /* annotators folder represents the data folder under app path */
       String antrDataPath = ConfigFileHelper.getApplicationPath() + HubConstants.ANNOTATORS_DATA_DIR;
       // Both files are read from the annotators data directory under the application path; any
       // read or parse failure becomes a HubException carrying only the original message.
       File annotatorsPropsFile = new File(antrDataPath,
               "builtin-annotators.properties");
       File aogFile = new File(antrDataPath, "builtin-annotators.aog");
       // The buffer is sized from the file length, cast to int.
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
           throw new HubException(e.getLocalizedMessage());
       }
       // If the properties file lists no names, this property is null, and the method only logs an
       // error without storing anything.
       String annotatorNamesStr = annotatorsProps.getProperty("annotators.names");
       if (annotatorNamesStr != null) {
           // Names are split on commas and trimmed, so "A, B ,C" becomes A, B and C.
           String[] annotatorNames = annotatorNamesStr.split(",");
           for (int i = 0; i < annotatorNames.length; i++)
               annotatorNames[i] = annotatorNames[i].trim();
           // A missing description property gives an empty string.
           String description = annotatorsProps.getProperty("annotators.desc", "");
           // The rule bytes are stored once; the id returned here links every annotator alias to
           // that single stored resource, so this must run before storeAnnotatorInfo.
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
		// Adds one plugin resource with the fixed mimetype application/octet-stream and returns
		// the id that PluginResourcesTable.addResource gives back.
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
		// Adds one alias row of type "systemt-annotator" per array entry, all pointing at the same
		// rules resource id; a name listed twice is passed to addResourceAlias twice.
		PluginResourceAliasesTable annotatorsTable = new PluginResourceAliasesTable();
		for(String name: annotatorNames) {
			annotatorsTable.addResourceAlias(pluginId, name, "systemt-annotator",	 rulesId);
		}
	}



	/**
	 * Changes to the plugins table for version 2.0
	 */
	private void alterColumnsForPluginsTable20() {
		// Widens four plugins columns to VARCHAR(255). On Derby and DB2 getAlterColumnSQL uses SET
		// DATA TYPE and ignores the constraint argument, so NOT NULL and default NULL are sent
		// only on the other vendors.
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
		// Same widening for the resources mimetype and filename columns, with the same Derby and
		// DB2 rule for the constraint text.
		sql  = getAlterColumnSQL("resources",     "mimetype",     "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
		sql  = getAlterColumnSQL("resources",     "filename",     "VARCHAR(255)","NOT NULL");
		DBHelper.execute(sql);
	}

	/**
	 * Adds classname with no default and manifestVersion defaulting to 1.0. MSSQL gets NVARCHAR,
	 * and MySQL quotes the default with double quotes where the others use single quotes.
	 */
	private void addColumnsToPluginsTable20() {
		DataSrc ds = DataSrcFactory.getDataSource();

		String tableName = "plugins";
		String classNameColumnName = "classname";
		String manifestVersionColumnName = "manifestVersion";
		
		String sql = null;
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
		// Removes three columns from objects; the statements differ by vendor only in schema
		// qualification and MySQL backticks.
		sql = getDropColumnSQL("objects", "format");
		DBHelper.execute(sql);
		sql = getDropColumnSQL("objects", "method");
		DBHelper.execute(sql);
		sql = getDropColumnSQL("objects", "implementation");
		DBHelper.execute(sql);
	}

	/**
	 * Adds objectid (default 0) to db_conns and connections and alias (default empty) to db_conns,
	 * with an integer type chosen per vendor. These are the columns
	 * mergeAndDropConnectionUseTables20 fills.
	 */
	private void addColumnsToConnectionsTables20() {
		DataSrc ds = DataSrcFactory.getDataSource();
		String tableName = "db_conns";
		String tableName2 = "connections";
		String aliasColName = "alias";
		String objectIdColName = "objectid";
		
		String sql = null;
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
		// Each row pairs a db_conns_use entry with its connection row and the using object's row,
		// so the loop below can read the object's pluginid. injectSchema runs first, then
		// internSchemaForOldTables qualifies the old use-table name on DB2.
		String sql =   "select * from db_conns_use"+
				" LEFT JOIN db_conns"+
				" ON db_conns_use.dbconnid = db_conns.id"+
				" LEFT JOIN objects"+
				" ON db_conns_use.objectid = objects.objectid";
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
		// Taken straight from the data source and closed at the end of this method, after both
		// update loops.
		Connection conn = DataSrcFactory.getDataSource().getConnection();

		// One update per join row. A connection used by several objects is updated once per use,
		// so the object processed last decides its alias and objectid.
		for(Map<String,String> toUpdate : updates_for_db_conns) {
			String pluginId = toUpdate.get("pluginid");
			String aliasToUse = sqlalias;
			// Plugin id "13" gets the purexml alias; every other value, including null when the
			// LEFT JOIN found no object, gets the sql alias.
			if("13".equals(pluginId)) {
				aliasToUse = purexmlalias;
			}

			try {
				// A row whose objectid or id is null or not a number throws NumberFormatException
				// here; the catch logs it and the loop moves on to the next row.
				int objectId = Integer.parseInt(toUpdate.get("objectid"));
				int id = Integer.parseInt(toUpdate.get("id"));
				PreparedStatement ps = conn.prepareStatement(update);
				ps.setString(1,aliasToUse);
				ps.setInt(2,objectId);
				ps.setInt(3,id);
				ps.executeUpdate();
				ps.close();
			} catch(Exception e) {
				log.error("Failed moving db_conns_use table", e);
			}
		}

		// Connections carry no alias, so this second query joins only the use table to connections
		// and copies just the objectid.
		List<Map<String, String>> updates_for_connections = DBHelper.executeQuery(new PlainSQL(sql2));

		update = "update connections set "+
				"objectid = ? where "+
				"id = ?";
		update = DBHelper.injectSchema(update);

		for(Map<String,String> toUpdate : updates_for_connections) {
			try {
				int objectId = Integer.parseInt(toUpdate.get("objectid"));
				int id = Integer.parseInt(toUpdate.get("id"));
				PreparedStatement ps = conn.prepareStatement(update);
				ps.setInt(1,objectId);
				ps.setInt(2,id);
				ps.executeUpdate();
				ps.close();
			} catch(Exception e) {
				log.error("Failed moving db_conns_use table", e);
			}
		}
		// Close failures are ignored because both update loops have already finished.
		try {
			conn.close();
		} catch(Exception e) {
			//Ignore failures on close
		}
	}

	/**
	 * Qualifies a table name with the data source's schema, on DB2 only. With schema HUB and table
	 * db_conns_use, "from db_conns_use LEFT" becomes "from HUB.db_conns_use LEFT" and "ON
	 * db_conns_use.dbconnid" becomes "ON HUB.db_conns_use.dbconnid". Each pattern needs a space,
	 * comma or parenthesis before the name, so a name already preceded by a dot is not matched
	 * again.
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

	/**
	 * Adds six columns to objects with vendor types: acf 'N', httpmethod 3, creationtime 0,
	 * mimetype 'application/xml', status 0 and revision 0. application/xml is the value
	 * rectifyMimeTypeFor2001 later looks for when it assigns per-plugin defaults.
	 */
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

	/**
	 * Adds creationtime with default 0 to users, choosing the integer type per vendor as the other
	 * column steps do.
	 */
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




	/**
	 * Creates seven tables introduced for 2.0, each only when checkIfTableExists says it is
	 * missing, and warns when it is still missing afterwards. On Oracle each created table with an
	 * id also gets a sequence and a BEFORE INSERT trigger, created right after its table.
	 */
	private void createNewTables20() {
		DataSrc ds = DataSrcFactory.getDataSource();

		// create feeddependencies table
		String fdtSql = null;
		if (ds.isDerby || ds.isDB2) {
			fdtSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".feeddependencies (objectid0 INTEGER NOT NULL, objectid1 INTEGER NOT NULL, creatorid varchar(100) NOT NULL,"
					+ " title1 varchar(200) NOT NULL, direct SMALLINT NOT NULL DEFAULT 1, timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " CONSTRAINT feeddependencies_pk PRIMARY KEY (objectid0, objectid1),"
					+ " CONSTRAINT feeddependencies_fk0 FOREIGN KEY (objectid0) REFERENCES "
					+ ConfigFileHelper.getHubDbSchema() + ".objects(objectid)"
					+ " ON DELETE CASCADE)";

		} else if (ds.isIDS) {
			fdtSql = "CREATE TABLE feeddependencies (objectid0 INTEGER NOT NULL, objectid1 INTEGER NOT NULL, creatorid varchar(100) NOT NULL,"
					+ " title1 varchar(200) NOT NULL, direct INTEGER default 1, timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " PRIMARY KEY (objectid0, objectid1) CONSTRAINT feeddependencies_pk,"
					+ " FOREIGN KEY (objectid1) REFERENCES objects(objectid)"
					+ " ON DELETE CASCADE CONSTRAINT feeddependencies_fk0)";
		} else if (ds.isMSSQL) {
			fdtSql = "CREATE TABLE feeddependencies (objectid0 int NOT NULL, objectid1 int NOT NULL, creatorid nvarchar(100) NOT NULL,"
					+ " title1 nvarchar(200) NOT NULL, direct int NOT NULL DEFAULT 1, timestamp int default 0,"
					+ " version nvarchar(20) default '1.0',"
					+ " CONSTRAINT feeddependencies_pk PRIMARY KEY (objectid0, objectid1),"
					+ " CONSTRAINT feeddependencies_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isOracle) {
			fdtSql = "CREATE TABLE feeddependencies (objectid0 NUMBER(38) NOT NULL, objectid1 NUMBER(38) NOT NULL,"
					+ " creatorid varchar(100) NOT NULL, title1 varchar(200) NOT NULL, direct NUMBER(38) default 1, timestamp NUMBER(38) default 0,"
					+ " version varchar(20) default '1.0',"
					+ " CONSTRAINT feeddependencies_pk PRIMARY KEY (objectid0, objectid1),"
					+ " CONSTRAINT feeddependencies_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isMysql) {
			fdtSql = "CREATE TABLE `feeddependencies` (`objectid0` int(20) NOT NULL, `objectid1` int(20) NOT NULL,"
					+ " `creatorid` varchar(100) NOT NULL, `title1` varchar(200) NOT NULL, `direct` int(1) NOT NULL DEFAULT 1,"
					+ " `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\","
					+ " CONSTRAINT `feeddependencies_pk` PRIMARY KEY (`objectid0`, `objectid1`),"
					+ " CONSTRAINT `feeddependencies_fk0` FOREIGN KEY (`objectid0`) REFERENCES objects(`objectid`) ON DELETE CASCADE)"
					+ " ENGINE=MyISAM  DEFAULT CHARSET=utf8";
		}
		// The existence check and its repeat after execute let a rerun skip tables that are
		// already there, and turn a failed create into a warning instead of an exception.
		if (!DBHelper.checkIfTableExists("FEEDDEPENDENCIES")) {
			DBHelper.execute(fdtSql);
			if (!DBHelper.checkIfTableExists("FEEDDEPENDENCIES")) {
				log.warn("FEEDDEPENDENCIES table was not created, run mashuphub-schema-update-11-to-20.sql script");
			}
		}

		// create pluginresources table
		String prtSql = null;
		String prtSeqSql = null;
		String prtTrigSql = null;
		if (ds.isDerby || ds.isDB2) {
			prtSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".pluginresources (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY, pluginid INTEGER NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB(1G) NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " uuid char(36) NOT NULL,"
					+ " CONSTRAINT pluginresources_pk PRIMARY KEY (id),"
					+ " CONSTRAINT pluginresources_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)"
					+ " ON DELETE CASCADE)";

		} else if (ds.isIDS) {
			prtSql = "CREATE TABLE pluginresources (id SERIAL NOT NULL, pluginid INTEGER NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " uuid char(36) NOT NULL,"
					+ " PRIMARY KEY (id) CONSTRAINT pluginresources_pk,"
					+ " FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)"
					+ " ON DELETE CASCADE CONSTRAINT pluginresources_fk0)";
		} else if (ds.isMSSQL) {
			prtSql = "CREATE TABLE pluginresources (id int IDENTITY(1,1) NOT NULL, pluginid int NOT NULL,"
					+ " name nvarchar(255) NOT NULL, value varbinary(max) NOT NULL, mimetype nvarchar(255) NOT NULL,"
					+ " description nvarchar(2048) default '', timestamp int default 0,"
					+ " version nvarchar(20) default '1.0',"
					+ " uuid nchar(36) NOT NULL,"
					+ " CONSTRAINT pluginresources_pk PRIMARY KEY (id),"
					+ " CONSTRAINT pluginresources_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE)";
		} else if (ds.isOracle) {
			prtSql = "CREATE TABLE pluginresources (id NUMBER(38) NOT NULL, pluginid NUMBER(38) NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp NUMBER(38) default 0,"
					+ " version varchar(20) default '1.0', uuid char(36) NOT NULL,"
					+ " CONSTRAINT pluginresources_pk PRIMARY KEY (id), CONSTRAINT pluginresources_fk0"
					+ " FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE)";
			prtSeqSql = "CREATE SEQUENCE pluginresources_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			prtTrigSql = "CREATE TRIGGER pluginresources_trigger"
					+ " BEFORE INSERT ON pluginresources for each row begin"
					+ " SELECT pluginresources_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			prtSql = "CREATE TABLE `pluginresources` (`id` int(20) NOT NULL auto_increment, `pluginid` int(20) NOT NULL,"
					+ " `name` VARCHAR(255) NOT NULL, `value` longblob NOT NULL, `mimetype` varchar(255) NOT NULL,"
					+ " `description` VARCHAR(2048) default \"\", `timestamp` int(20) default 0,"
					+ " `version` varchar(20) default \"1.0\", `uuid` char(36) NOT NULL,"
					+ " CONSTRAINT `pluginresources_pk` PRIMARY KEY (`id`),"
					+ " CONSTRAINT `pluginresources_fk0` FOREIGN KEY (`pluginid`) REFERENCES plugins(`pluginid`) ON DELETE CASCADE)"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8 AUTO_INCREMENT=1";
		}
		if (!DBHelper.checkIfTableExists("PLUGINRESOURCES")) {
			DBHelper.execute(prtSql);
			if (ds.isOracle) {
				DBHelper.execute(prtSeqSql);
				DBHelper.execute(prtTrigSql);
			}
			if (!DBHelper.checkIfTableExists("PLUGINRESOURCES")) {
				log.warn("PLUGINRESOURCES table was not created, run mashuphub-schema-update-11-to-20.sql script");
			}
		}

		// create tmp plugin resources table
		String tmpprtSql = null;
		String tmpprtSeqSql = null;
		String tmpprtTrigSql = null;
		if (ds.isDerby || ds.isDB2) {
			tmpprtSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".tmppluginresources (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY, pluginid INTEGER NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB(1G) NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " uuid char(36) NOT NULL,editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresources_pk PRIMARY KEY (id, pluginid, editorid))";

		} else if (ds.isIDS) {
			tmpprtSql = "CREATE TABLE tmppluginresources (id SERIAL NOT NULL, pluginid INTEGER NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0',"
					+ " uuid char(36) NOT NULL, editorid varchar(100) NOT NULL,"
					+ " PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmppluginresources_pk)";
		} else if (ds.isMSSQL) {
			tmpprtSql = "CREATE TABLE tmppluginresources (id int IDENTITY(1,1) NOT NULL, pluginid int NOT NULL,"
					+ " name nvarchar(255) NOT NULL, value varbinary(max) NOT NULL, mimetype nvarchar(255) NOT NULL,"
					+ " description nvarchar(2048) default '', timestamp int default 0,"
					+ " version nvarchar(20) default '1.0',"
					+ " uuid nchar(36) NOT NULL, editorid nvarchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresources_pk PRIMARY KEY (id, pluginid, editorid))";
		} else if (ds.isOracle) {
			tmpprtSql = "CREATE TABLE tmppluginresources (id NUMBER(38) NOT NULL, pluginid NUMBER(38) NOT NULL,"
					+ " name VARCHAR(255) NOT NULL, value BLOB NOT NULL, mimetype varchar(255) NOT NULL,"
					+ " description VARCHAR(2048) default '', timestamp NUMBER(38) default 0,"
					+ " version varchar(20) default '1.0', uuid char(36) NOT NULL,"
					+ " editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresources_pk PRIMARY KEY (id, pluginid, editorid))";
			tmpprtSeqSql = "CREATE SEQUENCE tmppluginresources_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			tmpprtTrigSql = "CREATE TRIGGER tmppluginresources_trigger"
					+ " BEFORE INSERT ON tmppluginresources for each row begin"
					+ " SELECT tmppluginresources_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			tmpprtSql = "CREATE TABLE `tmppluginresources` (`id` int(20) NOT NULL auto_increment, `pluginid` int(20) NOT NULL,"
					+ " `name` VARCHAR(255) NOT NULL, `value` longblob NOT NULL, `mimetype` varchar(255) NOT NULL,"
					+ " `description` VARCHAR(2048) default \"\", `timestamp` int(20) default 0,"
					+ " `version` varchar(20) default \"1.0\", `uuid` char(36) NOT NULL, `editorid` varchar(100) NOT NULL,"
					+ " CONSTRAINT `pluginresources_pk` PRIMARY KEY (`id`, `pluginid`, `editorid`))"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8 AUTO_INCREMENT=1";
		}
		if (!DBHelper.checkIfTableExists("TMPPLUGINRESOURCES")) {
			DBHelper.execute(tmpprtSql);
			if (ds.isOracle) {
				DBHelper.execute(tmpprtSeqSql);
				DBHelper.execute(tmpprtTrigSql);
			}
			if (!DBHelper.checkIfTableExists("TMPPLUGINRESOURCES")) {
				log.warn("TMPPLUGINRESOURCES table was not created, run mashuphub-schema-update-11-to-20.sql script");
			}
		}

		// create pluginresourcealiases table
		String pratSql = null;
		String pratSeqSql = null;
		String pratTrigSql = null;
		String pratCascadeTrigSql = null; // Cascade trigger for MSSQL only
		if (ds.isDerby || ds.isDB2) {
			pratSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".pluginresourcealiases (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid INTEGER NOT NULL,"
					+ " rid INTEGER NOT NULL, version varchar(20) default '1.0', timestamp INTEGER default 0,"
					+ " uuid char(36) NOT NULL,"
					+ " CONSTRAINT pluginresourcealiases_pk PRIMARY KEY (id),"
					+ " CONSTRAINT pluginresourcealiases_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id)"
					+ " ON DELETE CASCADE,"
					+ " CONSTRAINT pluginresourcealiases_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)"
					+ " ON DELETE CASCADE)";

		} else if (ds.isIDS) {
			pratSql = "CREATE TABLE pluginresourcealiases (id SERIAL NOT NULL,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid INTEGER NOT NULL,"
					+ " rid INTEGER NOT NULL, version varchar(20) default '1.0', timestamp INTEGER default 0,"
					+ " uuid char(36) NOT NULL,"
					+ " PRIMARY KEY (id) CONSTRAINT pluginresourcealiases_pk,"
					+ " FOREIGN KEY (rid) REFERENCES pluginresources(id)"
					+ " ON DELETE CASCADE CONSTRAINT pluginresourcealiases_fk0,"
					+ " FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)"
					+ " ON DELETE CASCADE CONSTRAINT pluginresourcealiases_fk1 )";
		} else if (ds.isMSSQL) {
			pratSql = "CREATE TABLE pluginresourcealiases (id int IDENTITY(1,1) NOT NULL, name nvarchar(255) NOT NULL,"
					+ " resourcetype nvarchar(255) NOT NULL, pluginid int NOT NULL,"
					+ " rid int NOT NULL, version nvarchar(20) default '1.0', timestamp int default 0,"
					+ " uuid nchar(36) NOT NULL,"
					+ " CONSTRAINT pluginresourcealiases_pk PRIMARY KEY (id),"
					+ " CONSTRAINT pluginresourcealiases_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE,"
					+ " CONSTRAINT pluginresourcealiases_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid))";
			// On MSSQL the aliases' pluginid foreign key has no ON DELETE CASCADE, so this INSTEAD
			// OF DELETE trigger on plugins removes the aliases for the deleted pluginid and then
			// deletes the plugin row itself.
			pratCascadeTrigSql = "CREATE TRIGGER plugins_delete"
					+ " ON plugins INSTEAD OF DELETE"
					+ " AS DECLARE @PluginId INT"
					+ " SELECT @PluginId = (SELECT pluginid FROM Deleted)"
					+ " BEGIN"
					+ " DELETE FROM pluginresourcealiases where pluginid=@PluginId;"
					+ " DELETE FROM plugins where pluginid=@PluginId;" + " END;";
		} else if (ds.isOracle) {
			pratSql = "CREATE TABLE pluginresourcealiases (id NUMBER(38) NOT NULL,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid NUMBER(38) NOT NULL,"
					+ " rid NUMBER(38) NOT NULL, version varchar(20) default '1.0', timestamp NUMBER(38) default 0,"
					+ " uuid char(36) NOT NULL,"
					+ " CONSTRAINT pluginresourcealiases_pk PRIMARY KEY (id),"
					+ " CONSTRAINT pluginresourcealiases_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE,"
					+ " CONSTRAINT pluginresourcealiases_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE)";
			pratSeqSql = "CREATE SEQUENCE pluginresourcealiases_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			pratTrigSql = "CREATE TRIGGER pluginresourcealiases_trigger"
					+ " BEFORE INSERT ON pluginresourcealiases for each row begin"
					+ " SELECT pluginresourcealiases_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			pratSql = "CREATE TABLE `pluginresourcealiases` (`id` int(20) NOT NULL auto_increment, `name` varchar(255) NOT NULL,"
					+ " `resourcetype` varchar(255) NOT NULL, `pluginid` int(20) NOT NULL,"
					+ " `rid` int(20) NOT NULL, `version` varchar(20) default \"1.0\", `timestamp` int(20) default 0,"
					+ " `uuid` char(36) NOT NULL,"
					+ " CONSTRAINT `pluginresourcealiases_pk` PRIMARY KEY (`id`),"
					+ " CONSTRAINT `pluginresourcealiases_fk0` FOREIGN KEY (`rid`) REFERENCES pluginresources(`id`) ON DELETE CASCADE,"
					+ " CONSTRAINT `pluginresourcealiases_fk1` FOREIGN KEY (`pluginid`) REFERENCES plugins(`pluginid`) ON DELETE CASCADE)"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8";
		}
		if (!DBHelper.checkIfTableExists("PLUGINRESOURCEALIASES")) {
			DBHelper.execute(pratSql);
			if (ds.isOracle) {
				DBHelper.execute(pratSeqSql);
				DBHelper.execute(pratTrigSql);
			}
			if (ds.isMSSQL) {
				// Created after the aliases table so the trigger body refers to an existing table.
				DBHelper.execute(pratCascadeTrigSql);
			}
			if (!DBHelper.checkIfTableExists("PLUGINRESOURCEALIASES")) {
				log.warn("PLUGINRESOURCEALIASES table was not created, run mashuphub-schema-update-11-to-20.sql script");
			}
		}

		// create tmp plugin resource aliases table
		String tmppratSql = null;
		String tmppratSeqSql = null;
		String tmppratTrigSql = null;
		if (ds.isDerby || ds.isDB2) {
			tmppratSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".tmppluginresourcealiases (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid INTEGER NOT NULL,"
					+ " rid INTEGER NOT NULL, version varchar(20) default '1.0', timestamp INTEGER default 0,"
					+ " uuid char(36) NOT NULL, editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresourcealiases_pk PRIMARY KEY (id, pluginid, editorid))";

		} else if (ds.isIDS) {
			tmppratSql = "CREATE TABLE tmppluginresourcealiases (id SERIAL NOT NULL,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid INTEGER NOT NULL,"
					+ " rid INTEGER NOT NULL, version varchar(20) default '1.0', timestamp INTEGER default 0,"
					+ " uuid char(36) NOT NULL, editorid varchar(100) NOT NULL,"
					+ " PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmppluginresourcealiases_pk)";
		} else if (ds.isMSSQL) {
			tmppratSql = "CREATE TABLE tmppluginresourcealiases (id int IDENTITY(1,1) NOT NULL, name nvarchar(255) NOT NULL,"
					+ " resourcetype nvarchar(255) NOT NULL, pluginid int NOT NULL,"
					+ " rid int NOT NULL, version nvarchar(20) default '1.0', timestamp int default 0,"
					+ " uuid nchar(36) NOT NULL, editorid nvarchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresourcealiases_pk PRIMARY KEY (id, pluginid, editorid))";
		} else if (ds.isOracle) {
			tmppratSql = "CREATE TABLE tmppluginresourcealiases (id NUMBER(38) NOT NULL,"
					+ " name varchar(255) NOT NULL, resourcetype varchar(255) NOT NULL, pluginid NUMBER(38) NOT NULL,"
					+ " rid NUMBER(38) NOT NULL, version varchar(20) default '1.0', timestamp NUMBER(38) default 0,"
					+ " uuid char(36) NOT NULL, editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmppluginresourcealiases_pk PRIMARY KEY (id, pluginid, editorid))";
			tmppratSeqSql = "CREATE SEQUENCE tmppluginresourcealiases_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			tmppratTrigSql = "CREATE TRIGGER tmppluginresourcealiases_trigger"
					+ " BEFORE INSERT ON tmppluginresourcealiases for each row begin"
					+ " SELECT tmppluginresourcealiases_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			tmppratSql = "CREATE TABLE `tmppluginresourcealiases` (`id` int(20) NOT NULL auto_increment, `name` varchar(255) NOT NULL,"
					+ " `resourcetype` varchar(255) NOT NULL, `pluginid` int(20) NOT NULL,"
					+ " `rid` int(20) NOT NULL, `version` varchar(20) default \"1.0\", `timestamp` int(20) default 0,"
					+ " `uuid` char(36) NOT NULL, `editorid` varchar(100) NOT NULL,"
					+ " CONSTRAINT `tmppluginresourcealiases_pk` PRIMARY KEY (`id`, `pluginid`, `editorid`))"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8";
		}
		if (!DBHelper.checkIfTableExists("TMPPLUGINRESOURCEALIASES")) {
			DBHelper.execute(tmppratSql);
			if (ds.isOracle) {
				DBHelper.execute(tmppratSeqSql);
				DBHelper.execute(tmppratTrigSql);
			}
			if (!DBHelper.checkIfTableExists("TMPPLUGINRESOURCEALIASES")) {
				log.warn("TMPPLUGINRESOURCEALIASES table was not created, run mashuphub-schema-update-11-to-20.sql script");
			}
		}

		// create tmp db connection table
		String tmpdbcSql = null;
		String tmpdbcSeqSql = null;
		String tmpdbcTrigSql = null;
		if (ds.isDerby || ds.isDB2) {
			tmpdbcSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".tmpdb_conns (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,"
					+ " creatorid varchar(100) NOT NULL, name varchar(1024) NOT NULL, alias varchar(255) NOT NULL,"
					+ " objectid INTEGER NOT NULL, dbtype varchar(20) default NULL, dbname varchar(1024) default NULL,"
					+ " dbhost varchar(100) default NULL, dbport varchar(100) default NULL, dbusr varchar(100) default NULL,"
					+ " dbpwd varchar(100) default NULL, dbsrv varchar(100) default NULL, dburl varchar(100) default NULL,"
					+ " dbjndi varchar(100) default NULL, dbproperties CLOB(65K) default '', timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0', editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmpdb_conns_pk PRIMARY KEY  (id, objectid, editorid)"
					+ ")";

		} else if (ds.isIDS) {
			tmpdbcSql = "CREATE TABLE tmpdb_conns (id SERIAL NOT NULL,"
					+ " creatorid varchar(100) NOT NULL, name lvarchar(1024) NOT NULL, alias varchar(255) NOT NULL,"
					+ " objectid INTEGER NOT NULL, dbtype varchar(20) default NULL, dbname lvarchar(1024) default NULL,"
					+ " dbhost varchar(100) default NULL, dbport varchar(100) default NULL, dbusr varchar(100) default NULL,"
					+ " dbpwd varchar(100) default NULL, dbsrv varchar(100) default NULL, dburl varchar(100) default NULL,"
					+ " dbjndi varchar(100) default NULL, dbproperties CLOB, timestamp INTEGER default 0,"
					+ " version varchar(20) default '1.0', editorid varchar(100) NOT NULL,"
					+ " PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpdb_conns_pk)";
		} else if (ds.isMSSQL) {
			tmpdbcSql = "CREATE TABLE tmpdb_conns (id int IDENTITY(1,1) NOT NULL,"
					+ " creatorid nvarchar(100) NOT NULL, name nvarchar(1024) NOT NULL, alias nvarchar(255) NOT NULL,"
					+ " objectid int NOT NULL, dbtype nvarchar(20) default NULL, dbname nvarchar(1024) default NULL,"
					+ " dbhost nvarchar(100) default NULL, dbport nvarchar(100) default NULL, dbusr nvarchar(100) default NULL,"
					+ " dbpwd nvarchar(100) default NULL, dbsrv nvarchar(100) default NULL, dburl nvarchar(100) default NULL,"
					+ " dbjndi nvarchar(100) default NULL, dbproperties nvarchar(max) default '', timestamp int default 0,"
					+ " version nvarchar(20) default '1.0', editorid nvarchar(60) NOT NULL,"
					+ " CONSTRAINT tmpdb_conns_pk PRIMARY KEY  (id, objectid, editorid)"
					+ ")";
		} else if (ds.isOracle) {
			tmpdbcSql = "CREATE TABLE tmpdb_conns (id NUMBER(38) NOT NULL,"
					+ " creatorid varchar(100) NOT NULL, name varchar(1024) NOT NULL, alias varchar(255) NOT NULL,"
					+ " objectid NUMBER(38) NOT NULL, dbtype varchar(20) default NULL, dbname varchar(1024) default NULL,"
					+ " dbhost varchar(100) default NULL, dbport varchar(100) default NULL, dbusr varchar(100) default NULL,"
					+ " dbpwd varchar(100) default NULL, dbsrv varchar(100) default NULL, dburl varchar(100) default NULL,"
					+ " dbjndi varchar(100) default NULL, dbproperties CLOB default '', timestamp NUMBER(38) default 0,"
					+ " version varchar(20) default '1.0', editorid varchar(60) NOT NULL,"
					+ " CONSTRAINT tmpdb_conns_pk PRIMARY KEY  (id, objectid, editorid))";
			tmpdbcSeqSql = "CREATE SEQUENCE tmpdb_conns_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			tmpdbcTrigSql = "CREATE TRIGGER tmpdb_conns_trigger"
					+ " BEFORE INSERT ON tmpdb_conns for each row begin"
					+ " SELECT tmpdb_conns_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			tmpdbcSql = "CREATE TABLE `tmpdb_conns` (`id` int(20) NOT NULL auto_increment,"
					+ " `creatorid` varchar(100) default \"\", `name` varchar(1024) NOT NULL, `alias` varchar(255) NOT NULL,"
					+ " `objectid` int(20) NOT NULL, `dbtype` varchar(20) default NULL, `dbname` varchar(1024) default NULL,"
					+ " `dbhost` varchar(100) default NULL, `dbport` varchar(100) default NULL, `dbusr` varchar(100) default NULL,"
					+ " `dbpwd` varchar(100) default NULL, `dbsrv` varchar(100) default NULL, `dburl` varchar(100) default NULL,"
					+ " `dbjndi` varchar(100) default NULL, `dbproperties` mediumtext default NULL, `timestamp` int(20) default 0,"
					+ " `version` varchar(20) default \"1.0\", `editorid` varchar(100) NOT NULL,"
					+ " CONSTRAINT `tmpdb_conns_pk` PRIMARY KEY  (`id`, `objectid`, `editorid`))"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8";
		}
		if (!DBHelper.checkIfTableExists("TMPDB_CONNS")) {
			DBHelper.execute(tmpdbcSql);
			if (ds.isOracle) {
				DBHelper.execute(tmpdbcSeqSql);
				DBHelper.execute(tmpdbcTrigSql);
			}
			if (!DBHelper.checkIfTableExists("TMPDB_CONNS")) {
				log.warn("TMPDB_CONNS table was not created.");
			}
		}

		// create tmp connections table
		String tmpcSql = null;
		String tmpcSeqSql = null;
		String tmpcTrigSql = null;
		if (ds.isDerby || ds.isDB2) {
			tmpcSql = "CREATE TABLE "
					+ ConfigFileHelper.getHubDbSchema()
					+ ".tmpconnections (id INTEGER NOT NULL GENERATED BY DEFAULT AS IDENTITY,"
					+ " creatorid varchar(100) default '', objectid INTEGER NOT NULL, cname varchar(100) NOT NULL,"
					+ " username varchar(1024) NOT NULL, password varchar(1024) NOT NULL, data CLOB(65K) default '',"
					+ " timestamp INTEGER default 0, editorid varchar(100) NOT NULL,"
					+ " CONSTRAINT tmpconnections_pk PRIMARY KEY  (id, objectid, editorid)"
					+ ")";

		} else if (ds.isIDS) {
			tmpcSql = "CREATE TABLE tmpconnections (id SERIAL NOT NULL,"
					+ " creatorid varchar(100) default '', objectid INTEGER NOT NULL, cname varchar(100) NOT NULL,"
					+ " username lvarchar(1024) NOT NULL, password lvarchar(1024) NOT NULL, data CLOB, timestamp INTEGER default 0,"
					+ " editorid varchar(100) NOT NULL,"
					+ " PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpconnections_pk)";
		} else if (ds.isMSSQL) {
			tmpcSql = "CREATE TABLE tmpconnections (id int IDENTITY(1,1) NOT NULL,"
					+ " creatorid nvarchar(100) default '', objectid int NOT NULL, cname nvarchar(100) NOT NULL,"
					+ " username nvarchar(1024) NOT NULL, password nvarchar(1024) NOT NULL, data nvarchar(max) default '',"
					+ " timestamp int default 0, editorid nvarchar(60) NOT NULL,"
					+ " CONSTRAINT tmpconnections_pk PRIMARY KEY  (id, objectid, editorid)"
					+ ")";
		} else if (ds.isOracle) {
			tmpcSql = "CREATE TABLE tmpconnections (id NUMBER(38) NOT NULL,"
					+ " creatorid varchar(100) default '', objectid NUMBER(38) NOT NULL, cname varchar(100) NOT NULL,"
					+ " username varchar(1024) NOT NULL, password varchar(1024) NOT NULL, data CLOB default '',"
					+ " timestamp NUMBER(38) default 0, editorid varchar(60) NOT NULL,"
					+ " CONSTRAINT tmpconnections_pk PRIMARY KEY  (id, objectid, editorid)"
					+ ")";
			tmpcSeqSql = "CREATE SEQUENCE tmpconnections_seq START WITH 1 INCREMENT BY 1 NOMAXVALUE";
			tmpcTrigSql = "CREATE TRIGGER tmpconnections_trigger"
					+ " BEFORE INSERT ON tmpconnections for each row begin"
					+ " SELECT tmpconnections_seq.nextval into :new.id from dual; "
					+ "end;";
		} else if (ds.isMysql) {
			tmpcSql = "CREATE TABLE `tmpconnections` (`id` int(20) NOT NULL auto_increment,"
					+ " `creatorid` varchar(100) default \"\", `objectid` int(20) NOT NULL, `cname` varchar(100) NOT NULL,"
					+ " `username` varchar(1024) NOT NULL, `password` varchar(1024) NOT NULL, `data` mediumtext default NULL,"
					+ " `timestamp` int(20) default 0, `editorid` varchar(100) NOT NULL,"
					+ " CONSTRAINT `tmpconnections_pk` PRIMARY KEY  (`id`, `objectid`, `editorid`))"
					+ " ENGINE=MyISAM DEFAULT CHARSET=utf8";
		}
		if (!DBHelper.checkIfTableExists("TMPCONNECTIONS")) {
			DBHelper.execute(tmpcSql);
			if (ds.isOracle) {
				DBHelper.execute(tmpcSeqSql);
				DBHelper.execute(tmpcTrigSql);
			}
			if (!DBHelper.checkIfTableExists("TMPCONNECTIONS")) {
				log.warn("TMPCONNECTIONS table was not created.");
			}
		}
	}



	/**
	 * Drops the existing key constraints of the hub tables and adds them again
	 * under fixed names, using the syntax of the database product in use.
	 */
 private void renameConstraints20() throws HubException {
  		DataSrc ds = DataSrcFactory.getDataSource();
  		String sql = null;
  		// Foreign keys are dropped first because a primary key cannot be dropped while another
  		// table's foreign key still references it. Failures for one table are logged and the loop
  		// continues, which also covers tables that do not exist.
  		String[] tablenames = new String[] { "objects", "associations", "categories",
  				"categorynames", "comments", "acls", "objectdata", "sessions",
  				"plugins", "plugindata", "favorites", "params", "purexmldata",
  				"ratings", "sqldata", "tags", "users", "groups", "keywords",
  				"urlinfo", "trackingconfig", "trackedexternal", "trackedlocal",
  				"resources", "events", "log", "db_conns", "connections",
  				"tmpobjects", "tmpplugindata", "tmpparams", "tmpresources",
  				"systemdata","feeddependencies","feedcontrol","pluginresources","pluginresourcealiases","tmppluginresources","tmppluginresourcealiases",
  				"mmms_blacklist", "mmms_cdrelements", "mmms_consumerlimits", "mmms_consumers",
  				"mmms_dlog", "mmms_formulas", "mmms_grouplimits", "mmms_groups", "mmms_offering_data", "mmms_services", "mmms_venders"};

  		for (String tablename : tablenames) {
  			try {
  				dropForeignKeyConstraints(tablename);
  			} catch (Exception ex) {
  				log.warn(ex);
  			}
  		}

  		// feedcontrol is not in this list, and none of the branches below gives it a primary key;
  		// it only gets a foreign key.
  		String[] pktablenames = new String[] { "objects", "associations", "categories",
  				"categorynames", "comments", "acls", "objectdata", "sessions",
  				"plugins", "plugindata", "favorites", "params", "purexmldata",
  				"ratings", "sqldata", "tags", "users", "groups", "keywords",
  				"urlinfo", "trackingconfig", "trackedexternal", "trackedlocal",
  				"resources", "events", "log", "db_conns", "connections",
  				"tmpobjects", "tmpplugindata", "tmpparams", "tmpresources",
  				"systemdata","feeddependencies","pluginresources","pluginresourcealiases","tmppluginresources","tmppluginresourcealiases",
  				"mmms_blacklist", "mmms_cdrelements", "mmms_consumerlimits", "mmms_consumers",
  				"mmms_grouplimits", "mmms_groups", "mmms_offering_data", "mmms_services",
  				"mmms_venders"};

  		for (String tablename : pktablenames) {
  			try {
  				dropPrimaryKeyConstraint(tablename);
  			} catch (Exception ex) {
  				log.warn(ex);
  			}
  		}
  		// In each branch the referenced primary keys, such as objects and plugins, are added
  		// before the foreign keys that point at them. Derby uses unqualified names here, while the
  		// DB2 branch qualifies the altered table with the hub schema.
  		if (ds.isDerby) {
  			//new objects constraints
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isDB2) {
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_cdrelements ADD CONSTRAINT mmms_cdre_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isIDS) {
  			// The IDS branch writes the constraint name after the key definition ("ADD PRIMARY KEY
  			// (...) CONSTRAINT name") rather than before it.
  			sql = "ALTER TABLE objects ADD PRIMARY KEY (objectid) CONSTRAINT objects_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD PRIMARY KEY  (id) CONSTRAINT connections_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD PRIMARY KEY  (id) CONSTRAINT associations_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT associations_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT associations_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD PRIMARY KEY  (id) CONSTRAINT categories_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT categories_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD PRIMARY KEY  (categoryid) CONSTRAINT categorynames_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD PRIMARY KEY  (id) CONSTRAINT comments_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT comments_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD PRIMARY KEY (id) CONSTRAINT acls_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT acls_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD PRIMARY KEY  (objectid) CONSTRAINT objectdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT objectdata_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD PRIMARY KEY  (id) CONSTRAINT sessions_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD PRIMARY KEY  (pluginid) CONSTRAINT plugins_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD PRIMARY KEY  (id) CONSTRAINT plugindata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT plugindata_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plugindata_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD PRIMARY KEY  (id) CONSTRAINT favorites_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT favorites_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD PRIMARY KEY  (id) CONSTRAINT params_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT params_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD PRIMARY KEY  (id) CONSTRAINT purexmldata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD PRIMARY KEY  (id) CONSTRAINT ratings_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT ratings_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD PRIMARY KEY (id) CONSTRAINT sqldata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD PRIMARY KEY  (id) CONSTRAINT tags_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT tags_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD PRIMARY KEY  (username) CONSTRAINT users_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD PRIMARY KEY  (id) CONSTRAINT groups_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD PRIMARY KEY  (id) CONSTRAINT keywords_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT keywords_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD PRIMARY KEY  (id) CONSTRAINT urlinfo_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD PRIMARY KEY  (id) CONSTRAINT trackingconfig_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD PRIMARY KEY (id) CONSTRAINT trackedext_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT trackedext_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD PRIMARY KEY  (id) CONSTRAINT trackedlocal_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT trackedlocal_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD PRIMARY KEY  (id) CONSTRAINT resources_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT resources_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD PRIMARY KEY  (id) CONSTRAINT events_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT events_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD PRIMARY KEY  (id) CONSTRAINT log_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD PRIMARY KEY  (id) CONSTRAINT db_conns_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD PRIMARY KEY  (objectid, editorid) CONSTRAINT tmpobjects_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpplugindata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpparams_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpresources_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD PRIMARY KEY (name) CONSTRAINT systemdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD PRIMARY KEY (objectid0, objectid1) CONSTRAINT feeddep_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT feeddep_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT feedcontrol_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD PRIMARY KEY (id) CONSTRAINT plgrsrc_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plgrsrc_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD PRIMARY KEY (id) CONSTRAINT plgrsrcals_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE CONSTRAINT plgrsrcals_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plgrsrcals_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmpplgrsrc_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmpplgrsrcals_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD PRIMARY KEY (id) CONSTRAINT mmms_blacklist_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD PRIMARY KEY (id) CONSTRAINT mmms_cdre_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD PRIMARY KEY (id) CONSTRAINT mmms_climit_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD PRIMARY KEY (id) CONSTRAINT mmms_consumers_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD PRIMARY KEY (id) CONSTRAINT mmms_dlog_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD PRIMARY KEY (id) CONSTRAINT mmms_formulas_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD PRIMARY KEY (id) CONSTRAINT mmms_glimit_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD PRIMARY KEY (id) CONSTRAINT mmms_groups_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD PRIMARY KEY (id) CONSTRAINT mmms_offdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD PRIMARY KEY (id) CONSTRAINT mmms_services_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD PRIMARY KEY (id) CONSTRAINT mmms_venders_pk";
  			DBHelper.execute(sql);
  		} else if (ds.isMSSQL) {
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// MSSQL does not allow two cascading paths to the same row, so associations_fk1 and
  			// plgrsrcals_fk1 are added here without ON DELETE CASCADE; the plugins_delete trigger
  			// from createNewTables20 removes aliases instead.
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isOracle) {
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isMysql) {
  			// no constraints for mysql
  		}
  	}

	
	
	/**
	 * Writes the product's short version string into the version row, which getFromVersion reads
	 * on the next run and doUpgrade uses to pick the route.
	 */
	private void updateDbVersionToLatest() throws HubException {
		SystemdataTable st = new SystemdataTable();
		ProductInfo pi = ProductInfo.getInstance();
		st.set("version", pi.getShortVersionString());
	}
	
	/**
	 * On Derby the schema becomes the upper-cased database user name; iWidget deployment is set to
	 * "all", the portal settings are cleared and the config is saved under path.
	 */
	private void updateConfigFileTo11() throws HubException {
		DataSrc ds = DataSrcFactory.getDataSource();
		
		if (ds.isDerby) {
			ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
		}
		ConfigFileHelper.setDeployIWidgetPackage("all");
		ConfigFileHelper.setEnablePortalIntegration("");
		ConfigFileHelper.setDefaultPortalURL("");
		ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);		
	}
	
	/**
	 * Reads mmms.config.ini from the config directory under path, sets the two cache properties
	 * and writes the file back. A missing file or any write error is only logged, so the upgrade
	 * continues without the cache settings.
	 */
	private void updateMMMSConfigTo11() {
		String mmmsConfigFile = path + File.separator + HubConstants.CONFIG_DIR + File.separator + "mmms.config.ini";
		PropertiesConfigurator pc = new PropertiesConfigurator();
		try {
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
	
	private void updateWSFeedsTo11() {
		log.info("Web Service Feeds of 1.0 being migrated to 1.1");
		
		// The web service plugin is found by its display name "Web Service".
		String ws_pluginid = (String) new PluginsTable().getPluginByName("Web Service").get("pluginid");
		
		WSDLMigration migrator = new WSDLMigration();
		ObjectTable objTbl = new ObjectTable();
		List<Map<String,String>> ws_feeds = objTbl.getObjectsIdsByPluginId(ws_pluginid);
		// Each feed is migrated in its own transaction; a failure rolls back that feed only, logs
		// it and the loop goes on with the next.
		for (Map<String,String> feed : ws_feeds) {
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
	 * Returns early if the table exists. Otherwise it creates SYSTEMDATA for DB2, Derby, IDS or
	 * MySQL and immediately writes the current product version, so from that moment getFromVersion
	 * reports the product version.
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
	 * Encrypts the default value of every password-type parameter through PBEHelper. Two guards
	 * make repeat calls return early: the TEMPUPGRADE10 marker table, or a "true" flag in
	 * SYSTEMDATA. Objects are found by a distinct query on params, then all parameters of each
	 * object are reloaded and only the password ones rewritten.
	 */
	private void encryptTDIPasswords() throws HubException {
		if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
			return;
		}
		
		if (DBHelper.checkIfTableExists("SYSTEMDATA")) {
			SystemdataTable sdt = new SystemdataTable();
				
			if ("true".equals(sdt.get("upgrade.10to11.tdiPasswordsEncrypted")))						
					return;
		}
		
		DataSrc ds = DataSrcFactory.getDataSource();
		String prefix = (ds.isDerby || ds.isDB2) ? ConfigFileHelper.getHubDbSchema() + "." : "";

		String paramselectsql = "select distinct objectid from " + prefix + "params where parametertype = ?";
		StringParamSQL sql = new StringParamSQL(paramselectsql, "password");
		List<Map<String,String>> objectids = DBHelper.executeQuery(sql);

		for (Map<String,String> map : objectids) {
			String objectid = map.get("objectid");
			
			ParametersTable pt = new ParametersTable();
			List<Map<String,String>> params = pt.getAllParameters(objectid);

			for (Map<String,String> param : params) {
				if ("password".equals(param.get("parametertype"))) {
					String password = param.get("defaultvalue");

					try {
						// A failed encryption is logged for that object and the parameter is left
						// as it was; the loop continues.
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
	 * Rebuilds plugins and four temp tables with new definitions while keeping their rows. Steps:
	 * drop plugindata's foreign keys, create "temp"+name copies, copy rows in, drop the originals,
	 * recreate them, copy rows back, drop the copies, and re-add plugindata's two foreign keys.
	 */
	private void recreatePluginAndTempTables() {
		DataSrc ds = DataSrcFactory.getDataSource();
		
		String prefix = null;
		String shortprefix = null;
		String[] sqls = new String[5];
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
			sqls[0] = "plugins (`pluginid` int(11) NOT NULL, `name` varchar(32) NOT NULL, `dir` varchar(100) NOT NULL, `editor` varchar(32) NOT NULL, " +
					"`generator` varchar(32) NOT NULL, `collection` varchar(32) default NULL, `collectionname` varchar(32) default NULL, `objecttype` varchar(20) default NULL, " + 
					"`description` varchar(255) NOT NULL, `icon16path` varchar(255) NOT NULL, `icon32path` varchar(255) NOT NULL, `icon64path` varchar(255) NOT NULL, " + 
					"`creatorid` varchar(100) default \"\", `category` varchar(32) NOT NULL, `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " + 
					"PRIMARY KEY  (`pluginid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[1] = "tmpobjects ( `objectid` int(20) NOT NULL, `creatorid` varchar(100) default \"\", `startedit` int(20) default 0, " +
					"PRIMARY KEY  (`objectid`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[2] = "tmpplugindata ( `id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `pluginid` int(20) NOT NULL, `name` varchar(100) NOT NULL, " +
					"`value` mediumtext default NULL, `creatorid` varchar(100) default \"\", `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " +
					"PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[3] = "tmpparams (`id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `parametername` varchar(100) NOT NULL, `parametertype` varchar(20) default NULL, " +
					"`defaultvalue` text default NULL, `creatorid` varchar(100) default \"\", `timestamp` int(20) default 0, `version` varchar(20) default \"1.0\", " +
					"`helptext` varchar(256) default \"\", `prompt` varchar(256) default \"\", `parameterorder` int(20) default 0, `optional` char, " +
					"`displayname` varchar(256) default \"\", PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";
			sqls[4] = "tmpresources ( `id` int(20) NOT NULL, `objectid` int(20) NOT NULL, `content` longblob NOT NULL, `mimetype` varchar(30) NOT NULL, " +
					"`filename` varchar(60) NOT NULL, `timestamp` int(20) default 0, PRIMARY KEY  (`id`)) ENGINE=MyISAM DEFAULT CHARSET=utf8";			
		}
		
		// Need to drop the contraints for plugindata
		if (isDebug) log.debug("Dropping constraints from plugindata");
		
		PlainSQL constraintsql = null;
		String dropsql = null;
		// Each vendor looks up plugindata's foreign-key names in its own catalog, and the result
		// column name differs, so the loop below branches the same way when reading it.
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
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints " +
					"where constraint_type='FOREIGN KEY' and table_schema='" + ConfigFileHelper.getHubDbSchema() + "' and table_name='PLUGINDATA'"); 
			dropsql = "alter table plugindata drop foreign key "; 
		}
			
			List<Map<String,String>> result = DBHelper.executeQuery(constraintsql);
			for (Map<String,String> map : result) {
				String cname = null;
				if (ds.isDerby) {
					cname = map.get("constraintname");
				} else if (ds.isDB2) {
					cname = map.get("constname");
				} else if (ds.isIDS) {
					cname = map.get("constrname");
				} else if (ds.isMysql) {
					cname = map.get("constraint_name");
				}
				
				PlainSQL drop = new PlainSQL(dropsql + cname);
				DBHelper.execute(drop);
			}
		
		if (isDebug) log.debug("Creating temp tables");
		
		// Create the temp tables
		for (String sql : sqls) {
			// With a DB2 schema HUB, entry 0 becomes "CREATE TABLE HUB.tempplugins (...)", giving
			// a copy with the new column layout.
			PlainSQL temptable = new PlainSQL(prefix + "temp" + sql);
			DBHelper.execute(temptable);
		}
		
		if (isDebug) log.debug("Moving data to temp tables");
		
		// Copy data to the temp tables
		for (String table : tables) {
			// INSERT ... SELECT * maps columns by position, so each new definition must list its
			// columns in the same order as the existing table.
			PlainSQL movetotemp = new PlainSQL("INSERT INTO " + shortprefix + "temp" + table + " select * from " + shortprefix + table); 
			DBHelper.execute(movetotemp);
		}
		
		if (isDebug) log.debug("Dropping old tables");
		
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
		PlainSQL addobjectc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS ? "CONSTRAINT" : "") + " FOREIGN KEY (objectid) REFERENCES " + shortprefix + "objects(objectid) ON DELETE CASCADE");
		PlainSQL addpluginc = new PlainSQL(alterprefix + "plugindata ADD " + (ds.isIDS ? "CONSTRAINT" : "") + " FOREIGN KEY (pluginid) REFERENCES " + shortprefix + "plugins(pluginid) ON DELETE CASCADE");
		DBHelper.execute(addobjectc);
		DBHelper.execute(addpluginc);
	}
	
	private void updateiWidgets() throws HubException {
		PluginsTable pluginsTable = new PluginsTable();
		ObjectTable objectTable = new ObjectTable();
		PlugindataTable plugindataTable = new PlugindataTable();

		// id of the old iWidgets plugin
		String pluginId = (String) pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgets").get("pluginid");

		// 1 install the plugins
		Map<String,String> installErrors = new HashMap<String,String>();
		// Installing comes first because the new plugin IDs are looked up below. An exception
		// stops the upgrade, while installErrors is not checked.
		try {
			DataInitHelper.installPluginsStandalone(ConfigFileHelper.getApplicationPath(), installErrors);
		} catch (Exception e) {
			e.printStackTrace();
			throw new HubException(e);
		}
		// 2 change over the iwidgets
		
		// these are the known iwidgets plugin IDs
		String widgetURLPluginId = (String) pluginsTable.getPluginByDir("com.ibm.mashuphub.plugin.iwidgeturl").get("pluginid");
		// The new plugins are found by their directory names, and their object types are read so
		// each moved object gets the type matching its new plugin.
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
			if (definitionUrl != null && !"".equals(definitionUrl)) {
				updatedPluginId = widgetURLPluginId;
				updateObjectType = widgetURLObjectType;
			} else {
				updatedPluginId = widgetPackagePluginId;
				updateObjectType = widgetPackageObjectType;
			}
			// Builds "update <objects table> set pluginid = ?, objecttype = ? where objectid = ?",
			// with the plugin and object ids bound as integers and the type as a string.
			CompositeSQL sql = new CompositeSQL();
			// update the object
			sql.add("update "); sql.add(objectTable.getFullTableName());
			sql.add(" set ");
			sql.add("pluginid"); sql.add(new IntParamSQL(" = ?",updatedPluginId)); sql.add(", ");
			sql.add("objecttype"); sql.add(new StringParamSQL(" = ?",updateObjectType));
			sql.add(" where ");
			sql.add(new IntParamSQL("objectid = ?",objectId));

			// The object's plugindata rows are then moved to the same new plugin id so they stay
			// consistent with the object row.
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


  

	
	/**
	 * Helper method to build feedcontrol table definition in the db.  
	 */
	private void createFeedcontrolTable() {
		
		// Creates FEEDCONTROL with a cascading foreign key to objects and no primary key, only
		// when it does not exist yet; a table still missing after the create is reported as a
		// warning.
		DataSrc ds = DataSrcFactory.getDataSource();
		String fctSql = null;
		
		if (ds.isDerby || ds.isDB2) {
			fctSql = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".feedcontrol"
	      + " (objectid INTEGER NOT NULL"
    	  + ", ratelimit INTEGER NOT NULL"
        + ", FOREIGN KEY (objectid) REFERENCES " + ConfigFileHelper.getHubDbSchema() + ".objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isIDS) {
			fctSql = "CREATE TABLE feedcontrol"
            + " (objectid INTEGER NOT NULL"
            + ", ratelimit INTEGER NOT NULL"
            + ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isMSSQL) {
			fctSql = "CREATE TABLE feedcontrol"
				+ " (objectid int NOT NULL"
				+ ", ratelimit int NOT NULL"
				+ ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isOracle) {
			fctSql = "CREATE TABLE feedcontrol"
				+ " (objectid NUMBER(20) NOT NULL"
				+ ", ratelimit NUMBER(20) NOT NULL"
				+ ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isMysql) {
			fctSql = "CREATE TABLE `feedcontrol`"
        + " (`objectid` int(20) NOT NULL"
        + ", `ratelimit` int(20) NOT NULL"
        + ", FOREIGN KEY (`objectid`) REFERENCES objects(`objectid`) ON DELETE CASCADE) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
		}
    
    if (!DBHelper.checkIfTableExists("FEEDCONTROL")) {
    	DBHelper.execute(fctSql);
    	if (!DBHelper.checkIfTableExists("FEEDCONTROL")) {
				log.warn("FEEDCONTROL table was not created, run mashuphub-schema-update-1101.sql script");
    	}
    }
  }
  
	/**
	 * Helper method to move HTTP proxy properties in the configuration file into the system data table and 
	 * replace any remaining old settings in the system data table.  
	 * @throws HubException 
	 */
	private void moveProxySettingsToCatalog() throws HubException {

    // Copies the proxy settings from the config file into SYSTEMDATA in one transaction, then
    // removes them from the file. The file is changed only after the commit, so a failed write
    // leaves the proxy settings in the config file.
    SystemdataTable sysData = new SystemdataTable();
    DBHelper.getCurrentConnection();
    DBHelper.beginTransaction();

    try {

      sysData.set("admin.proxySet", String.valueOf(ConfigFileHelper.isProxySet()));
      sysData.set("admin.proxyHost", ConfigFileHelper.getProxyHost());
      sysData.set("admin.proxyPort", String.valueOf(ConfigFileHelper.getProxyPort()));
      sysData.set("admin.proxyUser", ConfigFileHelper.getProxyUser());
      
      String proxyPwd = ConfigFileHelper.getProxyPassword();
      // An empty or null password is stored as "". Otherwise the PBEHelper-encrypted bytes are
      // stored with the MIME Base64 encoder, which breaks output longer than 76 characters with
      // CRLF.
      sysData.set("admin.proxyPwd", (proxyPwd==null || proxyPwd.length() == 0) ? "" : Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(proxyPwd.getBytes())));	        
      
      // Populate default value for the exclude list proxy but user needs to add any additional host that needs to be excluded.
      sysData.set("admin.noProxyFor", "localhost, 127.0.0.1");

      // The shared current connection is closed both after the commit and after a rollback.
      DBHelper.endTransaction();
      DBHelper.closeCurrentConnection();
    } catch (HubException e) {
      DBHelper.rollbackTransaction();
      DBHelper.closeCurrentConnection();
      throw e;
    }	
    
    // Remove the proxy settings from the configuration file
    ConfigFileHelper.removePropertyForUpgrade("http.proxySet");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyHost");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyPort");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyUser");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyPassword");
    
    // Saves to the file under path, so path must already be set.
    ConfigFileHelper.saveConfigFile(path + File.separator + HubConstants.CONFIG_FILE);
	}
	
	private int[] getFromVersion() {
    String fromVersion = null;
    if (DBHelper.checkIfTableExists("systemdata")) {
      SystemdataTable st = new SystemdataTable();
      fromVersion = st.get("version");
    } else {
      fromVersion = "1.0";
    }
    String[] vNums = fromVersion.split("\\.");
    int[] result = new int[vNums.length];
    for (int i=0; i < result.length; i++) {
      result[i] = Integer.parseInt(vNums[i]);
    }
    return result;
	}
	
	/**
	 * Compares the first two stored parts with the product version; stored 1.1 against a 1.1
	 * product is true. Only upgrade10to11 calls it.
	 */
	private boolean currentVersion() {
    ProductInfo pi = ProductInfo.getInstance();
    int[] fromVersion = getFromVersion();
    if (fromVersion[0] >= pi.getMajorVersion() && fromVersion[1] >= pi.getMinorVersion()) return true;
    return false;
	 }
  
  /**
   * Sets a system property only when '=' appears after the first character. "Hub11SslPort=9443"
   * sets Hub11SslPort to 9443, "a=b=c" sets a to "b=c" because the split is at the first '=', and
   * "=x" or "" is ignored.
   */
  private static void processProperty(String arg) {
    if (arg.indexOf('=') > 0) {
      String key = arg.substring(0, arg.indexOf('='));
      String value = arg.substring(arg.indexOf('=') + 1, arg.length());
      System.setProperty(key, value);
    }
  }
	
	/**
	 * Builds one ADD COLUMN statement for the current vendor. For MSSQL, ("users", "creationtime",
	 * "int", "DEFAULT 0") gives "ALTER TABLE users ADD creationtime int DEFAULT 0"; Oracle wraps
	 * the column in parentheses, Derby and DB2 qualify with the schema, MySQL uses backticks. An
	 * empty constraint leaves a trailing space.
	 */
	private String getAddColumnSQL( String tableName, String columnName, String columnDef, String constraintDef ) {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		
		if (ds.isDerby || ds.isDB2) {
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" ADD "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" ADD ("+columnName+" "+columnDef+" "+constraintDef+")";
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` ADD COLUMN `"+columnName+"` "+columnDef+" "+constraintDef;
		}
		
		return sql;
	}
	
	/**
	 * Builds a DROP COLUMN statement; IDS, MSSQL and Oracle share the same text, Derby and DB2 add
	 * the schema, and MySQL adds backticks.
	 */
	private String getDropColumnSQL( String tableName, String columnName ) {
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		
		if (ds.isDerby || ds.isDB2) {
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" DROP COLUMN "+columnName;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` DROP COLUMN `"+columnName+"`";
		}
		
		return sql;
	}
	
	/**
	 * Joins the columns with commas inside "( " and " )"; with DB2 schema HUB, ("I", "T",
	 * {"A","B"}) gives "CREATE INDEX HUB.I ON HUB.T( A,B )". MySQL backticks the index, table and
	 * each column name.
	 */
	private String getCreateIndexSQL( String indexName, String tableName, String [] columns ) {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		StringBuilder sql = new StringBuilder("CREATE INDEX ");
		if (ds.isDerby || ds.isDB2) {
			sql.append(ConfigFileHelper.getHubDbSchema()).append(".").append(indexName).append(" ON ").append(ConfigFileHelper.getHubDbSchema()).append(".").append(tableName); 
		} else if (ds.isMysql) {
			sql.append("`").append(indexName).append("`").append(" ON ").append("`").append(tableName).append("`");
		} else {
			sql.append(indexName).append(" ON ").append(tableName);
		}
		
		sql.append("( ");
		for (int i=0; i < columns.length; i++) {
			String column = columns[i];
			if (ds.isMysql) {
				sql.append("`").append(column).append("`");
			} else {
				sql.append(column);
			}
			
			if (i < columns.length - 1) {
				sql.append(",");
			}
		}
		
		sql.append(" )");
		
		return sql.toString();
	}

	
	/**
	 * A null constraint becomes "". On Oracle, ("plugins", "editor", "VARCHAR(255)", "NOT NULL")
	 * gives "ALTER TABLE plugins MODIFY (editor VARCHAR(255) NOT NULL)". Derby and DB2 use SET
	 * DATA TYPE and leave the constraint out entirely.
	 */
	private String getAlterColumnSQL( String tableName, String columnName, String columnDef, String constraintDef ) {
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		if (constraintDef == null) {
			constraintDef = "";
		}
		
		if (ds.isDerby || ds.isDB2) {
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" ALTER COLUMN "+columnName+" SET DATA TYPE "+columnDef;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" MODIFY "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" ALTER COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" MODIFY ("+columnName+" "+columnDef+" "+constraintDef+")";
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` MODIFY `"+columnName+"` "+columnDef+" "+constraintDef;
		}
		
		return sql;
	}
	
	/**
	 * Looks up the table's foreign-key constraint names in the vendor's catalog and drops each one
	 * in turn. Derby, DB2 and Oracle upper-case the table name because their catalogs store
	 * unquoted names in upper case; IDS, MSSQL and MySQL use the name as given.
	 */
	private void dropForeignKeyConstraints( String tableName ) throws HubException {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		PlainSQL constraintsql = null;
		String dropsql = null;
		
		String tname = tableName;
		if (ds.isDerby) {
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constraintname from sys.sysconstraints where tableid = (select tableid from sys.systables where tablename='"+tname+"') and type = 'F'");
			dropsql = "ALTER TABLE " + tname+" DROP FOREIGN KEY ";
		} else if (ds.isDB2) {
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constname from syscat.tabconst where tabschema='"+ConfigFileHelper.getHubDbSchema()+"' and tabname='"+tname+"' and type='F'");
			dropsql = "ALTER TABLE " + ConfigFileHelper.getHubDbSchema()+"."+tname+" DROP FOREIGN KEY ";
		} else if (ds.isIDS) {
			constraintsql = new PlainSQL("SELECT constrname FROM sysconstraints WHERE tabid = (SELECT tabid FROM systables WHERE tabname = '"+tname+"') and constrtype='R'");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
		} else if (ds.isMSSQL) {
			
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints where (information_schema.table_constraints.constraint_type='FOREIGN KEY') and (information_schema.table_constraints.table_name='"+tname+"')");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
			
		} else if (ds.isOracle) {
			
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constraint_name from all_constraints where table_name='"+tname+"' and constraint_type='R'");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
		} else if (ds.isMysql) {
			
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints where constraint_type='FOREIGN KEY' and table_schema='"+ConfigFileHelper.getHubDbSchema()+"' and table_name='"+tname+"'");
			dropsql = "ALTER TABLE " + tname+" DROP FOREIGN KEY ";
			
		}
		
		List<Map<String, String>> result = DBHelper.executeQuery(constraintsql);
		for (Map<String, String> map : result) {
			
			String cname = null;
			if (ds.isDerby) {
				// Derby names its own constraints like SQL0000000081-a8604102-..., which needs quotes
				cname = "\"" + map.get("constraintname") + "\"";
			} else if (ds.isDB2) {
				cname = map.get("constname");
			} else if (ds.isIDS) {
				cname = map.get("constrname");
			} else if (ds.isMysql) {
				cname = map.get("constraint_name");
			} else if (ds.isMSSQL) {
				cname = map.get("constraint_name");
			} else if (ds.isOracle) {
				cname = map.get("constraint_name");
			}
			
			String dsql = dropsql+cname;
			if (isDebug)log.debug("Dropping foreign key constraint "+cname);
			
			PlainSQL drop = new PlainSQL(dsql);
			DBHelper.execute(drop);
		}
	}
	
	/**
	 * Drops the table's primary key. Derby, DB2, IDS and Oracle use DROP PRIMARY KEY; MSSQL first
	 * looks up the constraint name, because its DROP CONSTRAINT needs the name.
	 * renameConstraints20 drops the foreign keys before calling this, so no key that the primary
	 * key backs is still in place.
	 */
	private void dropPrimaryKeyConstraint( String tableName ) throws HubException {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		PlainSQL constraintsql = null;
		String dropsql = null;
		
		String tname = tableName;
		if (ds.isDerby) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isDB2) {
			dropsql = "ALTER TABLE " + ConfigFileHelper.getHubDbSchema()+"."+tname+" DROP PRIMARY KEY ";
		} else if (ds.isIDS) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isMSSQL) {
			
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints where (information_schema.table_constraints.constraint_type='PRIMARY KEY') and (information_schema.table_constraints.table_name='"+tname+"')");
			List<Map<String, String>> result = DBHelper.executeQuery(constraintsql);
			for (Map<String, String> map : result) {
				String cname = map.get("constraint_name");
				dropsql =  "ALTER TABLE " + tname+" DROP CONSTRAINT "+cname;
			}
			
		} else if (ds.isOracle) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isMysql) {
		}
		
		if (isDebug)log.debug("Dropping primary constraint on table "+tableName);
		
		PlainSQL drop = new PlainSQL(dropsql);
		DBHelper.execute(drop);
	}
	
  /**
   * Common method to recompile all the mashup's plans during an upgrade.
   *
   * @return errorList  List of objectids of mashups that encountered compilation error.. 
   *                    Empty if nothing went wrong.
   * 
   * @throws Exception 
   */
  private List<String> collectFeedDependencies(int oldHttpPort, int oldSslPort) throws Exception {

    if (isDebug) log.debug("collectFeedDependencies entered, oldHttpPort="+oldHttpPort+", oldSslPort="+oldSslPort);

    List<String> errorList = new ArrayList<String>();
    List<Map<String, String>> rows = null;

    PlugindataTable pluginDataTable = new PlugindataTable();
    // Rows whose plugin id is "10" and whose attribute name is "mashup"; each gives one object id
    // to recompile.
    rows = pluginDataTable.getAllObjectsByPluginIdAndName("10", "mashup");
    
    URL oldBaseUrl = null;
    
    try {

      URL currentBaseUrl = new URL(ConfigFileHelper.getBaseURL());
      // The old base URL is the current one with its port text replaced by the old SSL port; for a
      // base URL on port 9444 and oldSslPort 9443, every "9444" in the string becomes "9443". When
      // the URL has no explicit port getPort returns -1, so the string changes only if it contains
      // "-1".
      oldBaseUrl = new URL(ConfigFileHelper.getBaseURL().replace(Integer.toString(currentBaseUrl.getPort()), Integer.toString(oldSslPort)));

      if (isDebug) {
        log.debug("currentBaseUrl=" + currentBaseUrl.toString());
        log.debug("oldBaseUrl=" + oldBaseUrl.toString());
      }

    } catch (MalformedURLException e) {
      log.error("URL is malformed.  Failed to create old base url", e);
      throw e;
    } catch (Exception e) {
      log.error("Failed to create old base url", e);
      throw e;
    }
    
    // Temporarily switch ConfigFileHelper to the old ports
    int currenth = ConfigFileHelper.getHttpPort();
    int currents = ConfigFileHelper.getSslPort();
    ConfigFileHelper.setHttpPort(oldHttpPort);
    ConfigFileHelper.setSslPort(oldSslPort);

    if (rows != null) {

      Iterator iter = rows.iterator();

      while (iter != null && iter.hasNext()) {

        Map<String, String> curMap = (Map<String, String>) iter.next();
        String objectId = curMap.get("objectid");

        // Both lookups are needed: the Entry builds the MashupObject and the IEntry supplies its
        // plugin id. A null from either adds the id to errorList and skips the object.
        Entry mashupEntry = PluginHelper.getEntryByID(objectId);
        
        if (mashupEntry == null) {
          log.error("Unable to retrieve entry with objectid=" + objectId);
          errorList.add(objectId);
          continue;
        }

        IEntry mashupIEntry = PluginHelper.getEntryById(objectId);			

        if (mashupIEntry == null) {
          log.error("Unable to retrieve ientry with objectid=" + objectId);
          errorList.add(objectId);
          continue;
        }

        String pluginId = mashupIEntry.getPluginId();

        RequestData rdata = new RequestData();
        rdata.setBaseUrl(oldBaseUrl.toString());

        // Instantiate mashup object
        MashupObject mo = null;

        try {

          // A construction failure adds the id and leaves mo null, so the recompile block below
          // does nothing for this object and the id is not added again.
          mo = new MashupObject(mashupEntry, pluginId, rdata);
        } catch (Exception e) {
          log.error("Error instantiating MashupObject, could not recompile plan for mashup id=" + objectId, e);
          errorList.add(objectId);
        }

        try {

          MashupWorkUnit plan;

          if (mo != null) {

            // A plan with both a fatal and a non-fatal error adds the same object id twice, so
            // errorList can hold duplicates.
            plan = mo.recompileAndStorePlan();

            if (plan != null) {

              if (plan.hasFatalError()) {
                log.warn("MashupWorkUnit has fatal error after plan recompilation for objectid=" + objectId, plan.getFatalError());
                errorList.add(objectId);
              }              

              if (plan.hasNonFatalError()) {
                log.warn("MashupWorkUnit has non-fatal error(s) after plan recompilation for objectid=" + objectId);
                errorList.add(objectId);
              }
              
            } else {
              if (isDebug) log.debug("MashupWorkUnit is null for objectid=" + objectId);
              errorList.add(objectId);
            }
          }
        } catch (MashupException e) {
          log.error("Could not recompile plan for objectid=" + objectId, e);
          errorList.add(objectId);
        } catch (Exception e) {
          log.error("Unexpected exception occur while attempting mashup plan recompilation for objectid=" + objectId, e);
          errorList.add(objectId);
        }
      }

    } else {
      if (isDebug) log.debug("collectFeedDependencies:  rows is null");
    }

    // Change back to current port
    ConfigFileHelper.setHttpPort(currenth);
    ConfigFileHelper.setSslPort(currents);
    
    if (isDebug) log.debug("collectFeedDependencies completes");
    
    return errorList;
  }
}
