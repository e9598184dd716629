/*
 * Shared constant values for the server: JSON response keys, numeric content, error, warning and
 * tracking codes, entry status values, type and source names, relative file paths, database and
 * application-server type keys, feed and error-document names, and annotator resource names. The
 * interface has no methods and keeps no state; code reads the values by name. Several paths are
 * built from others when the interface is initialized: CONFIG_DIR feeds CONFIG_FILE,
 * CONFIG_FILE_TEMPLATE, SAMPLES_LOG_FILE and RITA_CONFIG_FILE, and PLUGINS_DIR plus
 * MASHUP_SYSTEM_DIR feed ANNOTATORS_DATA_DIR. Content codes (negative), error codes (0 to 26), the
 * warning (100) and tracking codes (600 to 699) use separate ranges, so no two of those groups
 * share a value.
 */
package com.ibm.mashuphub;

import java.io.File;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on each line below change nothing.
 */
public interface HubConstants {
		
	// constant for json response
	public static final String JSON_CODE = "code";
	public static final String JSON_PLUGINID = "pluginid";
	public static final String JSON_PAYLOAD = "payload";
	
	// constants for content and error codes
	public static final int NO_CONTENT 	  = -1;
	/**
	 * Content codes run from -1 to -5, so a code below zero is a content kind and one at zero or
	 * above is an error, warning or tracking code.
	 */
	public static final int PAGE_CONTENT  = -2;
	public static final int MESSAGE_CONTENT = -3;
	public static final int URL_CONTENT  = -4;
	public static final int JSON_CONTENT  = -5;
	/**
	 * ERROR_UNKNOWN is 0 and the remaining error codes run consecutively from 1 to 26 with no
	 * gaps, so the next free error value is 27.
	 */
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_LOGIN_REQUIRED = 1;
	public static final int ERROR_ADMIN_REQUIRED = 2;
	public static final int ERROR_ALREADY_LOGGED_IN = 3;
	public static final int ERROR_LOGIN_FAILED = 4;
	public static final int ERROR_BAD_USERNAME = 5;
	public static final int ERROR_BAD_PASSWORD = 6;
	public static final int ERROR_SHORT_PASSWORD = 7;
	public static final int ERROR_USER_EXISTS = 8;
	public static final int ERROR_WRONG_PERMS = 9;
	public static final int ERROR_BAD_ENTRY = 10;
	public static final int ERROR_BAD_EDITOR = 11;
	public static final int ERROR_BAD_UPDATE = 12;
	public static final int ERROR_BAD_PLUGIN = 13;
	public static final int ERROR_MISSING_PARAM = 14;
	public static final int ERROR_PLUGIN_METHOD = 15;
	public static final int ERROR_BANNED = 16;
	public static final int ERROR_BAD_EMAIL = 17;
	
	public static final int ERROR_ACCESS_DENIED = 18;
	
	public static final int ERROR_CREATE_ENTRY = 19;
	public static final int ERROR_CREATE_PLUGIN = 20;
	public static final int ERROR_DATA_COMP = 21;
	public static final int ERROR_CANCEL = 22;
	public static final int ERROR_SERVICENET = 23;
	public static final int ERROR_GENERATEHTTPMTH = 24;
	public static final int ERROR_REQUESTDATA = 25;
	public static final int ERROR_UPLOAD_ANNOTATORS = 26;
	// warnings
	public static final int WARNING_PLUGIN_METHOD = 100;
	
	// tracking service error codes
	public static final int TRACKING_SUCCESS = 600;
	/**
	 * Tracking codes sit between 600 and 699: 600 is success, 601 to 606 are consecutive, and 630,
	 * 650 and 696 to 699 stand apart with gaps between them.
	 */
	public static final int TRACKING_ERROR_INVALID_OBJECTID = 601;
	public static final int TRACKING_ERROR_OBJECTID_NOT_FOUND = 602;
	public static final int TRACKING_ERROR_NO_PERMISSION  = 603;
	public static final int TRACKING_ERROR_PRUNE_BAD_DATE = 604;
	public static final int TRACKING_ERROR_PRUNE_FAILURE = 605;
	public static final int TRACKING_ERROR_UNKNOWN_CHART_ERROR = 606;
	
	public static final int TRACKING_ERROR_FCM_GEN_FAIL = 630;
	public static final int TRACKING_ERROR_PROXIED_ACTION_NOT_PERMITTED = 650;
	
	public static final int TRACKING_ERROR_CONFIG = 696;
	public static final int TRACKING_ERROR_NOT_ENABLED = 697;
	
