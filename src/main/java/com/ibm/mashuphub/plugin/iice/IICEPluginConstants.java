/*
 * Holds the string keys the IICE plugin shares: entry attribute names, connection parameter names,
 * repository type IDs, query-builder panel keys and configuration property names. Code such as
 * generateAtomDocument looks values up by these exact strings, so changing a value changes which
 * attribute or property gets read. Several groups reuse the same text, so equal strings here may
 * serve different purposes.
 */
package com.ibm.mashuphub.plugin.iice;

public final class IICEPluginConstants {
	
	/**
	 * Private constructor: the class has only static members and is never instantiated.
	 */
	private IICEPluginConstants(){};
	
	public static final String I18N_BUNDLE_LOCATION = "com.ibm.mashuphub.plugin.iice.nls.iice";

	//Repository Type IDs
	public static final String REPO_ID_SHAREPOINT = "0";
	/**
	 * Type IDs are held as strings rather than ints.
	 */
	public static final String REPO_ID_FILENET_P8 = "1";
	public static final String REPO_ID_CM = "2";

	//Entry Parameters/Attributes
	public static final String PROPERTIES_TO_COLLECT = "propertiesToCollect";
	/**
	 * Despite the plural value, generateAtomDocument reads this as one folder URN string.
	 */
	public static final String SELECTED_FOLDER = "selectedFolders";
	/**
	 * Must hold an integer, because generateAtomDocument parses it with Integer.parseInt; a
	 * negative value adds no cap beyond the request's max-entries value.
	 */
	public static final String ROW_LIMIT = "rowLimit";
	public static final String PARAMETERS_ATTRIBUTE = "parameters";
	/**
	 * Ends with a dot, so it is a key prefix rather than a full key.
	 */
	public static final String AVAILABLE_FOLDERS_PREFIX = "AVAILABLE_FOLDERS.";

	//Pipe connection parameters (General)
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_ENDPOINT = "endPoint";
	public static final String PARAM_HOST_ROOT = "hostRoot";
	public static final String PARAM_REPO_NAME = "repoName";
	
	public static final String PARAM_REPO_ID = "repoTypeID";
	
	//options for repository selection
	public static final String PARAM_CONN_ID_NAME = "connectionId";
	public static final String PARAM_CONN_NAME = "connName";

	//options FileNet P8
	public static final String PARAM_FILENET_OBJECT_STORE_NAME = "Filenet_objectStoreName";
	public static final String PARAM_FILENET_HOST_URL = "Filenet_hostURL";
	public static final String PARAM_FILENET_WORKPLACE_URL = "Filenet_workplaceURL";

	//options C&M
	public static final String PARAM_CM_HOST = "CM_host";
	public static final String PARAM_CM_ICMSERVER = "CM_icmServer";
	public static final String PARAM_CM_PORT = "CM_port";
	public static final String PARAM_CM_REMOTEDB = "CM_RemoteDB";
	public static final String PARAM_CM_SCHEMA = "CM_DatabaseSchema";

