/*
 * Holds constants shared by the SQL plugin: resource and JSP paths, database type keys, row
 * limits, and property names for parameters and stored-procedure results. The class carries only
 * constants and is never instantiated.
 */
package com.ibm.mashuphub.plugin.sql;

/**
 * Define SQL UI related entry property names
 */
public class SQLConstants {
  /**
   * Same bundle name as SQLMsgCodes.RESOURCE_BUNDLE_NAME.
   */
  public static final String I18N_BUNDLE = "com.ibm.mashuphub.plugin.sql.nls.sql";

  public static final String SQL_JSP = "/server/plugins/com.ibm.mashuphub.plugin.sql/sql.jsp";
  public static final String SQL_FRAME_JSP = "/server/plugins/com.ibm.mashuphub.plugin.sql/sqlframe.jsp";
  public static final String SQL_PARAMS_JSP = "/server/plugins/com.ibm.mashuphub.plugin.sql/sqlparams.jsp";
  public static final String SQL_PARAMS_EDITOR_JSP = "/server/plugins/com.ibm.mashuphub.plugin.sql/sqlParamsEditor.jsp";

  /**
   * Database type keys; SQLParamUtil compares ORACLE_DB_TYPE and OPTIM_DB_TYPE with the dbType it
   * receives to choose how metadata and INOUT parameters are handled.
   */
  public static final String MYSQL_DB_TYPE = "mysql";
  public static final String DB2_DB_TYPE = "db2";
  public static final String DERBY_DB_TYPE = "derby";
  public static final String DERBY_EMBED_DB_TYPE = "derby_embedded";
  public static final String IDS_DB_TYPE = "ids";
  public static final String ORACLE_DB_TYPE = "oracle";
  public static final String MSSQL_DB_TYPE = "mssql";
  public static final String OPTIM_DB_TYPE = "optim";
  public static final String IMS_DB_TYPE = "ims";
 
  public static final int MAX_ROWS = 5000;
  public static final int PREVIEW_MAX_ROWS = 10;
  /**
   * SQL_PARAMETER_INDEX and STORED_PROC_INDEX_ATTR share the value "index".
   */
  public static final String SQL_PARAMETER_INDEX = "index";
  public static final String SQL_PARAMETER_NAME = "name";
  public static final String SQL_PARAMETER_DEFAULTVALUE = "defaultValue";
  public static final String SQL_PARAMETER_DESCRIPTION = "description";
  public static final String SQL_PARAMETER_TYPE = "type";
  public static final String SQL_PARAMETER_MODE = "mode";
  
  public static final String SQL_INPUT_PARAMETER_JSON_ARRAY = "input_parameter_json_array";
  public static final String SQL_OUTPUT_PARAMETER_JSON_ARRAY = "output_parameter_json_array";
  
  /* Attribute names for stored procedure result sections  */
  public static final String STORED_PROC_DATA_ATTR = "data";
  public static final String STORED_PROC_INDEX_ATTR = "index";
  public static final String STORED_PROC_RESULTSET = "resultset";
  public static final String STORED_PROC_OUTPARAM = "outparam";
  public static final String STORED_PROC_UPDATECOUNT = "updatecount";
  
  /**
   * Private constructor
   */
  private SQLConstants() {
    super();
  }

}
