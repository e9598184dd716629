/*
 * Holds constants shared by the mashup plugin classes: the XML prolog, namespaces and encoding, a
 * stylesheet resource path, request parameter names, storage modes, action names and a default
 * output collection size. All members are static, and the class cannot be instantiated.
 */
package com.ibm.mashuphub.plugin.mashup;

/**
 * Constants shared amongst different classes within the Mashup plugin.
 * 
 */
public class MashupConstants {
	
	
	static final String copyright() {
    	return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
	
	/**
	 * The private constructor stops instances from being created, since only the static members
	 * are meant to be used.
	 */
	private MashupConstants() {
	}

    /**
     * The prolog declares UTF-8, which matches DEFAULT_ENCODING; output written with a different
     * encoding would contradict this declaration.
     */
    public static final String XML_DECLARATION =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        
    public static final String OBJECTS_NS_URI =
        "http://hub.example/mhub/mashup/objects";
    
    public static final String ERRORS_NS_URI =
        "http://hub.example/mhub/mashup/errors";
    
    public static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * This is an absolute classpath resource path, so it resolves from the classpath root rather
     * than relative to a class's package.
     */
    public static final String XSLPATH = 
        "/com/ibm/mashuphub/plugin/mashup/transform.xsl";
    
    public static final String PARAM_XML = "xml";
    public static final String PARAM_STORE_MODE = "storemode";
    //Mashup Feed metadata
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DESC = "description";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_TAGS = "tags";    

    public static final String ATTR_MASHUP = "mashup";  
    public static final String MIME_TYPE_JAVA = "application/java";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    
    public static final String EMPTY_OBJECTS_XML = "<OBJECTS/>";
    public static final String EMPTY_STRING = "";
    
    /**
     * The numeric store modes 0 and 1 sit beside the string forms "raw" and "normal".
     */
    public static final int MODE_STORE_RAW = 0;
    public static final int MODE_STORE_NORMAL = 1;
    public static final String MODE_RAW = "raw";
    public static final String MODE_NORMAL = "normal";
    
    
    //Actions
    public static final String ACTION_STORE_RAW = "StoreRaw";
    /**
     * Action names are plain string values, and two of them contain spaces, so they have to be
     * matched as whole strings.
     */
    public static final String ACTION_STORE = "Store";
    public static final String ACTION_PREVIEW = "Preview";
    public static final String ACTION_EXECUTE = "Execute";
    public static final String ACTION_LOAD = "Load";
    public static final String ACTION_CLONE = "Clone";
    public static final String ACTION_GET_MODEL = "Model Retrieval";
    public static final String ACTION_RECOMPILE_MODEL = "Model Recompilation";
    
    //Default size limit of output collections.
    public static final int DEFAULT_OUTPUT_LIMIT = 50;
}
