package com.ibm.mashuphub.plugin.mashuppage.utils;

public class MashupPagePropertiesKeys
{
	// ============================== Internal Server Error Msg ===============================================	
	public static final String INTERNAL_ERROR_ID = "CDHFD0400E";
	public static final String MSG_NOT_FOUND_ERROR_ID = "CDHFD0401E";
	// ===================== Mashup Editor UI Msg =====================================
	public static final String EDITOR_ADD_SUCCESS_ID = "CDHFD0420I";
	public static final String EDITOR_ADD_FAILED_ID = "CDHFD0421I";
	public static final String EDITOR_INPUT_TYPE_INFO_ID = "CDHFD0430I";
	public static final String EDITOR_INPUT_TYPE_FILE_INFO_ID = "CDHFD0431I";
	public static final String EDITOR_INPUT_TYPE_URL_INFO_ID = "CDHFD0432I";
	public static final String EDITOR_MASHUP_PAGE_FILEPATH_INFO_ID = "CDHFD0433I";
	public static final String EDITOR_MASHUP_PAGE_URL_INFO_ID = "CDHFD0434I";
	// Mashup HTML Definition Msg
	public static final String EDITOR_ADD_A_MASHUP_PAGE_INFO_ID = "CDHFD0435I";
	public static final String EDITOR_PACKAGE_HELP_INFO_ID = "CDHFD0436I";
	public static final String EDITOR_INPUT_HELP_INFO_ID = "CDHFD0437I";
	
	public static final String EDITOR_REPLACE_MASHUP_PAGE_FILEPATH_INFO_ID = "CDHFD0438I";	
	
	// ===================== Collection CRUD Error Msg =====================================
	public static final String EDITOR_DEFINITION_NOT_EXIST_OR_ACCESSIBLE_ERROR_ID = "CDHFD0446E";
	
	/**
	 * The create codes run from 0450E to 0459E, and four of them are reused by the update keys
	 * below.
	 */
	public static final String COLLECTION_CREATE_PARAMETER_ERROR_ID = "CDHFD0450E";
	public static final String COLLECTION_CREATE_ENTRY_ELEMENT_NULL_ID = "CDHFD0451E";
	public static final String COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID = "CDHFD0452E";
	public static final String COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID = "CDHFD0453E";	
	public static final String COLLECTION_CREATE_INFO_NOT_SUFFICIENT_ID = "CDHFD0454E";
	public static final String COLLECTION_CREATE_RATING_NOT_INTEGER_ID = "CDHFD0455E";		
	public static final String COLLECTION_CREATE_URL_PACKAGE_ERROR_ID = "CDHFD0456E";	
	public static final String COLLECTION_CREATE_DEFINITION_URL_ERROR_ID = "CDHFD0457E";
	public static final String COLLECTION_CREATE_PACKAGE_URL_ERROR_ID = "CDHFD0458E";
	public static final String COLLECTION_CREATE_MIMETYPE_NOT_SET_ERROR_ID = "CDHFD0459E";	
	
	
	/**
	 * Only this update key has a code of its own; the other update keys repeat create codes.
	 */
	public static final String COLLECTION_UPDATE_PARAMETER_ERROR_ID = "CDHFD0460E";
	
	/**
	 * Same value as COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID, so create and update both resolve
	 * to the 0452E message text.
	 */
	public static final String COLLECTION_UPDATE_CONTENT_ELEMENT_NULL_ID = "CDHFD0452E";
	/**
	 * Same value as COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID (0453E).
	 */
	public static final String COLLECTION_UPDATE_CATALOG_ELEMENT_NULL_ID = "CDHFD0453E";
	/**
	 * Same value as COLLECTION_CREATE_DEFINITION_URL_ERROR_ID (0457E).
	 */
	public static final String COLLECTION_UPDATE_DEFINITION_URL_ERROR_ID = "CDHFD0457E";
	
	/**
	 * Same value as COLLECTION_CREATE_PACKAGE_URL_ERROR_ID (0458E).
	 */
	public static final String COLLECTION_UPDATE_PACKAGE_URL_ERROR_ID = "CDHFD0458E";
	
	
	public static final String COLLECTION_HTTP_ERROR_ID = "CDHFD0461E";
	public static final String COLLECTION_BASE64_DECODER_ERROR_ID = "CDHFD0462E";
	
	public static final String COLLECTION_INVALID_CREDENTIALS_ERROR_ID = "CDHFD0463E";
	
	public static final String COLLECTION_TAGS_TABLE_ERROR_ID = "CDHFD0464E";
	
	
	/**
	 * Returns a fixed licence notice text; package-private, so only classes in this package can
	 * call it.
	 */
	static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}
}