	public static final int TRACKING_ERROR_UNKNOWN = 698;
	public static final int TRACKING_ERROR_NO_API_AVAILABLE = 699;
	
	
		
	// constants for entry status
	public static final int STATUS_NEW = -1;
	/**
	 * STATUS_NEW is -1, the same number as NO_CONTENT, and STATUS_UNPUB is 0 like ERROR_UNKNOWN,
	 * so a status value must not be compared with a content or error code.
	 */
	public static final int STATUS_UNPUB = 0;
	public static final int STATUS_PUB = 1;
		
	// constants for type
	public static final String WIDGETS = "Widgets";
	public static final String IWIDGETS = "iWidgets";
	public static final String FEEDS = "Feeds";
	public static final String MASHUP = "Mashup";
	public static final String SERVICES = "Services";
	public static final String SPACES = "Spaces";
	/**
	 * The only type label whose value is two words with a space.
	 */
	public static final String XML = "XML Document";
	
	// constants for source
	public static final String SOURCE_DEPARTMENTAL = "departmental";
	public static final String SOURCE_ENTERPRISE = "enterprise";
	public static final String SOURCE_MASHUP = "mashup";
	public static final String SOURCE_WIDGET = "widget";
	public static final String SOURCE_PAGE = "page";
	public static final String SOURCE_SERVICE = "service";
	public static final String SOURCE_SPACE = "space";

	
	
	/**
	 * Holds all seven SOURCE_ values, but not in declaration order: widget and page come before
	 * mashup, and code that iterates the array sees that order.
	 */
	public static final String[] ALL_SOURCES = { SOURCE_DEPARTMENTAL, SOURCE_ENTERPRISE,
		SOURCE_WIDGET, SOURCE_PAGE, SOURCE_MASHUP, SOURCE_SERVICE, SOURCE_SPACE};
	
	
	// system property naming the application work directory
	public static final String APP_WORK_DIR_PROPERTY = "mashuphub.work.dir";
	
	// login parameter name
	public static final String kPARM_MHUBLOGIN = "MHUBLOGIN";
		
	// constants for default plugin locations
	public static final String PLUGINS_DIR  = "server/plugins";
	public static final String PLUGINS_CONFIG_FILE = "package.xml";
	public static final String PLUGINS_FILENAME = "plugin";
	public static final String PLUGINS_MANIFEST_FILE = "plugin.xml";
	public static final String PLUGINS_RESOURCE_FILE = "plugin.properties";
	
	// constants for config files
	public static final String CONFIG_DIR  = "META-INF" + File.separator + "config";
	public static final String LOGS_DIR  = "META-INF" + File.separator + "logs";
	/**
	 * Paths from CONFIG_DIR on are relative and have no leading separator; Startup appends
	 * CONFIG_FILE straight to the work directory, so that directory string must end with a
	 * separator.
	 */
	public static final String CONFIG_FILE = CONFIG_DIR + File.separator + "server.config.ini";
	public static final String CONFIG_FILE_TEMPLATE = CONFIG_DIR + File.separator + "server.config.template";
	/**
	 * The samples CSV lives in CONFIG_DIR, not in LOGS_DIR.
	 */
	public static final String SAMPLES_LOG_FILE = CONFIG_DIR + File.separator + "samples.csv";
	
	// constants for keystore files
	public static final String KEYSTORE_DIR = "META-INF";
	public static final String KEYSTORE_FILE_NAME = "key.jck";
	/**
	 * Spells out the same text as KEYSTORE_DIR + File.separator + KEYSTORE_FILE_NAME using
	 * literals, so changing either of those constants leaves this path as it is.
	 */
	public static final String KEYSTORE_FILE = "META-INF" + File.separator + "key.jck";
	/**
	 * Appends ".template" to the keystore path, giving META-INF/key.jck.template where the
	 * separator is a slash.
	 */
	public static final String KEYSTORE_TEMPLATE = KEYSTORE_FILE + ".template";	
	
