package com.ibm.mashuphub.plugin.mashup;

/**
 * Constants for Mash-ups
 * Provide common constant definitions.
 * 
 * All constants are defined as static final.
 */
public class MashupConstants {

	/* hidden constructor */
	private MashupConstants() {
		// Private constructor with no other constructors, so this class can't be instantiated and
		// serves only as a holder for static constants.
		super();
	}

	/**
	 * Package-private, so the notice text stays out of the public API while still being held in
	 * the class.
	 */
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * The xml declaration
	 */
	public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";


	/**
	 * Namespace URIs are compared as exact strings, so a change here must match every reader of
	 * the objects, errors and version-info XML.
	 */
	public static final String OBJECTS_NS_URI = "http://mhub.example/mhub/mashup/objects";
	public static final String ERRORS_NS_URI = "http://mhub.example/mhub/mashup/errors";
	public static final String VERSIONINFO_NS_URI = "http://mhub.example/mhub/mashup/versioninfo";

	// default character encoding
	public static final String DEFAULT_ENCODING = "UTF-8";

	/*
	 * Storage URI 
	 * ==============================================================
	 */

	// stylesheet path 
	public static final String XSLPATH = "/com/ibm/mashuphub/plugin/mashup/transform.xsl";

	// functions.xml path
	public static final String FUNCTIONS_XML_PATH = "/com/ibm/mashuphub/plugin/mashup/functions.xml";

	/*
	 * Mashup request parameters names
	 * ==============================================================
	 */

	// xml 
	public static final String PARAM_XML = "xml";
	// store mode, raw or normal
	public static final String PARAM_STORE_MODE = "storemode";
	// object title
	public static final String PARAM_TITLE = "title";
	// object description
	public static final String PARAM_DESC = "description";
	// object version
	public static final String PARAM_VERSION = "version";
	// object tags
	public static final String PARAM_TAGS = "tags";


	/*
	 * Request attribute names
	 * ==============================================================
	 */

	// Mashup custom attribute
	public static final String ATTR_MASHUP = "mashup";


	/*
	 * MIME types
	 * ==============================================================
	 */	

	// Mashup custom MIME type
	public static final String MIME_TYPE_JAVA = "application/java";


	/*
	 * HTTP methods
	 * ==============================================================
	 */
	public static final String HTTP_METHOD_GET = "GET";
	/**
	 * HTTP method names are case-sensitive, so these tokens stay uppercase.
	 */
	public static final String HTTP_METHOD_POST = "POST";


	/*
	 * Response constants
	 * ==============================================================
	 */
	// return empty objects xml
	public static final String EMPTY_OBJECTS_XML = "<OBJECTS/>";

	// return empty string
	public static final String EMPTY_STRING = "";

	// store mode raw id
	public static final int MODE_STORE_RAW = 0;
	// store mode normal id
	public static final int MODE_STORE_NORMAL = 1;

	// Raw save mode
	public static final String MODE_RAW = "raw";
	// Normal save mode
	public static final String MODE_NORMAL = "normal";

	/*
	 * Operation (action) names
	 * ==============================================================
	 */
	public static final String ACTION_STORE_RAW = "StoreRaw";
	/**
	 * Action names are plain display or lookup strings; the model retrieval and recompilation
	 * names contain spaces, so any comparison must include them exactly.
	 */
	public static final String ACTION_STORE = "Store";
	public static final String ACTION_PREVIEW = "Preview";
	public static final String ACTION_EXECUTE = "Execute";
	public static final String ACTION_LOAD = "Load";
	public static final String ACTION_CLONE = "Clone";
	public static final String ACTION_GET_MODEL = "Model Retrieval";
	public static final String ACTION_RECOMPILE_MODEL = "Model Recompilation";


	/*
	 * Feed limit
	 * ==============================================================
	 */
	public static final int DEFAULT_OUTPUT_LIMIT = 50;

}
