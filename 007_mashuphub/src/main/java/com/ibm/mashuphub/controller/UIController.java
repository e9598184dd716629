package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that prepares config, feed control, plugins and database state at startup, and names the
 * action segments used under the "hub" path.
 */
public class UIController extends MashupHubServlet {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * Keep this value unchanged unless serialized forms are meant to become incompatible.
     */
    public static final long serialVersionUID = 105L;

    public static final String NAME = "hub";

    private static final String ADMIN_BASED_ACTIONS = "admin";

    /**
     * Top-Level AJAX API
     */
    public static final String SHOW = "show"; // hub/show/{entry id}
    public static final String INDEX = "index"; // hub/index
    public static final String HOME = "home"; // hub/home/{username}

    public static final String DETAILS = "details"; // hub/details/{entry id}
    public static final String DOC = "doc"; // hub/doc/{entry id}
    public static final String UPDATE = "update"; // hub/update/{entry id}

    public static final String EDITOR = "editor";

    public static final String TAGS = "tags";
    public static final String CATEGORIES = "categories";

    public static final String COMMENTS = "comments";
    public static final String RATINGS = "ratings";

    public static final String I18N = "i18n";

    public static final String SEARCH_USERS = "searchusers";
    public static final String SEARCH_GROUPS = "searchgroups";

    public static final String ACL = "acl";
    public static final String ADMIN = "adminlist";
    public static final String BANNED = "bannedlist";

    public static final String CURRENT_USER = "currentuser";

    public static final String PALETTE_URL = "paletteurl";
    public static final String PING_SESSION = "pingSession";

    public static final String SEARCH_TYPES = "searchtypes";
    public static final String LOGIN_URL = "loginURL";

    public static final String CATEGORIES_LIST = "categorieslist";
    public static final String ASSOCIATIONS_LIST = "associationslist";
    public static final String ASSOCIATIONS_IDS_LIST = "associationsidslist";
    public static final String PLUGIN_ID_BY_NAME = "pluginidbyname";

    // AJAX API for admin tools
    public static final String EDITOR_LOGIN = "login";
    public static final String EDITOR_CREATE = "create";
    /**
     * Same value as UPDATE and EDITOR_UPDATE_FEED_POLICY_FILTER, and EDITOR_CATEGORIES equals
     * CATEGORIES, so these actions cannot be told apart by the string alone.
     */
    public static final String EDITOR_UPDATE = UPDATE;
    public static final String EDITOR_PROFILE = "profile";
    public static final String EDITOR_PERMISSIONS = "adminpermissions";
    public static final String EDITOR_ADD_ANNOTATORS = "adminaddannotators";
    public static final String EDITOR_TABLES = "admintables";
    public static final String EDITOR_OBJECTS = "adminobjects";
    public static final String EDITOR_OBJECTS_DEPENDENCY = "adminobjectsdependency";
    public static final String EDITOR_USERS = "adminusers";
    public static final String EDITOR_REPORTS = "adminreports";
    public static final String EDITOR_CATEGORY = "admincategory";
    public static final String EDITOR_TRACKING = "admintracking";
    public static final String EDITOR_TRACKING_CONFIG = "admintrackeddataconfig";
    public static final String EDITOR_TRACKED = "admintrackeddata";
    public static final String EDITOR_TRACKING_AUTO_CLEAR = "trackingautomaintenance";
    public static final String EDITOR_TDI = "admintdi";

    public static final String EDITOR_FEED_POLICY_FILTER = "policyfilter";
    public static final String EDITOR_FEED_POLICY_STATS = "policystatistics";
    public static final String EDITOR_FEED_POLICY_STATUS = "policystatus";
    public static final String EDITOR_FEED_POLICY_STATUS_EDIT = "editpolicystatus";
    public static final String EDITOR_ADD_FEED_POLICY_FILTER = "add";
    public static final String EDITOR_UPDATE_FEED_POLICY_FILTER = "update";
    public static final String EDITOR_DELETE_FEED_POLICY_FILTER = "delete";

     public static final String EDITOR_FEED_IP_ADDRESS_FILTER = "ipfilter";
    public static final String EDITOR_ADD_IP_ADDRESS_FILTER = "addip";
    public static final String EDITOR_UPDATE_IP_ADDRESS_FILTER = "updateip";
    public static final String EDITOR_DELETE_IP_ADDRESS_FILTER = "deleteip";

    public static final String EDITOR_FEED_ATTACK_PROTECTION = "feedattack";
    public static final String EDITOR_FEED_ATTACK_PROTECTION_ENABLED = "feedprotected";
    public static final String EDITOR_SERVICE_MONITOR = "servicemonitor";

    public static final String EDITOR_MIGRATE = "adminmigratedb";

    public static final String EDITOR_CATEGORIES = "categories";
    public static final String EDITOR_PROXY = "adminproxy";

    public static final String EDITOR_DOCUMENTATION = "documentation";
    public static final String EDITOR_RELATED = "related";
    public static final String EDITOR_REPORT = "report";

    //Plugin config
    public static final String EDITOR_CONFIG = "adminconfig";

    public static final String UI_INIT = "uiinit";

    public static final String PERMALINK = "permalink";

    //Plugin types
    public static final String PLUGINTYPES_ENTERPRISE = "plugintypes.enterprise";
    public static final String PLUGINTYPES_DEPARTMENTAL = "plugintypes.departmental";
    public static final String PLUGINTYPES_WIDGET = "plugintypes.widget";
    public static final String PLUGINTYPES_SERVICE = "plugintypes.service";
    public static final String PLUGINTYPES_SPACE = "plugintypes.space";

    public static final String PUSH_ENTRY = "pushentry";