	// constants for DB types to be used
	public static final String DB_TYPE_DERBY = "DERBY";
	/**
	 * Database type keys are case-sensitive; all are upper case except DB_TYPE_ORACLE, spelled
	 * "Oracle", so an equals comparison must use that exact casing.
	 */
	public static final String DB_TYPE_DERBY_EMBEDDED = "DERBY_EMBEDDED";
	public static final String DB_TYPE_DB2   = "DB2";
	public static final String DB_TYPE_IDS   = "IDS";
	public static final String DB_TYPE_MYSQL   = "MYSQL";
	public static final String DB_TYPE_ORACLE   = "Oracle";
	public static final String DB_TYPE_MSSQL   = "MSSQL";
	/**
	 * A full product-name string, unlike the short DB_TYPE_ keys, so it cannot stand in for
	 * DB_TYPE_MSSQL.
	 */
	public static final String DB_PRODUCTNAME_MSSQL   = "Microsoft SQL Server";
	/**
	 * Default ports are kept as strings, and only DB2, IDS, MYSQL and DERBY have one here.
	 */
	public static final String DEFAULT_DB_PORT_DB2   = "50000";
	public static final String DEFAULT_DB_PORT_IDS  = "9089";
	public static final String DEFAULT_DB_PORT_MYSQL   = "3306";
	public static final String DEFAULT_DB_PORT_DERBY = "1527";
	
	// constants for Application Server types
	public static final String APP_SERVER_TYPE_TOMCAT = "Tomcat";
	/**
	 * Startup compares these with getAppServer(): the WAS value selects the logout-page redirect,
	 * the Tomcat value selects session-cookie invalidation, and the EXPD value skips the forced
	 * secured redirect.
	 */
	public static final String APP_SERVER_TYPE_WAS = "WebSphere";
	public static final String APP_SERVER_TYPE_EXPD = "LotusExpeditor";
	
	// constants for user names, description and tags
	public static final String USERNAME_VALIDATION_REGEXP = "^[A-Za-z][A-Za-z0-9_@\\.]*";
	/**
	 * USERNAME_VALIDATION_REGEXP above needs an ASCII letter first, then letters, digits,
	 * underscore, at sign or dot (the doubled backslash leaves an escaped, literal dot); "a.b@c"
	 * and "a" fit, "1abc" and "_x" do not. Only the start is anchored, so Matcher.find accepts "ab
	 * cd" through its prefix, while String.matches checks the whole name.
	 */
	public static final int MAX_FILENAME_LENGTH = 60;
	public static final int MAX_LABEL_LENGTH = 15;
	public static final int MAX_TAG_SIZE = 10;
	public static final String FILENAME_GENERATED = "__mhub_generated_feed";

	
	// Rita data vendor name
	public static final String RITA_DATA_VENDOR_NAME = "HubAdmin";
		
	// RITA config file path
	public static final String RITA_CONFIG_FILE = CONFIG_DIR + File.separator + "mmms.config.ini";
	
	// group names
	public static final String GROUP_REGISTERED = "REGISTERED";
	public static final String GROUP_ANONYMOUS = "ANONYMOUS";
	
	// palette url parameter
	public static final String PALETTE_URL_PARAMETER = "serverUrl";
	
	// MashupHub user agent
	public static final String MHUB_BROWSER_AGENT = "MashupHub/1.0";
	
	// default mime type
	public static final String DEFAULT_MIME_TYPE = "application/octet-stream";
	
	// authentication methods
	public static final String BASIC_AUTH_METHOD = "Basic";	
	public static final String DIGEST_AUTH_METHOD = "Digest";
	/**
	 * Refers to BASIC_AUTH_METHOD rather than a literal, so changing that constant changes the
	 * default too.
	 */
	public static final String DEFAULT_AUTH_METHOD = BASIC_AUTH_METHOD;
		
	// Custom XML NS replacement constants
	public static final String PRODUCT_NAME = "InfoSphere MashupHub";
	public final static String MHUB_NS_URI = "http://w3.ibm.com/mhub";
	
	/* Generic constants for information on what HTTP methods are allowed for an
	 * atom entry with a retrieved external data
	 */
	public static final int PERMITTEDHTTPMTH_NONE = 0;
	public static final int PERMITTEDHTTPMTH_GET = 1;
	public static final int PERMITTEDHTTPMTH_POST = 2;
	/**
	 * GETPOST is 3, the bitwise OR of GET (1) and POST (2), and NONE is 0, so the four values work
	 * as two bit flags.
	 */
	public static final int PERMITTEDHTTPMTH_GETPOST = 3;
	
