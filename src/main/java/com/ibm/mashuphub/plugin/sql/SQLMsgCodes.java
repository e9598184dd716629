package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.i18n.MessageUtils;

import java.sql.SQLException;

/**
 * Server-side message codes for this JDBC plugin
 * This class should not be extended or instantiated.
 * 
 */
public final class SQLMsgCodes {
    @SuppressWarnings("unused")
    static final String copyright() { return
        "\n" +
        "\nLicensed Materials - Property of Example Corp" +
        "\nPackage: com.ibm.mashuphub" +
        "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved." + 
        "\nUS Government Users Restricted Rights - Use, duplication or" +
        "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
    
    /**
    * JDBC plugin message bundle name
    */
    public static final String RESOURCE_BUNDLE_NAME = "com.ibm.mashuphub.plugin.sql.nls.sql";

    private static final int SQL_BASE_CODE_NUMBER = 800;

    // Message base number is 800.
    public static final int SQL_RESERVED                 = SQL_BASE_CODE_NUMBER;

    /**
     * Codes are literals, not offsets from SQL_BASE_CODE_NUMBER, so changing the base moves only
     * SQL_RESERVED. All codes lie in the 800 to 899 range.
     */
    public static final int ERROR_FORM_DB_NAME           = 801;

    public static final int ERROR_FORM_DB_HOST           = 802;

    public static final int ERROR_FORM_DB_SERVER         = 803;

    public static final int ERROR_FORM_DB_PORT           = 804;

    public static final int ERROR_FORM_DB_USER           = 805;

    public static final int ERROR_FORM_DB_PASS           = 806;

    public static final int ERROR_DB_CONN_ERROR          = 807;

    public static final int ERROR_DB_CONN_AUTH           = 808;

    public static final int ERROR_DB_CONN_DB             = 809;

    public static final int ERROR_DB_CONN_SOCKET         = 810;

    public static final int ERROR_SQL_RESTORE            = 811;

    public static final int ERROR_SQL_EXECUTION          = 812;

    public static final int ERROR_SQL_LIMIT              = 813;

    public static final int WARNING_SQL_INVALID_COLNAME  = 814;

    public static final int ERROR_SQL_CANNOT_PREVIEW     = 815;

    public static final int ERROR_DB_MYSQL_CONN_ERROR    = 816;

    public static final int ERROR_DB_CONN_PROFILE        = 817;

    public static final int ERROR_UNAUTHORIZED_ACCESS    = 818;

    public static final int ERROR_MIXED_PARAMETER_MARKERS =	819;
	
	public static final int ERROR_USE_STD_MARKER_IN_STORED_PROC = 820;


    /**
     * Catch-all code at the top of the 800 range.
     */
    public static final int SQL_ERROR_UNKNOWN            = 899;

    /**
     * Prevent creation of this static class.
     */
    private SQLMsgCodes() {
        // Private so this class is never instantiated.
        super();
    }

    /**
     * Retrieve the full message id string of the given message code.
     * 
     * @param msgCode message number to generate the full message id string for
     * @param migrationPrefix message type used while generating the message id string.
     * @return String full message id string
     */
    public static String getMessageId( int msgCode, String migrationPrefix )
    {
      return MessageUtils.createSysPluginMsgId( msgCode, migrationPrefix, false );		
    }
    
    /**
     * Reports only the given exception, not any chained ones. Returns "" for null.
     */
    public static String getSQLErrorMessage(SQLException ex) {
    	String errorMessage = "";
    	if (ex != null) {
	    	int sqlCode = ex.getErrorCode();
	    	String sqlState = ex.getSQLState();
	    	String sqlMsg = ex.getMessage();
	       	// Example: message "x", SQLSTATE "42000" and code -104 give " SQLMSG: x, { SQLSTATE:
	       	// 42000, SQLCODE: -104 }". The leading space lets callers append it, and a null
	       	// SQLSTATE prints as "null".
	       	errorMessage = " SQLMSG: " + sqlMsg + ", { SQLSTATE: " +
	       			sqlState + ", SQLCODE: " + sqlCode + " }";
    	}
    	
    	return errorMessage;
    }

} // end of SQLMsgCodes class
