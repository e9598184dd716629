package com.ibm.mashuphub.controller;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * 
 * A holding class for the error code values used by the controller code.
 * 
 */
public class ControllerMsgCodes {

	static final String copyright() {

		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	
	
	

	//*********** FOR THE DEVELOPER OF THIS CODE **********
	//
	// Error code numbering convention:
	//
	// ERROR CODES
	// * General error codes are numbered in first 100 ((0-99) [See BASE_CODE_NUMBER] )
	// --> 600's are for tracking codes
	// 
	// When adding an error code:
	// * Always add to the end of the list of the range that your code is using
	//***********************************
	


	// the base code number value
	private static final int BASE_CODE_NUMBER = 0;

	
    public static final int ERROR_LOGIN_REQUIRED = BASE_CODE_NUMBER + 1;
    
    public static final int ERROR_INVALID_PERMISSION = BASE_CODE_NUMBER + 9;
    
    public static final int ERROR_BANNED = BASE_CODE_NUMBER + 16;
	
	public static final int ERROR_PLUGIN_UPDATE = BASE_CODE_NUMBER + 12;
	public static final int ERROR_PLUGIN_BAD_PLUGIN_ID = BASE_CODE_NUMBER + 13;
    public static final int ERROR_PLUGIN_FCM_DOWN = BASE_CODE_NUMBER + 23;
    public static final int ERROR_PLUGIN_GENERATE_HTTP_METHOD = BASE_CODE_NUMBER + 24;

	
    //** memory error
	public static final int ERROR_MEMORY		= BASE_CODE_NUMBER + 50;

	public static final int ERROR_PLUGIN_EDITOR	 		= BASE_CODE_NUMBER + 51;
	public static final int ERROR_PLUGIN_EDITOR_BADSRC 	= BASE_CODE_NUMBER + 52;
	public static final int ERROR_PLUGIN_EDITOR_OBJ_LOCKED = BASE_CODE_NUMBER + 53;
	public static final int ERROR_PLUGIN_CREATE 		= BASE_CODE_NUMBER + 54;
	public static final int ERROR_PLUGIN_UPDATE_COLLISION		= BASE_CODE_NUMBER + 55;
	public static final int ERROR_PLUGIN_DELETE			= BASE_CODE_NUMBER + 56;
	public static final int ERROR_PLUGIN_GENERATE		= BASE_CODE_NUMBER + 57;
	public static final int ERROR_PLUGIN_GENERATE_ENTRY	= BASE_CODE_NUMBER + 58;
	public static final int ERROR_PLUGIN_GENERATE_PID_MISMATCH = BASE_CODE_NUMBER + 59;
	
	public static final int ERROR_PLUGIN_EDITOR_NOT_FOUND    = BASE_CODE_NUMBER + 60;
	public static final int ERROR_PLUGIN_MISSING_PID    = BASE_CODE_NUMBER + 61;
	public static final int ERROR_PLUGIN_MISSING_OID    = BASE_CODE_NUMBER + 62;

	// Error when the lifetime falls outside of allowed range
    public static final int ERROR_PLUGIN_UPDATE_INVALID_LIFETIME = BASE_CODE_NUMBER + 63;
	
	
	public static final int ERROR_UNKNOWN_PLUGIN_ACTION	= BASE_CODE_NUMBER + 98;
	
	public static final int ERROR_UNKNOWN 		= BASE_CODE_NUMBER + 99;



	//************** TRACKING & USAGE ****************
	
	// Error code numbers for tracking controller and tracking-related code should start at 600
	
	private static final int BASE_TRACKING_CODE_NUMBER = 600; 

	
	public static final int ERROR_TRACKING_INVALID_OBJECTID = BASE_TRACKING_CODE_NUMBER + 1;
	public static final int ERROR_TRACKING_OBJECTID_NOT_FOUND = BASE_TRACKING_CODE_NUMBER + 2;
	public static final int ERROR_TRACKING_NO_PERMISSION = BASE_TRACKING_CODE_NUMBER + 3;
	public static final int ERROR_TRACKING_PRUNE_BAD_DATE = BASE_TRACKING_CODE_NUMBER + 4;
	public static final int ERROR_TRACKING_PRUNE_FAILURE = BASE_TRACKING_CODE_NUMBER + 5;
	public static final int ERROR_TRACKING_UNKNOWN_CHART_ERROR = BASE_TRACKING_CODE_NUMBER + 6;
	
	public static final int ERROR_TRACKING_TOO_MANY_ROWS_FOR_EXPORT = BASE_TRACKING_CODE_NUMBER +9;
	
	// delineator between FCM and general error codes
	
	// FCM
	//
	public static final int ERROR_TRACKING_FCM_GEN_FAIL			= BASE_TRACKING_CODE_NUMBER + 30;
	public static final int ERROR_TRACKING_FCM_POLICY_STATS			= BASE_TRACKING_CODE_NUMBER + 31;
	public static final int ERROR_TRACKING_FCM_GLOBAL_POLICY_STATS	= BASE_TRACKING_CODE_NUMBER + 32;
	public static final int ERROR_TRACKING_FCM_NOT_ENABLED		= BASE_TRACKING_CODE_NUMBER + 33;
	
	public static final int ERROR_TRACKING_PROXIED_ACTION_NOT_PERMITTED = BASE_TRACKING_CODE_NUMBER + 50;   
	
	
	
	public static final int ERROR_TRACKING_CONFIG			= BASE_TRACKING_CODE_NUMBER + 96;
	public static final int ERROR_TRACKING_NOT_ENABLED		= BASE_TRACKING_CODE_NUMBER + 97;
	public static final int ERROR_TRACKING_UNKNOWN			= BASE_TRACKING_CODE_NUMBER + 98;
	public static final int ERROR_TRACKING_NO_API_AVAILABLE	= BASE_TRACKING_CODE_NUMBER + 99;

    public static final int ERROR_TRACKING_AUTO_PRUNE_BAD_DATE     = BASE_TRACKING_CODE_NUMBER + 7;
    public static final int ERROR_TRACKING_AUTO_PRUNE_SAVE_FAILURE    = BASE_TRACKING_CODE_NUMBER + 8;    

		
	/**
     * 
     * Static method that returns the hub message id for a provided
     * error code and message type.
     * 
     * @param code
     * 		The error code number
     * 
     * @param type
     * 		The message type
     * 
     * @return
     * 		The hub message id for the code and type.
     */
	public static String getMessageId
		(
		int code,
		String type
		)
		{
		return MessageUtils.createHubMsgId(code, type);

		}

    /**
     * Private constructor for a static instance only
     */
	private ControllerMsgCodes() {}
	
}
