package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Error message codes of the SQL plugin.
 * 
 */
public final class SQLMsgCodes
{

    /**
     * Gets the copyright statement.
     * 
     * @return the copyright statement
     */
    static final String copyright()
    {

        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
                + "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - "
                + "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * Bundle that the message ids are resolved against through Messages.createMsg in SQLGenerator.
     */
    public static final String RESOURCE_BUNDLE_NAME = "com.ibm.mashuphub.plugin.sql.nls.sql";

    /* Base Code Number */
    private static final int SQL_BASE_CODE_NUMBER = 800;

    /**
     * Plugin codes run from 801 to 816 above the reserved base 800. SQL_ERROR_UNKNOWN sits apart
     * at 899, so new codes must stay below 899 to keep it distinct.
     */
    public static final int SQL_RESERVED = SQL_BASE_CODE_NUMBER;

    /* the following corresponds to an id in the message bundle */

    /** ERROR_FORM_DB_NAME. */
    public static final int ERROR_FORM_DB_NAME = SQL_RESERVED + 1;

    /** ERROR_FORM_DB_HOST. */
    public static final int ERROR_FORM_DB_HOST = SQL_RESERVED + 2;

    /** ERROR_FORM_DB_SERVER. */
    public static final int ERROR_FORM_DB_SERVER = SQL_RESERVED + 3;

    /** ERROR_FORM_DB_PORT. */
    public static final int ERROR_FORM_DB_PORT = SQL_RESERVED + 4;

    /** ERROR_FORM_DB_USER. */
    public static final int ERROR_FORM_DB_USER = SQL_RESERVED + 5;

    /** ERROR_FORM_DB_PASS. */
    public static final int ERROR_FORM_DB_PASS = SQL_RESERVED + 6;

    /** Error message */
    public static final int ERROR_DB_CONN_ERROR = SQL_RESERVED + 7;

    /** Error message */
    public static final int ERROR_DB_CONN_AUTH = SQL_RESERVED + 8;

    /** Error message */
    public static final int ERROR_DB_CONN_DB = SQL_RESERVED + 9;

    /** Error message */
    public static final int ERROR_DB_CONN_SOCKET = SQL_RESERVED + 10;

    /** Error message */
    public static final int ERROR_SQL_RESTORE = SQL_RESERVED + 11;

    /** Error message */
    public static final int ERROR_SQL_EXECUTION = SQL_RESERVED + 12;

    /** Error message */
    public static final int ERROR_SQL_LIMIT = SQL_RESERVED + 13;

    /** Warning message */
    public static final int WARNING_SQL_INVALID_COLNAME = SQL_RESERVED + 14;

    /** ERROR_SQL_CANNOT_PREVIEW. */
    public static final int ERROR_SQL_CANNOT_PREVIEW = SQL_RESERVED + 15;

    /** ERROR_DB_MYSQL_CONN_ERROR. */
    public static final int ERROR_DB_MYSQL_CONN_ERROR = SQL_RESERVED + 16;

    /**
     * SQL_ERROR_UNKNOWN.
     */
    public static final int SQL_ERROR_UNKNOWN = 899;

    /**
     * Not instantiable.
     */
    private SQLMsgCodes()
    {

    }

    /**
     * Get message id for SQL plugin. Make sure the string passed is the correct message type.
     * 
     */
    public static String getMessageId(int code, String type)
    {
        // Builds the bundle message id from the numeric code and a message type such as "E".
        // SQLGenerator catches any exception thrown here for an unknown code and retries with
        // SQL_ERROR_UNKNOWN.
        return MessageUtils.createSysPluginMsgId(code, type, false);

    }
}