	//Pipe Parameters (HTTP Query Parameters)	
	public static final String JSON_QUERY_PARAM_SKIPPED_ROWS = "skipped";
    public static final String JSON_QUERY_PARAM_TOTAL_ROWS = "total";
    public static final String JSON_QUERY_PARAM_RESULT ="result";
    public static final String JSON_ERROR_PARAMETER = "error";
    
   
	//Pipe Attributes for connection
	public static final String SELECTED_TABLE_ATTRIBUTE =	"table";
	public static final String TABLES_ATTRIBUTE =			"tables";
	public static final String TABLE_SUBFOLDERS_ATTRIBUTE =	"subFolders";
	public static final String COLUMNS_ATTRIBUTE = 			"columns";
	public static final String COLUMNS_ATTRIBUTE_LABELS = 	"columns_labels";
	public static final String FULLPATH_ATTRIBUTE = 		"fullpath";
	public static final String OPERATORS_ATTRIBUTE = 		"operators";
	public static final String QUERIABLE_ATTRIBUTE = 		"queriableAttr";
	public static final String QUERIABLE_ATTRIBUTE_LABELS = "queriableAttr_labels";
	public static final String SORTABLE_ATTRIBUTE = 		"sortableAttr";
	public static final String SORTABLE_ATTRIBUTE_LABELS = 	"sortableAttr_labels";
	/**
	 * Its value must parse as a JSON object, otherwise feed generation fails with error code 1508.
	 */
	public static final String PROPERTY_MAPPING = 			"propertyMapping";
	public static final String JSON_ATTRIBUTE = 			"json";
	public static final String QUERY_ATTRIBUTE = 			"sql";
	public static final String LIMIT_ATTRIBUTE = 			"limit";
	public static final String MAX_ATTRIBUTE = 				"max";
	/**
	 * The same text as IICE_QUERY_FILTERS below; the two names hold identical strings.
	 */
	public static final String FILTERS_ATTRIBUTE = 			"filters";
	/**
	 * Read together with SORT_ORDER_ATTRIBUTE and passed unchanged to the content manager.
	 */
	public static final String ORDER_BY_ATTRIBUTE =         "orderby";
	public static final String SORT_ORDER_ATTRIBUTE = 		"sort";
	public static final String FOLDER_PATH_ATTRIBUTE = 		"folderPath";
	
	//IICEBuilder Parameters 
	/* IICE Query Filter Panel Parameters */
	public static final String IICE_QUERY_FILTER_OPERATOR = 		"operator";
	public static final String IICE_QUERY_FILTER_VALUE =  			"pvalue";
	public static final String IICE_QUERY_FILTER_PARAMETER_NAME =	"comboBox";
	public static final String IICE_QUERY_FILTER_PARAMETER_TYPE =	"ptype";
	public static final String IICE_QUERY_FILTER_COLUMN = 			"column";
	public static final String IICE_QUERY_FILTERS = 				"filters";			
	public static final String IICE_QUERY_CONDITION =  				"condition";
	public static final String IICE_QUERY_FILTER_GROUPS =  			"filterGroups";
	public static final String CONDITION_DONE = 					"DONE";

        
	/* IICE Query Constants */
	public static final String IICE_BUILDER_CONSTANT = 			"IICE_BUILDER_CONSTANT";
	public static final String IICE_BUILDER_CONSTANT_DATE =    	"IICE_BUILDER_CONSTANT_DATE";
	public static final String IICE_BUILDER_PARAM_STRING = 	   	"IICE_BUILDER_PARAM_STRING";
	public static final String IICE_BUILDER_PARAM_INT = 	   	"IICE_BUILDER_PARAM_INT";
	public static final String IICE_BUILDER_PARAM_DATE = 	   	"IICE_BUILDER_PARAM_DATE";

	//Other props
	public static final String IICE_USE_POOL = "vbr.iice.pool";
	public static final String IICE_QUERY_MAX_FOLDERS = "iice.query.maxFolders";
	public static final String IICE_QUERY_MAX_DOCUMENTS = "iice.query.maxDocuments";
	/**
	 * Optional entry attribute read by generateAtomDocument for the subfolder count; unlike its
	 * neighbours, it is not declared final.
	 */
	public static String IICE_SUBFOLDERS_NUMBER = "IICE_SUBFOLDERS_NUMBER";
	
	//SSL Properties
	public static final String VBR_IICE_SSL_USE_CUSTOM_LOGIN_MODULE = "vbr.iice.ssl.useCustomLoginModule";
	public static final String VBR_IICE_SSL_USE_CUSTOM_LOGIN_MODULE_LOCAL_USER_ID = "vbr.iice.ssl.useCustomLoginModule.localUserId";
	public static final String VBR_IICE_SSL_USE_CUSTOM_LOGIN_MODULE_LOCAL_PWD = "vbr.iice.ssl.useCustomLoginModule.localPwd";

	//debug prop
	public static final String IICE_DEBUG = "iice.debug";
	
	/**
	 * Declared as Object even though the value is a string, so callers needing a String must cast
	 * it or call toString.
	 */
	public static final Object PROPERTY_USE_LABELS = "use.labels";

}