	// Atom/Feed related constants
	public static final String FEED_GENERATOR = "InfoSphere MashupHub";
	public static final String FEED_MIME_TYPE = "application/atom+xml";
	public static final String FEED_LINK_SELF = "self";
	/**
	 * Ends in a space, so appending a number gives a title such as "Item 3"; FEED_ENTRY_SUMMARY
	 * ends the same way.
	 */
	public static final String FEED_ENTRY_TITLE  = "Item ";
	public static final String FEED_ENTRY_SUMMARY = "Atom Feed entry ";
	/**
	 * The URN prefix for UUID-based ids; appending a UUID string to it forms a complete entry id.
	 */
	public static final String FEED_ENTRY_ID_PREFIX  = "urn:uuid:";
	public static final String FEED_REPEATING_ELEMENT = "RepeatingElement";
	/**
	 * A namespace name of plain "xmlns" declares a default namespace, so the element and its
	 * unprefixed children take the URI on the next line; FEED_ROW_ELEMENT_NS_NAME works the same
	 * way.
	 */
	public static final String FEED_REPEATING_ELEMENT_NS_NAME  = "xmlns";
	public static final String FEED_REPEATING_ELEMENT_NS  = "http://www.ibm.com/xmlns/atom/content/xmldoc/1.0";
	public static final String FEED_ROW_ELEMENT = "row";
	public static final String FEED_ROW_ELEMENT_NS_NAME  = "xmlns";
	public static final String FEED_ROW_ELEMENT_NS  = "http://www.ibm.com/xmlns/atom/content/datarow/1.0";
	/**
	 * Only the closing tag of the feed element, with no content before it.
	 */
	public static final String FEED_TAIL = "</feed>";

		
	public static final String CHARSET = "UTF-8";	
	public static final String CHARSET_MYSQL= "utf8";
	
	public static final String REALM = "MashupHub";
	
	// system feed folder
	public static final String MASHUP_SYSTEM_DIR = "com.ibm.mashuphub.plugin.mashup";
	public static final String FEED_SYSTEM_DIR = "com.ibm.mashuphub.plugin.feed";
	public static final String IICE_SYSTEM_DIR = "com.ibm.mashuphub.plugin.iice";
	public static final String IWIDGETURL_SYSTEM_DIR = "com.ibm.mashuphub.plugin.iwidgeturl";
	
	
	// search types
	public static final String SEARCH_TYPES_ALL = "All";
	/**
	 * SEARCH_TYPES_FEEDS and SEARCH_TYPES_WIDGETS hold the same strings as FEEDS and WIDGETS, but
	 * SEARCH_TYPES_MASHUPS is "Mashups" while MASHUP is "Mashup", so search types and entry types
	 * are not interchangeable.
	 */
	public static final String SEARCH_TYPES_FEEDS = "Feeds";
	public static final String SEARCH_TYPES_MASHUPS = "Mashups";
	public static final String SEARCH_TYPES_PAGES = "Pages";
	public static final String SEARCH_TYPES_WIDGETS = "Widgets";
	public static final String SEARCH_TYPES_SPACES = "Spaces";
	public static final String SEARCH_TYPES_MYFAVS = "My favorites";
	public static final String SEARCH_TYPES_BYURL = "Feeds by URL";
	
	// error constants
	public static final String ERRORS_NS_URI = "http://www.ibm.com/mhub/errors/";
	
	public static final String NS_ERRORS_NAME = "errors";
	public static final String NS_ERROR_NAME = "error";
	public static final String NS_MSG_ID_NAME = "msgid";
	public static final String NS_MSG_TYPE_NAME = "msgtype";
	public static final String NS_MSG_NAME = "msg";
	/**
	 * Adds a colon to NS_ERRORS_NAME, giving the qualified-name prefix "errors:".
	 */
	public static final String ERRORS_NAME_PREFIX = NS_ERRORS_NAME + ":";
	
	// Annotators constants
	public static final String ANNOTATORS_DATA_DIR = PLUGINS_DIR + File.separator + MASHUP_SYSTEM_DIR + File.separator + "systemt-data";
	/**
	 * ANNOTATORS_DATA_DIR above joins PLUGINS_DIR, which has a literal forward slash, with
	 * File.separator, so where the separator is a backslash the resulting path mixes both kinds.
	 */
	public static final String ANNOTATORS_AOG_FILENAME = "builtin-annotators.aog";
	public static final String ANNOTATORS_PROPERTIES_FILE = "builtin-annotators.properties";
	public static final String ANNOTATORS_NAMES_PROP = "annotators.names";
	public static final String ANNOTATORS_DESC_PROP = "annotators.desc";
	public static final String ANNOTATOR_RESOUCE_TYPENAME = "systemt-annotator";
	/**
	 * Same value as DEFAULT_MIME_TYPE but declared on its own, so changing one leaves the other as
	 * it is.
	 */
	public static final String SYSTEMT_AOG_DATATYPE = "application/octet-stream";
	
}