    public static final String VERSION = "version";

    private static final int MAX_PROXY_EXCLUSION_LEN = 1024;

    /**
     * Get nls bundle for this class. This enables uses of i18n keys in this file.
     *
     * @param locale
     * @return nls bundle.
     */
    public static ResourceBundle getNLSBundle(Locale locale){
        // ResourceBundle falls back to less specific locales and then the base bundle; it throws
        // MissingResourceException if none is found.
        ResourceBundle i18n = ResourceBundle.getBundle(
                     "com.ibm.mashuphub.controller.nls.UIController",locale);
        return i18n;
    }

    /**
     * Construct a string-to-string map of plugin type internal name to i18n'd display names of supported plugin types.
     * @param locale
     *
     * @return map of plugin type internal name to i18n'd display names of supported plugin types.
     */
    public static Map<String, String> getPluginTypeDisplayNames(Locale locale){
        HashMap<String, String> map = new HashMap<String, String>();

        ResourceBundle i18n = getNLSBundle(locale);
        // Map keys are the internal type names without the "plugintypes." prefix; getString throws
        // MissingResourceException if the bundle lacks a key.
        map.put("enterprise", i18n.getString(PLUGINTYPES_ENTERPRISE));
        map.put("departmental", i18n.getString(PLUGINTYPES_DEPARTMENTAL));
        map.put("widget", i18n.getString(PLUGINTYPES_WIDGET));
        map.put("service", i18n.getString(PLUGINTYPES_SERVICE));
        map.put("space", i18n.getString(PLUGINTYPES_SPACE));

        return map;
    }

    private static final Log log = LogFactory.getLog(UIController.class);
    /**
     * Read once when the class loads; later changes to the log level do not affect the debug
     * checks in this class.
     */
    private static boolean isDebug = log.isDebugEnabled();

    public static final String PARAM_VALUE_ON = "on";
    /**
     * GLOBAL_VALUE and ATOM_VALUE share "0" but belong to separate value sets.
     */
    private static final String GLOBAL_VALUE = "0";
    private static final String ELEMENT_VALUE = "1";

    private static final String ATOM_VALUE = "0";
    private static final String RSS_VALUE = "1";
    private static final String XML_VALUE = "2";

    /**
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        super.init();

        String appServer = getAppServer();
        String appPath = getApplicationPath(appServer);
        // get the filepath to the configuration
        // file so that we can read in the property values
        String workDir = null;
        // A failure here is only logged, and init goes on.
        try {
            workDir = getWorkingDir();
        } catch (HubException e) {
            log.error("Unable to get working dir", e);
        }
        // workDir is still null if the lookup above failed; string concatenation then puts the
        // text "null" in front of the file name instead of throwing, and the existence check below
        // decides what happens.
        File config = new File(workDir + HubConstants.CONFIG_FILE);

        // if the configuration file exists
        // and it's readable we can read in the property values
        if (config.exists() && config.canRead()) {
            // read in configuration file
            try {
                ConfigFileHelper.loadConfigFile(new FileInputStream(workDir + HubConstants.CONFIG_FILE));
                // Each helper gets its own stream because a stream read by the first loader cannot
                // be read again by the second.
                FeedControlHelper.loadConfigFile(new FileInputStream( workDir +
                                                         HubConstants.CONFIG_FILE ));

                // Start the tracking subsystem automatic maintenance
                TrackingHelper.startAutoClear();

                if (isDebug)
                    log.debug("Init / ConfigFileHelper initialized.");

                try {
                    // Any Throwable from starting the feed control is caught here, so a failure
                    // there still lets the database and plugin steps below run.
                    if (ConfigFileHelper.isFeedControlEnabled()) {
                        FeedControlImpl.getInstance().start();
                    }
                } catch (Throwable t) {
                    // don't let an error here prevent the servlet from starting
                    log.warn("Failed to start FCM", t);
                }

                if (!DBHelper.isInitialized()) {
                    try {
                        // Startup cleanup runs only when the database was not initialized before
                        // this check, checkBootstrap returns false, and the database reports
                        // initialized afterwards.
                        if ( !DBHelper.checkBootstrap() && DBHelper.isInitialized() ) {
                            // load the plugins, except when running
                            // on Lotus Expeditor
                            try{
                                                            // The constant comes first so a null appServer
                                                            // compares as not equal and plugins are loaded.
                                                            if(!"LotusExpeditor".equals(appServer)){
                                PluginHelper.loadPlugins(appPath, this.getServletContext());
                                                            }
                            } catch (HubException e2) {
                                // A plugin loading failure is logged only; the unsaved entry and
                                // temporary table cleanup still run.
                                log.error("Failed to read the plugins: "+e2.getMessage(),e2);
                            }

                            // clean any unsaved entries in the ObjectTable
                            ObjectTable objectTable = new ObjectTable();
                            // This runs after plugin loading, and also when plugin loading failed.
                            objectTable.deleteAllUnsavedObjects();

                            // clean up the temporary object tables when we start up
                            ObjectHelper.cleanAllObjectDataInTmpTables();
                        }
                    } finally {
                        // The current connection is closed even when the bootstrap check, plugin
                        // loading or cleanup throws; the outer catch then logs the error.
                        DBHelper.closeCurrentConnection();
                    }
                }
            } catch (Exception e) {
                // Any exception from config loading through cleanup is logged and init returns
                // normally, so the servlet starts with the later steps skipped.
                log.error("Failed to read the config file.", e);
            }

        } else {
            // property files are not found and readable,
            // continue without reading the property values
            if (isDebug)
                log.debug("Init / " +
                          "The server configuration file does not exist or is not readable.");
        }
    }

}
