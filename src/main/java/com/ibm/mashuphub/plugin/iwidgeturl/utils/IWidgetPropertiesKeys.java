/*
 * Holds message IDs as string constants for the iWidget URL plugin. The editor passes the same
 * literal strings, such as CDHWI0110I, CDHWI0111I, CDHWI0113I, CDHWI0114I and CDHWI0116E, to
 * IWidgetMessages. The constants fall into groups for general errors, editor messages, and
 * collection create, update and lookup errors.
 */
package com.ibm.mashuphub.plugin.iwidgeturl.utils;

public class IWidgetPropertiesKeys {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
		+ "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	public static final String INTERNAL_ERROR_ID = "CDHWI0100E";
	public static final String MSG_NOT_FOUND_ERROR_ID = "CDHWI0101E";

	/**
	 * The editor logs and shows this ID after a URL has been validated and stored.
	 */
	public static final String EDITOR_ADD_SUCCESS_ID = "CDHWI0110I"; //iWidget add successful
	/**
	 * The editor wraps each specific failure reason in this ID's message.
	 */
	public static final String EDITOR_ADD_FAILED_ID = "CDHWI0111I"; //iWidget add failed
	public static final String EDITOR_IWIDGET_URL_INFO_ID = "CDHWI0112I";
	public static final String EDITOR_ADD_AN_IWIDGET_INFO_ID = "CDHWI0113I"; //add an iwidget
	public static final String EDITOR_INPUT_HELP_INFO_ID = "CDHWI0114I"; //help text for the URL input
	/**
	 * The editor reports this ID when the probed URL does not answer with status 200.
	 */
	public static final String EDITOR_INVALID_DEFINITION_URL = "CDHWI0116E"; //URL could not be reached
	
	
	public static final String COLLECTION_CREATE_PARAMETER_NULL_ID = "CDHWI0125E";
	public static final String COLLECTION_CREATE_ENTRY_ELEMENT_NULL_ID = "CDHWI0126E";
	public static final String COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID = "CDHWI0127E";
	public static final String COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID = "CDHWI0128E";
	public static final String COLLECTION_CREATE_INFO_NOT_SUFFICIENT_ID = "CDHWI0129E";
	public static final String COLLECTION_CREATE_NO_URL_OR_PACKAGE_ID = "CDHWI0130E";
	public static final String COLLECTION_CREATE_DEFINITION_URL_NOT_VALID_ID = "CDHWI0131E";
	
	public static final String COLLECTION_CREATE_OBJECTS_TABLE_ERROR_ID = "CDHWI0132E";
	
	public static final String COLLECTION_UPDATE_PARAMETER_NULL_ID = "CDHWI0133E";
	/**
	 * The update keys for missing content and catalog elements alias the create keys, so both
	 * operations report the same message.
	 */
	public static final String COLLECTION_UPDATE_CONTENT_ELEMENT_NULL_ID = COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID;
	public static final String COLLECTION_UPDATE_CATALOG_ELEMENT_NULL_ID = COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID;
	/**
	 * This key holds the same literal as the create definition-URL key, so both resolve to one
	 * message even though they are defined separately; changing one does not change the other.
	 */
	public static final String COLLECTION_UPDATE_DEFINITION_URL_NOT_VALID_ID = "CDHWI0131E";
	public static final String COLLECTION_UPDATE_PACKAGE_URL_NOT_VALID_ID = "CDHWI0158E";
	
	
	public static final String COLLECTION_INVALID_CREDENTIALS_ERROR_ID = "CDHWI0134E";
	public static final String COLLECTION_TAGS_TABLE_ERROR_ID = "CDHWI0135E";		

	/**
	 * The private constructor keeps the class from being instantiated outside itself.
	 */
	private IWidgetPropertiesKeys(){
		
	}
	
}
