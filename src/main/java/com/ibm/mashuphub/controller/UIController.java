/*
 * Serves the hub's AJAX API from one servlet: doPost hands each request to doGet, which wraps it
 * in a RequestData, reads its action value and runs the matching branch, most of which write a
 * JSON string to the response. The editor action reads admin and feed-control screens through
 * private builders and either forwards a ViewBean to its JSP or writes the returned object's text.
 * The update action runs one write handler inside a DBHelper transaction, rolled back on
 * HubException. Both actions refuse editor names starting with admin, plus a few listed names, to
 * anyone who is not an administrator. Settings live in the static ConfigFileHelper, which init
 * loads first.
 */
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
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.core.atom.CollectionDelegator;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CommentsTable;
import com.ibm.mashuphub.model.table.FeedControlTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.tools.ImportExportUtil;
import com.ibm.mashuphub.tools.RemoteHubConnectionHelper;
import com.ibm.mashuphub.tools.export.ExportHelper;
import com.ibm.mashuphub.tools.imports.ImportHelper;
import com.ibm.mashuphub.util.TMX2JSON;
import com.ibm.mashuphub.util.Util;
import java.io.IOException;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.fcm.FeedControl;
import com.ibm.mashuphub.model.table.ResourcesTable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Set;
import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.security.AuthHelper;
import java.util.Date;
import java.util.SortedMap;
import javax.servlet.http.HttpSession;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.table.FavoritesTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.plugin.wsdl.SoapClient;
import com.sonoa.tools.DataFilter;
import com.sonoa.tools.Domain;
import com.sonoa.tools.MatchRuleData;
import com.sonoa.utils.SubnetMaskUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.helper.DatabaseGeneratorHelper;
import com.ibm.mashuphub.helper.MigrationHelper;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;
import com.ibm.mmms.data.Migration;
import java.io.FileNotFoundException;
import java.sql.Connection;
import com.ibm.mashuphub.helper.EmailHelper;
import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.tools.export.MashupDependants;
import com.ibm.mmms.models.objects.VendorObj;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.Base64;
import org.apache.commons.io.IOUtils;




/**
 * Declares no instance fields; every handler takes its inputs from the request, its RequestData
 * and static helpers such as ConfigFileHelper, UserManager and the table classes, so the only
 * state shared between requests is what those helpers keep.
 */
public class UIController extends MashupHubServlet {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    public static final long serialVersionUID = 105L;

    public static final String NAME = "hub";

    /**
     * Holds the same text as the prefix that both admin checks in doGet test, but those checks use
     * a literal and not this constant.
     */
    private static final String ADMIN_BASED_ACTIONS = "admin";

    /**
     * Top-Level AJAX API
     */
    public static final String SHOW = "show"; // hub/show/{entry id}
    /**
     * doGet compares action and editor names against string literals with the same text as these
     * constants, not against the constants themselves, so editing a value here does not change how
     * doGet routes a request.
     */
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
     * Shares the text "update" with UPDATE and with EDITOR_UPDATE_FEED_POLICY_FILTER; they never
     * collide because doGet reads the first two from the action or name parameter and the third
     * from the action parameter inside the policyfilter editor.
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

    /**
     * These names do not start with admin, so the editor-branch admin check lists policyfilter,
     * ipfilter and feedattack by name; policystatus and policystatistics are not in that list and
     * are reachable by any logged-in user who passes ensureAccess.
     */
    public static final String EDITOR_FEED_POLICY_FILTER = "policyfilter";
    public static final String EDITOR_FEED_POLICY_STATS = "policystatistics";
    public static final String EDITOR_FEED_POLICY_STATUS = "policystatus";
    public static final String EDITOR_FEED_POLICY_STATUS_EDIT = "editpolicystatus";
    /**
     * Sub-actions of the policyfilter editor, read from the request's action parameter; an empty
     * or missing action shows the filter list, and any other unknown text leaves no view and ends
     * in the generic error reply.
     */
    public static final String EDITOR_ADD_FEED_POLICY_FILTER = "add";
    public static final String EDITOR_UPDATE_FEED_POLICY_FILTER = "update";
    public static final String EDITOR_DELETE_FEED_POLICY_FILTER = "delete";

     /**
      * The same sub-action scheme as the feed policy filters, with distinct addip, updateip and
      * deleteip names read from the action parameter of the ipfilter editor.
      */
     public static final String EDITOR_FEED_IP_ADDRESS_FILTER = "ipfilter";
    public static final String EDITOR_ADD_IP_ADDRESS_FILTER = "addip";
    public static final String EDITOR_UPDATE_IP_ADDRESS_FILTER = "updateip";
    public static final String EDITOR_DELETE_IP_ADDRESS_FILTER = "deleteip";

    /**
     * feedattack switches the protection policy on or off and is admin-only; feedprotected only
     * reads the policy state and is not in the admin list; servicemonitor returns a fixed reply.
     */
    public static final String EDITOR_FEED_ATTACK_PROTECTION = "feedattack";
    public static final String EDITOR_FEED_ATTACK_PROTECTION_ENABLED = "feedprotected";
    public static final String EDITOR_SERVICE_MONITOR = "servicemonitor";

    /**
     * Handled by the update action before the shared transaction starts, because the migration
     * closes DBHelper connections and replaces the data source.
     */
    public static final String EDITOR_MIGRATE = "adminmigratedb";

    /**
     * Same text as CATEGORIES: as an action it returns the category names, while as an editor name
     * in the update action it saves an entry's category choices.
     */
    public static final String EDITOR_CATEGORIES = "categories";
    public static final String EDITOR_PROXY = "adminproxy";

    public static final String EDITOR_DOCUMENTATION = "documentation";
    public static final String EDITOR_RELATED = "related";
    public static final String EDITOR_REPORT = "report";

    //Plugin config
    public static final String EDITOR_CONFIG = "adminconfig";

    /**
     * The uiinit action bundles the replies of several other actions into one JSON object for the
     * client's start-up.
     */
    public static final String UI_INIT = "uiinit";

    public static final String PERMALINK = "permalink";

    //Plugin types
    public static final String PLUGINTYPES_ENTERPRISE = "plugintypes.enterprise";
    public static final String PLUGINTYPES_DEPARTMENTAL = "plugintypes.departmental";
    public static final String PLUGINTYPES_WIDGET = "plugintypes.widget";
    public static final String PLUGINTYPES_SERVICE = "plugintypes.service";
    public static final String PLUGINTYPES_SPACE = "plugintypes.space";

    /**
     * pushentry sends an exported entry to another hub; the importentry branch of doGet is the
     * receiving side of the same exchange.
     */
    public static final String PUSH_ENTRY = "pushentry";

    public static final String VERSION = "version";

    /**
     * Has the same value as the local MAX_SIZE limit in proxyUpdate, which is the one the check
     * there actually uses.
     */
    private static final int MAX_PROXY_EXCLUSION_LEN = 1024;

    /**
     * Get nls bundle for this class. This enables uses of i18n keys in this file.
     *
     * @param locale
     * @return nls bundle.
     */
    public static ResourceBundle getNLSBundle(Locale locale){
        // ResourceBundle.getBundle walks the locale's fallback chain down to the base bundle,
        // throws MissingResourceException when no bundle with this base name exists, and caches
        // loaded bundles, so the per-request calls throughout this class do not reread the
        // properties each time.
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
        // Keys are the internal type names and values their text in the caller's locale; getString
        // throws MissingResourceException if a key is absent from every bundle in the fallback
        // chain, so all five keys must be present somewhere in it.
        HashMap<String, String> map = new HashMap<String, String>();

        ResourceBundle i18n = getNLSBundle(locale);
        map.put("enterprise", i18n.getString(PLUGINTYPES_ENTERPRISE));
        map.put("departmental", i18n.getString(PLUGINTYPES_DEPARTMENTAL));
        map.put("widget", i18n.getString(PLUGINTYPES_WIDGET));
        map.put("service", i18n.getString(PLUGINTYPES_SERVICE));
        map.put("space", i18n.getString(PLUGINTYPES_SPACE));

        return map;
    }

    private static final Log log = LogFactory.getLog(UIController.class);
    /**
     * Read once when the class loads, so a log level raised later at runtime does not turn on the
     * debug output guarded by this flag.
     */
    private static boolean isDebug = log.isDebugEnabled();

    public static final String PARAM_VALUE_ON = "on";
    /**
     * typeid values for feed policy filters: viewFeedPolicyFilter emits "0" for global and "1" for
     * element filters, and addFeedPolicyFilter and deleteFeedPolicyFilter accept the same two
     * values.
     */
    private static final String GLOBAL_VALUE = "0";
    private static final String ELEMENT_VALUE = "1";

    /**
     * ftypeid values: 0, 1 and 2 select atom, rss and xml, both in the filter list view and in the
     * add and delete switches.
     */
    private static final String ATOM_VALUE = "0";
    private static final String RSS_VALUE = "1";
    private static final String XML_VALUE = "2";

    /**
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        super.init();

        // appServer is compared below against one server name to skip plugin loading there;
        // appPath is the directory handed to PluginHelper.loadPlugins.
        String appServer = getAppServer();
        String appPath = getApplicationPath(appServer);
        // get the filepath to the configuration
        // file so that we can read in the property values
        String workDir = null;
        // If getWorkingDir throws, workDir stays null and string concatenation builds a path that
        // begins with the text null, so the exists and canRead check alone decides whether
        // anything is loaded.
        try {
            workDir = getWorkingDir();
        } catch (HubException e) {
            log.error("Unable to get working dir", e);
        }
        File config = new File(workDir + HubConstants.CONFIG_FILE);

        // if the configuration file exists
        // and it's readable we can read in the property values
        if (config.exists() && config.canRead()) {
            // read in configuration file
            try {
                // ConfigFileHelper must be loaded first because the steps below ask it whether
                // feed control is enabled; each helper reads its own stream over the same
                // configuration file.
                ConfigFileHelper.loadConfigFile(new FileInputStream(workDir + HubConstants.CONFIG_FILE));
                FeedControlHelper.loadConfigFile(new FileInputStream( workDir +
                                                         HubConstants.CONFIG_FILE ));

                // Start the tracking subsystem automatic maintenance
                TrackingHelper.startAutoClear();

                if (isDebug)
                    log.debug("Init / ConfigFileHelper initialized.");

                try {
                    if (ConfigFileHelper.isFeedControlEnabled()) {
                        FeedControlImpl.getInstance().start();
                    }
                } catch (Throwable t) {
                    // don't let an error here prevent the servlet from starting
                    log.warn("Failed to start FCM", t);
                }

                // The inner test asks isInitialized again after checkBootstrap, so plugin loading
                // and the cleanup run only when checkBootstrap returns false and the database has
                // then become initialized; when the database was already initialized on entry the
                // whole block is skipped.
                if (!DBHelper.isInitialized()) {
                    try {
                        if ( !DBHelper.checkBootstrap() && DBHelper.isInitialized() ) {
                            // load the plugins, except when running
                            // on Lotus Expeditor
                            try{
                                                            if(!"LotusExpeditor".equals(appServer)){
                                PluginHelper.loadPlugins(appPath, this.getServletContext());
                                                            }
                            } catch (HubException e2) {
                                log.error("Failed to read the plugins: "+e2.getMessage(),e2);
                            }

                            // clean any unsaved entries in the ObjectTable
                            ObjectTable objectTable = new ObjectTable();
                            // Entries still marked unsaved and rows in the temporary object-data
                            // tables are removed at each start-up, before requests are served by
                            // this instance.
                            objectTable.deleteAllUnsavedObjects();

                            // clean up the temporary object tables when we start up
                            ObjectHelper.cleanAllObjectDataInTmpTables();
                        }
                    } finally {
                        // Sits in a finally block so closeCurrentConnection runs even when
                        // bootstrap, plugin loading or the cleanup throws.
                        DBHelper.closeCurrentConnection();
                    }
                }
            } catch (Exception e) {
                // Any failure in the block, including a configuration read error, also skips the
                // feed control start and database initialization, since they sit inside the same
                // try.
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



    
    
    /**
     * One long if-else chain keyed on the action; an action matching no branch is only logged, so
     * the client gets the no-cache headers and an empty body. doPost forwards here, so GET and
     * POST requests are handled identically.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // init parses the request into rdata; every getAction, getParameter and getEntryID call
        // below depends on it having run.
        RequestData rdata = new RequestData();
        rdata.init(request);
        
        if(isDebug){
            log.debug("Action: "+rdata.getAction());
        }
        
        response.setHeader("Expires", "Thu, 19 Nov 1981 08:52:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Keep-Alive", "timeout=5, max=100");
        response.setContentType("application/json");

        // Only the searchusers and searchgroups branches use this instance.
        UserManager umanager = UserManager.getInstance();
        // These actions write nothing, so the client receives an empty body with the headers set
        // above.
        if(rdata.getAction()==null || "show".equals(rdata.getAction()) || "index".equals(rdata.getAction())){
            //UI - Show, UI - index, UI - [no action, default]
            log.warn("The action is not implemeted. UI - Show, UI - index, UI - [no action, default]");
        }else if("home".equals(rdata.getAction())){
        	//  Home Call
        	response.getWriter().write(home());
        	response.getWriter().flush();
        }else if("version".equals(rdata.getAction())){
            //  Get Product Version
            response.getWriter().write(productVersionInfo());
            response.getWriter().flush();
        }else if("permalink".equals(rdata.getAction())){
        	// The reply always carries the id; title is filled only when the entry exists and the
        	// caller may read it, so a missing entry and an unreadable one both yield a null
        	// title.
        	String permalinkid = rdata.getParameter("entryid");
        	Map<String,String> map = ObjectHelper.getItem(permalinkid);
        	JSONObject result = new JSONObject();
        	result.put("permalinkid", permalinkid);
        	
            // Unlike the details, comments and ratings branches, this passes
            // UserManager.getUserLogin() without first replacing it with null for an
            // unauthenticated caller.
            boolean isUserPermission = AclManager.getInstance().canUserReadObject(permalinkid, UserManager.getUserLogin());
        	if ( map!=null && isUserPermission) {
        		String title = map.get("title");
                result.put("title", title);
        	} else {
        		result.put("title", null);
        	}
            response.getWriter().write(result.toString());
            response.getWriter().flush();
        }else if("editor".equals(rdata.getAction())){
            /************************* Editor *******************************/
            String editor = rdata.getParameter("name");
            // viewBean ends up as a ViewBean, a JSONObject, a StringBuffer from categoryEditor, or
            // null; the block after the dispatch turns each of these into a reply.
            Object viewBean = null;
            
            if(isDebug){
                log.debug("Editor name: "+editor);
            }
            
            // This name skips both the login and access checks and reaches the reply step with a
            // null viewBean.
            if("login".equals(editor)){
                //UI - Login
                log.warn("The action is not implemented. UI - Login");
            }else{
                // On a false return this branch writes nothing more and returns; ensureAccess runs
                // only after the login check has passed.
                if(!UserManager.ensureLogin(request,response,rdata))
                    return;
                                    
                if(!UserManager.ensureAccess(request, response))
                    return;
            
                // Names starting with admin and the three listed filter editors require an
                // administrator. The test is case-sensitive like the equals checks that follow, so
                // every admin handler below is reachable only past it; feedprotected,
                // servicemonitor, policystatus and policystatistics are not covered by it.
                if(editor!=null && (editor.startsWith("admin") || "policyfilter".equals(editor) || "ipfilter".equals(editor) || "feedattack".equals(editor)) && !UserManager.isAdmin()){
                    log.error("User "+UserManager.getUserLogin()+" does not have sufficient access to execute "+rdata.getAction()+"("+editor+") action");
                    response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_ACCESS_DENIED, "Admin privilege is required to execute this action."));
                    response.getWriter().flush();

