package com.ibm.mashuphub.plugin.iwidgets.utils;

public class IWidgetPropertiesKeys {
	 /*
     * return copyright header
     */
    final static String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

	public static final String INTERNAL_ERROR_ID  = "CDHWI0100E";

	public static final String MSG_NOT_FOUND_ERROR_ID = "CDHWI0101E";

	// Add success
	public static final String EDITOR_ADD_SUCCESS_ID = "CDHWI0120I";
	// Add failed
	public static final String EDITOR_ADD_FAILED_ID = "CDHWI0121I";
	
	public static final String EDITOR_INPUT_TYPE_INFO_ID = "CDHWI0130I";
	
	public static final String EDITOR_INPUT_TYPE_FILE_INFO_ID = "CDHWI0131I";
	
	public static final String EDITOR_INPUT_TYPE_URL_INFO_ID = "CDHWI0132I";
	
	public static final String EDITOR_IWIDGET_FILEPATH_INFO_ID = "CDHWI0133I";
	
	public static final String EDITOR_IWIDGET_URL_INFO_ID = "CDHWI0134I";
	
	public static final String EDITOR_ADD_AN_IWIDGET_INFO_ID = "CDHWI0135I";
	
	public static final String EDITOR_PACKAGE_HELP_INFO_ID = "CDHWI0136I";
	
	public static final String EDITOR_INPUT_HELP_INFO_ID = "CDHWI0137I";
	
	public static final String EDITOR_IWIDGET_REPALCAE_FILEPATH_INFO_ID = "CDHWI0138I";

	/**
	 * The service parameter of collection creation is null. 
	 */
	public static final String COLLECTION_CREATE_PARAMETER_NULL_ID = "CDHWI0150E";
	/**
	 * The root element of the feed is unavailable of the collection creation.
	 */
	public static final String COLLECTION_CREATE_ENTRY_ELEMENT_NULL_ID = "CDHWI0151E";
	/**
	 * The content element of the feed is unavailable of the collection creation.
	 */
	public static final String COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID = "CDHWI0152E";
	/**
	 * The catalog element of the feed is unavailable of the collection creation.
	 */
	public static final String COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID = "CDHWI0153E";
	/**
	 * Information of the IWidget is not sufficient.
	 * The length of the ids is not equal to the length of the names.
	 */
	public static final String COLLECTION_CREATE_INFO_NOT_SUFFICIENT_ID = "CDHWI0154E";
	
	public static final String COLLECTION_CREATE_RATING_NOT_INTEGER_ID = "CDHWI0155E";
	
	public static final String COLLECTION_CREATE_NO_URL_OR_PACKAGE_ID = "CDHWI0156E";
	
	public static final String COLLECTION_CREATE_DEFINITION_URL_NOT_VALID_ID = "CDHWI0157E";
	
	public static final String COLLECTION_CREATE_PACKAGE_URL_NOT_VALID_ID = "CDHWI0158E";
	
	/**
	 * No mime type on the model element.
	 */
	public static final String COLLECTION_CREATE_MIMETYPE_NOT_SET_ID = "CDHWI0159E";
	
	public static final String COLLECTION_CREATE_OBJECTS_TABLE_ERROR_ID = "CDHWI0160E";

	/**
	 * The service parameter of collection update is null. 
	 */
	public static final String COLLECTION_UPDATE_PARAMETER_NULL_ID = "CDHWI0161E";
	/**
	 * The content element of the feed is unavailable of the collection creation.
	 */
	public static final String COLLECTION_UPDATE_CONTENT_ELEMENT_NULL_ID = "CDHWI0152E";
	
	/**
	 * The catalog element of the feed is unavailable of the collection creation.
	 */
	public static final String COLLECTION_UPDATE_CATALOG_ELEMENT_NULL_ID = "CDHWI0153E";

	public static final String COLLECTION_UPDATE_DEFINITION_URL_NOT_VALID_ID = "CDHWI0157E";
	
	public static final String COLLECTION_UPDATE_PACKAGE_URL_NOT_VALID_ID = "CDHWI0158E";
	
	public static final String COLLECTION_HTTP_ERROR_ID = "CDHWI0162E";
	
	public static final String COLLECTION_BASE64_DECODER_ERROR_ID = "CDHWI0163E";
	
	public static final String COLLECTION_INVALID_CREDENTIALS_ERROR_ID = "CDHWI0164E";
	
	public static final String COLLECTION_TAGS_TABLE_ERROR_ID = "CDHWI0165E";
	
	public static final String DEPLOYER_NETWORK_ERROR_ID = "CDHWI0180E";
	
	public static final String DEPLOYER_PACKAGE_ERROR_ID = "CDHWI0181E";
	
	public static final String DEPLOYER_PACKAGE_NOT_EXSIT_ERROR_ID = "CDHWI0182E";
	
	public static final String SAMPLE_IWIDGET_TITLE = "sample.iwidget.title";
	
	public static final String SAMPLE_IWIDGET_DESC = "sample.iwidget.desc";
	
	
	private IWidgetPropertiesKeys(){
		
	}
}
