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
import com.ibm.mmms.data.Config;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeHelper {

  /**
   * isDebug is read once when the class loads, so later changes to the log level are not seen.
   */
  private static final Log log = LogFactory.getLog(UpgradeHelper.class);
  private static boolean isDebug = log.isDebugEnabled();

  static final String MASHUP_PLUGIN_ID = "10";

  private static final String MIMETYPE_ATOM = "application/atom+xml";
  private static final String MIMETYPE_XML = "application/xml";
  private static final String MIMETYPE_OCTET_STREAM = "application/octet-stream";

  /**
   * Keys are plugin ids as strings. Ids that are not listed map to no default, and their objects
   * are left unchanged.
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
   * Leading and trailing spaces are removed before lookup, so " 4 " finds the same entry as "4". A
   * null or unknown id returns null.
   */
  static String getDefaultMimeType(String pluginId) {
    //key should be pluginId in String
    if (pluginId == null) {
      return null;
    }
    pluginId = pluginId.trim();
    return DEFAULT_MIMETYPE_MAP.get(pluginId);
  }

  private static String path;

  private final NLSMessages i18n = new NLSMessages("com.ibm.mashuphub.helper.nls.upgrade");


  /**
   * args[0] is the application path. args[1] is used as the upgrade method name only if it has no
   * '=' in it.
   */
  public static void main(String[] args) {
    UpgradeHelper uh = new UpgradeHelper();
    path = args[0];
    String method = null;
    if (args.length > 1 && args[1].indexOf('=') < 0) // if args[1] is not in key=value pattern,
                                                     // then treat it as upgrade method
    {
      method = args[1];
    }

    // Arguments go to processProperty only when there are three or more. args[0] is blanked first
    // so the path is not passed on as a property.
    if (args.length > 2) {
      args[0] = "";
      for (String arg : args) {
        processProperty(arg);
      }
    }

    // A failure to load the configuration is only logged. The upgrade still goes on.
    try {
      File configTemplate = new File(path + File.separator + HubConstants.CONFIG_FILE);
      FileInputStream fis = new FileInputStream(configTemplate);
      ConfigFileHelper.loadConfigFile(fis);
      Config.init(path);
    } catch (Exception e) {
      log.error(e);
    }
    // This sets a default only, so a value already given on the command line is kept.
    if (System.getProperty("was.or.eclipse.install") == null) {
      System.setProperty("was.or.eclipse.install", "WAS");
    }
    DBHelper.getCurrentConnection();

    uh.doUpgrade(method);
    DBHelper.close();

  }

  /**
   * Builds the method name from the version digits. For example, stored version 1.1 and product
   * 2.0 give "upgrade11to20", and the argument "11to20ByCopy" gives "upgrade11to20ByCopy".
   * getMethod finds only public methods with no parameters, so every upgrade step must be declared
   * that way.
   */
  private boolean doUpgrade(String method) {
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

    // Any failure, including an exception thrown inside the invoked method, is logged and reported
    // as false. main ignores this result.
    try {
      // Get the Class object for this class
      Class c = Class.forName("com.ibm.mashuphub.helper.UpgradeHelper");

      // Get the method from the class
      Method m = c.getMethod(upgradeMethod);
      // invoke the method
      m.invoke(this);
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
    if (currentVersion()) {
      return;
    }

    updateConfigFileTo11();
    updateMMMSConfigTo11();
    encryptTDIPasswords();
    updateiWidgets();
    updateWSFeedsTo11();

    DataSrc ds = DataSrcFactory.getDataSource();
    SystemdataTable sdt = new SystemdataTable();

    // If SYSTEMDATA already exists, the schema changes are treated as done. Only the version row,
    // the temp table and the flag are updated here.
    if (DBHelper.checkIfTableExists("SYSTEMDATA")) {
      DBHelper.execute("update "
          + ((ds.isDB2 | ds.isDerby) ? ConfigFileHelper.getHubDbSchema() : "")
          + "SYSTEMDATA SET VALUE='1.1' WHERE NAME='version'");
      if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
        DBHelper.execute("DROP TABLE "
            + ((ds.isDB2 || ds.isDerby) ? ConfigFileHelper.getHubDbSchema() : "") + "TEMPUPGRADE10");
      }
      sdt.set("upgrade.10to11.tdiPasswordsEncrypted", "true");
      return;
    }

    // A schema failure does not stop the rest. The temp table is still dropped and the flag is
    // still set below.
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

    if (DBHelper.checkIfTableExists("TEMPUPGRADE10")) {
      DBHelper.execute("DROP TABLE "
          + ((ds.isDB2 || ds.isDerby) ? ConfigFileHelper.getHubDbSchema() : "") + "TEMPUPGRADE10");
    }

    sdt.set("upgrade.10to11.tdiPasswordsEncrypted", "true");
  }

  public void upgrade1100to1101() throws HubException {
    DataSrc ds = DataSrcFactory.getDataSource();
    // For Derby, the schema name becomes the database user name in upper case.
    if (ds.isDerby) {
      ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
    }
    // The FCM settings are cleared before the config is saved to the application path.
    ConfigFileHelper.setFCMHost("");
    ConfigFileHelper.setFCMPort(0);
    ConfigFileHelper.setFCMSslPort(0);
    ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);
    SystemdataTable sdt = new SystemdataTable();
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
    log.warn("Database has been upgraded to current version.");
  }

  /**
   * Each step in this chain depends on the one before it, so the order must stay the same.
   */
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
    // The version string is updated last. If any earlier step throws, the stored version is left
    // as it was.
    updateConfigFileTo20();
    recreateTempTables20();
    createNewTables20();
    dropColumnsToObjectsTable20();
    alterColumnsForResourcesTable20();
    alterColumnsForPluginsTable20();
    addColumnsToUsersTable20();
    addColumnsToPluginsTable20();
    addColumnsToObjectsTable20();
    addColumnsToConnectionsTables20();
    mergeAndDropConnectionUseTables20();
    addIndexesFor20();
    renameConstraints20();
    updatePlugins20();
    loadBuiltInAnnotatorsInfo();
    moveProxySettingsToCatalog();
    TrackingHelper.updateTo20();

    FeedMashupMigrator mashupMigrator = new FeedMashupMigrator(i18n);
    mashupMigrator.migrateMashups20(getFromVersion(), "0");

    updateDbVersionToLatest();
  }

  /**
   * The old database settings are read from system properties. Unset ones are passed on as null.
   */
  public void upgrade11to20ByCopy() throws Exception {
    upgrade11to20ByCopy(System.getProperty("Hub11Dbtype"), System.getProperty("Hub11Schema"),
        System.getProperty("Hub11HttpPort"), System.getProperty("Hub11SslPort"),
        System.getProperty("Hub11DbUsername"), System.getProperty("Hub11MigUsername"));
  }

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
    // An empty or missing port falls back to the current configured port. A port that is not a
    // number aborts the upgrade.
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
    // For Oracle with no schema given, the migration user name is used as the schema.
    if ("".equals(schema) && dbtype.equals("Oracle")) {
      schema = miguser;
    }
    System.setProperty("was.or.eclipse.install", "WAS");

    log.debug("dbtype: " + dbtype + " schema: " + schema + " oldhport: " + oldhport + " oldsport: "
        + oldsport);

    // 4. Initialize DSs
    DataSrc newds = DataSrcFactory.getDataSource();
    DataSrc oldds = new WASDataSrc("hubdb_1.1", dbtype, "", "", "", "", "", schema, "");

    // This check has to come after oldds is built, because the isDB2 and isDerby flags come from
    // it.
    if ((oldds.isDB2 || oldds.isDerby) && schema.equals("")) {
      msg =
          "Upgrade aborted, MashupHub 1.1 database is DB2 or Derby and schema name not set in config.properties.";
      log.error(msg);
      throw new IllegalStateException(msg);
    }

    // 5. Do the data copying.

    // Migrate Hub data
    try {
      // A failure while copying data aborts the upgrade and is rethrown. The steps that follow
      // only log their failures and carry on.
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
    FeedControlHelper.configFeedUrls(ConfigFileHelper.getHostNameFromBaseUrl(),
        Integer.valueOf(ConfigFileHelper.getSslPort()).toString());

    //update feed dependency
    try {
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
    // File.delete returns false when it fails, and that result is not checked here. The catch only
    // covers exceptions that delete throws.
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
    rectifyMimeTypeFor2001();
    updateDbVersionToLatest();
  }

  /**
   * Only objects whose mimetype is application/xml (in any case) and whose plugin has a default
   * are updated. A failed update is logged and the loop moves on to the next object.
   */
  private static void rectifyMimeTypeFor2001() {
    //set default mimetype for objects stored as application/xml
    ObjectTable objectTable = new ObjectTable();
    List<Map<String, String>> entries = objectTable.getAllObjects();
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
    log.warn("Database already upgraded to current version.");
  }

  private void updateConfigFileTo20() throws HubException {
    DataSrc ds = DataSrcFactory.getDataSource();
    if (ds.isDerby) {
      ConfigFileHelper.setHubDbSchema(ConfigFileHelper.getHubDbUsername().toUpperCase());
    }
    ConfigFileHelper.saveConfig(path + File.separator + HubConstants.CONFIG_FILE);
  }

}
