package com.ibm.mashuphub.plugin.spacetemplate.utils;

public class MessageKeys {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Exemplar Software\nPackage: com.ibm.mashuphub\n(C) Copyright Exemplar Software 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Exemplar Software.\n\n";
	} 
	
	public static final String INTERNAL_ERROR_ID = "CDHFD2150E"; // Internal error occured while publishing your custom object. Please try again later. If the problem persists, contact your system administrator.
	public static final String MSG_NOT_FOUND_ERROR_ID = "CDHFD2151E"; // The specified $ is not found. Please try again later. If the problem persists, contact your system administrator.
	
	public static final String EDITOR_ADD_SUCCESS_ID = "CDHFD2160I"; //Add success.
	public static final String EDITOR_ADD_FAILED_ID = "CDHFD2161I"; // Add failed. Re-attempt to add a Space Template file.
    public static final String EDITOR_SPACE_TEMPLATE_FILEPATH_INFO_ID = "CDHFD2162I"; // Enter the location of the Space Template that you want to upload. For example a text box can be used to enter a file path and file name for the file selected on a local computer (for example: C:\Program Files\Rational\export.zip).
	public static final String EDITOR_ADD_A_SPACE_TEMPLATE_INFO_ID = "CDHFD2163I"; // This page allows you to add a Space Template to the currently selected service. Select "Browse" to navigate and select a Space Template file. Click "Upload" to upload the Space Template for that service. 
	public static final String EDITOR_PACKAGE_HELP_INFO_ID = "CDHFD2164I"; // The URL to the deployment package containing the Space Template. 
	public static final String EDITOR_SPACE_TEMPLATE_REPLACE_FILEPATH_INFO_ID = "CDHFD2165I"; // (optional) Enter the location of the Space Template that you want to replace in the WebSphere Portal Service catalog entry.
	public static final String EDITOR_SPACE_TEMPLATE_EDIT = "CDHFD2166I"; // Edit a Space Template
	
	public static final String COLLECTION_CREATE_PARAMETER_NULL_ID = "CDHFD2175E"; // Find null parameter(s).
	public static final String COLLECTION_CREATE_ENTRY_ELEMENT_NULL_ID = "CDHFD2176E"; // Cannot find the entry element in insert.xpml
	public static final String COLLECTION_CREATE_CONTENT_ELEMENT_NULL_ID = "CDHFD2177E"; // Cannot find the content element in server command.
	public static final String COLLECTION_CREATE_CATALOG_ELEMENT_NULL_ID = "CDHFD2178E"; // Cannot find the Space Template element in server command.
	public static final String COLLECTION_CREATE_INFO_NOT_SUFFICIENT_ID = "CDHFD2179E"; // Service entry information not sufficient.
	public static final String COLLECTION_CREATE_NO_URL_OR_PACKAGE_ID = "CDHFD2180E"; // Neither url nor package was found in the service entry.
	public static final String COLLECTION_CREATE_MIMETYPE_NOT_SET_ID = "CDHFD2181E"; // The MIME type is not set in the request.
	public static final String COLLECTION_CREATE_OBJECTS_TABLE_ERROR_ID = "CDHFD2182E"; // Error occured while insert a record into MUASPACETEMPLATE database table
	public static final String COLLECTION_UPDATE_PARAMETER_NULL_ID = "CDHFD2183E"; // Find null parameter(s).
	public static final String COLLECTION_UPDATE_CONTENT_ELEMENT_NULL_ID = "CDHFD2177E"; // Cannot find the content element in server command.
	public static final String COLLECTION_UPDATE_CATALOG_ELEMENT_NULL_ID = "CDHFD2178E"; // Cannot find the Space Template element in server command.
	public static final String COLLECTION_BASE64_DECODER_ERROR_ID = "CDHFD2184E"; // Cannot base 64 decode the user name.
	public static final String COLLECTION_INVALID_CREDENTIALS_ERROR_ID = "CDHFD2185E"; // Cannot access the user information. You provided invalid credentials.
	public static final String COLLECTION_TAGS_TABLE_ERROR_ID = "CDHFD2186E"; // Database error occurred while attempting to save one or more tags.
	public static final String COLLECTION_IMPORT_PACKAGE_URL_NULL_ID = "CDHFD2187E"; // The URL for the deployment package is empty. Enter the URL to the deployment package.
	public static final String COLLECTION_COOKIE_INFO_MISSING_ID = "CDHDF2188E"; // Unable to extract cookie information from the request.  Unable to access the Coordination Services during the publish operation.
	public static final String COLLECTION_IMPORT_SERVICE_ERROR_ID = "CDHDF2189E"; // Either the import service is not correctly configured or the import service experienced an error
	public static final String IMPORTER_NETWORK_ERROR_ID = "CDHFD2190E";  // A network error occurred while trying to connect to the import service setup for this mashup catalog.
	public static final String IMPORT_TEMPLATE_ERROR_ID = "CDHFD2191E";  // An unknown error occurred while trying to import the Space Template for publishing.
	public static final String DEPLOYER_MALICIOUS_CONTENT_ERROR_ID = "CDHFD2192E"; // The id parameter contains a malicious content.
}