                    return;
                }

                if("create".equals(editor)){
                    //UI - Edit - Create
                    log.warn("The action is not implemented. UI - Edit - Create");
                }else if("update".equals(editor)){
                    //UI - Edit - Update
                    log.warn("The action is not implemented. UI - Edit - Update");
                }else if("profile".equals(editor)){
                    //UI - Edit - Profile
                    log.warn("The action is not implemented. UI - Edit - Profile");
                }else if("adminpermissions".equals(editor)){
                    //UI - Edit - Admin Permissions
                    viewBean = permissionsEditor(request);
                }else if("admintables".equals(editor)){
                    //UI - Edit - Tables
                    log.warn("The action is not implemented. UI - Edit - Tables");
                }else if("adminobjects".equals(editor)){
                    //UI - Edit - Objects
                    viewBean = objectsEditor(request);
                }else if("adminusers".equals(editor)){
                    //UI - Edit - Users
                    viewBean = usersEditor(request);
                }else if("adminreports".equals(editor)){
                    //UI - Edit - Reports
                    viewBean = reportsEditor(request);
                }else if("admincategory".equals(editor)){
                    //UI - Edit - Category
                    viewBean = categoryEditor(request);
                }else if("categories".equals(editor)){
                    //UI - Edit - Categories
                    log.warn("The action is not implemented. UI - Edit - Categories");
                }else if("documentation".equals(editor)){
                    //UI - Edit - Documentation
                    log.warn("The action is not implemented. UI - Edit - Documentation");
                }else if("related".equals(editor)){
                    //UI - Edit - Related
                    log.warn("The action is not implemented. UI - Edit - Related");
                }else if("report".equals(editor)){
                    //UI - Edit - Report
                    log.warn("The action is not implemented. UI - Edit - Report");
                }else if("admintracking".equals(editor)){
                    //UI - Edit - Tracking
                    viewBean = trackingEditor(request, rdata);
                }else if("admintrackeddataconfig".equals(editor)) {
                    //UI - Edit - TrackDataConfig
                    viewBean = trackingEditorConfig(request, rdata);
                }else if("admintrackeddata".equals(editor)){
                    //UI - Edit - TrackedData
                    viewBean = trackedEditor(request, rdata);
                }else if("admintdi".equals(editor)){
                    //UI - Edit - TDI
                    viewBean = tdiEditor(request, rdata);
                }else if("adminconfig".equals(editor)){
                    //UI - Edit - Config
                    viewBean = configEditor(request, rdata);
                } else if("policystatus".equals(editor)) {
                	// Reads the feed-control switch from the loaded configuration only; it does
                	// not contact the feed control engine.
                	JSONObject result = new JSONObject();
                	result.put("code", -5);
                	result.put("isOn", ConfigFileHelper.isFeedControlEnabled());
                	viewBean = result;
                }else if("policyfilter".equals(editor)) {
                	// The sub-action comes from the action parameter; each FeedControlException is
                	// turned into a code 23 reply with objects set to failure and the exception's
                	// message in the caller's locale, so the client still receives JSON.
                	String action = rdata.getParameter("action");
		            if (action != null && !action.equals("")) {
		            	if("add".equals(action)) {
		            		try {
		            			viewBean = addFeedPolicyFilter(request, rdata);
		            		} catch (FeedControlException e) {
		            			log.error(e.getMessage());
		            			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
		            		}
		                } else if ("update".equals(action)) {
	                		try {
	                			viewBean = updateFeedPolicyFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                } else if ("delete".equals(action)) {
	                		try {
	                			viewBean = deleteFeedPolicyFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                }
                     } else {
		            	viewBean = viewFeedPolicyFilter(request, rdata);
		            }
                }else if("policystatistics".equals(editor)) {
                	viewBean = viewFeedPolicyStatistics(request, rdata);
                }else if("ipfilter".equals(editor)) {
                	// Same layout as policyfilter: an empty action lists IP filters, addip,
                	// updateip and deleteip change them, and any other text leaves viewBean null.
                	String action = rdata.getParameter("action");
		            if (action != null && !action.equals("")) {
		            	if("addip".equals(action)) {
		            		try {
		            			viewBean = addIPAddressFilter(request, rdata);
		            		} catch (FeedControlException e) {
		            			log.error(e.getMessage());
		            			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
		            		}
		                } else if ("updateip".equals(action)) {
	                		try {
	                			viewBean = updateIPAddressFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                } else if ("deleteip".equals(action)) {
	                		try {
	                			viewBean = deleteIPAddressFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                }
		            } else {
		            	viewBean = viewIPAddressFilter(request, rdata);
		            }
                }else if("feedattack".equals(editor)) {
                	// feedattack and feedprotected map a FeedControlException to the same code 23
                	// reply as the filter editors.
                	try {
                	viewBean = enableDisableFeedProtection(request, rdata);
                	} catch (FeedControlException e) {
            			log.error(e.getMessage());
            			JSONObject result = new JSONObject();
                		result.put("code", 23);
                		result.put("objects", "failure");
                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
                		viewBean = result;
            		}
                }else if("feedprotected".equals(editor)){
                	try{
                	viewBean =  isPolicyEnabled(request,rdata);
                	} catch(FeedControlException e){
                		log.error(e.getMessage());
            			JSONObject result = new JSONObject();
                		result.put("code", 23);
                		result.put("objects", "failure");
                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
                		viewBean = result;
                	}
                }else if("servicemonitor".equals(editor)) {
                	// Always succeeds; updateServiceMonitor changes nothing and only returns a
                	// fixed message.
                	viewBean = updateServiceMonitor(request, rdata);
                } else if("adminproxy".equals(editor)) {
                    // adminproxy is covered by the admin check above because its name starts with
                    // admin.
                    viewBean = proxyEditor(request);
                }else{
                    // Unknown editor names are logged and fall through with a null viewBean, which
                    // produces the ERROR_UNKNOWN reply below.
                    log.error("Unknown editor name: "+rdata.getParameter("name"));
                }
            }
            
            // A ViewBean stores itself in the request and the request is forwarded to its JSP; any
            // other object is written through toString, which for a JSONObject yields JSON and for
            // categoryEditor's StringBuffer its hand-built text; null means no handler produced
            // output, which includes the unimplemented editor names.
            if(viewBean!=null && viewBean instanceof ViewBean){
                ViewBean vb = (ViewBean)viewBean;
                vb.putViewBeanIntoRequest(request);
                getServletContext().getRequestDispatcher(vb.getJSPPath()).forward(request, response);
            }else if(viewBean!=null){
                response.getWriter().write(viewBean.toString());
                response.getWriter().flush();
            }else{
                log.error("ViewBean is null.");
                response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_UNKNOWN));
                response.getWriter().flush();
            }
            /***********************************************************/
        }else if("details".equals(rdata.getAction())){
        	//  Details
        	String objectid = "";
        	String objectCreator = "";
        	try{
	        	// Anonymous callers are represented by a null login from here on; the ACL,
	        	// favourite, rating and tag lookups all receive that null.
	        	String login = UserManager.getUserLogin();
	        	if (!UserManager.isAuthenticated()) {
	        		login = null;
	        	}
	        	objectid = rdata.getEntryID();
	        	// A missing entry returns ERROR_BAD_ENTRY before any ACL check is made.
	        	Map<String,String> item = ObjectHelper.getCompleteItem(objectid);
	        	if(item==null){
	        		log.error("Entry is null.");
	                response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_BAD_ENTRY));
	                response.getWriter().flush();
		        	return;
	        	}
	        	
				objectCreator = item.get("creatorid");
				// The three-argument ACL calls receive the creator id from the row just read
				// alongside the login.
				boolean canUserRead = AclManager.getInstance().canUserReadObject(objectid, login, objectCreator);
				if (canUserRead) {
			        	boolean canUserEdit = AclManager.getInstance().canUserEditObject(objectid, login, objectCreator);
			        	List<Map<String,String>> parameters = ObjectHelper.getParams(objectid);
			        	
			        	JSONObject result = new JSONObject();
			        	result.put("code", -5);
			        	
			        	String pluginId = item.get("pluginid");
			        	JSONObject obj = new JSONObject();
			        	obj.put("id", item.get("objectid"));
			        	obj.put("title", item.get("title"));
			        	obj.put("description", item.get("description"));
			        	obj.put("url", item.get("url"));
			        	obj.put("pluginid", pluginId);
			        	obj.put("doc", item.get("concept"));
			        	obj.put("creator", item.get("creatorid"));
			        	obj.put("creationTime", item.get("creationtime"));
			        	obj.put("date", item.get("timestamp"));
			        	obj.put("version", item.get("version"));
			        	
			        	obj.put("isInFavorites", ObjectHelper.isFavorite(objectid, login));
			        	// hasParams is true for one or more stored parameters; hasPromptParams is
			        	// left to ObjectHelper to decide from the same list.
			        	obj.put("hasParams",parameters.size()>0);
			        	obj.put("hasPromptParams",ObjectHelper.hasPromptParams(parameters));
			        	
			        	// Flag columns come back as strings; only the text "1" counts as true, so
			        	// null or "0" gives false.
			        	obj.put("isSaved","1".equals(item.get("saved")));
			        	obj.put("isTrackable","1".equals(item.get("trackable")));
			        	obj.put("isTrackedPerm","1".equals(item.get("trackedpermission")));
			        	
			        	obj.put("status", item.get("status"));
			        	// A missing or non-numeric hit count gives 0: Integer.parseInt(null) and
			        	// parseInt("abc") both throw NumberFormatException, which the empty catch
			        	// swallows, while "42" gives 42.
			        	int hits = 0;
			        	try{
			        		hits = Integer.parseInt(item.get("hits"));
			        	}catch(Exception ex){
			        		//bad tracked hits
			        	}
			        	obj.put("trackedhits",hits);
			        	
			        	// Both flags are first set false, then "1" enables GET, "2" enables POST
			        	// and "3" enables both; any other value, including null, leaves both
			        	// false.
			        	String permitted = item.get("httpmethod");
			        	obj.put("permitHttpPost",false);
			        	obj.put("permitHttpGet",false);
			        	
			        	if("3".equals(permitted)){
			        		obj.put("permitHttpPost",true);
			        		obj.put("permitHttpGet",true);
			        	}else if("1".equals(permitted)){
			        		obj.put("permitHttpGet",true);
			        	}else if("2".equals(permitted)){
			        		obj.put("permitHttpPost",true);
			        	}
			        	
			        	// The concrete object type is mapped to its parent type, and that parent
			        	// decides which of the isMashup, isFeed, isRestService, isWidget, isPage
			        	// or isSpace flags is set and whether showACF is true; entries of a mashup
			        	// system plugin count as mashups whatever their type.
			        	String type = item.get("objecttype");
			        	String inheritedType = CollectionDelegator.getInstance().findParentType(type);
			        	if("mashup".equals(inheritedType) || PluginHelper.isMashupSystemPlugin(pluginId)){
			        		obj.put("isMashup",true);
			        		obj.put("showACF",true);
			        	}else if("feed".equals(inheritedType)){
			             obj.put("isFeed",true);
			             obj.put("showACF",true);
			        	}else if("restservice".equals(inheritedType)){
				           obj.put("isRestService",true);
				           obj.put("showACF",true);
				    	}else if("widget".equals(inheritedType)){
			            obj.put("isWidget",true);
			            obj.put("showACF",false);
			            if ("oaagadget".equals(type)){
			               obj.put("isOAA", true);
			            }
			            if ("iwidgetGen".equals(type)){
			            	obj.put("isIWidgetGen", true);
			            }
			           
			        	}else if("page".equals(inheritedType)){
			            obj.put("isPage",true);
			            obj.put("showACF",false);
			        	}else if("space".equals(inheritedType)){
			            obj.put("isSpace",true);
			            obj.put("showACF",false);
			        	}else {
			        		obj.put("showACF",false);
				    }
					// The source label is the plugin's name in the request locale and stays empty
					// when the descriptor is not an IInternalPluginDescriptor; instanceof is also
					// false for a null descriptor.
					String plugin_id = item.get("pluginid");
					IPluginDescriptor descriptor = PluginHelper.getPluginDescriptorById(plugin_id);
					String nameLabel = "";
					if (descriptor instanceof IInternalPluginDescriptor) {
						nameLabel = ((IInternalPluginDescriptor) descriptor).getNameLabel(request.getLocale());
					}
					obj.put("source", nameLabel);
					obj.put("objectType", type);
					
					// The type variable is reused for the cache lifetime: "0" turns caching off,
					// and any other value, null included, turns it on and is passed through as
					// lifeTime, so "3600" gives useCache true and lifeTime "3600".
					type = item.get("lifetime");
			        	if("0".equals(type)){
			        		obj.put("useCache",false);
			        	}else{
			        		obj.put("useCache",true);
			        		obj.put("lifeTime",type);
			        	}
			        	
			        	// enableACF is absent when the acf column is null, true for exactly "Y"
			        	// and false for any other text.
			        	String acf = item.get("acf");
			        	if(acf !=null){
			        		boolean isAcfEnabled = acf.equals( "Y" );
			        		obj.put("enableACF", isAcfEnabled);
			        	}
			        	
			        	// set mime type
			        	String mimetype = item.get("mimetype");
			        	// Entries with no stored MIME type are reported as application/xml.
			        	obj.put("mimetype", mimetype!=null ? mimetype : "application/xml");
			        				        	
			        	// Rate limit of the entry, shown on the details page
			        	   Map rateLimitRowMap = new FeedControlTable().getRateLimitById(objectid);
			        	   if (null != rateLimitRowMap) {
			        	      type = (String) rateLimitRowMap.get("ratelimit");
			        	   }
			        	   else {
			        	      type = null;
			        	   }
			        	if ( type == null || type.equals("")) {
			        		obj.put("rateLimiting",false);
			        	} else {
		        			obj.put("rateLimiting",true);
		        			obj.put("allowedAccesses", type);
			        	}
			        	// fcmConfigured reflects only the configuration flag, not whether feed
			        	// control is actually running.
			        	boolean fceConfig=ConfigFileHelper.isFeedControlEnabled();
			        	obj.put("fcmConfigured",fceConfig );
			        	
			        	// Must be set before the parameter step further down, which reads this
			        	// value back and appends the entry's parameters to it.
			        	obj.put("externalURL", ObjectHelper.generateExtenalURLWithoutParams(Util.getServerName(), request.getContextPath(), objectid, pluginId));
			        	obj.put("permalink", ObjectHelper.generateEntryPermalink(Util.getServerName(), request.getContextPath(), objectid));
			        	
			        	/*Get the Depending and the Depend links for the Mashup entry*/
			        	String objtype = item.get("objecttype");
			        	// Compares the raw objecttype, case-insensitively, not the inherited type,
			        	// so subtypes of feed, mashup or restservice get no dependency lists.
			        	if( "feed".equalsIgnoreCase(objtype) ||
			        			"mashup".equalsIgnoreCase(objtype) ||
			        				"restservice".equalsIgnoreCase(objtype) ){
			        		
			        		
			        		/*Depends On Details - START */

			        		List<Map<String,String>> deps = ObjectHelper.getFeedsEntryDependsOn(objectid);
			        		// Dependencies appear only for callers who may edit the entry, and
			        		// only direct ones; one whose entry no longer exists is listed with
			        		// isDeleted true whatever the caller's rights, while an existing one
			        		// is listed only if the caller can read it. isDepends reflects the raw
			        		// list, so it can be true with an empty array.
			        		JSONArray arr1 = new JSONArray();
			        		
			        		if(deps.size()!=0){
			        			obj.put("isDepends",true);
			        		
			        			if (canUserEdit) {
				        			for (Map<String, String> map : deps) {
				        				if (map.get("direct").equalsIgnoreCase("1")) {
				        					String id = map.get("objectid1");
				        					if(ObjectHelper.getItem(id)==null){
				        						// The dependency no longer exists; flag it as deleted
				        						JSONObject jsonobject1 = new JSONObject();
				        						jsonobject1.put("isDeleted", true);
												jsonobject1.put("dependency", map.get("title1"));
												jsonobject1.put("entryid", map.get("objectid1"));
												arr1.add(jsonobject1);
												continue;
				        					}
				        					if (AclManager.getInstance().canUserReadObject(id, login))	{
				        						JSONObject jsonobject1 = new JSONObject();
				        						jsonobject1.put("isDeleted", false);
				        						jsonobject1.put("dependency", map.get("title1"));
				        						jsonobject1.put("entryid", map.get("objectid1"));
				        						arr1.add(jsonobject1);
				        					}
				        				}
				        			}
			        			}			        				
			        		}else{
			        			obj.put("isDepends",false);
			        		}
			        		obj.put("feedsEntryDependsOn", arr1);
			        		/* Depends On Details - END*/
			        		
			        		/* Depending On Details - START*/
			        		deps = ObjectHelper.getFeedsDependingOnEntry(objectid);
			        		// Entries that use this one are listed only for a logged-in caller,
			        		// only when the link is direct and only if the caller may edit that
			        		// entry; isDepending again reflects the raw list.
			        		JSONArray arr2 = new JSONArray();

			        		if(deps.size()!=0){
			        			obj.put("isDepending",true);
			        			// If the user is not authenticated, login is null.
			        			if( login != null ) {
				        			for (Map<String, String> map : deps) {
				        				String entryid = map.get("objectid0");
				        				if(map.get("direct").equalsIgnoreCase("1"))
				        					{
				        						if(AclManager.getInstance().canUserEditObject(entryid, login))	{
								        			JSONObject jsonobject = new JSONObject();
							        				jsonobject.put("dependency", map.get("title"));
							        				jsonobject.put("entryid", entryid);
							        				arr2.add(jsonobject);
							        			}
				        				}
				        			}
			        			}
			        			
			        		}else{
			        			obj.put("isDepending",false);
			        		}
			        		
			        		obj.put("feedsDependingOnEntry", arr2);			        		
			        		/* Depending On Details - END*/
			        		
			        		
			        	}
				// add temp parameter for switch on EditDependents checkbox
			        	if (null != objectid && !"".equals(objectid)) {
				        	// For feed, restservice, space, page and widget parents the flag
				        	// equals canUserEdit; for a raw objecttype of mashup it needs edit
				        	// rights on every dependency, as isUsercanEditDependents checks; any
				        	// other type stays false.
				        	boolean canEditDependents = false;
				        	if ("feed".equals(inheritedType) ||
			        				"restservice".equals(inheritedType ) ||
			        				"space".equals(inheritedType) ||
			        				"page".equals(inheritedType ) ||
			        				"widget".equals(inheritedType)) {
			        			canEditDependents = canUserEdit;
				        	}
				        	else if ("mashup".equals(objtype)) {
				        		canEditDependents = isUsercanEditDependents(objectid, login);			        		
				        	}		
				        	obj.put("canEditDependents", canEditDependents);
			        	}
			        	// Each parameter row is copied whole into the reply, and the same rows are
			        	// appended to externalURL so the link carries them.
			        	if(parameters.size()>0){
			        		JSONArray params = new JSONArray();
			        		for (Map<String,String> parameter:parameters) {
			        			JSONObject jsonobject = new JSONObject();
			        			jsonobject.putAll(parameter);
			        			params.add(jsonobject);
			        		}
			        		obj.put("parameters",params);
			        		// add the dynamic Params to the ExternalURL as well
			        		obj.put("externalURL", ObjectHelper.appendParamsToURL(obj.get("externalURL").toString(), parameters));
			        	}
			        	
			        	result.put("object",obj);
			        	
			        	// Logged-in callers get their own rights and owner and banned flags;
			        	// anonymous callers instead get the login URL and the rights of the
			        	// ANONYMOUS group on this entry.
			        	if(login!=null){
				        	JSONObject user = new JSONObject();
				        	user.put("id",login);
				        	user.put("canRead",canUserRead);
				        	user.put("canEdit",canUserEdit);
				        	user.put("isOwner",login.equals(item.get("creatorid")));
				        	user.put("isBanned",new UserTable().isBanned(login));
				        	result.put("user",user);
			        	}else{
			        		result.put("loginURL",HttpHelper.getLoginURL(request));
			        		result.put("guestCanRead",AclManager.getInstance().canGroupReadObject("ANONYMOUS", objectid));
			        		result.put("guestCanEdit",AclManager.getInstance().canGroupEditObject("ANONYMOUS", objectid));
			        	}
			        	
			        	
			        	// The categories and related keys are omitted entirely when their lists
			        	// are empty, so the client must treat a missing key as none.
			        	JSONArray cats = new JSONArray();
			        	List<Map<String,String>> cats_map = new CategoryNamesTable().getCategoryNamesIDsByObject(objectid);
			        	for (Map<String, String> map : cats_map) {
							JSONObject tmp = new JSONObject();
				        	tmp.put("id", map.get("categoryid"));
				        	tmp.put("name", map.get("categoryname"));
				        	cats.add(tmp);
						}
			        	if(cats.size()!=0){
			        		result.put("categories",cats);
			        	}
			        	
			        	JSONArray rels = new JSONArray();
			        	List<Map<String,String>> rels_map = new AssociationsTable().getRelationsByObject(objectid);
			        	for (Map<String, String> map : rels_map) {
							JSONObject tmp = new JSONObject();
				        	tmp.put("id", map.get("objectid"));
				        	tmp.put("name", map.get("title"));
				        	rels.add(tmp);
						}
			        	if(rels.size()!=0){
			        		result.put("related",rels);
			        	}
			        	
			        	// value is this caller's own rating, looked up with a login that may be
			        	// null; totalValue and totalCount come straight from the entry row.
			        	JSONObject rating = new JSONObject();
			        	rating.put("value", ObjectHelper.getUserRating(objectid, login));
			        	rating.put("totalValue", item.get("rating"));
			        	rating.put("totalCount", item.get("totalvoters"));
			        	
			        	result.put("rating", rating);
			        	
			        	// mytags holds only the tags this caller put on the entry, joined into one
			        	// string by HubHelper.implodeTags.
			        	result.put("mytags", HubHelper.implodeTags(ObjectHelper.getObjectTagNamesByUser(objectid, login)));
			        	
			        	// Every plugin attribute of the entry is copied unchanged, whatever its
			        	// name.
			        	JSONObject pluginDataObj = new JSONObject();
			        	Map<String, String> pluginData = new PlugindataTable().getAllAttributes(objectid);
			        	for (String key:pluginData.keySet())
						pluginDataObj.put(key, pluginData.get(key));
			        	
			        	result.put("pluginData", pluginDataObj);
			
			        	// The details reply passes through Util.prefixJSON, as do several read
			        	// actions below; the permalink and editor replies are written without it.
			        	response.getWriter().write(Util.prefixJSON(result));
			            response.getWriter().flush();
						} else {
							// This branch answers a denied read with the literal code 18, whereas
							// the comments and ratings branches use
							// HubConstants.ERROR_ACCESS_DENIED with the same message key.
							response
									.getWriter()
									.write(
											HubHelper
													.createJSONResult(
															18,
															getNLSBundle(
																	request
																			.getLocale())
																	.getString(
																			"error.read.required")));
							response.getWriter().flush();
							return;
						}
        	}catch(IllegalArgumentException e){
        		// An IllegalArgumentException from any lookup above is reported as ERROR_BAD_ENTRY
        		// with its message, and every other exception becomes ERROR_UNKNOWN; both catch
        		// clauses return after writing.
        		log.error("Entry is null.", e);
                response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_BAD_ENTRY, e.getMessage()));
                response.getWriter().flush();
	        	return;
        	}catch(Exception ex){
        		log.error("Failed to prepare JSON for the details page.", ex);
                response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_UNKNOWN, ex.getMessage()));
                response.getWriter().flush();
	        	return;
        	}
        }else if("update".equals(rdata.getAction())){
            //  Update
            if(!UserManager.ensureLogin(request,response,rdata))
                return;
                
            if(!UserManager.ensureAccess(request, response))
                return;
        
            // The update action writes data; each editor name selects one handler, which returns
            // the reply string, or null when it has already answered through ensureEditable.
            String editor = rdata.getParameter("name");
            if(isDebug){
                log.debug("Update for editor: "+editor);
            }
            String rv = null;
                        
            // As in details, an unauthenticated caller is handled with a null login. The admin
            // check below lowercases the name with Locale.ROOT, so a mixed-case name such as
            // AdminConfig is refused too, which matters because the dispatch below matches with
            // equalsIgnoreCase.
            String login = UserManager.getUserLogin();
            if(!UserManager.isAuthenticated()){
                login = null;
            }
            
            // An admin rule like the editor branch's, applied before any update runs.
            if(editor!=null && (editor.toLowerCase(Locale.ROOT).startsWith("admin") || "trackingedittype".equalsIgnoreCase(editor) || "editpolicystatus".equalsIgnoreCase(editor) || "trackingcleardata".equalsIgnoreCase(editor) || "trackingautomaintenance".equals(editor)) && !UserManager.isAdmin()){
                log.error("User "+UserManager.getUserLogin()+" does not have sufficient access to execute "+rdata.getAction()+"("+editor+") action");
                response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_ACCESS_DENIED, "Admin privilege is required to execute this action."));
                response.getWriter().flush();

                return;
            }
            
            // Runs before beginTransaction and writes its own reply; adminmigratedb closes
            // DBHelper connections and switches the data source, so it stays outside the
            // transaction the other handlers share.
            if("adminmigratedb".equalsIgnoreCase(editor)){
            	rv = adminmigratedb(rdata);
            	response.getWriter().write(rv);
				response.getWriter().flush();
				return;
            }

            try{
            	// Every handler below runs inside this one transaction; endTransaction follows a
            	// normal return, and a HubException triggers rollbackTransaction, so writes a
            	// handler made before throwing are rolled back.
            	DBHelper.beginTransaction();
	            if("categories".equalsIgnoreCase(editor)){
	                rv = categoriesUpdate(request, response, rdata);
	            }else if("documentation".equalsIgnoreCase(editor)){
	                rv = documentationUpdate(request,response,rdata);
	            }else if("related".equalsIgnoreCase(editor)){
	               rv = relatedUpdate(request,response,rdata);
	            }else if("stuff".equalsIgnoreCase(editor)){
	                rv = stuffUpdate(request,response,rdata);
	            }else if("favorites".equalsIgnoreCase(editor)){
	                rv = addFavorites(request,response,rdata);
	            }else if("viewsoap".equalsIgnoreCase(editor)){
	                rv = this.previewSoapRequest(request,response,rdata);
	            }else if("comment".equalsIgnoreCase(editor)){
	                // Comments, tags and ratings need read access to the entry; on refusal the
	                // transaction is ended and nothing is written, so the client receives an empty
	                // body.
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login)){
	                    DBHelper.endTransaction();
	                    return;
	                }
	                rv = commentUpdate(rdata,login);
	            }else if("tags".equalsIgnoreCase(editor)){
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login)){
	                    DBHelper.endTransaction();
	                    return;
	                }
	                rv = tagsUpdate(rdata,login);
	            }else if("rating".equalsIgnoreCase(editor)){
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login)){
	                    DBHelper.endTransaction();
	                    return;
	                }
	                rv = ratingUpdate(rdata,login);
	            }else if("report".equalsIgnoreCase(editor)){
	                rv = reportUpdate(rdata);
	            }else if("trackingedittype".equalsIgnoreCase(editor)){
	            	rv = admintrackingtypeUpdate(rdata);
	            }else if("admintrackingglobal".equalsIgnoreCase(editor)){
	            	rv = admintrackingglobalUpdate(rdata);
	            }else if("editpolicystatus".equalsIgnoreCase(editor)) {
	            	rv = editPolicyStatus(rdata);
            	}else if("adminconfig".equalsIgnoreCase(editor)){
	                rv = configUpdate(rdata);
	            }else if("adminpermissions".equalsIgnoreCase(editor)){
	                rv = permissionsUpdate(rdata);
	            } else if ("adminaddannotators".equalsIgnoreCase(editor)) {
	            	// The annotators reply is wrapped in a textarea element and sent as text/html,
	            	// here and in the HubException path below alike, so the client receives the
	            	// same shape for this editor either way.
	            	rv = addAnnotators(rdata);
	            	rv = "<textarea>"+rv+"</textarea>";
	                response.setHeader("Content-Type", "text/html");
	            }else if("admintables".equalsIgnoreCase(editor)){
	                rv = reinitializeTables(rdata);
	            }else if("adminobjects".equalsIgnoreCase(editor)){
	                rv = objectsUpdate(rdata);
	            }else if("adminobjectsdependency".equalsIgnoreCase(editor)){
	            	rv = objectsDependencyUpdate(rdata);
	            }else if("admincategory".equalsIgnoreCase(editor)){
	                rv = categoryUpdate(rdata);
	            }else if("adminusers".equalsIgnoreCase(editor)){
	                rv = usersUpdate(rdata);
	            }else if("adminreports".equalsIgnoreCase(editor)){
	                rv = reportsUpdate(rdata);
	            }else if("admintrackingobject".equalsIgnoreCase(editor)){
	            	rv = admintrackingobjectUpdate(rdata);
				}else if("admintdi".equalsIgnoreCase(editor)){
					rv = admintdiUpdate(rdata);
				}else if("adminproxy".equalsIgnoreCase(editor)){
					rv = proxyUpdate(rdata);
				}else if("trackingcleardata".equalsIgnoreCase(editor)) {
					rv = clearTrackedDataUpdate(rdata);
				}else if("trackingautomaintenance".equals(editor)) {
					rv = autoClearTrackedDataUpdate(rdata);
				}else{
	                // An editor name matching nothing is not an exception; it gets an
	                // ERROR_BAD_UPDATE reply after the transaction ends normally.
	                rv = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE);
	            }
	            DBHelper.endTransaction();
            } catch (HubException ex) {
            	log.error(ex);
            	// Whichever handler failed, the reply carries ERROR_BAD_UPDATE with the same fixed
            	// message text.
            	DBHelper.rollbackTransaction();
            	rv = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "updated.admin.permissions");
            	if ("adminaddannotators".equalsIgnoreCase(editor)) {
            		rv = "<textarea>"+rv+"</textarea>";
            	    response.setHeader("Content-Type", "text/html");
            	}
            }

            // Only categoriesUpdate, documentationUpdate and relatedUpdate can return null; the
            // other handlers always return a reply string.
            if(rv==null)
                return; // ensureEditable has answered
            response.getWriter().write(rv);
            response.getWriter().flush();
            /**********************************************************/
        }else if("pushentry".equals(rdata.getAction())){
        	// pushentry exports one entry as XML and logs into another hub with the submitted
        	// server URL, user id and password to import it there; the reply reports the remote
        	// outcome.
        	if(!UserManager.ensureLogin(request,response,rdata))
                return;
        	
        	String entryid = rdata.getParameter("entryid");
        	
        	String url = null;
        	String username = null;
        	String password = null;
        	String entryXml = null;
        	
        	Map <String,String>pageData = rdata.getParameters();
        	if(pageData!=null && pageData.size()>0){
	        	url = pageData.get("server_url");
				username = pageData.get("user_id");
				password = pageData.get("password");
        	}
        	
        	String importResult = null;
        	// Stays -3 unless the remote hub reports status 1, which changes it to -5.
        	int statusCode = -3;
        	
        	// Exporting the XML
        	try {
        		// No export is attempted without an entry id; a null or empty export, or any
        		// exception during it, sets the localized export-failure text as the result.
        		if(entryid!=null && !("").equals(entryid)){
        			ExportHelper exportHelper = new ExportHelper();
        			entryXml = exportHelper.exportCatalogEntry(entryid);
        			if (isDebug)
        				log.debug("exported xml for entry ::"+entryid+" ::: = "+entryXml);
        		}
        		if ((entryXml == null) || ("").equals(entryXml)) {
        			if (isDebug)
        				log.debug("Error in exporting the catalog entry :: " + entryid);
        			importResult = ImportExportUtil.getNLSString("CDHUB1606E.catalogFederation.export.object.failure", entryid);
        		}
        	} catch (Exception ex) {
				if (isDebug)
					log.debug("Error in exporting the catalog entry :: "+entryid);
				importResult = ImportExportUtil.getNLSString("CDHUB1606E.catalogFederation.export.object.failure", entryid);
        	}
			try {
				// The remote call is skipped unless all three credentials were sent and an export
				// string exists; the reply then keeps code -3 and whatever result was set above.
				if (url != null && username != null && password != null && entryXml!=null) {
					RemoteHubConnectionHelper conHelper = new RemoteHubConnectionHelper();
					String tempResult = conHelper.loginMashupHub(url.trim(), username.trim(), password.trim(), entryXml.trim());
					if (tempResult != null && !"".equals(tempResult)) {
						// The remote reply has the form status#message: "1#Imported" gives code -5
						// and result "Imported", "0#Denied" keeps -3 with "Denied", and a reply
						// whose # is the first or last character, or absent, leaves the result
						// unchanged.
						int p = tempResult.indexOf("#");
						if (p > 0 && p < tempResult.length() - 1) {
							if (tempResult.substring(0, p).equals("1")) {
								statusCode = -5;
							}
							importResult = tempResult.substring(p + 1);
						}
					}
				}
			} catch (Exception ex) {
				if (isDebug)
					log.debug("Error in importing the catalog entry :: "+entryid);
				importResult = ImportExportUtil.getNLSString("CDHUB1607E.catalogFederation.import.object.failure.objectid", entryid);
			}
        	
			JSONObject object = new JSONObject();
			object.put("id", entryid);
			object.put("code", statusCode);
			object.put("result", importResult);
			
			response.getWriter().write(object.toString());
			response.getWriter().flush();
        }else if("importentry".equals(rdata.getAction())){
        	// The receiving side of pushentry: the body is the exported entry, the headers
        	// mashup_username and mashup_password name the user of this hub who imports it. The
        	// reply is "<status>#<messages>", status 1 when the import succeeded.
        	response.setHeader("Content-Type", "text/plain");
        	// The default reply is a failure, so a failed login writes "0#" followed by the
        	// generic import-failure text.
        	String importReply = "0#" + ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", "");
        	// AuthHelper.login checks the two header credentials for the configured application
        	// server; the import then runs under the login UserManager.getUserLogin returns
        	// afterwards.
        	if (AuthHelper.login(request, ConfigFileHelper.getAppServer(), request.getHeader("mashup_username"), request.getHeader("mashup_password"))) {
        		try {
        			Map<String, List<String>> result = new ImportHelper().importCatalogEntry(
        					IOUtils.toString(request.getInputStream(), "UTF-8"), UserManager.getUserLogin());
        			// The result maps a status key to messages; if "1" is present it wins, so
        			// {"1":["a","b"]} gives "1#a b", and otherwise the "0" messages are used. A
        			// null or empty result keeps the default failure reply.
        			if (result != null && !result.isEmpty()) {
        				String status = result.containsKey("1") ? "1" : "0";
        				importReply = status + "#" + String.join(" ", result.get(status));
        			}
        		} catch (Exception ex) {
        			log.error("The pushed entry could not be imported", ex);
        			importReply = "0#" + ImportExportUtil.getNLSString("CDHUB1602E.catalogFederation.import.failure", ex.getLocalizedMessage());
        		}
        	}
        	response.getWriter().write(importReply);
        	response.getWriter().flush();
        }else if("doc".equals(rdata.getAction())){
            // Forwards to the static help page rather than writing JSON.
            request.getRequestDispatcher("/client/doc/userhelp/help.html").forward(request, response);
        }else if("searchusers".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            // Both search actions call searchUsers, which chooses users or groups by which
            // parameter is present, not by the action name.
            response.getWriter().write(searchUsers(rdata,umanager));
            response.getWriter().flush();
        }else if("searchgroups".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(searchUsers(rdata,umanager));
            response.getWriter().flush();
        }else if("currentuser".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(currentUser(request));
            response.getWriter().flush();
        }else if("paletteurl".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(paletteUrl(request));
            response.getWriter().flush();
        }else if ("pingSession".equals(rdata.getAction())) {
			response.setHeader("Content-Type", "text/plain");
			response.getWriter().write(pingSession(request));
			response.getWriter().flush();
        }else if("searchtypes".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(searchTypes(rdata));
            response.getWriter().flush();
        }else if("loginURL".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(loginUrl(request));
            response.getWriter().flush();
        }else if("acl".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getACLForEntry(rdata));
            response.getWriter().flush();
        }else if("adminlist".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getAdmins());
            response.getWriter().flush();
        }else if("bannedlist".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getBanned());
            response.getWriter().flush();
        }else if("i18n".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/html");
            // Converts the one TMX resource into JSON for the caller's locale; the reply is marked
            // text/html.
            response.getWriter().write(TMX2JSON.convertTMXResource2JSON("/com/ibm/mashuphub/tmx/en_US.tmx", rdata.getLocale()).toString());
            response.getWriter().flush();
        }else if("tags".equals(rdata.getAction())){
            response.getWriter().write(Util.prefixJSON(tags(rdata)));
            response.getWriter().flush();
        }else if("categories".equals(rdata.getAction())){
            response.getWriter().write(Util.prefixJSON(categories()));
            response.getWriter().flush();
        }else if("categorieslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	// from defaults to 0 and count to 10; a negative from sends -1 as the count, and text
        	// that is not a number makes parseInt throw before the try below.
        	int offset = Integer.parseInt(rdata.getParameter("from","0"));
        	int count = (offset>=0?Integer.parseInt(rdata.getParameter("count","10")):-1);
        	CategoryNamesTable table = new CategoryNamesTable();
        	
        	JSONObject result = new JSONObject();
        	JSONArray arr = new JSONArray();
        	JSONObject tmp = null;
        	
        	try{
        		
        		result.put("code", -5);
        		result.put("rows", arr);
        		
        		PagedResultSet cats = null;
        		
        		// With an entry id each row gets isChecked, true when the row's objectid column is
        		// non-null; without one all category names are paged and no isChecked flag is
        		// sent.
        		if(objectid!=null){
        			cats = table.getCategoryNamesSelected(objectid, offset, count);
        		}else{
        			cats = table.getAllNamesIDs(offset, count);
        		}
	        	
	        	for (Map<String, String> map : cats.getRows()) {
					tmp = new JSONObject();
					tmp.put("id", map.get("categoryid"));
		        	tmp.put("name", map.get("categoryname"));
		        	
		        	if(objectid!=null){
		        		tmp.put("isChecked",map.get("objectid")!=null);
		        	}
					
		        	arr.add(tmp);
				}
	        	
	        	result.put("total", cats.getTotal());
        	}catch (Exception e) {
        		log.error("Failed to prepare JSON object with categories.", e);
        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
        		return;
			}
        	// This branch writes result.serialize() through prefixJSON, while the associations
        	// branch below passes the JSONObject itself.
        	response.getWriter().write(Util.prefixJSON(result.serialize()));
        	response.getWriter().flush();
        }else if("associationslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	// Paging works as in categorieslist; a request without an entry id gets a renderError
        	// reply with code 10.
        	int offset = Integer.parseInt(rdata.getParameter("from","0"));
        	int count = (offset>=0?Integer.parseInt(rdata.getParameter("count","10")):-1);
        	
        	if(objectid!=null){
	        	AssociationsTable table = new AssociationsTable();
	        	
	        	JSONObject result = new JSONObject();
	        	JSONArray arr = new JSONArray();
	        	JSONObject tmp = null;
	        	
	        	try{
	        		result.put("code", -5);
	        		result.put("rows", arr);
	        		PagedResultSet asns = table.getRelationsByObjectSelected(objectid, offset, count);
		        	String tmp_id = null; 
		        	for (Map<String, String> map : asns.getRows()) {
		        		tmp_id = map.get("objectid");
		        		// The entry's own row is skipped, so it never appears as related to
		        		// itself; isChecked is true when the row's objectid1 column is non-null.
		        		if(!objectid.equals(tmp_id)){
			        		tmp = new JSONObject();
							tmp.put("id", tmp_id);
				        	tmp.put("name", map.get("title"));
						
				        	if(objectid!=null){
				        		tmp.put("isChecked",map.get("objectid1")!=null);
				        	}
				        	
				        	arr.add(tmp);
		        		}
					}
		        	
		        	result.put("total", asns.getTotal());
	        	}catch (Exception e) {
	        		log.error("Failed to prepare JSON object with categories.", e);
	        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
	        		return;
				}
	        	response.getWriter().write(Util.prefixJSON(result));
	        	response.getWriter().flush();
        	}else{
        		log.error("Bad entry id.");
    			HubHelper.renderError(request, response, 10, "Bad entry id.");
        	}
        }else if("associationsidslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	
        	if(objectid!=null){
	        	AssociationsTable table = new AssociationsTable();
	        	
	        	JSONObject result = new JSONObject();
	        	JSONArray arr = new JSONArray();
	        	
	        	try{
	        		result.put("code", -5);
	        		result.put("ids", arr);
	        		// Returns only the related ids, unpaged and without the prefixJSON wrapping
	        		// used by the paged list.
	        		List<Map<String,String>> asns = table.getRelationsIdsByObjectSelected(objectid);
	        		for (Map<String, String> map : asns) {
						arr.add(map.get("objectid1"));
					}
	        	}catch (Exception e) {
	        		log.error("Failed to prepare JSON object with categories.", e);
	        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
	        		return;
				}
	        	response.getWriter().write(result.toString());
	        	response.getWriter().flush();
        	}else{
        		log.error("Bad entry id.");
    			HubHelper.renderError(request, response, 10, "Bad entry id.");
        	}
        }else if("pluginidbyname".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(pluginIdByName(rdata));
            response.getWriter().flush();
        }else if("comments".equals(rdata.getAction())){
        	String id = rdata.getParameter("entryid");
        	
        	// comments and ratings treat an unauthenticated caller as a null login and refuse with
        	// ERROR_ACCESS_DENIED when that login cannot read the entry.
        	String login = UserManager.getUserLogin();
        	if (!UserManager.isAuthenticated()) {
        		login = null;
        	}
        	if (!AclManager.getInstance().canUserReadObject(id, login)) {
        		response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_ACCESS_DENIED, getNLSBundle(request.getLocale()).getString("error.read.required")));
        		response.getWriter().flush();
        		return;
        	}
        	
        	CommentsTable ctable = new CommentsTable();
        	List<Map<String, String>> comments = ctable.getCommentsForObject(id);
        	
        	String result = HubHelper.createJSONResultForListOfMaps(HubConstants.MESSAGE_CONTENT, comments);
        	
        	response.getWriter().write(Util.prefixJSON(result));
        	response.getWriter().flush();
        }else if("ratings".equals(rdata.getAction())){
        	String id = rdata.getParameter("entryid");
        	
        	String login = UserManager.getUserLogin();
        	if (!UserManager.isAuthenticated()) {
        		login = null;
        	}
        	if (!AclManager.getInstance().canUserReadObject(id, login)) {
        		response.getWriter().write(HubHelper.createJSONResult(HubConstants.ERROR_ACCESS_DENIED, getNLSBundle(request.getLocale()).getString("error.read.required")));
        		response.getWriter().flush();
        		return;
        	}
        	
        	// The average and count come from ObjectHelper for the entry and do not depend on who
        	// asks.
        	JSONObject rv = new JSONObject();
        	rv.put("value", ObjectHelper.getObjectRatingAverage(id));
        	rv.put("count", ObjectHelper.getObjectRatingCount(id));
        	
        	String result = HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, rv);
        	
        	response.getWriter().write(Util.prefixJSON(result));
        	response.getWriter().flush();
        }else if("uiinit".equals(rdata.getAction())){
        	// When the database is down only the user block and a redirect to the database error
        	// page are returned, instead of the catalogue data.
        	if(DBHelper.isDBDown()){//If database is not set
        		JSONObject uiinit = new JSONObject();
            	uiinit.put("isDbDown", "true");
            	uiinit.put("redirectTo", Util.getBaseURL(request)+ "/client/setup/dberror.html");
            	uiinit.put("currentUser", JSONObject.parse(currentUser(request)));
            	response.setHeader("Content-Type", "text/plain");
            	response.getWriter().write(Util.prefixJSON(uiinit));
                response.getWriter().flush();
        	}else{
        		JSONObject uiinit = new JSONObject();
        		uiinit.put("isDbDown", "false");
	        	// Each value is the JSON string another action would return, parsed back into an
	        	// object, so every helper used here must return valid JSON text; currentUser runs
	        	// first and may authenticate the request as a side effect.
	        	uiinit.put("currentUser", JSONObject.parse(currentUser(request)));
	        	uiinit.put("paletteUrl", JSONObject.parse(paletteUrl(request)));
	        	/* Put mashuphub builder URL */
	        	uiinit.put("mashupBuilderURL", ConfigFileHelper.getMashupBuilderURL());
	        	uiinit.put("searchTypes", JSONObject.parse(searchTypes(rdata)));
	        	uiinit.put("loginUrl", JSONObject.parse(loginUrl(request)));
	        	uiinit.put("tags", JSONObject.parse(tags(rdata)));
	        	uiinit.put("categories", JSONObject.parse(categories()));
	        	uiinit.put("home", JSONObject.parse(home()));
	        	// systemTEnabled is sent only when true, as the string "true", so a missing key
	        	// means disabled.
	        	if(ConfigFileHelper.isSystemTEnabled()){
	        		uiinit.put("systemTEnabled", Boolean.toString(ConfigFileHelper.isSystemTEnabled()));
	        	}
	        	uiinit.put("ajaxTimeout", ConfigFileHelper.getAjaxTimeout());
	        	uiinit.put("uploadTimeout", ConfigFileHelper.getUploadTimeout());
	        	response.setHeader("Content-Type", "text/plain");
	        	response.getWriter().write(Util.prefixJSON(uiinit));
	            response.getWriter().flush();
        	}
        }else{
        	// Unknown actions are logged only; the body stays empty.
        	log.error("Unknown action name: "+rdata.getAction());
        }
    }


	
	
	// current settings for the admin config editor
	private Object configEditor(HttpServletRequest request, RequestData rdata){
		JSONObject result = new JSONObject();
		String hostname ="";
		String path="";
		// The base URL supplies the host name; if it cannot be parsed as a URL, localhost is shown
		// instead.
		try{
			URL url = new URL(ConfigFileHelper.getBaseURL());
			hostname = url.getHost();
			path = url.getPath();
		}catch(Exception ex){
			hostname = "localhost";
		}
		result.put("code", -5);
		result.put("httpPort", ConfigFileHelper.getHttpPort());
		result.put("sslPort", ConfigFileHelper.getSslPort());
		result.put("hostName", hostname);		
		// Timeouts are kept in milliseconds and shown in whole seconds, so 30000 appears as 30,
		// and integer division drops any remainder, 30500 also showing 30; configUpdate multiplies
		// the submitted seconds back by 1000.
		result.put("ajaxTimeout", ConfigFileHelper.getAjaxTimeout() / 1000);
		result.put("uploadTimeout", ConfigFileHelper.getUploadTimeout() / 1000);
		result.put("mashupBuilderUrl", ConfigFileHelper.getMashupBuilderURL());
		result.put("fcmPort", ConfigFileHelper.getFCMPort());
		result.put("fcmSslPort", ConfigFileHelper.getFCMSslPort());
		result.put("fcmMbeanConfigPort", ConfigFileHelper.getFcmMBeanPort());
		result.put("fcmMbeanRuntimePort", ConfigFileHelper.getFCMMBeanRuntimePort());
		result.put("fcmUdpPort", ConfigFileHelper.getFCMUdpPort());
		result.put("fcmRmiPort", ConfigFileHelper.getFCMRmiPort());
		return result;
	}
	
	// a port counts as free when connecting to it fails with an I/O error
	public static boolean isPortFree(String host, int port) {
		// The socket is closed in finally on every path. With nothing listening the connect is
		// refused with an IOException and the method returns true; when a listener accepts, it
		// returns false. connect has no timeout argument, so it waits as long as the system
		// allows.
		Socket socket = new Socket();
		boolean free = false;
		
		try {
			socket.connect(new InetSocketAddress(host, port));
			free = false;
		} catch (IOException e) {
			free = true;
		} catch (Throwable t) {
			// A port outside 0 to 65535 makes the InetSocketAddress constructor throw
			// IllegalArgumentException, which lands here and reports the port as not free.
			free = false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		
		return free;
	}
	
	/**
	 * Starts from the stored values, overrides each with its request parameter when one is given,
	 * rejects bad input before saving anything, refuses FCM port changes whose new ports accept a
	 * connection, then writes everything under the ConfigFileHelper lock, redeploying feed control
	 * when its ports or the hub's host or ports changed.
	 */
	private String configUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = getNLSBundle(rdata.getLocale());
		
		int httpPort = ConfigFileHelper.getHttpPort();
		int sslPort = ConfigFileHelper.getSslPort();
		String hostname = ConfigFileHelper.getHostFromUrl(ConfigFileHelper.getBaseURL());
		int ajaxTimeout = ConfigFileHelper.getAjaxTimeout();
		int uploadTimeout = ConfigFileHelper.getUploadTimeout();
		int FCMhttpPort = ConfigFileHelper.getFCMPort();
		int FCMsslPort = ConfigFileHelper.getFCMSslPort();
		int FCMMBeanConfigPort = ConfigFileHelper.getFcmMBeanPort();
		int FCMMBeanRuntimePort = ConfigFileHelper.getFCMMBeanRuntimePort();
		int FCMUdpPort = ConfigFileHelper.getFCMUdpPort();
		int FCMRmiPort = ConfigFileHelper.getFCMRmiPort();
		String lotusMum = ConfigFileHelper.getMashupBuilderURL();
		// Captured before any change and later passed to configMashupUrls together with the old
		// HTTP and SSL ports.
		Set<String> oldServerNames = ConfigFileHelper.getServerNames();
		
		// check for changes of hostname and mashuphub ports
		boolean baseUrlUpdate = false;
		
		String hostnameParam = rdata.getParameter("hostName");
		// Only a non-blank value that differs from the stored host counts as a change; blank or
		// unchanged input keeps the current host.
		if (hostnameParam != null && !hostnameParam.trim().equals("")
				&& !hostnameParam.trim().equals(hostname)) {
			hostname = hostnameParam.trim();
			baseUrlUpdate = true;
		}
		
		String httpPortParam = rdata.getParameter("httpPort");
		if (httpPortParam != null && !httpPortParam.trim().equals("")) {
			try {
				int port = Integer.parseInt(httpPortParam);
				// 0 or text that is not a number ends the update with the invalid-port message
				// before anything is saved; a different valid number sets baseUrlUpdate so the
				// base URL is rebuilt.
				if (port == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				
				if (port != ConfigFileHelper.getHttpPort()) {
					baseUrlUpdate = true;
					httpPort = port;
				}
			} catch (NumberFormatException e) {
				log.error("Invalid HTTP port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		String sslPortParam = rdata.getParameter("sslPort");
		if (sslPortParam != null && !sslPortParam.trim().equals("")) {
			try {
				int port = Integer.parseInt(sslPortParam);
				if (port == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				if (port != ConfigFileHelper.getSslPort()) {
					baseUrlUpdate = true;
					sslPort = port;
				}
			} catch (NumberFormatException e) {
				log.error("Invalid SSL port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		String baseURL = "https://" + hostname + ":" + sslPort + "/mashuphub/client";
		
		// check for changes to timeouts
		String ajaxTimeoutParam = rdata.getParameter("ajaxTimeout");
		if (ajaxTimeoutParam != null && !"".equals(ajaxTimeoutParam.trim())) {
			try {
				ajaxTimeout = Integer.parseInt(ajaxTimeoutParam);
				// Input is in seconds and stored in milliseconds: "30" becomes 30000, while "0"
				// stays 0 and is refused.
				ajaxTimeout = ajaxTimeout * 1000;
				if (ajaxTimeout == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.empty.timeout"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid ajax timeout specified: ", e);
				// This path also calls rollbackTransaction on the transaction doGet opened before
				// returning its error.
				DBHelper.rollbackTransaction();
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.empty.timeout"));
			}
		}
		
		String uploadTimeoutParam = rdata.getParameter("uploadTimeout");
		if (uploadTimeoutParam != null && !"".equals(uploadTimeoutParam.trim())) {
			try {
				uploadTimeout = Integer.parseInt(uploadTimeoutParam);
				uploadTimeout = uploadTimeout * 1000;
				if (uploadTimeout == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.empty.timeout"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid upload timeout specified: ", e);
				DBHelper.rollbackTransaction();
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.empty.timeout"));
			}
		}
		
		// set mashup builder
		String lotusMumParam = rdata.getParameter("mashupBuilderUrl");
		if (lotusMumParam != null && !"".equals(lotusMumParam.trim())) {
			// A blank or missing builder URL clears the setting to the empty string rather than
			// keeping the old value.
			lotusMum = lotusMumParam.trim();
		} else {
			lotusMum = "";
		}
		
		// set fcm http port
		String fcmPortParam = rdata.getParameter("fcmPort");
		if (fcmPortParam != null && !"".equals(fcmPortParam.trim())) {
			try {
				// The FCM port fields are trimmed before parsing; each refuses 0 or non-numeric
				// text with the invalid-port message.
				FCMhttpPort = Integer.parseInt(fcmPortParam.trim());
				if (FCMhttpPort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set fcm ssl port
		String fcmSSLPortParam = rdata.getParameter("fcmSslPort");
		if (fcmSSLPortParam != null && !"".equals(fcmSSLPortParam.trim())) {
			try {
				FCMsslPort = Integer.parseInt(fcmSSLPortParam.trim());
				if (FCMsslPort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM SSL port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// set MBean config port
		String fcmMBeanConfigPortParam = rdata.getParameter("fcmMbeanConfigPort");
		if (fcmMBeanConfigPortParam != null && !"".equals(fcmMBeanConfigPortParam.trim())) {
			try {
				FCMMBeanConfigPort = Integer.parseInt(fcmMBeanConfigPortParam.trim());
				if (FCMMBeanConfigPort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM MBean config port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// set MBean runtime port
		String fcmMBeanRuntimePortParam = rdata.getParameter("fcmMbeanRuntimePort");
		if (fcmMBeanRuntimePortParam != null && !"".equals(fcmMBeanRuntimePortParam.trim())) {
			try {
				FCMMBeanRuntimePort = Integer.parseInt(fcmMBeanRuntimePortParam
						.trim());
				if (FCMMBeanRuntimePort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM MBean runtime port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set udp port
		String fcmUdpPortParam = rdata.getParameter("fcmUdpPort");
		if (fcmUdpPortParam != null && !"".equals(fcmUdpPortParam.trim())) {
			try {
				FCMUdpPort = Integer.parseInt(fcmUdpPortParam.trim());
				
				if (FCMUdpPort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
			} catch (NumberFormatException e) {
				log.error("Invalid FCM UDP port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
			
		}
		
		// set FCM RMI port (runtime.rmi.port)
		String fcmRmiPortParam = rdata.getParameter("fcmRmiPort");
		if (fcmRmiPortParam != null && !"".equals(fcmRmiPortParam.trim())) {
			try {
				FCMRmiPort = Integer.parseInt(fcmRmiPortParam.trim());
				if (FCMRmiPort == 0) {
					return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
				}
				
			} catch (NumberFormatException e) {
				log.error("Invalid FCM RMI port specified: ", e);
				return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port"));
			}
		}
		
		// store the old port configuration so it can be restored on failure
		int oldHTTPPort = ConfigFileHelper.getHttpPort();
		int oldSSLPort = ConfigFileHelper.getSslPort();
		int oldFCMHTTPPort = ConfigFileHelper.getFCMPort();
		int oldFCMSSLPort = ConfigFileHelper.getFCMSslPort();
		int oldFCMMBeanConfigPort = ConfigFileHelper.getFcmMBeanPort();
		int oldFCMMBeanRuntimePort = ConfigFileHelper.getFCMMBeanRuntimePort();
		int oldFCMRmiPort = ConfigFileHelper.getFCMRmiPort();
		int oldFCMUdpPort = ConfigFileHelper.getFCMUdpPort();
		
		// check if changed FCM ports are already taken
		boolean isFCMPortChanged = false;
		// True when any of the six FCM ports differs from its stored value.
		if (FCMhttpPort != oldFCMHTTPPort
				|| FCMsslPort != oldFCMSSLPort
				|| FCMMBeanConfigPort != oldFCMMBeanConfigPort
				|| FCMMBeanRuntimePort != oldFCMMBeanRuntimePort
				|| FCMRmiPort != oldFCMRmiPort || FCMUdpPort != oldFCMUdpPort) {
			isFCMPortChanged = true;
		}
		// && binds tighter than ||, so each line reads "this port changed and is not free"; only
		// changed ports are probed, on the hub host, and one taken port refuses the whole update.
		// An unchanged port already held by the running FCM is therefore never tested.
		if ((isFCMPortChanged && (oldFCMHTTPPort != FCMhttpPort && !isPortFree(hostname, FCMhttpPort) 
				|| oldFCMSSLPort != FCMsslPort && !isPortFree(hostname, FCMsslPort) 
				|| oldFCMMBeanConfigPort != FCMMBeanConfigPort && !isPortFree(hostname, FCMMBeanConfigPort)	
				|| oldFCMMBeanRuntimePort != FCMMBeanRuntimePort && !isPortFree(hostname, FCMMBeanRuntimePort)
				|| oldFCMRmiPort != FCMRmiPort && !isPortFree(hostname, FCMRmiPort) 
				|| oldFCMUdpPort != FCMUdpPort && !isPortFree(hostname, FCMUdpPort)))) {
			log.error("Invalid port specified: The new FCM ports are not available to be used (conflict/already in use)");
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error.invalid.port.fcm.inuse"));
		}
		
		// Holds the ConfigFileHelper class monitor through the writes and any redeploy, so other
		// code synchronizing on that class waits, for at least the fifteen seconds of sleeps below
		// when FCM is redeployed.
		try {
			// save with lock on the config file
			synchronized (ConfigFileHelper.class) {
				// mashuphub port and base url change
				if (baseUrlUpdate) {
					ConfigFileHelper.setHttpPort(httpPort);
					ConfigFileHelper.setSslPort(sslPort);
					ConfigFileHelper.setBaseURL(baseURL);
				}
				
				// update timeouts if any
				if (ajaxTimeout != ConfigFileHelper.getAjaxTimeout()) {
					// Each timeout and the builder URL is written only when it differs from the
					// stored value.
					ConfigFileHelper.setAjaxTimeout(ajaxTimeout);
				}
				
				if (uploadTimeout != ConfigFileHelper.getUploadTimeout()) {
					ConfigFileHelper.setUploadTimeout(uploadTimeout);
				}
				
				if (!lotusMum.equals(ConfigFileHelper.getMashupBuilderURL())) {
					ConfigFileHelper.setMashupBuilderURL(lotusMum);
				}
				
				// config the fcm ports and redeploy FCM when FCM ports or MH ports change
				if (isFCMPortChanged || baseUrlUpdate) {
					ConfigFileHelper.getFCMHost();
					// Each FCM port setter runs only for a value that changed.
					if (FCMhttpPort != ConfigFileHelper.getFCMPort()) {
						ConfigFileHelper.setFCMPort(FCMhttpPort);
					}
					
					if (FCMsslPort != ConfigFileHelper.getFCMSslPort()) {
						ConfigFileHelper.setFCMSslPort(FCMsslPort);
					}
					
					if (FCMMBeanConfigPort != ConfigFileHelper.getFcmMBeanPort()) {
						ConfigFileHelper.setFcmMBeanPort(FCMMBeanConfigPort);
					}
					
					if (FCMMBeanRuntimePort != ConfigFileHelper.getFCMMBeanRuntimePort()) {
						ConfigFileHelper.setFCMMBeanRuntimePort(FCMMBeanRuntimePort);
					}
					
					if (FCMRmiPort != ConfigFileHelper.getFCMRmiPort()) {
						ConfigFileHelper.setFCMRmiPort(FCMRmiPort);
					}
					
					if (FCMUdpPort != ConfigFileHelper.getFCMUdpPort()) {
						ConfigFileHelper.setFCMUdpPort(FCMUdpPort);
					}
					// port settings written to the FCM system config file
					Map<String, String> configMap = new HashMap<String, String>(5);
					// configMap carries the hub and proxy ports and sysMap the MBean, UDP and RMI
					// ports; both are filled from ConfigFileHelper after the setters above, so
					// they hold the new values.
					Map<String, String> sysMap = new HashMap<String, String>(5);
					configMap.put("mashupport", ConfigFileHelper.getHttpPort()
							+ "");
					configMap.put("mashupsecureport", ConfigFileHelper
							.getSslPort() + "");
					configMap.put("snproxyport", ConfigFileHelper.getFCMPort()
							+ "");
					configMap.put("snsecureproxyport", ConfigFileHelper
							.getFCMSslPort()
							+ "");
					sysMap.put("mbean.config.server.port", ConfigFileHelper
							.getFcmMBeanPort()
							+ "");
					sysMap.put("mbean.runtime.server.port", ConfigFileHelper
							.getFCMMBeanRuntimePort()
							+ "");
					sysMap.put("udpserver.listenport", ConfigFileHelper
							.getFCMUdpPort()
							+ "");
					sysMap.put("runtime.rmi.port", ConfigFileHelper.getFCMRmiPort() + "");
					
					try {
						// undeploy and stop the running FCM instance so its ports are released
						synchronized(FeedControlImpl.class) {
							// The old instance is reached on its old MBean port and undeployed
							// there; after the stop and the waits the new ports are written, the
							// MBean port is switched and the instance is started and deployed
							// again, all while holding the FeedControlImpl class lock.
							FeedControlImpl.setFcmMBeanPort(oldFCMMBeanConfigPort);
							FeedControl fcm = FeedControlImpl.getInstance(hostname);
							fcm.start();
							fcm.undeploy(hostname, oldFCMMBeanConfigPort);
							Thread.sleep(5000);
							
							fcm.stop();
							// wait for the old ports to be freed
							Thread.sleep(10000);
							// The new ports reach the FCM system file only after the old instance
							// has been stopped.
							FeedControlHelper.saveFCMSystemConfigFile(
									configMap, sysMap);
							FeedControlImpl.setFcmMBeanPort(FCMMBeanConfigPort);
							
							// now we deploy new fcm
							fcm.start();
							fcm.deploy(hostname, ConfigFileHelper
									.getFcmMBeanPort());
							// After the redeploy the instance stays running only when feed control
							// is enabled; otherwise it is stopped again, so on this path a
							// disabled FCM is not left running.
							if (ConfigFileHelper.isFeedControlEnabled()) {
								fcm.init();
							} else {
								fcm.stop();
							}
						}
					} catch (Exception e) {
						// FCM deployment failed
						configMap.put("mashupport", oldHTTPPort + "");
						configMap.put("mashupsecureport", oldSSLPort + "");
						configMap.put("snproxyport", oldFCMHTTPPort + "");
						configMap.put("snsecureproxyport", oldFCMSSLPort + "");
						sysMap.put("mbean.config.server.port", oldFCMMBeanConfigPort
							+ "");
						sysMap.put("mbean.runtime.server.port", oldFCMMBeanRuntimePort
							+ "");
						sysMap.put("udpserver.listenport", oldFCMUdpPort + "");
						sysMap.put("runtime.rmi.port", oldFCMRmiPort + "");
						// need to undo the changes for port properties in fcm system config file
						FeedControlHelper.saveFCMSystemConfigFile(configMap, sysMap);
						
						ConfigFileHelper.setFCMPort(oldFCMHTTPPort);
						ConfigFileHelper.setFCMSslPort(oldFCMSSLPort);
						ConfigFileHelper.setFcmMBeanPort(oldFCMMBeanConfigPort);
						ConfigFileHelper.setFCMMBeanRuntimePort(oldFCMMBeanRuntimePort);
						ConfigFileHelper.setFCMRmiPort(oldFCMRmiPort);
						ConfigFileHelper.setFCMUdpPort(oldFCMUdpPort);

						log.error("Problem encounter when deploying FCM : "
								+ e.getMessage());
						return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.fcm.deploy.error"));
					}
				}
				// Writes the ajax and upload timeouts into the configuration file; it runs on
				// every save that gets this far.
				syncConfigFile(ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE);
			}
			
			// update feeds if necessary
			if (baseUrlUpdate) {
				// Runs after the lock is released: feeds get the new host and SSL port, and
				// configMashupUrls is handed the old ports and server names captured at the start.
				FeedControlHelper.configFeedUrls(hostname, Integer.valueOf(ConfigFileHelper.getSslPort()).toString());
				FeedControlHelper.configMashupUrls(oldHTTPPort, oldSSLPort, oldServerNames);
			}
			
			ResourcesTable dbTable = new ResourcesTable();
			// Stored resources named __mhub_generated_feed are deleted on every successful save,
			// whether or not anything changed.
			dbTable.deleteResourcesWithName("__mhub_generated_feed");
			
		} catch (HubException e) {
			log.error("Failed to save config settings: ", e);
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error"));
		} catch (Exception e) {
			log.error("Failed to save config settings: ", e);
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("updated.admin.config.error"));
		}
		
		// The success text always ends with the restart hint.
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.config") + " " + i18n.getString("updated.admin.config.action.restartHub"));
	}
	
	
	/**
	 * Every field of the product info singleton goes out in one JSON object for the version
	 * action.
	 */
	private String productVersionInfo(){
		JSONObject obj = new JSONObject();
		ProductInfo pi = ProductInfo.getInstance();
		obj.put("buildVersion", pi.getFullVersionString());
		obj.put("majorVersion", pi.getMajorVersion());
		obj.put("minorVersion", pi.getMinorVersion());
		obj.put("maintVersion", pi.getMaintVersion());
		obj.put("fixpackVersion", pi.getFixpackVersion());
		obj.put("buildNumber", pi.getBuildNumber());
		obj.put("productName", pi.getProductName());
		obj.put("productVendor", pi.getProductVendor());
		obj.put("isBeta", pi.isBeta());
		return obj.toString();
	}

	
	
	/**
	 * The user parameter wins when both are sent, and neither yields "{}". The JSON is
	 * concatenated by hand with Util.quoteForJSON around each value, for example
	 * {"users":[{"username":"a","fullname":"A"}]}; the flag suppresses the comma before the first
	 * element only.
	 */
	private String searchUsers(RequestData rdata, UserManager umanager) {
		
		if ( rdata.getParameter( "user",null) != null ) {
			StringBuffer result = new StringBuffer( "{\"users\":[" );
			Map<String, String> users = umanager.searchUsers( rdata.getParameter( "user" ) );
			
			// exclude the current user from the results
            users.remove( UserManager.getUserLogin( ) );
            
            boolean flag = false;
			for ( String tmp_user : users.keySet( ) ){
                if ( flag )
                    result.append( "," );
                else
                    flag = true;
				
                result.append( "{\"username\":" );
                result.append( Util.quoteForJSON( tmp_user ) );
                result.append( ",\"fullname\":" );
                result.append( Util.quoteForJSON( users.get( tmp_user ) ) );
                result.append( "}" );
			}
			
			result.append( "]}" );
			return result.toString( );            
            
		} else if ( rdata.getParameter( "group",null) != null ) {
			    // Groups come back as a plain array of quoted names, for example
			    // {"groups":["g1","g2"]}.
			    StringBuffer result = new StringBuffer( "{\"groups\":[" );
				List<String> groups = umanager.searchGroups( rdata.getParameter( "group" ) );
	            
	            boolean flag = false;
	            for ( String tmp_group : groups ){
	                if ( flag )
	                    result.append( "," );
	                else
	                    flag = true;
	                
	                result.append( Util.quoteForJSON( tmp_group ) );
	            }
	            
	            result.append( "]}" );
	            return result.toString( );
		} else {
			return "{}";
		}
	}
	
	private String pluginIdByName( RequestData rdata ) {
        // An absent name searches for the empty string; the name is always echoed, and pluginid is
        // "" when no plugin matched, giving {"pluginid":"","pluginname":"x"}.
        String pluginName = rdata.getParameter( "pluginname", "" );
        Map<String, String> plugin = (new PluginsTable( )).getPluginByName( pluginName );
        if ( plugin != null )
            return "{\"pluginid\":\"" + plugin.get( "pluginid" ) + "\",\"pluginname\":" + Util.quoteForJSON( pluginName ) + "}";
        else
            return "{\"pluginid\":\"\",\"pluginname\":" + Util.quoteForJSON( pluginName ) + "}";
    }
	
    /**
     * Lists every plugin's id and name; on a database error the object carries error true and the
     * localized message instead and has no plugins key.
     */
    private String home( ) {
    	JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try
        {
            List<Map<String, String>> plugins = (new PluginsTable( )).getAllPlugins( );
            JSONObject pl = new JSONObject( );
            for ( Map<String, String> tmp_plugin : plugins )
            {
                pl = new JSONObject( );
                pl.put( "id",tmp_plugin.get( "pluginid" ) );
                pl.put( "name",tmp_plugin.get( "name" ) );
                arr.add( pl );
            }
            
            obj.put( "plugins",arr );            
        } catch ( Exception e ) {
            packExceptionToJSON( obj, e );        
        }

        return obj.toString( );                
    }
	
    private String tags( RequestData rdata ) {
        // With an entry id only that entry's tag frequencies are returned, otherwise those over
        // all entries; the SortedMap keeps the tags in key order when handed to the JSON builder.
        String id = rdata.getParameter( "entryid" );
        SortedMap<String, Integer> freqs = null;
        if ( id != null )
        {
            TagsTable table = new TagsTable( );
            freqs = table.getTagFrequenciesForObject( id );
        } else
        {
            TagsTable table = new TagsTable( );
            freqs = table.getAllTagFrequencies( );
        }

        return HubHelper.createEscapeQuotJSONResultFromOrderedMap( HubConstants.MESSAGE_CONTENT, freqs );
    }
    
    private String categories( ) {
        // Category names only; categorieslist supplies ids and paging.
        CategoryNamesTable table = new CategoryNamesTable( );
        return HubHelper.createJSONResult( HubConstants.MESSAGE_CONTENT, table.getAllNames( ) );
    }
    
    private String loginUrl(HttpServletRequest request) {
        // Both URLs come from HttpHelper for this request and are quoted for JSON.
        StringBuffer result = new StringBuffer( );
        result.append( "{\"loginURL\":" );
        result.append( Util.quoteForJSON( HttpHelper.getLoginURL(request) ) );
        result.append( ",\"logoutURL\":" );
        result.append( Util.quoteForJSON( HttpHelper.getLogoutURL(request) ) );
        result.append( "}" );              
        return result.toString( );        
    }
    
    private String currentUser(HttpServletRequest request) {
    	
    	    boolean isAuth = false;
    	
    	// An unauthenticated caller gets one authentication attempt through AuthHelper; the second
    	// isAuthenticated call below then decides which reply is built.
    	if ( !UserManager.isAuthenticated( ) ) {
    		isAuth = AuthHelper.authenticate( request, getAppServer() );
		}
    	
        if ( UserManager.isAuthenticated( ) )
        {
            String name = UserManager.getUserLogin( );
            String qname = Util.quoteForJSON( name );
            String fname = UserManager.getUserFullName( );
            if(fname == null) {
            	fname = name;
            }
            String qfname = Util.quoteForJSON( fname );
            String deployIWidgetPackage = ConfigFileHelper.getDeployIWidgetPackage( );
            String enablePortalIntegration = ConfigFileHelper.getEnablePortalIntegration( );
            String defaultPortalURL = ConfigFileHelper.getDefaultPortalURL();
            
            // Built by string concatenation; isAdmin is true when either the session check or the
            // request check says so, and an absent full name falls back to the login.
            return "{\"username\":" + qname + ",\"deployIWidgetPackage\":\"" + deployIWidgetPackage + "\",\"enablePortalIntegration\":\""
                    + enablePortalIntegration + "\",\"defaultPortalURL\":\"" + defaultPortalURL + "\",\"userfullname\":" + qfname 
                    + ",\"configured\":\"" + ConfigFileHelper.isConfigured( ) + "\",\"isAdmin\":\""+ (UserManager.isAdmin( ) || UserManager.isAdmin(request)) 
                    + "\",\"isBanned\":\""+ UserManager.isBanned( ) + "\",\"osPrefPageSize\":" + ConfigFileHelper.getOsPrefferedPageSize( ) + "}";
        }
        else
        {
            // Anonymous callers get only the configured flag and page size, with an empty
            // username.
            return "{\"username\":\"\",\"configured\":\"" + ConfigFileHelper.isConfigured( ) + "\",\"osPrefPageSize\":" + ConfigFileHelper.getOsPrefferedPageSize( ) + "}";
        } 
    }
    
    private String paletteUrl(HttpServletRequest request) {
    	// getSession(false) never creates a session, so palette_url is null for callers without
    	// one or without the serverUrl attribute.
    	HttpSession session = request.getSession(false);
    	
        String paletteURL = session != null ? (String)session.getAttribute("serverUrl") : null;
        
        JSONObject result = new JSONObject();
        result.put("palette_url", paletteURL );
        
        return result.toString();
     }
    
    private String pingSession(HttpServletRequest request) {
        // Again getSession(false), so a ping never creates a session; it only reports on one that
        // already exists.
        HttpSession session =  request.getSession(false);
        Date clientDate = null;
        try {
        	// dt is the client's clock in milliseconds; a missing value makes Long.parseLong(null)
        	// throw NumberFormatException, leaving clientDate null in the log line.
        	long clientTime = Long.parseLong( request.getParameter("dt"));
            clientDate = new Date(clientTime);
        } catch (NumberFormatException nfe) {
        	if ( isDebug ) {
        		log.debug( "'dt' parameter was not passed");
        	}
        }
        log.info("Ping session from client at " + clientDate);
        
        try {
        	if ( session == null ) {
                return "{\"session\":\"none\"}";
        	} else {
                // getLastAccessedTime throws IllegalStateException for a session invalidated in
                // the meantime, which the catch below turns into the none reply.
                Date date = new Date(session.getLastAccessedTime());
                return "{\"session\":\"last accessed at " + date + "\"}";
        	}
        }catch (RuntimeException re) {
            // the session may have expired
        	log.info("HTTP session access error, it may have been expired", re);
            return "{\"session\":\"none\"}";
        }
    }
    
    /**
     * Maps the fixed English titles to bundle keys case-insensitively; any other title, such as
     * one from a plugin, is returned unchanged, and null is returned as null.
     */
    private String getSearchTypeDisplayName(String searchType, ResourceBundle i18n) {
    	String displayName = searchType;
    	if (searchType == null)
    		return displayName;
    	if (searchType.equalsIgnoreCase("All"))
    		displayName = i18n.getString("searchtypes.all");
    	else if (searchType.equalsIgnoreCase("Feeds"))
    		displayName = i18n.getString("searchtypes.feeds");
    	else if (searchType.equalsIgnoreCase("Pages"))
    		displayName = i18n.getString("searchtypes.pages");
    	else if (searchType.equalsIgnoreCase("Widgets"))
    		displayName = i18n.getString("searchtypes.widgets");
    	else if (searchType.equalsIgnoreCase("Spaces"))
    		displayName = i18n.getString("searchtypes.spaces");
    	else if (searchType.equalsIgnoreCase("My favorites"))
    		displayName = i18n.getString("searchtypes.myfavorites");
    	else if (searchType.equalsIgnoreCase("Feeds by URL"))
    		displayName = i18n.getString("searchtypes.byurl");
    	else
    		displayName = searchType;
    
    	return displayName;
		
	}
    
	private String searchTypes(RequestData rdata) {
        // Entry order: My favorites first, then each collection plugin whose request name starts
        // with "ui." in the map's iteration order, then a menu separator with an empty name, and
        // Feeds by URL last.
        Map<String, ? extends CollectionPlugin> plugins = PluginHelper.getCollectionPlugins( );
        ResourceBundle i18n = getNLSBundle( rdata.getLocale() );
        
        StringBuffer result = new StringBuffer( );
        result.append( "{\"types\":[" );
        result.append( "{\"value\":\"favorites\",\"name\":\"" );
        result.append( getSearchTypeDisplayName("My favorites", i18n ) );
        result.append( "\"}" );
        for ( CollectionPlugin tmp_plugin : plugins.values( ) )
        {
            if ( tmp_plugin.getMetaInfo( ).getRequestName( ).startsWith( "ui." ) )
            {
                result.append( "," );
                result.append( "{\"value\":" );
                result.append( Util.quoteForJSON( tmp_plugin.getMetaInfo( ).getRequestName( ) ) );
                result.append( ",\"name\":" );
                String title = getSearchTypeDisplayName(tmp_plugin.getMetaInfo( ).getTitle( ), i18n);
                result.append( Util.quoteForJSON( title ) );
                result.append( "}" );
            }
        }
        result.append( ",{\"value\":\"dijit.MenuSeparator\",\"name\":\"\"}" );
        result.append( ",{\"value\":\"byurl\",\"name\":\"" );
        result.append( getSearchTypeDisplayName("Feeds by URL", i18n) );
        result.append( "\"}" );
        result.append( "]}" );
        return result.toString( );
    }
	   
    private String getACLForEntry( RequestData rdata ) {
        // A missing or empty entry id gives "{}". Otherwise each ACL row lands in group_acls when
        // it has a groupname and in user_acls otherwise; if any lookup throws, the object is
        // returned with whatever had been put before the failure.
        String entryid = rdata.getEntryID();
        if ( entryid != null && !"".equals( entryid ) ) {
        	JSONObject result = new JSONObject();
        	JSONArray user_acls = new JSONArray();
        	JSONArray group_acls = new JSONArray();
        	JSONObject acl = null;
        	String groupName = null;
            try {
                result.put( "creator", (new ObjectTable( )).getObjectById( entryid ).get( "creatorid" ) );
                List<Map<String, String>> rows = (new AclsTable( )).getObjectRows( entryid );
                for ( Map<String, String> row : rows ) {
                	acl = new JSONObject();
                	acl.put("id", row.get("id"));
                	acl.put("r", row.get("r"));
                	acl.put("e", row.get("e"));
                	groupName = row.get( "groupname" );
                	if ( groupName != null ) {
                		acl.put("groupname", groupName );
                        group_acls.add( acl );
                	} else {
                		acl.put("username", row.get("username"));
                		user_acls.add( acl );
                	}
                }
                result.put( "user_acls", user_acls );
                result.put( "group_acls", group_acls );
            } catch ( Exception e ) {
                log.warn( "Got exception in the getACLForEntry method.", e );
            }
            return result.toString();
            
        } else {
            return "{}";
        }
    }
	
    private String getAdmins( ) {
        // result.put stores a reference, so arr added to the result before the loop still shows
        // every admin added afterwards; the other list builders here rely on the same behaviour.
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();      
        
        try {
            // currentUser lets the client mark the caller in the list; if the lookup fails the
            // object still carries code -5 and an empty or partial admins array.
            result.put("code", -5 );
            result.put("admins", arr );
            // mark the current user
            result.put("currentUser", UserManager.getUserLogin() );
            List<Map<String, String>> objects = null;
            objects = (new UserTable()).getAdmins();

            for ( Map<String, String> tmp_obj : objects )
            {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "username" ) );
                obj.put( "name",tmp_obj.get( "fullname" ) );
                arr.add( obj );
            }
        } catch ( Exception e ) {
            log.warn( "Problems during admins list compilation.", e );
        }
              
        return result.toString( );
    }
	
    private String getBanned( ) {
        // Same shape as getAdmins, with a banned array and no currentUser.
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();      
        
        try {
            result.put("code", -5 );
            result.put("banned", arr );
            List<Map<String, String>> objects = null;
            objects = (new UserTable()).getBannedUsers();

            for ( Map<String, String> tmp_obj : objects )
            {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "username" ) );
                obj.put( "name",tmp_obj.get( "fullname" ) );
                arr.add( obj );
            }
        } catch ( Exception e ) {
            log.warn( "Problems during banned list compilation.", e );
        }
              
        return result.toString( );
    }
    
    /**
     * The auto-clear value is kept in milliseconds and shown in whole days, so 604800000 divided
     * by 86400000 gives 7. isOn is true only when the stored tracking type is "2" and is absent
     * when no config row exists.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackingEditorConfig (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        
        try {
            result.put( "code",-5 );
            Map<String, String> track_conf = (new TrackingConfigTable()).getConfig( );
            if (track_conf != null) {
            	result.put( "isOn", "2".equals( track_conf.get(TrackingConfigTable.TYPE) ) );
            }
            
            String clearDate = TrackingHelper.getAutoClearValue();
            // With auto-clearing off autoClearDate is an empty string; a stored value that is not
            // a number throws, and the reply keeps only the fields put so far.
            result.put( "isAutoClearing", clearDate != null );
            result.put( "autoClearDate", clearDate != null ? Long.valueOf(Long.parseLong(clearDate) / (24*60*60*1000)) : "" );
            
        } catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    /**
     * Lists saved entries with their tracking flags, filtered by title and paged by the database
     * query.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackingEditor (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try {
            result.put( "code",-5 );
            result.put( "rows",arr );
            String term = rdata.getParameter( "term", "" );
            
            CompositeSQL where = new CompositeSQL( );
            where.add( new PlainSQL( "saved = 1" ) );
            // An empty term or * lists all saved entries; otherwise the title is matched
            // case-insensitively as a substring with the term bound as a parameter, so "news"
            // becomes %NEWS%.
            if ( term.length( ) > 0 && !term.equals( "*" ) )
                where.add( new StringParamSQL( " AND UPPER(title) LIKE ?", "%" + term.toUpperCase( ) + "%" ) );
           
            // Only title or id combined with asc or desc reach the SQL text; any other pair drops
            // the ORDER BY, and id is translated to the objectid column.
            String sortBy = rdata.getParameter( "sortBy", "title" );
            String orderBy = rdata.getParameter( "sortOrder", "asc" );
            if ( ( sortBy.equals( "title" ) || sortBy.equals( "id" ) ) && ( orderBy.equals( "asc" ) || orderBy.equals( "desc" ) ) ) {
                if ( sortBy.equals( "id" ) )
                    sortBy = "objectid";
                where.add( new PlainSQL( " ORDER BY " + sortBy + " " + orderBy ) );
            }
                       
            // from and count work as in the other paged lists; a negative from passes count -1 to
            // getAllObjects.
            int offset = Integer.parseInt( rdata.getParameter( "from", "0" ) );
            int count = offset >= 0 ? Integer.parseInt( rdata.getParameter( "count", "10" ) ) : -1;
            
            String[] columns = new String[4];
            columns[0] = "objectid";
            columns[1] = "title";
            columns[2] = "trackable";
            columns[3] = "trackedpermission";
            
            PagedResultSet set = (new ObjectTable( )).getAllObjects( columns, where, offset, count );
            List<Map<String, String>> objects = set.getRows();    
            
            for ( Map<String, String> tmp_obj : objects ) {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "objectid" ) );
                obj.put( "title",tmp_obj.get( "title" ) );
                obj.put( "isTrackable" , "1".equals( tmp_obj.get("trackable") ) );
                obj.put( "isPerm" , "1".equals( tmp_obj.get("trackedpermission") ) );
                arr.add( obj );
            }
            
            result.put( "total", set.getTotal() );
                        
        } catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    /**
     * Lists tracking statistics per entry only while tracking type "2" is stored; otherwise the
     * reply has code -5 and an empty rows array.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackedEditor (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try {
            result.put( "code",-5 );
            result.put( "rows",arr );
            
            
            Map<String, String> track_conf = (new TrackingConfigTable()).getConfig( );
            if (track_conf != null && "2".equals ( track_conf.get(TrackingConfigTable.TYPE) ) ) {
				String term = rdata.getParameter( "term", "" );
				rdata.getParameter( "sortBy" );
				String sortOrder = rdata.getParameter( "sortOrder" );
				
				// only a known sort direction may reach the SQL text
				sortOrder = "desc".equalsIgnoreCase( sortOrder ) ? sortOrder : "asc";
				// Ordering is always by title in the checked direction.
				SQL where = new PlainSQL( "saved = 1 ORDER BY title " + sortOrder );
				
				if ( term.length( ) > 0 && !term.equals( "*" ) ) {
					where = new StringParamSQL( "UPPER(title) LIKE ?  ORDER BY title "+ sortOrder , "%"+ term.toUpperCase( )+ "%" );
				}
				
			    int offset = Integer.parseInt( rdata.getParameter( "from", "0" ) );
			    int count = offset >= 0 ? Integer.parseInt( rdata.getParameter( "count", "10" ) ) : -1;
			
			    String[] columns = new String[5];
			    columns[0] = "objectid";
			    columns[1] = "title";
			    columns[2] = "objecttype";
			    columns[3] = "trackable";
			    columns[4] = "trackedpermission";
			    
			    // Requests all matching rows, count -1, so total reflects every match; the loop
			    // below then builds at most count entries beginning with the first row.
			    PagedResultSet set = (new ObjectTable( )).getAllObjects( columns, where, offset, -1 );
			    List<Map<String, String>> objects = set.getRows();
			    
			    result.put( "total", set.getTotal() );
	         
			    int obj_size = objects.size();
			    String type;
			    // parent type lookups are cached per object type
			    java.util.Map<String, String> cachedTypes = new java.util.HashMap<String, String>();
			    for ( int i=0;i<obj_size && i < count;i++ ) {
			        Map<String, String> tmp_obj = objects.get( i );
			        type = tmp_obj.get( "objecttype" );
			        obj = new JSONObject( );
			        obj.put( "id", tmp_obj.get( "objectid" ) );
			        obj.put( "title", tmp_obj.get( "title" ) );
			        String inheritedType = "";
			        if( cachedTypes.containsKey(type) ){
			        	inheritedType = cachedTypes.get(type);
			        } else {
				    	inheritedType = CollectionDelegator.getInstance().findParentType( type );
				    	cachedTypes.put(type, inheritedType);
			        }
			        // Icon names follow the inherited type as the details flags do; mashup system
			        // plugin entries use the mashup icon, and anything unrecognised falls back to
			        // the feed icon.
			        if ("mashup".equals( inheritedType ) || PluginHelper.isMashupSystemPlugin(tmp_obj.get("pluginid"))) {
			        	obj.put( "img", "mashupSmall.gif" );
			        } else  if( "restservice".equals(inheritedType) ){
				    	obj.put( "img", "restServiceSmall.png" );
			        } else if ("widget".equals( inheritedType ) ) {
			        	obj.put( "img", "widgetSmall.gif" );
			        } else if ("page".equals( inheritedType )) {
			        	obj.put( "img", "pageSmall.gif" );
			        } else if ("space".equals( inheritedType ) ) {
			        	obj.put( "img", "spaceSmall.gif" );
			        } else {
			       		obj.put( "img", "feedSmall.gif" );
			        }
			      
					obj.put( "isTrackable", "1".equals(tmp_obj.get( "trackable") ) );
					obj.put( "isPerm", "1".equals( tmp_obj.get( "trackedpermission") ) );
					// Hit count and average execution time come from TrackingHelper for each
					// entry, so every row costs two lookups.
					obj.put( "hits", TrackingHelper.getHits(tmp_obj.get("objectid") ) );
					
					obj.put( "avg_load", TrackingHelper.getAverageExecTime(tmp_obj.get("objectid") ) );
			        arr.add( obj );
			    } 
         }
        } catch (HubException he) {
        	// A HubException from the tracking statistics is logged without its stack trace; rows
        	// built so far remain in the reply.
        	log.warn("Problems generating tracking statistics");
        }catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    private Object tdiEditor (HttpServletRequest request, RequestData rdata) {
    	// The status text says started when TDIHelper.testTDI succeeds and stopped otherwise;
    	// objects is always an empty array.
    	ResourceBundle i18n = getNLSBundle( rdata.getLocale() );
        JSONObject result = new JSONObject( );        
        JSONArray arr = new JSONArray( );
        String initialStatus = i18n.getString( "tdi.admin.stop" );
            
	        
	    if ( TDIHelper.testTDI() ) {
	    	initialStatus = i18n.getString( "tdi.admin.start" );
	    }
            
        result.put( "code",-5 );
        result.put( "objects",arr );
        result.put( "initialStatus",initialStatus );
        
        return result;
    }
	
    /**
     * Acts only on a change: off to on starts FCM on the configured host and saves the config
     * file, on to off stops it and saves; when the requested state equals the current one it only
     * returns the status message. Any status other than "on" counts as off.
     */
    private String editPolicyStatus( RequestData rdata ) {
        ResourceBundle i18n = getNLSBundle( rdata.getLocale() );

        boolean isCurrentlyOn = ConfigFileHelper.isFeedControlEnabled( );
        boolean turnOn = false;
        
        if ( "on".equals(rdata.getParameter( "status", "off" )))
        		turnOn = true;
        
        if ( !isCurrentlyOn && turnOn )
        {
        	String fcmHost = ConfigFileHelper.getServerIp("chostname");
            try {
            	FeedControlHelper.startFCM(fcmHost );
                ConfigFileHelper.saveConfigFile( ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE );
            }
            catch (Exception e) { 
            	log.error( "Error updating feed policy processing settings", e );
                return HubHelper.createJSONResult( HubConstants.MESSAGE_CONTENT, i18n.getString( "updated.feed.policy.processing.error.on" ) );
            }
        }
        else if ( isCurrentlyOn && ( !turnOn ) )
        {
        	// stopFCM sits outside the try, so only a failed save returns the error text for
        	// turning off.
        	String fcmHost = ConfigFileHelper.getServerIp("chostname");
            FeedControlHelper.stopFCM( fcmHost );
            try {
            	ConfigFileHelper.saveConfigFile( ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE );
            }
            catch (Exception e) {
            	log.error( "Error updating feed policy processing settings", e );
                return HubHelper.createJSONResult( HubConstants.MESSAGE_CONTENT, i18n.getString( "updated.feed.policy.processing.error.off" ) );
            }
        }
        return HubHelper.createJSONResult( HubConstants.MESSAGE_CONTENT, i18n.getString( "updated.feed.policy.processing.status" ) );
    }



    /**
     * Filters come from the FCM as one list, are sorted in memory and paged by index.
     */
    private Object viewFeedPolicyFilter(HttpServletRequest request, RequestData rdata) {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        // pagination 1: get first entry
        int offset = Integer.parseInt(rdata.getParameter("from", "0"));

        // pagination 2: get amount of entries
        int count = (offset >= 0 ? Integer.parseInt(rdata.getParameter("count", "10")) : -1);

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            List<DataFilter> lst = fcm.getAllDataFilters();
            final String sortBy = rdata.getParameter("sortBy", "type");
            final String order = rdata.getParameter("sortOrder", "asc");
            // Compares filter types or feed types as lower-cased strings; an unknown sortBy
            // returns 0 for every pair, and because Collections.sort is stable the FCM's order is
            // then kept.
            class DataFilterComparator implements Comparator<DataFilter> {
                public int compare(DataFilter object1, DataFilter object2) {
                    if ("type".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getFilterType()).toLowerCase();
                        String o2 = String.valueOf(object2.getFilterType()).toLowerCase();
                        return o1.compareTo(o2);
                    } else if ("ftype".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getFeedType()).toLowerCase();
                        String o2 = String.valueOf(object2.getFeedType()).toLowerCase();
                        return o1.compareTo(o2);
                    }
                    return 0;
                }
            }
            // Descending order is produced by reversing the ascending sort.
            Collections.sort(lst, new DataFilterComparator());
            if ("desc".equals(order)) {
                Collections.reverse(lst);
            }

            DataFilter filter = null;

            result.put("code", -5);
            result.put("rows", arr);
            // total is the size of the whole list; the loop walks indexes below offset plus count
            // and adds only those from offset on. With 25 filters, from 10 and count 10 it emits
            // indexes 10 to 19 with ids 0 to 9, so the id is a position on the page, and deletes
            // identify a filter by its target text.
            result.put("total", lst.size());

            // pagination 3: skip all entries before offset and stop when count is reached
            for (int i = 0, j = 0; i < (offset + count) && i < lst.size(); i++) {
                filter = lst.get(i);
                if (i >= offset) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", j++);
                    // ftypeid and typeid values match the switch cases in addFeedPolicyFilter and
                    // deleteFeedPolicyFilter, so an edited row can be sent back with them
                    // unchanged.
                    if (Domain.FeedType.atom == filter.getFeedType()) {
                        obj.put("ftypeid", "0");
                        obj.put("ftype", i18n.getString("fcm.feedtype.atom"));
                    } else if (Domain.FeedType.rss == filter.getFeedType()) {
                        obj.put("ftypeid", "1");
                        obj.put("ftype", i18n.getString("fcm.feedtype.rss"));
                    } else if (Domain.FeedType.xml == filter.getFeedType()) {
                        obj.put("ftypeid", "2");
                        obj.put("ftype", i18n.getString("fcm.feedtype.xml"));
                    }
                    // Global filters show their replacement value as mask; element filters show
                    // the element value.
                    if (filter.getFilterType() == DataFilter.FILTER_TYPE.GLOBAL) {
                        obj.put("type", i18n.getString("fcm.type.global"));
                        obj.put("typeid", "0");
                        obj.put("mask", filter.getReplaceValue());
                    } else {
                        obj.put("type", i18n.getString("fcm.type.element"));
                        obj.put("typeid", "1");
                        obj.put("mask", filter.getElementValue());
                    }
                    obj.put("target", filter.getFilter());
                    arr.add(obj);
                }
            }
        } catch (FeedControlException e) {
            log.error(e.getMessage());
            result.put("code", 23);
            result.put("objects", arr);
            result.put("result", e.getLocalizedMessage(rdata.getLocale()));
        }
        return result;
    }

    private Object viewFeedPolicyStatistics(HttpServletRequest request, RequestData rdata) {
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.controller.nls.UIController", rdata.getLocale());
        try {
            return TrackingHelper.getGlobalPolicyStatistics(i18n);
        } catch (HubException e) {
            JSONObject result = new JSONObject();
            // The HubException code is turned into a message id with ControllerMsgCodes and looked
            // up in the tracking message bundle, so the reply carries a localized text under code
            // 23.
            String key = ControllerMsgCodes.getMessageId(e.getCode(), "E");
            String msg = TrackingController.getTrackingI18n(rdata).getDisplayableMsg(key);
            result.put("code", 23);
            result.put("result", msg);
            return result;
        }
    }

    private Object addFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String typeId = rdata.getParameter("typeid");
        // A missing or non-numeric ftypeid makes parseInt throw NumberFormatException, which
        // doGet's FeedControlException handlers do not catch.
        int ftypeId = Integer.parseInt(rdata.getParameter("ftypeid"));
        String mask = rdata.getParameter("mask");
        String target = rdata.getParameter("target");

        try {
            FeedControl fcm = FeedControlImpl.getInstance();

            // typeid "0" adds a global filter and "1" an element filter, each for ftypeid 0 atom,
            // 1 rss or 2 xml; any other combination calls nothing but still returns the add
            // message.
            if ("0".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.addGlobalFilter("atom", target, mask);
                        break;
                    case 1:
                        fcm.addGlobalFilter("rss", target, mask);
                        break;
                    case 2:
                        fcm.addGlobalFilter("xml", target, mask);
                        break;
                }
            }

            if ("1".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.addElementFilter("atom", target, mask, true);
                        break;
                    case 1:
                        fcm.addElementFilter("rss", target, mask, true);
                        break;
                    case 2:
                        fcm.addElementFilter("xml", target, mask, true);
                        break;
                }
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.add"));

        return result;
    }

    /**
     * Implemented as delete then add: the old filter is found through target_old, and if the add
     * then fails the old filter stays deleted and the exception reaches doGet's code 23 reply.
     */
    private Object updateFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            deleteFeedPolicyFilter(request, rdata);
            addFeedPolicyFilter(request, rdata);
        } catch (FeedControlException e) {
            throw e;
        }
        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.update"));
        return result;
    }

    private Object deleteFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String typeId = rdata.getParameter("typeid");
        int ftypeId = Integer.parseInt(rdata.getParameter("ftypeid"));

        // target_old names the filter as it was before an edit; a plain delete sends only target,
        // which is the fallback.
        String target = rdata.getParameter("target_old");
        if (target == null || "".equals(target)) {
            target = rdata.getParameter("target");
        }

        try {
            FeedControl fcm = FeedControlImpl.getInstance();

            if ("0".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.deleteGlobalFilter("atom", target);
                        break;
                    case 1:
                        fcm.deleteGlobalFilter("rss", target);
                        break;
                    case 2:
                        fcm.deleteGlobalFilter("xml", target);
                        break;
                }
            }

            if ("1".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.deleteElementFilter("atom", target);
                        break;
                    case 1:
                        fcm.deleteElementFilter("rss", target);
                        break;
                    case 2:
                        fcm.deleteElementFilter("xml", target);
                        break;
                }
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.delete"));

        return result;
    }

    private Object viewIPAddressFilter(HttpServletRequest request, RequestData rdata) {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        // pagination 1: get first entry
        int offset = Integer.parseInt(rdata.getParameter("from", "0"));

        // pagination 2: get amount of entries
        int count = (offset >= 0 ? Integer.parseInt(rdata.getParameter("count", "10")) : -1);

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            // total is taken before sorting and paging, from the full list.
            List<MatchRuleData> lst = fcm.getAllIPFilters();
            MatchRuleData filter = null;

            result.put("code", -5);
            result.put("rows", arr);
            result.put("total", lst.size());

            final String sortBy = rdata.getParameter("sortBy", "ipaddr");
            final String order = rdata.getParameter("sortOrder", "asc");

            class MatchRuleDataComparator implements Comparator<MatchRuleData> {
                public int compare(MatchRuleData object1, MatchRuleData object2) {
                    if ("ipaddr".equals(sortBy)) {
                        try {
                            return compare(object1.getSourceAddressIP(), object2.getSourceAddressIP());
                        } catch (NumberFormatException e) {
                            log.error("Error comparing, ip cast to int failed.", e);
                            return 0;
                        }
                    } else if ("auth".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getAction()).toLowerCase();
                        String o2 = String.valueOf(object2.getAction()).toLowerCase();
                        return o1.compareTo(o2);
                    }
                    return 0;
                }

                private int compare(String ip1, String ip2) throws NumberFormatException {
                    String[] i1 = ip1.split("[.]");
                    String[] i2 = ip2.split("[.]");
                    for (int i = 0; i < i1.length; i++) {
                        int ii1 = Integer.parseInt(i1[i]);
                        int ii2 = Integer.parseInt(i2[i]);
                        if (ii1 > ii2) {
                            return 1;
                        } else if (ii1 < ii2) {
                            return -1;
                        }
                    }
                    return 0;
                }
            }
            Collections.sort(lst, new MatchRuleDataComparator());
            if ("desc".equals(order)) {
                Collections.reverse(lst);
            }

            // The sorted list is copied into an array, and the paging loop reads from that copy
            // with the same offset and count rule as the feed filter list.
            MatchRuleData[] matchRule = new MatchRuleData[lst.size()];
            lst.toArray(matchRule);

            // pagination 3: skip all entries before offset and stop when count is reached
            for (int i = 0, j = 0; i < (offset + count) && i < lst.size(); i++) {
                filter = matchRule[i];
                if (i >= offset) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", j++);
                    obj.put("ipaddr", filter.getSourceAddressIP());
                    obj.put("subnet", SubnetMaskUtils.getMaskStr(filter.getMask()));
                    obj.put("auth", filter.getAction());
                    // The auth value put just before is overwritten: "allow" in any case becomes
                    // the localized allow text with authid 1, and every other action the deny text
                    // with authid 0.
                    if ("allow".equalsIgnoreCase(filter.getAction())) {
                        obj.put("auth", i18n.getString("fcm.auth.allow"));
                        obj.put("authid", "1");
                    } else {
                        obj.put("auth", i18n.getString("fcm.auth.deny"));
                        obj.put("authid", "0");
                    }
                    arr.add(obj);
                }
            }
        } catch (FeedControlException e) {
            log.error(e.getMessage());
            result.put("code", 23);
            result.put("result", e.getLocalizedMessage(rdata.getLocale()));
        }
        return result;
    }

    private Object addIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String ipaddr = rdata.getParameter("ipaddr");
        String subnetMask = rdata.getParameter("subnet");
        String auth = rdata.getParameter("auth");

        try {
            int mask = SubnetMaskUtils.getMaskValue(subnetMask);
            FeedControl fcm = FeedControlImpl.getInstance();
            // authid "1" adds an allowing rule; anything else, including a missing value, adds a
            // denying one.
            if ("1".equals(auth)) {
                fcm.addClientIPFilter(ipaddr, mask, true);
            } else {
                fcm.addClientIPFilter(ipaddr, mask, false);
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.add"));

        return result;
    }

    private Object updateIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            // Delete then add, with the old rule found through ipaddr_old; as in
            // updateFeedPolicyFilter, a failed add leaves the old rule removed.
            deleteIPAddressFilter(request, rdata);
            addIPAddressFilter(request, rdata);
        } catch (FeedControlException e) {
            throw e;
        }
        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.update"));
        return result;
    }

    private Object deleteIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        // ipaddr_old carries the address as it was before an edit; a plain delete sends only
        // ipaddr.
        String clientIP = rdata.getParameter("ipaddr_old");
        if (clientIP == null || "".equals(clientIP)) {
            clientIP = rdata.getParameter("ipaddr");
        }

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            fcm.deleteClientIPFilter(clientIP);
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.delete"));
        return result;
    }

    private Object isPolicyEnabled(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        boolean isPolicyEnabled = false;
        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            // Reads the state of the same policy that enableDisableFeedProtection switches.
            isPolicyEnabled = fcm.isPolicyEnabled("MDOSAttackDetector");
            arr.add(isPolicyEnabled);
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        if (isPolicyEnabled) {
            result.put("result", i18n.getString("fcm.relay.attack.enabled"));
        } else {
            result.put("result", i18n.getString("fcm.relay.attack.disabled"));
        }
        return result;
    }

    private Object enableDisableFeedProtection(HttpServletRequest request, RequestData rdata)
            throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        String value = rdata.getParameter("feedAttack");
        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
            // value disables the policy; the reply text uses the same parse.
            fcm.enableDisablePolicy("MDOSAttackDetector", Boolean.parseBoolean(value));
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        if (Boolean.parseBoolean(value)) {
            result.put("result", i18n.getString("fcm.relay.attack.enabled"));
        } else {
            result.put("result", i18n.getString("fcm.relay.attack.disabled"));
        }
        return result;
    }

    /**
     * Changes nothing: the reply is always the same fixed English message under code -3.
     */
    private Object updateServiceMonitor(HttpServletRequest request, RequestData rdata) {
        getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", "Rate limit value updated ");
        return result;
    }

    private String stuffUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        String login = UserManager.getUserLogin();
        String id = rdata.getEntryID();

        // A true result from swapObjectForUser is reported with the remove-favorite text and false
        // with the add-favorite text.
        if (new FavoritesTable().swapObjectForUser(login, id)) {
            return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("remove.favorite"));
        }
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("add.favorite"));
    }

    private String addFavorites(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        String login = UserManager.getUserLogin();
        String id = rdata.getEntryID();
        // Unlike stuffUpdate this only adds; a false result is reported with code -1 and the
        // failure text.
        if (new FavoritesTable().addObjectForUser(login, id)) {
            return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("add.favorite.success"));
        }
        return HubHelper.createJSONResult(-1, i18n.getString("add.favorite.failure"));
    }

    private String previewSoapRequest(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        getNLSBundle(request.getLocale());
        UserManager.getUserLogin();
        rdata.getEntryID();
        Map<String, String> params = rdata.getAllParameters();
        log.debug("[previewSoapRequest] " + params);
        try {
            // soapBody and soapHeader pass through as given; the unwrapped parameter must be
            // present, and any Throwable, including the NullPointerException when it is missing,
            // becomes a code -1 reply with the throwable's message.
            String soapenv = SoapClient.previewSoapRequest(params.get("soapBody"), params.get("soapHeader"),
                    params.get("unwrapped").equalsIgnoreCase("true"));
            return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, soapenv);
        } catch (Throwable t) {
            return HubHelper.createJSONResult(-1, t.getMessage());
        }
    }

    private String relatedUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, IOException, HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        Map<String, String> item = ObjectHelper.getItem(id);
        // ensureEditable answers the request itself on refusal; the null return tells doGet to
        // write nothing more.
        if (!UserManager.ensureEditable(request, response, item)) {
            return null;
        }

        List<String> rel_ids = new ArrayList<String>();
        // Every parameter whose value is "on", in any case, is taken as the id of a related entry;
        // the collected ids go to updateRelationsForObject with the caller's login.
        for (String name : rdata.getAllParameters().keySet()) {
            if ("on".equalsIgnoreCase(rdata.getParameter(name))) {
                rel_ids.add(name);
            }
        }

        new AssociationsTable().updateRelationsForObject(id, rel_ids, UserManager.getUserLogin());
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.rels"));
    }

    private String documentationUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, IOException, HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        Map<String, String> item = ObjectHelper.getItem(id);

        if (!UserManager.ensureEditable(request, response, item)) {
            return null;
        }

        // The entry must be editable; format and docurl are passed through as submitted.
        ObjectHelper.updateDocumentation(id, rdata.getParameter("format"), rdata.getParameter("docurl"));
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.doc"));
    }

    private String categoriesUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata) throws HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        Map<String, String> item = ObjectHelper.getItem(id);
        if (!UserManager.ensureEditable(request, response, item)) {
            return null;
        }
        List<String> cat_ids = new ArrayList<String>();
        // Same checkbox scheme as relatedUpdate: parameters set to "on" name the chosen category
        // ids.
        for (String name : rdata.getAllParameters().keySet()) {
            if ("on".equalsIgnoreCase(rdata.getParameter(name))) {
                cat_ids.add(name);
            }
        }
        ObjectHelper.updateCategories(id, cat_ids, UserManager.getUserLogin());
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.cats"));
    }

    private String ratingUpdate(RequestData rdata, String login) throws HubException {
        String id = rdata.getParameter("entryid");
        String value = rdata.getParameter("value");

        // The submitted value is stored and echoed back as value in the reply.
        ObjectHelper.updateRating(id, value, login);
        Map<String, String> result = new HashMap<String, String>();
        result.put("value", value);
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, result);
    }

    private String tagsUpdate(RequestData rdata, String login) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String id = rdata.getParameter("entryid");
        String tags = rdata.getParameter("tags");

        // Entity-encoded double quotes, apostrophes and pipes, and any literal pipe, become spaces
        // before the tags are stored, so a&quot;b|c is saved as "a b c".
        tags = tags.replace("&quot;", " ");
        tags = tags.replace("&#039;", " ");
        tags = tags.replace("&#124;", " ");
        tags = tags.replace("|", " ");

        TagsTable table = new TagsTable();
        table.updateTagsForObject(id, login, tags);

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.tags"));
    }

    private String commentUpdate(RequestData rdata, String login) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String id = rdata.getParameter("entryid");
        String title = rdata.getParameter("commentTitle");
        String text = rdata.getParameter("commentText");

        CommentsTable table = new CommentsTable();
        // After the comment row is added, registerComment records it on the entry's object data
        // inside the same transaction.
        table.addComment(id, title, text, login);
        new ObjectdataTable().registerComment(id);

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("added.comment"));
    }



	private String admintrackingtypeUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		HashMap<String, String> values = new HashMap<String, String>();
		// Saving tracking host details also sets the tracking type to "2", the value the tracking
		// editors read as tracking on.
		values.put(TrackingConfigTable.TYPE, "2");
		// A missing trailing slash is added, so host and host/ are stored alike; an empty value
		// becomes "/".
		String host = rdata.getParameter("trackingHost", "");
		if(!host.endsWith("/"))
			host = host + "/";
		values.put(TrackingConfigTable.HOST, host);
		values.put(TrackingConfigTable.VNAME, rdata.getParameter("trackingVender", ""));
		values.put(TrackingConfigTable.VPK, rdata.getParameter("trackingVpk", ""));

		new TrackingConfigTable().updateConfig(values);
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.tracking.type"));
	}

	private String admintrackingglobalUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		HashMap<String, String> values = new HashMap<String, String>();
		// "on" stores EXTERNAL and any other value NONE; the config row is saved before the side
		// effects below.
		values.put(TrackingConfigTable.TYPE, "on".equals(rdata.getParameter("status", "off")) ? TrackingConfigTable.EXTERNAL : TrackingConfigTable.NONE);
		
		new TrackingConfigTable().updateConfig(values);
		
		String status = rdata.getParameter("status", "off");
		
		// Turning on registers every object for tracking; only an explicit "off" cancels
		// auto-clearing, so a status that is neither changes the type but triggers neither action.
		if("on".equals(status)) {
			TrackingHelper.registerAllObjects();
		}
		else if("off".equals(status)) {
			TrackingHelper.setAutoClear(-1);
		}
		
		// TrackingHelper receives the same type that was just stored.
		TrackingHelper.setTrackingType(values.get(TrackingConfigTable.TYPE));

		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.tracking.status"));
	}

	private String admintrackingobjectUpdate(RequestData rdata) throws HubException{
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		ObjectTable object = new ObjectTable();
		String id = "";
		
		Map<String, String> params = rdata.getAllParameters();
		for(String key : params.keySet()){
			
			// Keys track<id> set the tracking flag and perm<id> the permission flag: track42=on
			// enables tracking for id 42, any other value disables it. A failed tracking update is
			// logged and skipped, while a failed permission update throws out of this method and
			// reaches doGet's rollback.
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
		for(String key : params.keySet()){
			
			if(key.matches("perm[0-9]+")){
				String value = params.get(key);
				id = key.substring(4);
				object.updateTrackingPermissions(id, value.equals("on"));
			}
		}

		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.permissions"));
	}

	
	/*
	 * If no date is present or the date is invalid send an error message back
	 */
	private String clearTrackedDataUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		// A date that TrackingHelper.validateDateString rejects gives CDHUB0604E without pruning
		// anything.
		String date = rdata.getParameter("trackingDate");
		String messageId = "";

		/*
		 * Date is required for the prune method
		 */
		if(!TrackingHelper.validateDateString(date))
		{
			messageId = "CDHUB0604E";
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
		}

		/*
		 * prune method can throw an exception
		 */
		try {
			// prune returning false and a HubException from it both end in CDHUB0605E.
			if(TrackingHelper.prune(date)) {
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.tracking.clear"));
			}
		} catch (HubException e) {
		}
		
		messageId = "CDHUB0605E";
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
	}
	
	private String autoClearTrackedDataUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		String messageId = "";
			
		String reset = rdata.getParameter("resetValue");
		// resetValue -1 turns auto-clearing off; otherwise persistDate must be a whole number of
		// at least 1, so "7" calls setAutoClear(7) while "0", "-3" or "abc" give CDHUB0607E. A
		// HubException from either setAutoClear call gives CDHUB0608E.
		if(reset != null && "-1".equals(reset)) {
			try {
				TrackingHelper.setAutoClear(-1);
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.auto.clear.reset.success"));
			} catch (HubException e) {
			}
		}
		else {				
			String date = rdata.getParameter("persistDate");

			int length = 0;
			try {
				length = Integer.parseInt(date);
			} catch(Exception e) {
				messageId = "CDHUB0607E";
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
			}

			if(length < 1) {
				messageId = "CDHUB0607E";
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
			}
					
			try {
				TrackingHelper.setAutoClear(length);
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.auto.clear.success"));
			} catch (HubException e) {
			}
		}
		messageId = "CDHUB0608E";
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, messageId+" "+TrackingController.getTrackingI18n(rdata).getString(messageId));
	}

	private String admintdiUpdate(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		String result = null;
		
		// The admin parameter picks start or stop; any other value only reports whether testTDI
		// succeeds.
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
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, result);
	}
	/**
	 * Moves the hub database to the submitted target: test the target, refuse one that already
	 * holds hub tables, back up the configuration, point the configuration at the target, create
	 * tables there, copy the data, save the configuration and update the two statistics feeds;
	 * after the backup, each failure restores the saved configuration.
	 */
	private String adminmigratedb(RequestData rdata){
		ResourceBundle i18n = UIController.getNLSBundle(rdata.getLocale());
		// A hub whose data source is already migrated refuses a second migration.
		if(DataSrcFactory.isMigrated()) {
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.message.migrated"));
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

		// The old connection details are captured before the configuration changes, to rebuild the
		// source data source later; the user and password come from the migrated fields when the
		// current source was itself migrated.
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
		// The four server drivers are tested through InstallerController with the same request
		// data; the two remaining named drivers instead create the database, a false return
		// becoming an IllegalArgumentException, and an unlisted driver is not tested.
		try {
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
			// An empty message is replaced by the generic connect error; for the two
			// database-creating drivers the exception is rethrown rather than answered, while for
			// the others the message is returned as the reply.
			String msg = ex.getMessage();
			if(msg == null || msg.equals("")) msg = i18n.getString("migrate.error.connect");
			log.error(msg);
			if(driver.equals("DERBY") || driver.equals("DERBY_EMBEDDED")) {
				throw ex;
			} else {
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, msg);
			}
		} catch (Exception ex) {
			log.error("Could not connect to target database for migration.", ex);
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.connect"));
		}
		Connection newconn = newds.getConnection();

		// test for Migration
		boolean isCurrentHubDb;
		try {
			// Finding the associations table in the target means it already holds a hub database;
			// the connection is closed and the data source reset whatever the outcome.
			isCurrentHubDb = DBHelper.checkIfTableExists(newconn, driver, "associations", schema); //$NON-NLS-1$
		} finally {
			try {
				newconn.close();
			} catch (Exception e) {
				log.warn("Could not close the connection to the target database.", e);
			}
			newds.reset();
		}
		if (isCurrentHubDb) {
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.current.hubdb"));  // Trying to connect to the current MH database
		}

		/*
		 * Save the currently configured hub database in case of an error during
		 * migration.
		 */
		File oldConfig = new File(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE);
		// copyFile writes the current configuration beside itself with a .saved suffix, and
		// restoreSavedConfiguration reads that copy back; without the copy the migration stops
		// before the configuration is touched.
		File savedConfig = new File(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE + ".saved");
		try {
			copyFile(oldConfig, savedConfig);
		} catch (Exception e) {
			log.error("Could not save current configuration before migrating database.");
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.current.nosaveconfig"));  // Cannot migrate without saving original data
		}

		// Paths that finish normally or restore the saved configuration clear this flag before
		// returning.
		MigrationHelper.setMigrationInProgress(true);

		Map<String, String> installErrors = new HashMap<String, String>();

		/*
		 * Set the administrative user parameters first.
		 */
		rdata.getAllParameters().put("admin_username", ConfigFileHelper.getHubDbUsername());
		// createTables reads the administrator and schema from the request parameters, so they are
		// overwritten with the hub database credentials, an empty email and the chosen schema.
		rdata.getAllParameters().put("admin_password", ConfigFileHelper.getHubDbPassword());
		rdata.getAllParameters().put("admin_email", "");
		rdata.getAllParameters().put("db_schema", schema);

		/*
		 * Set the new HubDB details in the config file, and reset the
		 * datasource to use these connections.
		 */
		ConfigFileHelper.setHubDbHost(host);
		// From here the configuration names the target; the migrated user fields hold the target
		// credentials while the hub database credentials stay in their own fields.
		ConfigFileHelper.setHubDbPort(port);
		ConfigFileHelper.setHubDbName(dbname);
		ConfigFileHelper.setHubDbType(driver);
		ConfigFileHelper.setHubDbSchema(schema);
		ConfigFileHelper.setHubDbMigratedUser(user);
		ConfigFileHelper.setHubDbMigratedPassword(password);

		String baseURL = ConfigFileHelper.getBaseURL();
		DBHelper.close();
		// getDataSource is asked again after closing, and the result is used below as the target
		// of table creation and copying.
		newds = DataSrcFactory.getDataSource();

		/*
		 * Generate the new database
		 */
		try {
			// Tables are created first, then the second data layer's connection is closed and its
			// Config reinitialized from the application path before installRitaStandalone runs.
			DataInitHelper.createTables(rdata.getAllParameters(), installErrors);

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
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error during database generation", e);
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error"));   // Could not migrate tables
		}

		/*
		 * Migrate tables from HubDB to target db.
		 */
		// get oldds
		oldds = DataSrcFactory.getDataSource("hubdb", oldDriver, oldHost, oldPort, oldDb, oldUser, oldPass, oldSchema, null);

		try {
			// Hub tables are copied by MigrationHelper, then the remaining tables by Migration,
			// both from oldds to newds; an extra temporary table space step runs when newds is
			// flagged isDB2.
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
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error migrating database", e);
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error"));  // Could not migrate tables
		}

		//Commit to config file changes
		try {
			// The changed configuration is saved to the file only after the data has been copied;
			// a failed save restores the backup.
			ConfigFileHelper.saveConfigFile(ConfigFileHelper.getApplicationPath()+HubConstants.CONFIG_FILE);
		} catch (HubException e) {
			try {
				restoreSavedConfiguration(rdata.getLocale());
			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error saving new configuration file", e);
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.savenewconfig"));
		}
		
		//Statistic feeds source database migration
		if(isDebug) log.debug("Statistics feed: Start migrating statistics database feed.");
		// The driver name is translated into the lower-case type name passed to
		// modifyDBConnection; an unknown driver leaves it empty.
		DBConnsTable dbConnTable = new DBConnsTable();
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
			Map<String,String> amup = objTable.getObjectByTitle(title_amup);
			Map<String,String> lomo = objTable.getObjectByTitle(title_lomo);
			String amupObjID = amup == null ? null : amup.get("objectid");
			String lomoObjID = lomo == null ? null : lomo.get("objectid");
			// The statistics feeds are found by their localized titles; unless both exist this
			// step is skipped and the migration still succeeds.
			if(amupObjID!=null && lomoObjID!=null){
				// Expects a plugin named SQL to exist.
				String relPluginID = (String)plgTable.getPluginByName("SQL").get("pluginid");
				String amupCretorID = amup.get("creatorid");
				String lomoCreatorID = lomo.get("creatorid");
				if(isDebug) log.debug("Statistics feed: Both feed exists, update the sql statement.");
				// Table names get the schema prefix, so schema HUB gives HUB.PLUGINS and
				// HUB.OBJECTS; the three drivers checked below get bare names.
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
				
				// Besides the raw SQL each feed gets a JSON description naming its table and
				// columns, with no filters, ascending sort and the same SQL under advanced; the
				// serialized text is checked for null before storing.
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
				// Each feed's stored connection, found by its alias, is rewritten to the target
				// database details while keeping the connection's creator and name.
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
				// A failure here also restores the old configuration, even though the data has
				// already been copied and the new configuration saved.
				log.error("Migration failed, attempting to restore previous configuration.");
				restoreSavedConfiguration(rdata.getLocale());

				Database.closeConnection();

			} catch (Exception restoree) {
				log.error("Error restoring old configuration file from before migration", restoree);
				return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error.restore"));  // New database generated, could not restore original configuration
			}

			MigrationHelper.setMigrationInProgress(false);
			log.error("Error updating statistics mashup feed source", e);
			return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.error"));  // Could not migrate tables
		}

		MigrationHelper.setMigrationInProgress(false);//end of migration
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("migrate.success"));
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
		// Loads the backup written by adminmigratedb into ConfigFileHelper and saves it over the
		// live configuration file; then both data layers drop their connections and
		// Database.updateDBFromMH is called.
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
		// Only the ajax and upload timeouts, in milliseconds, are passed to
		// ConfigFileHelper.syncConfigFile.
		Map<String,String> configMap = new HashMap<String,String>();
		configMap.put("app.server.ajax.timeout", ConfigFileHelper.getAjaxTimeout()+"");
		configMap.put("app.server.upload.timeout", ConfigFileHelper.getUploadTimeout()+"");
		ConfigFileHelper.syncConfigFile(configMap, ConfigFileHelper.getWorkingDir()+HubConstants.CONFIG_FILE);
	}


    /**
     * The high level handler of requests from the admin UI to send a report email to the list of
     * report receivers.
     * 
     * @param rdata
     */
    private String reportUpdate(RequestData rdata) {
        // Recipients are the report email list from UserTable; subject and body are sent as
        // submitted, and the reply says only whether EmailHelper reported success.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Get the emails to receive reports.
        String to = table.getReportEmailList();
        String subject = rdata.getParameter("reportSubject");
        String reportBody = rdata.getParameter("reportBody");
        if (EmailHelper.sendReportEmail(to, subject, reportBody)) {
            return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("email.sent"));
        }
        else {
            return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("email.delivery.failed"));
        }
    }

    /**
     * The high level handler of requests from the admin UI to add, rename and delete categories.
     * 
     * @param rdata
     */
    private String categoryUpdate(RequestData rdata) throws HubException {
        // Validates everything before the first write, that is the new name, every edit<id> value
        // and their mutual uniqueness, so a duplicate anywhere returns an error with nothing
        // changed; only then does it add, rename and delete.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        String newcat = rdata.getParameter("categoryName");

        CategoryNamesTable cnt = new CategoryNamesTable();
        CategoryTable ct = new CategoryTable();

        boolean bCanAdd = false;
        String newCategory = null;
        // The new name gets the same entity and pipe replacement as tags and is then trimmed, so a
        // name made only of spaces or pipes is refused as invalid.
        if (newcat != null && newcat.length() > 0) {
            newcat = newcat.replace("&quot;"," ");
            newcat = newcat.replace("&#039;", " ");
            newcat = newcat.replace("&#124;", " ");
            newcat=newcat.replace("|", " ");
            newCategory = newcat.trim();
            if (newCategory.length() == 0) {
                return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("error.category.invalid"));
            }
            boolean isDup = cnt.categoryExists(newCategory);
            if (isDup) {
                return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("error.category.duplicate"));
            }
            bCanAdd = true;
        }

        //
        // check for duplicates in new message text
        //
        Map<String, String> params = rdata.getAllParameters();
        Pattern patternEdit = Pattern.compile("^edit[0-9]+");
        Pattern patternDel = Pattern.compile("^deletion[0-9]+");
        Set<String> categorySet = new HashSet<String>();
        if (bCanAdd) {
            categorySet.add(newCategory);
        }
        for (String key : params.keySet()) {
            if (patternEdit.matcher(key).matches()) {
                String id = key.substring(4);
                String v = params.get(key);
                //
                // check uniqueness
                //
                boolean isSet =  categorySet.add(v);
                // categorySet holds the new name and each edited value; Set.add returns false on a
                // repeat, so two fields both set to News are refused.
                if (!isSet) {
                    return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("error.category.duplicate"));
                }
                //
                // check DB
                //
                boolean isDup = false;
                // The database is consulted only when the value differs from the category's
                // current name: renaming category 3 from News to Sports fails if another category
                // is already named Sports, while resubmitting News unchanged passes.
                String dbVal = cnt.getNameByCategoryId(id);
                if (dbVal != null && !dbVal.equals(v)) {
                    isDup = cnt.categoryExists(v);
                    if (isDup) {
                        return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, i18n.getString("error.category.duplicate"));
                    }
                }
            }
        }
        //
        // Now perform the actual updates
        //
        if (bCanAdd) {
            cnt.addCategory(newCategory);
        }

        for (String key : params.keySet()) {
            if (patternEdit.matcher(key).matches()) {
                String id = key.substring(4);
                cnt.updateCategoryNameByID(id, params.get(key));
            }
            else if (patternDel.matcher(key).matches()) {
                // deletion<id> keys carry the id after eight characters, so deletion12 deletes
                // category 12; edit<id> keys carry it after four.
                String id = key.substring(8);
                ct.deleteCategory(id);
            }
        }

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.category"));
    }

    private Object categoryEditor(HttpServletRequest request) {
        // Hand-built JSON returned as a StringBuffer, which doGet writes with toString, for
        // example {"categories":[{"name":"A","id":"1"}]}.
        StringBuffer result = new StringBuffer("{\"categories\":[");
        List<Map<String, String>> categories = new CategoryNamesTable().getAll();
        boolean flag = false;
        for (Map<String, String> cat : categories) {
            if (flag) {
                result.append(",");
            }
            else {
                flag = true;
            }
            result.append("{\"name\":");
            result.append(Util.quoteForJSON(cat.get("categoryname")));
            result.append(",\"id\":");
            result.append(Util.quoteForJSON(cat.get("categoryid")));
            result.append("}");
        }
        result.append("]}");
        return result;
    }

    private String reportsUpdate(RequestData rdata) throws HubException {
        // The list is cleared first and rebuilt from the submitted report<key> parameters, so an
        // address not resubmitted is dropped and an empty form empties the list.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Delete all report emails.
        table.resetEmailList();

        Map<String, String> params = rdata.getAllParameters();

        Pattern patternReport = Pattern.compile("^report[0-9a-zA-Z]+");

        // Re-add email into DB
        for (String key : params.keySet()) {
            if (patternReport.matcher(key).matches()) {
                table.addReportEmail(params.get(key));
            }
        }

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.reports"));
    }

    private Object reportsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("users", arr);

            List<Map<String, String>> objects = new UserTable().getAllUsers();

            String tmp_email = null;

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("username"));
                obj.put("name", tmp_obj.get("fullname"));

                tmp_email = tmp_obj.get("email");
                // A null email, the literal text null and blank text are all sent as an empty
                // string.
                if (tmp_email == null || "null".equals(tmp_email) || tmp_email.trim().equals("")) {
                    obj.put("email", "");
                }
                else {
                    obj.put("email", tmp_email);
                }

                obj.put("isInEmailList", "1".equals(tmp_obj.get("reportemail")));

                arr.add(obj);
            }
            
            //Show the report form if at least one user has the reportemail column set to "1".
            for (Map<String, String> tmp_obj : objects) {
            	// showReportForm is set only when some user is flagged and is absent otherwise.
            	if("1".equals(tmp_obj.get("reportemail"))) {
            		result.put("showReportForm", true);
            		break;
            	}
            }            
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    private Object usersEditor(HttpServletRequest request) {
        // Reuses the permissions view, which already carries the banned flag for each user.
        return permissionsEditor(request);
    }

    private String proxyUpdate(RequestData rdata) throws HubException {
        // Validates the port and exclusions, stores all six values in SystemdataTable with the
        // password encrypted, then refreshes the cached proxy settings; each validation failure
        // throws a HubException whose prepared text becomes the reply.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String err = null;

        try {
            String proxySet = rdata.getParameter("proxySet");
            // "on" in any case means true and anything else false.
            proxySet = "on".equalsIgnoreCase(proxySet) ? "true" : "false";

            String proxyHost = rdata.getParameter("proxyHost");
            String proxyPort = rdata.getParameter("proxyPort");
            int proxyPortAsInt = -1;
            // The port is kept as text: empty stores "-1" and passes -1 on, while "8080" stores
            // "8080" and passes 8080 to cacheProxyInfo.
            if (proxyPort == null || proxyPort.length() == 0) {
                // No port was given: store -1 without validating.
                proxyPort = "-1";
            }
            else {
                // Proxy port is kept as a string in database, but we need a number to connect.
                try {
                    proxyPortAsInt = Integer.parseInt(proxyPort);
                }
                catch (NumberFormatException nfe) {
                    err = i18n.getString("updated.admin.proxy.error") + " " + i18n.getString("updated.admin.config.error.invalid.port");
                    throw new HubException(err, nfe);
                }
            }
            String proxyUser = rdata.getParameter("proxyUser");
            String proxyPwd = rdata.getParameter("proxyPwd");
            // An empty password is stored as empty text; otherwise it is encrypted with PBEHelper
            // and Base64-encoded with the MIME encoder, which breaks output longer than 76
            // characters into lines.
            String proxyPwdEncoded = (proxyPwd == null || proxyPwd.length() == 0) ? "" : Base64.getMimeEncoder().encodeToString(PBEHelper.encrypt(proxyPwd.getBytes()));

            String[] exclusions = null;
            String exclList = rdata.getParameter("noProxyFor");
            if (exclList != null) {
                // Validate length of exclList. Max 1024 characters.
                final int MAX_SIZE = 1024;
                // The limit counts characters of the raw list, commas and spaces included.
                if (exclList.length() > MAX_SIZE) {
                    err = i18n.getString("updated.admin.proxy.exclusions.too.long");
                    err = err.replace("{0}", String.valueOf(MAX_SIZE));
                    throw new HubException(err);
                }

                // Validate comma separated items in exclList.
                exclusions = exclList.split(",");

                for (int i = 0; i < exclusions.length; i++) {
                    if (exclusions[i] != null) {
                        String excl = exclusions[i].trim();
                        if (excl.length() > 0) {
                            // Each entry in the no proxy for list must not have asterisk, *, in
                            // the middle or at the end
                            for (int pos = excl.indexOf("*"); pos >= 0; pos = excl.indexOf("*", pos + 1)) {
                                // Each trimmed entry may hold asterisks only at position 0:
                                // *.local passes, while a*b or host* is refused with that entry
                                // named in the message.
                                if (pos != 0) {
                                    err = i18n.getString("updated.admin.proxy.invalid.exclusion");
                                    err = err.replace("{0}", excl);
                                    throw new HubException(err);
                                }
                            }
                        }
                    }
                }
            }

            SystemdataTable sysData = new SystemdataTable();
            // Note, stored proxyPwd must be encrypted!
            sysData.set("admin.proxySet", proxySet);
            sysData.set("admin.proxyHost", proxyHost);
            sysData.set("admin.proxyPort", proxyPort);
            sysData.set("admin.proxyUser", proxyUser);
            sysData.set("admin.proxyPwd", proxyPwdEncoded);
            sysData.set("admin.noProxyFor", exclList);
            // Now update static HTTP proxy information for network connectivity.
            Util.cacheProxyInfo(Boolean.parseBoolean(proxySet), proxyHost, proxyPortAsInt, proxyUser, proxyPwd, exclusions);
        }
        catch (HubException e) {
            log.error("Failed to save HTTP proxy settings: ", e);
            // Errors raised by the checks above already carry their full text in err; any other
            // HubException gets the generic proxy error prefix followed by its own message.
            if (err == null) {
                err = i18n.getString("updated.admin.proxy.error") + " " + e.getMessage();
            }
            return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, err);
        }
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.proxy"));
    }

    private Object proxyEditor(HttpServletRequest request) {
        // Values come back through Util.getProxyValue; proxyPort is parsed to a number and
        // proxySet to a boolean before sending, so the stored port text has to be numeric.
        JSONObject result = new JSONObject();
        result.put("code", -5);
        SystemdataTable sysData = new SystemdataTable();

        result.put("proxySet", Boolean.parseBoolean(Util.getProxyValue(sysData, "proxySet")));
        result.put("proxyPort", Integer.parseInt(Util.getProxyValue(sysData, "proxyPort")));
        result.put("proxyHost", Util.getProxyValue(sysData, "proxyHost"));
        result.put("proxyUser", Util.getProxyValue(sysData, "proxyUser"));
        result.put("proxyPwd", Util.getProxyValue(sysData, "proxyPwd"));
        result.put("noProxyFor", Util.getProxyValue(sysData, "noProxyFor"));
        return result;
    }

    /**
     * The high level handler of requests from the admin UI to tell whether other entries depend
     * on an object.
     * 
     * @param rdata
     */
    private String objectsDependencyUpdate(RequestData rdata )
    {

        // Answers whether any entry depends on entryid, together with its title; despite the
        // update route it changes nothing.
        String entryid = rdata.getParameter("entryid");
        JSONObject result = new JSONObject();

        List<Map<String, String>> deps = ObjectHelper.getFeedsDependingOnEntry(entryid);
        Map<String, String> map = ObjectHelper.getItem(entryid);
        String title= map.get("title");
        if(deps.size() !=0)
        {
        	result.put("objectid", entryid);
        	result.put("title", title);
        	result.put("isDepending", true);
        }
        else
        {
        	result.put("objectid", entryid);
        	result.put("title", title);
        	result.put("isDepending", false);
        }
        return result.toString();
    	}
    private String objectsUpdate(RequestData rdata) throws HubException {
        // Deletes every entry named by a deletion<id> key and lists the ids deleted; a
        // HubException from one delete makes doGet roll back the whole transaction.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        Map<String, String> params = rdata.getAllParameters();

        Pattern pattern = Pattern.compile("^deletion[0-9]+");
        
        JSONObject result = new JSONObject();
        JSONArray objs = new JSONArray();
        result.put("objects", objs);
        String id;
        for (String key : params.keySet()) {
            if (pattern.matcher(key).matches()) {
                id = key.substring(8);
                ObjectHelper.deleteObject(id);
                objs.add(id);
            }
        }

        result.put("code", -3);
        result.put("result", i18n.getString("updated.admin.objects"));
        
        return result.toString();
    }

    private Object objectsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("objects", arr);

            // Lists every object; only the raw feed and mashup types get isDepending, computed per
            // object from getFeedsDependingOnEntry.
            List<Map<String, String>> objects = new ObjectTable().getAllObjects();

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("objectid"));
                obj.put("title", tmp_obj.get("title"));
                //for feeds and mashups, flag whether other entries depend on them.
                String objtype =  tmp_obj.get("objecttype");
                if("feed".equals(objtype)|| "mashup".equals(objtype))
                {
                	new ObjectHelper();
					List<Map<String, String>> deps = ObjectHelper.getFeedsDependingOnEntry(tmp_obj.get("objectid"));
                	if(deps.size() !=0)
                	{
                		obj.put("isDepending", true);
                	}
                	else
                	{
                		obj.put("isDepending", false);
                	}
                }
                
                arr.add(obj);
            }
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    /**
     * Re-initializes all tables with reset or optional test data.
     * 
     * @param rdata
     * The request data holding the parameters.
     * @throws HubException
     * If database (re-)creation or the installation of the plugin samples fails.
     */
    private String reinitializeTables(RequestData rdata) throws HubException {
        // clearData on recreates every table from the current data source settings, refills
        // defaults, reinstalls plugin resources and resets the second data layer; createTestData
        // on then installs the plugin samples. Any exception becomes a HubException, so doGet
        // rolls back and reports ERROR_BAD_UPDATE.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        // Two request parameters which can be given: clearData and createTestData
        String clear = rdata.getParameter("clearData");
        String data = rdata.getParameter("createTestData");

        if (isDebug) {
            log.debug("reinitializeTables: clearData=" + clear + "; createTestData=" + data);
        }

        Map<String, String> errors = new HashMap<String,String>();
        try {
            if (clear != null && "on".equalsIgnoreCase(clear)) {
                // Take db_driver, db_schema and db_username from the current data source.
                Map<String, String> params = rdata.getAllParameters();
                // The table scripts need the driver, schema and user; they are taken from the live
                // data source and merged into the request parameters.
                params.put("db_driver", DataSrcFactory.getDataSource().getDBType());
                params.put("db_schema", DataSrcFactory.getDataSource().getSchema());
                params.put("db_username", DataSrcFactory.getDataSource().getUsername());

                rdata.setParameters((HashMap<String, String>) params);
                // Re-create all database tables and destroy their content
                DataInitHelper.reinitializeTables(rdata.getAllParameters(), errors);
                // Now pre-fill tables which always need to have default content.
                DataInitHelper.fillTables(params, errors);
                // Now re-install pre-requisite resource for plugins.
                DataInitHelper.installPlugins(getApplicationPath(), getServletContext(), errors);
                // The second data layer is uninstalled and its connection closed and reset before
                // it is initialized again as HubAdmin.
                Config.init(getServletContext().getRealPath("/")); 
                Config.uninstall();
                Database.closeConnection();
                Database.resetConnection();
                // The password is 32 random ints concatenated as decimal text, so its length
                // varies with the sign and size of each int; nothing in this method stores it.
                String randompw = "";
                Random rng = new SecureRandom();
                for(int i=0;i<32;i++){
                        randompw = randompw+""+rng.nextInt();
                }
                Database.init("HubAdmin", randompw, Config.key);		
                if(Database.isInstalledSuccessfully()){
                        // The site URL loses a trailing client/: a base ending in
                        // /mashuphub/client becomes one ending in /mashuphub/, and a base ending
                        // in /mashuphub only gets a slash appended.
                        String siteUrl = (rdata.getBaseUrl() + "/").replaceFirst("client/$", ""); // the base URL, with or without /client
                        Map<String,String> values = new HashMap<String,String>();
                        values.put(TrackingConfigTable.TYPE, TrackingConfigTable.NONE);
                        values.put(TrackingConfigTable.HOST, siteUrl);
                        values.put(TrackingConfigTable.VNAME, "HubAdmin");
                        VendorObj tmp = new VendorObj();
                        tmp.setName("HubAdmin");
                        // Tracking is configured off with the new site URL and a vendor key from a
                        // fresh VendorObj named HubAdmin; this and Config.installed run only when
                        // Database reports a successful install.
                        String vpk = tmp.getKey();
                        values.put(TrackingConfigTable.VPK, vpk);
                        new TrackingConfigTable().updateConfig(values);
                        Config.installed();
                }	
            }
        }
        catch (Exception e) {
            if (isDebug) {
                log.debug("Error reinitializing tables.", e);
            }
            throw new HubException(e);
        }

        try {
            if (data != null && "on".equalsIgnoreCase(data)) {
                PluginHelper.installPluginSamples();
            }
        }
        catch (Exception e) {
            if (isDebug) {
                log.debug("Error installing plugin samples.", e);
            }
            throw new HubException(e);
        }

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.tables"));
    }

    private String permissionsUpdate(RequestData rdata) throws HubException {
        // Clears every admin permission, then grants it to each value of an admin<key> parameter,
        // so admins missing from the form lose the role and an empty form leaves none.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Reset all admins, then set the submitted ones
        table.resetAdminPermissions();

        Map<String, String> params = rdata.getAllParameters();
        Pattern pattern = Pattern.compile("^admin[0-9a-zA-Z@-_=+., ]+");

        for (String key : params.keySet()) {
            if (pattern.matcher(key).matches()) {
                table.setAsAdmin(params.get(key));
                }
        }

        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.admin.permissions"));
    }

    private String addAnnotators(RequestData rdata) throws HubException {
        // The upload is handled by the mashup editor plugin: method is set to
        // handleAnnotatorsUpload and handleAjax is called with a null second argument.
        String pluginId = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup");
        EditorPlugin mashupEditotPlugin = PluginHelper.getEditorPluginByID(pluginId);
        rdata.getAllParameters().put("method", "handleAnnotatorsUpload");
        Object obj = mashupEditotPlugin.handleAjax(rdata, null);
        
        String msg = "";
        // AjaxContent bytes are decoded as UTF-8 and any other return value is used through
        // toString; empty text means success and gets the localized confirmation, anything else is
        // returned as the error under ERROR_UPLOAD_ANNOTATORS.
        if(obj instanceof AjaxContent) {

        	try {
        		msg =  new String(((AjaxContent)obj).getData(), "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		log.error("Unable to decode message using utf-8 encode"  +  obj.toString());
        		throw new HubException(e);
        	}

        } else {
        	log.error("Annotators  upload is done by wrong plungin" +  obj.toString());
        	msg =  obj.toString();
        }
        if (msg.equals("") )
        {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        msg = i18n.getString("updated.admin.addannotators");
        		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, msg);
        }
        else
        {
        return HubHelper.createJSONResult(HubConstants.ERROR_UPLOAD_ANNOTATORS, msg);

        }
    }
    private String usersUpdate(RequestData rdata) throws HubException {
    	 
        // Unbans every user, then bans each value of a ban<key> parameter, so users left out of
        // the form end up unbanned.
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        UserTable table = new UserTable();

        // Unban all users, then ban the submitted ones
        table.unbanAllUsers();

        Map<String, String> params = rdata.getAllParameters();
        Pattern patternBan = Pattern.compile("^ban[0-9a-zA-Z@-_=+., ]+");
        for (String key : params.keySet()) {
            if (patternBan.matcher(key).matches()) {
                table.banUser(params.get(key));
            }
        }
        return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, i18n.getString("updated.banned.users"));
    }

    private Object permissionsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("users", arr);

            List<Map<String, String>> objects = new UserTable().getAllUsers();

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("username"));
                obj.put("name", tmp_obj.get("fullname"));
                obj.put("email", tmp_obj.get("email"));
                String perm = tmp_obj.get("permissions");
                // Permissions "2" marks an administrator and "0" a banned user; isRoot flags the
                // caller's own row.
                obj.put("isAdmin", "2".equals(perm));
                obj.put("isBanned", "0".equals(perm));
                obj.put("isRoot", tmp_obj.get("username").equals(UserManager.getUserLogin()));

                arr.add(obj);
            }
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    private void packExceptionToJSON(JSONObject rv, Exception e) {
        // Adds error true and the exception's localized message to the given object.
        rv.put("error", true);
        rv.put("message", e.getLocalizedMessage());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Gives POST the full GET handling, including the update action.
        doGet(request, response);
    }

    /**
     * Simply copies the contents of a file from one location to another.
     * 
     * @param in
     * A File object describing where to copy from.
     * @param out
     * A File object describing where to copy to
     */
    private void copyFile(File in, File out) throws Exception {
        // try-with-resources closes both streams even when a read or write fails, and
        // FileOutputStream truncates an existing target; bytes are copied one at a time without
        // buffering.
        try (FileInputStream fin = new FileInputStream(in);
             FileOutputStream fout = new FileOutputStream(out)) {
            int b;
            while ((b = fin.read()) != -1) {
                fout.write(b);
            }
        }
    }


    /**
     * This method recursively finds all depndents of mashup and checks whether the use has edit permission or not.
     * 
     * @param objectid
     * 
     * @param login
     * @return true if the user can edit all the dependents.
     */
    private boolean isUsercanEditDependents(String objectid, String login ) 
    {
        // canEdit starts false, so an entry with no dependencies at all returns false; each atomic
        // feed is checked, then the mashups popped from the stack, and the first one the user
        // cannot edit returns false at once.
        boolean canEdit = false;

    	try{
    		MashupDependants mdependents = new MashupDependants(objectid);
    		mdependents.recMashupEntryDependsOn(objectid);
    		Set<String> atomicfeeds = mdependents.getAtomicFeeds();
    		Stack<String> mashups = mdependents.getMashupStack();
    		Iterator<String> itr =  atomicfeeds.iterator();
					while(itr.hasNext())
					{
						String objid = itr.next();
						canEdit = AclManager.getInstance().canUserEditObject(objid, login);
						if(!canEdit)
						{
							return canEdit;
						}
					}
					int  mashupsize = mashups.size();
					for (int i=0; i< mashupsize; i++)
					{		
						String objid = mashups.pop();
						canEdit = AclManager.getInstance().canUserEditObject(objid, login);
						if(!canEdit)
						{
							return canEdit;
						}
					}
    	}catch (Exception ex)
    	{
    		if (isDebug) {log.debug("Error in checking :: edit permissions for mashup depenedents :::" + ex.getLocalizedMessage());}
    	}
        // An exception during the walk is logged only in debug mode, and the last value of canEdit
        // is returned, which is false unless a check had passed before the failure.
        return canEdit;
    }
}
