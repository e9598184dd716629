/*
 * Server-side editor plugin that lets a user pick a database connection, build or type an SQL
 * query, preview its rows and save it, with its parameters, as attributes of an Entry. Control
 * passes through the steps in this order: renderEditor shows the connection form, then saveSource
 * validates it, connects, stores the profile under CONN_ALIAS and lists the tables. After that,
 * getColumns and testQuery answer the builder's AJAX calls, saveSQL checks and stores the query,
 * and showSetParamsForm with handleSetParameters tries it with sample values. Each database call
 * after saveSource reopens a connection from the profile saved under CONN_ALIAS, so saveSource
 * must have run for an entry before the later steps can connect. Replies go back as
 * JSONAJAXResponseViewBean objects whose method, code and action fields tell the client what to
 * show. install builds a sample embedded Derby database and registers sample feeds on it and on
 * the hub's own tables.
 */
package com.ibm.mashuphub.plugin.sql;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.ConnectionFormViewBean;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLEditor extends BaseEditorPlugin {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor Inc. 2007,2008. All Rights Reserved.\n" + //$NON-NLS-1$
        "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";    //$NON-NLS-1$
    }

    private static final Log log = LogFactory.getLog(SQLEditor.class);

    /**
     * Both flags are read once, when the class is initialised. Changing the log level while the
     * server runs therefore does not turn these guarded debug and trace calls on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private static boolean isTrace = log.isTraceEnabled();



    /**
     * Keys under which the plugin keeps its state as entry attributes: the SQL with parameters
     * replaced by markers, the SQL as typed, the parameter names and types in binding order, the
     * builder's JSON state, and the id of the saved connection profile.
     */
    public static final String MARKERSQL_ATTRIBUTE = "markersql";
    public static final String SQL_ATTRIBUTE = "sql";
    public static final String PARMORD_ATTRIBUTE = "parmorder";
    public static final String TYPEORD_ATTRIBUTE = "typeorder";
    public static final String JSON_ATTRIBUTE = "json";
    public static final String CONNID_ATTRIBUTE = "connId";

    /**
     * Database types hidden from the editor. renderEditor drops saved connections whose dbtype
     * matches one of these exactly, and removes the same keys from the list of database kinds
     * offered in the form.
     */
    public static final String[] DBTypeToSuppress = {"optim"};

    /**
     * System schema names per database type, used by isSystemSchema and matched ignoring case.
     * Tables in these schemas are left out of the list that saveSource sends to the query builder.
     */
    public static final String[] db2_sysschemas = {"SYSIBM", "SYSCAT", "SYSSTAT", "SYSTOOLS", "SYSFUN", "SYSIBMADM", "SYSPROC"};
    public static final String[] oracle_sysschemas = {"ANONYMOUS", "CTXSYS", "DBSNMP", "EXFSYS", "FLOWS_030000", "FLOWS_FILES",
        "MDSYS", "MGMT_VIEW", "OLAPSYS", "ORDPLUGINS", "ORDSYS", "OUTLN", "OWBSYS","SI_INFORMTN_SCHEMA", "SYS",
        "SYSMAN", "SYSTEM", "WKPROXY", "WKSYS", "WK_TEST", "WMSYS", "XDB", "DSSYS", "REPADMIN", "DMSYS", "TSMSYS"};
    public static final String[] mssql_sysschemas = {"SYS", "INFORMATION_SCHEMA"};
    public static final String[] derby_sysschemas = {"SYS", "SYSCAT", "SYSCS_DIAG", "SYSCS_UTIL", "SYSFUN", "SYSIBM",
                                                        "SYSPROC", "SYSSTAT"};

    /**
     * Lifetime value that install passes to updateLifeTime for the sample feeds that call it.
     */
    public static final int DEFAULT_LIFE_TIME = 86400; // 1 day
    /**
     * HELPPATH is the help page of the connection form frame, and HELPPATH2 the help page of the
     * query builder frame.
     */
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_sql.htm";
    private static final String HELPPATH2 = "doc/userhelp/feedhelp/help_feeds_sqlquery.htm";

    /**
     * Upper limit on the BLOB bytes and CLOB characters that testQuery shows per cell. Longer
     * values are cut to this size and get a trailing "...".
     */
    private static final int MAX_DISPLAY_DATA_SZ = 50;

    /**
     * Alias under which each entry's connection profile is saved and looked up. Every method here
     * that opens a database connection for an entry finds its parameters through this alias.
     */
    public static final String CONN_ALIAS = "sqlplugin_connection";

    /**
     * SQLSTATE that saveSQL tolerates when a prepared statement cannot report its result metadata.
     * Any other non-null state aborts the save.
     */
    private static final String ORA_CATCH_ALL_SQLSTATE = "99999";


    /**
     * Called to render a wizard.
     *
     * @param rdata RequestData
     * @return ViewBean
     */
    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry) {
        String pluginId = getId();
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
        String currentUser = rdata.getUsername();
        DBConnectionHelper connHelper = entry.getDBConnectionHelper();
        List<Map<String, String>> conns = null;
        Map<String, String> currentConnection = null;
        // A failure to read the user's connections or the saved profile is only logged. conns then
        // stays null, filterDBEntries turns it into an empty list, and the form still renders.
        try {
            conns = connHelper.getAvailableConnectionsForUser(currentUser);
            currentConnection = connHelper.getDBConnectionProfileByAlias(CONN_ALIAS);
            // When a profile already exists under CONN_ALIAS, its id is copied to the connId
            // attribute, so the entry keeps pointing at the connection saved by an earlier
            // saveSource.
            if (currentConnection != null) {
                entry.addAttribute(CONNID_ATTRIBUTE, currentConnection.get("id"), pluginId);
            }
        } catch (HubException e) {
            log.error("Error getting connections from database.", e);
        }

        // Remove connections and DB types that should be suppressed.
        conns = filterDBEntries(conns, DBTypeToSuppress);
        // The connection form lists the filtered saved connections and the database kinds, and is
        // tied to the entry and to this plugin's id so the client can call back into it.
        ConnectionFormViewBean viewBean = new ConnectionFormViewBean();
        viewBean.setConnections(conns);
        // filterDBTypes removes the suppressed keys from the very map it is given and returns that
        // same map.
        viewBean.setDatabases(filterDBTypes(DatabasesInfo.getDatabases(), DBTypeToSuppress));
        viewBean.setSuffix("sql");
        viewBean.setEntry(entry);
        // tells the view bean client side has server-side plugin object to invoke.
        viewBean.setPluginId(pluginId);
        FormViewBean form = new FormViewBean();
        form.addComponent(viewBean);
        form.setSuffix("sql_connection");
        form.setLabel(i18n.getString("connection.label"));
        // On submit, the client object for this plugin and entry calls invokeServer with the
        // method name saveSource and the form element, whose id is the client id, an underscore
        // and the form suffix "sql_connection".
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('saveSource'," + PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ");");
        form.setEntry(entry);
        FrameViewBean frame = new FrameViewBean();
        frame.setBaseURL(rdata.getBaseUrl());
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("connection.title"));
        frame.setEntry(entry);
        // The frame carries the connection form help page, while the builder frame from saveSource
        // uses HELPPATH2.
        frame.setHelpPath(HELPPATH);
        return frame;
    }

    /**
     * Second wizard step. It validates the connection form, refuses targets that look like the
     * hub's own database, opens a test connection, saves or updates the profile under CONN_ALIAS,
     * lists the tables and views, and answers with the query builder frame. Any validation or
     * connection failure returns early through showErrorMessage. Only an empty string counts as a
     * missing field, so an absent parameter, which reads as null, passes these checks.
     */
    public ViewBean saveSource(RequestData rdata, Entry entry) {
        if (isTrace) log.trace("SQLEditor: Entering saveSource()");
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
        String pluginId = getId();

        Map<String, String> params = rdata.getAllParameters();
        String dbType = params.get("dbtype");
        String errMessage;

        // Either a database name or a JNDI name must be given. When a JNDI name is present, all
        // the host, user, password, port and server checks below are skipped.
        if ("".equals(params.get("dbname")) && "".equals(params.get("dbjndi"))) {
            errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_NAME, "E"));
            if (isDebug) log.debug(errMessage);
            if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
            return showErrorMessage(rdata, errMessage);
        } else if ("".equals(params.get("dbjndi"))) {
            // validate input
            if (!dbType.equalsIgnoreCase("DERBY_EMBEDDED")) {
                // An embedded Derby database needs no host, credentials or port, so this block is
                // skipped for it and only the "ids" server check further down still applies.
                if ("".equals(params.get("dbhost"))) {
                    errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_HOST, "E"));
                    if (isDebug) log.debug(errMessage);
                    if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                    return showErrorMessage(rdata, errMessage);
                }
                // The suppressed "optim" type may connect without a user name and password, but it
                // still needs a host.
                if (!dbType.equalsIgnoreCase("optim")) {
                    if ("".equals(params.get("dbusr"))) {
                        errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_USER, "E"));
                        if (isDebug) log.debug(errMessage);
                        if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                        return showErrorMessage(rdata, errMessage);
                    }
                    if ("".equals(params.get("dbpwd"))) {
                        errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_PASS, "E"));
                        if (isDebug) log.debug(errMessage);
                        if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                        return showErrorMessage(rdata, errMessage);
                    }
                }
                // The port is optional, but a given value must parse as an int of at least 1. For
                // example "0", "-5" or "abc" all give the port error, while "50000" passes.
                String port = params.get("dbport");
                if (!"".equals(params.get("dbport"))) {
                    try {
                        int p = Integer.parseInt(port);
                        if (p < 1) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_PORT, "E"));
                        if (isDebug) log.debug(errMessage);
                        if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                        return showErrorMessage(rdata, errMessage);
                    }

                }
            }
            // Only the "ids" type requires a server name, and this check also runs for an embedded
            // Derby target.
            if ("".equals(params.get("dbsrv")) && "ids".equals(dbType)) {
                errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_FORM_DB_SERVER, "E"));
                if (isDebug) log.debug(errMessage);
                if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                return showErrorMessage(rdata, errMessage);
            }
        }

        // test database connection
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Quoted table names collected from the driver metadata. The list stays empty if an early
        // return fires.
        ArrayList<String> tables = new ArrayList<String>();

        // The stored sql and json attributes are read now, so the builder can reopen with the
        // entry's earlier query. json may be replaced below by an error object.
        String sql = entry.getAttribute(SQL_ATTRIBUTE);
        String json = entry.getAttribute(JSON_ATTRIBUTE);

        if (isDebug) log.debug("Test database connection. Connection parameters: " + maskPassword(params));
        // Connections that would reach the hub's own Derby database are refused before any connect
        // attempt, with the generic connection error. See blockConnection for how a match is
        // detected.
        if (blockConnection(params)) {
            if (isDebug) log.debug("Connection to the hub database is not allowed for " + dbType + ", Parameters=" + maskPassword(params));
            if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
            return showErrorMessage(rdata, i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E")));
        }
        try {
            try {
                // A driver error is turned into a type-specific message by
                // getConnectionErrorMessage. The parameters are logged only at debug level, with
                // the password masked, and the error-level log leaves them out.
                conn = DBConnectionHelper.connect(params);
            } catch (SQLException e) {
                if (isDebug) {
                    log.debug("Connection failed for " + dbType + ", Parameters=" + maskPassword(params) + ", SQLSTATE=" + e.getSQLState() + ", SQLCODE=" + e.getErrorCode(), e);
                } else {
                    log.error("Connection failed for " + dbType + ", SQLSTATE=" + e.getSQLState() + ", SQLCODE=" + e.getErrorCode(), e);
                }
                if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                return showErrorMessage(rdata, getConnectionErrorMessage(i18n, dbType, e));
            } catch (HubException e) {
                if (isDebug) log.debug("Connection failed for " + dbType + ", Parameters=" + maskPassword(params), e);
                if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                return showErrorMessage(rdata, i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E")));
            }

            // A helper that returns no connection without throwing still ends the step with the
            // generic connection error.
            if (conn == null) {
                errMessage = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E"));
                if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                return showErrorMessage(rdata, errMessage);
            }

            // save connection information
            DBConnectionHelper connHelper = entry.getDBConnectionHelper();
            Map<String,String> profile = null;
            // If there is connection id saved for this sql; get from the database
            try {
                profile = connHelper.getDBConnectionProfileByAlias(CONN_ALIAS);
            }
            catch (HubException e) {
               log.error("Error getting connection information", e);
            }

            // connId stays empty when an existing profile is modified in place. It only gets a
            // value when createConnection runs, so the debug line may print an empty id.
            String connId = "";
            if (profile == null) {
                connId = connHelper.createConnection(params, entry.getCreatorId(), CONN_ALIAS);
           }
            else  {
                // createNew decides from the new parameters whether the saved profile can be
                // changed or must be replaced. When it is replaced, the old profile is released
                // first so the alias is free for the new one.
                if (connHelper.createNew(params, CONN_ALIAS)) {
                    connHelper.releaseConnection(CONN_ALIAS);
                    connId = connHelper.createConnection(params, entry.getCreatorId(), CONN_ALIAS);
                }
                else {
                    connHelper.modifyConnection(params, entry.getCreatorId(), CONN_ALIAS);
                }
            }

            if(isDebug) log.debug("Connection id: " + connId);

            // The table types do not depend on dbType; see getTableTypes.
            String[] tbls = getTableTypes(dbType);

            try {
                // A null catalog, schema pattern and table pattern ask the driver for every table
                // and view it can see. System schemas are filtered out in the loop below.
                rs = conn.getMetaData().getTables(null, null, null, tbls);

                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    String tableName = rs.getString("TABLE_NAME");
                    // Names are wrapped in double quotes. For "ids", or when the driver reports no
                    // schema, only the table name is used; otherwise the entry is schema.table
                    // inside one pair of quotes. For example, schema APP with table ORDERS gives
                    // "APP.ORDERS", while any table in schema SYSIBM under type "db2" is skipped.
                    if ("ids".equals(dbType) || schema == null || "".equals(schema) ) {
                        tables.add("\"" + tableName + "\"");
                    } else {
                        tableName = schema + "." + tableName;
                        if (isSystemSchema(dbType, schema)) continue;
                        tables.add("\"" + tableName + "\"");
                    }
                }
            } catch (SQLException e) {
                // A failure while listing tables aborts with the connection error followed by the
                // driver's message. The finally block below still closes the result set and the
                // connection.
                if (isDebug) log.debug("Error fetching database tables.", e);
                if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
                return showErrorMessage(rdata, i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E")) + " " + e.getMessage());
            }

            if (isDebug)    log.debug("Tables found: " + tables.size());
            // Plain string order, so letter case and the shared leading quote decide the order
            // shown in the builder.
            Collections.sort(tables);
            // If an earlier saveSQL stored marker SQL, preparing it checks that the saved query
            // still compiles on this connection; it is never executed. On failure the builder
            // receives a JSON error object holding the restore message and the stored sql, in
            // place of the saved JSON.
            String sqlWithMarker = (String)entry.getAttributes().get(MARKERSQL_ATTRIBUTE);
            if (sqlWithMarker != null && conn != null) {
                try {
                    stmt = conn.prepareStatement(sqlWithMarker);
                } catch (SQLException e) {
                    if (isDebug) log.debug("Error executing stored query: " + sql + " " + e.getMessage());
                    json = getQueryError(i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_RESTORE, "E")) + " " + e.getMessage(), sql).toString();
                }

            }
        } finally {
            // Closed in reverse order of opening. This also runs for the early returns inside the
            // try block, so no exit path leaves the test connection open.
            DBConnectionHelper.close(rs);
            DBConnectionHelper.close(stmt);
            DBConnectionHelper.close(conn);
        }
        // The builder view gets the sorted table list, the entry, the JSON state (or the error
        // object) and the database type.
        SQLViewBean viewBean = new SQLViewBean();

        viewBean.setTables(tables);
        viewBean.setEntry(entry);
        viewBean.setJson(json);
        viewBean.setDbType(dbType);

        FormViewBean form = new FormViewBean();
        form.addComponent(viewBean);
        form.setSuffix("sql_editor");
        // Submitting the builder form calls the client object's submit() rather than invokeServer,
        // so the client decides which server method to call next.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".submit();");
        form.setEntry(entry);
        SQLFrameViewBean frame = new SQLFrameViewBean();
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setLabel(entry.getTitle());
        frame.addComponent(form);
        frame.setTitle(i18n.getString("sqlbuilder.title"));
        String s = getIcon32path();
        frame.setIcon32Path(s);
        frame.setEntry(entry);
        frame.setHelpPath(HELPPATH2);

        // Method showEditor with code -2 is the same pair that showSetParamsForm uses to make the
        // client replace the current panel with a new editor frame.
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("showEditor");
        ajaxViewBean.setCode(String.valueOf(-2));
        ajaxViewBean.addComponent(frame);
        if (isTrace) log.trace("SQLEditor: Exiting saveSource()");
        return ajaxViewBean;

    }


    /**
     * Saves the query from the builder in this order: store the builder JSON, drop all entry
     * parameters if the SQL text changed, check the limit, and add the parameters named in the
     * JSON filters. It then parses the SQL for parameters, builds the marker SQL and prepares it
     * on the saved connection. Finally it stores the SQL, the marker SQL and the parameter order.
     * The reply is a warning if a result column name starts with a digit, otherwise the parameter
     * form if parameters exist, otherwise a success message.
     */
    public ViewBean saveSQL(RequestData rdata, Entry entry) {
        if (isTrace) log.trace("SQLEditor: Entering saveSQL()");

        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
        boolean warning = false;
        String pluginId = getId();

        String sql = (String) rdata.getAllParameters().get("sql");
        String json = (String) rdata.getAllParameters().get("json");
        if (sql == null) {
            log.error("SQL is null");
        }
        if (json == null) {
            log.error("JSON data is null");
        }

        try {
            // The JSON is stored before any check, so it is kept even when a later step rejects
            // the save.
            entry.addAttribute(JSON_ATTRIBUTE, json, pluginId);
        }
        catch (HubException e2) {
            log.error("Error adding entry attribute." , e2);
        }

        JSONObject jsonObj = null;

        try {
            // If parsing fails, jsonObj stays null and the limit check and the filter walk below
            // are both skipped.
            jsonObj = JSONObject.parse(json);
        } catch (IOException e1) {
            log.error("Error creating JSON object.",e1) ;
        }

        boolean hasParams = false;
        boolean hasParamsChanged = false;

        // delete all parameters from the feed if the associated query has changed
        // a simple check is just to see if the queries are different
        if (!sql.equals( entry.getAttribute(SQL_ATTRIBUTE) )) {
            // Any textual change to the SQL, even in whitespace, counts as a new query and removes
            // every stored parameter. hasParamsChanged then makes storeAllParameters write them
            // again from the parsed SQL.
            try {
                entry.deleteAllParameters();
            } catch (HubException e) {
                log.error("Error deleting entry parameters." , e);
            }
            hasParamsChanged = true;
        }


        // An absent or blank limit is allowed. A negative or non-numeric value ends the save with
        // the limit error; for example "10" passes, while "-1" and "ten" both fail.
        int iLimit = -1;
        if (jsonObj != null) {
            try {
                String limit = (String) jsonObj.get("limit") ;
                if (limit != null && !"".equals(limit.trim())) {
                    try {
                        iLimit = Integer.parseInt(limit.trim());
                        if (iLimit < 0) throw new NumberFormatException();   // only allow positive numbers
                    }
                    catch (NumberFormatException ex) {
                        // invalid limit value
                        log.error("Invalid limit value.");
                        if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
                        return showErrorMessage(rdata, i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_LIMIT, "E")));
                   }
                }
            }
            catch (Exception e) {
                // Any other problem reading the limit, such as a value that is not a string, is
                // only logged and the save continues.
                log.error("Error getting JSON string." , e);
            }

            // get the internal datastructure to build the SQL and use this to find any parameters
            try {
                // Each filter whose ptype is "Parameter (int)" or "Parameter (string)" becomes an
                // entry parameter. Its name is the filter's comboBox value, its default is pvalue,
                // and its prompt is "Y". One malformed filter stops the whole walk, because a
                // single try surrounds both loops, and the error is only logged.
                JSONArray filterGroups = JSONArray.parse(jsonObj.get("filterGroups").toString());
                for (int i = 0; i < filterGroups.size(); i++) {
                    JSONObject filterGroup = (JSONObject) filterGroups.get(i);
                    JSONArray filters = (JSONArray) filterGroup.get("filters");
                    for (int j = 0; j < filters.size(); j++) {
                        JSONObject filter = (JSONObject) filters.get(j);
                        String parType = filter.get("ptype").toString();
                        String parName = filter.get("comboBox").toString();
                        String parValue = filter.get("pvalue").toString();
                        if ( (parType.equals("Parameter (int)")) || (parType.equals("Parameter (string)")) ) {
                            hasParams = true;
                            Parameter eparam = new Parameter();
                            eparam.setName(parName);
                            eparam.setDefaultValue(parValue);
                            if (parType.equals("Parameter (int)")) {
                                eparam.setType("int");
                                eparam.setHelpText("int");
                            }
                            if (parType.equals("Parameter (string)")) {
                                eparam.setType("string");
                                eparam.setHelpText("string");
                            }
                            // Default prompt value
                            eparam.setPrompt("Y");
                            entry.addParameter(parName, eparam);
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error("Error parsing JSON object." , e);
            }
        }

        String msg = i18n.getString("sql.save.success");
        String sqlWithMarker;

        // SQLParamUtil does the parameter parsing, marker substitution and order serialisation.
        // The same steps run in handleSetParameters and install, so all three produce matching
        // attributes.
        SQLParamUtil parmUtil = new SQLParamUtil();
        List<SQLParamUtil.SQLParam> allParams;
        // check if this is a new or modifed sql
        allParams = parmUtil.parseAdvancedSQL(sql);
        // From here on hasParams reflects only the parse of the SQL text: a non-null list from
        // parseAdvancedSQL means parameters were found, whatever the JSON filters said.
        hasParams = (allParams != null);  // override if we found # or : params now
        sqlWithMarker = parmUtil.replaceParmWithMarker(allParams, sql);

        // check that the returned column names are valid
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSetMetaData rsmd = null;
        // One-element output array that validateColumnNames fills with the 1-based position of the
        // first bad column name, or -1.
        int[] cpos = new int[1];
        try {
             // The profile that saveSource stored under CONN_ALIAS is reloaded to open a fresh
             // connection. The statement is only prepared to inspect its result columns and is
             // never executed.
             Map<String,String> profile = entry.getDBConnectionHelper().getDBConnectionProfileByAlias(CONN_ALIAS);
            conn = DBConnectionHelper.connect(profile);
            // There could be oracle JDBC problem for metadata
            pstmt = conn.prepareStatement(sqlWithMarker);
            try {
                // When the driver cannot describe the result, a null SQLSTATE or the state in
                // ORA_CATCH_ALL_SQLSTATE is tolerated and the column check is skipped. Any other
                // state is rethrown and reported to the user as an execution error.
                rsmd = pstmt.getMetaData();
            } catch (SQLException ex) {
                if (isDebug) log.error("Unable to validate column names. This is expected to fail with Oracle JDBC driver. " , ex);
                rsmd = null;
                // check if something else other than Oracle JDBC exception
                if (ex.getSQLState() != null && !ex.getSQLState().equalsIgnoreCase(ORA_CATCH_ALL_SQLSTATE)) {
                    log.error("Unable to validate column names: " , ex);
                    throw ex;
                }
            }
            if (rsmd != null) {
                // A column name starting with a digit does not block the save; the success message
                // is swapped for a warning that is returned at the end.
                if ( !validateColumnNames(rsmd, cpos) ) {
                     msg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.WARNING_SQL_INVALID_COLNAME, "W"));
                     warning = true;
                }
            }
        } catch (SQLException e) {
            // Both failure kinds return the execution error followed by the exception text.
            // Nothing beyond the JSON attribute and any deleted parameters has been written at
            // this point.
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql:" + sql, e);
            if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
            return showErrorMessage(rdata, errMsg + " " + e.getMessage());
        }
        catch (HubException e) {
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql:" + sql, e);
            if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
            return showErrorMessage(rdata, errMsg + " " + e.getMessage());
        } finally {
            // The statement and connection are closed on every path, including the early returns
            // above.
            DBConnectionHelper.close(pstmt);
            DBConnectionHelper.close(conn);
        }

        try {
            // setup all parameters for the feed
            if (hasParamsChanged) parmUtil.storeAllParameters(allParams, entry);
            // Parameters are rewritten only when the SQL changed, which is also the only case in
            // which they were deleted above. The URL is generated before the query attributes are
            // stored.
            entry.generateURL(pluginId);
            entry.addAttribute(SQL_ATTRIBUTE, sql, pluginId);
            entry.addAttribute(MARKERSQL_ATTRIBUTE, sqlWithMarker, pluginId);
            // setup the order of parameters for the feed
            String parmOrderedList = parmUtil.serializeNameAsString(allParams);
            entry.addAttribute(PARMORD_ATTRIBUTE, parmOrderedList, pluginId);
            // Names and types are serialised in the order that parseAdvancedSQL returned them.
            // handleSetParameters later passes both strings to jdbcSetParam to bind values to the
            // markers in that order.
            String typeOrderedList = parmUtil.serializeTypeAsString(allParams);
            entry.addAttribute(TYPEORD_ATTRIBUTE, typeOrderedList, pluginId);
        }
        catch (HubException ex) {
            log.error("Error adding entry attribute.", ex);
            return showErrorMessage(rdata, ex.getMessage());
        }

        if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
        // A warning takes priority over the parameter form, so a query with parameters and a
        // digit-leading column name shows only the warning.
        if (warning) return showWarningMessage(rdata, msg);
        if (hasParams) return showSetParamsForm(rdata, entry);
        return showMessage(rdata, msg);
    }


    /**
     * Builds the form in which the user gives sample values for the query's parameters. Submitting
     * it calls handleSetParameters on the server with the form element whose id is the client id,
     * an underscore and the form suffix.
     */
    protected ViewBean showSetParamsForm(RequestData rdata, Entry entry) {
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());

        // if the only parameter is MHUBLOGIN, skip the parameter form and just report success
        HashMap<String, Parameter> parameters = entry.getParameters();
        // When MHUBLOGIN is the only parameter there is nothing for the user to enter, so the form
        // is skipped and a success message is returned.
        if (parameters.size() == 1 && parameters.containsKey("MHUBLOGIN")) {
            return showMessage(rdata, i18n.getString("sql.save.success"));
        }



        String pluginId = getId();
        // The reply uses the iframe transport only when the request asked for it, and xhr
        // otherwise.
        String transport = "xhr";
        if ("iframe".equals(rdata.getParameter("transport"))) transport = "iframe";

        // If we have parameters
        SQLSetParametersViewBean setParameters = new SQLSetParametersViewBean();
        setParameters.setEntry(entry);
        FormViewBean form = new FormViewBean();
        // Fields are not required, so empty values may be submitted. handleSetParameters ignores
        // empty answers and leaves those parameters as they were.
        form.setRequiredFields(false);
        form.setSuffix(setParameters.getSuffix());
        form.addComponent(setParameters);
        form.setLabel(i18n.getString("form.submit.label"));
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleSetParameters'," + PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ");");
        form.setBaseURL(rdata.getBaseUrl());
        form.setEntry(entry);
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("form.editor.parameter.title"));
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setIcon32Path(getIcon32path());
        frame.setEntry(entry);

        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("showEditor");
        ajaxViewBean.setCode(String.valueOf(-2));
        ajaxViewBean.setTransport(transport);
        ajaxViewBean.setEntry(entry);
        ajaxViewBean.setPluginId(getId());
        ajaxViewBean.addComponent(frame);
        return ajaxViewBean;
    }



    /**
     * Tries the saved query with the values from the parameter form. Each non-empty answer is
     * stored as that parameter's default and collected by name, then the marker SQL is rebuilt
     * from the stored sql attribute. The values are bound in the serialised name and type order,
     * and a query is run on the saved connection. Errors become user messages through
     * showErrorMessage; success returns the save message.
     */
    public ViewBean handleSetParameters(RequestData rdata, Entry entry) {
        if (isTrace) log.trace("SQLEditor: Entering handleSetParameters()");
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
        String msg = i18n.getString("sql.save.success");
        String answer;
        getId();

        String sql = entry.getAttribute(SQL_ATTRIBUTE);
        String sqlWithMarker;

        // check if this is a new or modifed sql
        List<SQLParamUtil.SQLParam> allParams;
        SQLParamUtil parmUtil = new SQLParamUtil();

        allParams = parmUtil.parseAdvancedSQL(sql);
        Map<String, String> paramMap = new HashMap<String, String>();

        // A null list means the SQL has no parameters. The statement is then prepared and run
        // without binding anything.
        if (allParams != null) {
            // retrieve the values from the form
            for (SQLParamUtil.SQLParam param : allParams) {
                answer = rdata.getParameter(param.getName());
                // Empty or absent answers leave the stored parameter untouched and are kept out of
                // paramMap, so jdbcSetParam sees only the values actually entered.
                if (answer != null && !("".equals(answer)) ) {
                    Parameter eparam = new Parameter();
                    eparam.setName(param.getName());
                    eparam.setDefaultValue(answer);
                    String parType = param.getType();
                    if (parType.equals("int")) {
                        eparam.setType("int");
                        eparam.setHelpText("int");
                    }
                    if (parType.equals("string")) {
                        eparam.setType("string");
                        eparam.setHelpText("string");
                    }
                    // Default prompt value
                    eparam.setPrompt("Y");
                    try {
                        entry.addParameter(param.getName(), eparam);
                    } catch (HubException e) {
                        // A failure to store the new default is only logged; the answer is still
                        // used for the test run.
                        log.error(e);
                    }
                    paramMap.put(param.getName(), answer);
                }
            }
        }
        sqlWithMarker = parmUtil.replaceParmWithMarker(allParams, sql);
        // exec sql with value and get first row, catching errors on the way
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSetMetaData rsmd = null;
        ResultSet rs = null;

        try {
             Map<String,String> profile = entry.getDBConnectionHelper().getDBConnectionProfileByAlias(CONN_ALIAS);
            conn = DBConnectionHelper.connect(profile);
            pstmt = conn.prepareStatement(sqlWithMarker);
            String parmOrderedList = parmUtil.serializeNameAsString(allParams);
            String typeOrderedList = parmUtil.serializeTypeAsString(allParams);
            // jdbcSetParam binds the values from paramMap to the markers, following the name and
            // type lists built from allParams.
            parmUtil.jdbcSetParam(pstmt, parmOrderedList, typeOrderedList, paramMap);
            // fetch at most one row, and only run queries, not insert, update or delete
            pstmt.setMaxRows(1);
            if (!SQLGenerator.isInsertUpdateDelete(sqlWithMarker)) {
               rs = pstmt.executeQuery();
               // The rows themselves are not read. The result set is closed at once, because only
               // whether the query runs matters here.
               if (rs != null) rs.close();
            }
        }
        catch (SQLException e) {
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql:" + sql, e);
            if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
            return showErrorMessage(rdata, errMsg + " " + e.getMessage());
        }
        catch (GeneratorException e) {
         // The exception code will be used for find the correct message to return
            String msgId = "";
            // If no message id can be found for the exception's code, the catch below falls back
            // to the unknown-error message.
            try {
                msgId = SQLMsgCodes.getMessageId( e.getCode(), "E");
            }
            catch (Exception ex) {
                msgId = SQLMsgCodes.getMessageId( SQLMsgCodes.SQL_ERROR_UNKNOWN, "E" );  // Unknown error
            }
            msg = i18n.getDisplayableMsg( msgId );
            log.error(msg + " : " + e.getMessage());
            return showErrorMessage(rdata, msg);
        }
        catch (HubException e) {
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql:" + sql, e);
            if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
            return showErrorMessage(rdata, errMsg + " " + e.getMessage());
        }
        catch (Exception e) {
            // Any other exception, including runtime errors from parameter binding, is reported as
            // an execution error instead of escaping to the caller.
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql:" + sql, e);
            if (isTrace) log.trace("SQLEditor: Exiting saveSQL()");
            return showErrorMessage(rdata, errMsg + " " + e.getMessage());
        } finally {
            DBConnectionHelper.close(pstmt);
            DBConnectionHelper.close(conn);
        }
        if (isTrace) log.trace("SQLEditor: Exiting handleSetParameters()");
        return showMessage(rdata, msg);
    }



    /**
     * Error reply with method done, action message and code 15, carrying the text shown to the
     * user. All three message builders set the iframe transport only when the request asked for
     * it.
     */
    protected JSONAJAXResponseViewBean showErrorMessage(RequestData rdata, String error) {
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("done");
        ajaxViewBean.setCode(String.valueOf(15));
        ajaxViewBean.setAction("message");
        if ("iframe".equals(rdata.getParameter( "transport"))) {
            ajaxViewBean.setTransport( "iframe" );
        }
        ajaxViewBean.setText(error);
        return ajaxViewBean;
    }

    /**
     * Success reply with the same shape and code -3.
     */
    protected JSONAJAXResponseViewBean showMessage(RequestData rdata, String message) {
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("done");
        ajaxViewBean.setCode(String.valueOf(-3));
        ajaxViewBean.setAction("message");
        if ("iframe".equals(rdata.getParameter( "transport"))) {
            ajaxViewBean.setTransport( "iframe" );
        }
        ajaxViewBean.setText(message);
        return ajaxViewBean;
    }

    /**
     * Warning reply with the same shape, used by saveSQL when a column name starts with a digit.
     */
    protected JSONAJAXResponseViewBean showWarningMessage(RequestData rdata, String warning) {
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("done");
        ajaxViewBean.setCode(String.valueOf(100));   //100 = warning
        ajaxViewBean.setAction("message");
        if ("iframe".equals(rdata.getParameter( "transport"))) {
            ajaxViewBean.setTransport( "iframe" );
        }
        ajaxViewBean.setText(warning);
        return ajaxViewBean;
    }

    /**
     * Returns one table's columns as an object with "table" and "columns". A name such as
     * APP.ORDERS is split into schema APP and table ORDERS, and each column comes back qualified,
     * for example APP.ORDERS.ID. Errors are only logged, so the caller gets an empty column list
     * instead of an error.
     */
    public Object getColumns(RequestData rdata, Entry entry) {
        if (isTrace) log.trace("SQLEditor: Entering getColumns()");
        String tableName = (String) rdata.getAllParameters().get("table");
        String tableSchema = null;
        // Split at the first dot only: A.B.C gives schema A and table B.C. Without a dot the
        // schema stays null, which JDBC treats as not narrowing the search.
        if (tableName.contains(".")) {
            tableSchema = tableName.substring(0, tableName.indexOf("."));
            tableName = tableName.substring((tableName.indexOf(".") + 1));
        }

        DBConnectionHelper connHelper = entry.getDBConnectionHelper();

        Connection result = null;
        ResultSet rs = null;
        JSONArray columns = new JSONArray();

        try {
            Map<String, String> connMap = connHelper.getDBConnectionProfileByAlias(CONN_ALIAS);

            result = DBConnectionHelper.connect(connMap);
            // The table name is used as a metadata pattern with no catalog and no column filter.
            // The qualified name is rebuilt afterwards so the reply names the table the way the
            // caller sent it.
            rs = result.getMetaData().getColumns(null, tableSchema, tableName, null);
            if (tableSchema != null) tableName = tableSchema + "." + tableName;
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                // The same qualified name can come back more than once, for example when no schema
                // was given and tables with this name exist in several schemas; contains keeps
                // each one only once.
                if (!columns.contains(tableName + '.' + columnName)) columns.add(tableName + '.' + columnName);
            }

            int nColumns = columns.size();
            // An empty result is logged but still returned as a normal reply with an empty array.
            if ( nColumns == 0) {
                log.error("No column(s) found for table: " + tableName);
            }
        } catch (SQLException e) {
            log.error("Error getting columns for table: " + tableName, e);
        } catch (HubException e) {
            log.error("Error getting columns for table: " + tableName , e);
        } finally {
            DBConnectionHelper.close(rs);
        	DBConnectionHelper.close(result);
        }

        JSONObject obj = new JSONObject();
        obj.put("table", tableName);
        obj.put("columns", columns);
        if (isTrace) log.trace("SQLEditor: Exiting getColumns()");
        return obj;
    }

    /**
     * Reports whether the string holds a control character below 0x20 other than tab, line feed or
     * carriage return, and stops at the first one found. For example "a\tb" passes, while a string
     * holding 0x01 fails. Characters from 0x20 upward are never rejected.
     */
    private boolean hasIllegalXMLCharacters(String str) {
        boolean illegal = false;
        for ( int i = 0; i < str.length();  i++) {
            char ch = str.charAt(i);
            if (ch < 0x20) {
                switch (ch) {
                case 0x9:
                case 0x0A:
                case 0x0D:
                    break;
                default:
                illegal = true;
                }
            }
            if (illegal) break;
        }
        return illegal;
    }

    /**
     * Runs the query from the request on the entry's saved connection and returns rows for preview
     * under result, total and skipped. INSERT, UPDATE and DELETE are refused before connecting,
     * and so is an invalid limit; those two early error objects carry no result, total or skipped
     * keys. A database error still gets them in the finally block below.
     */
    public Object testQuery(RequestData rdata, Entry entry) {
        if (isTrace) log.trace("SQLEditor: Entering testQuery()");

        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
        String sql = (String) rdata.getAllParameters().get("sql");
        String max = (String) rdata.getAllParameters().get("max");
        String limit = (String) rdata.getAllParameters().get("limit");

        if (isDebug) log.debug("sql=" + sql + ", max=" + max + ", limit=" + limit);

        if (SQLGenerator.isInsertUpdateDelete(sql)) {
            if (isTrace) log.trace("SQLEditor: Exiting testQuery()");
            return getQueryError(i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_CANNOT_PREVIEW, "E")), sql);
        }

        JSONObject result = new JSONObject();

        // The same limit rule as saveSQL: blank is allowed, while negative or non-numeric values
        // return the limit error together with the query.
        int iLimit = -1;
        if (limit != null && !"".equals(limit.trim())) {
            try {
                iLimit = Integer.parseInt(limit.trim());
                if (iLimit < 0) throw new NumberFormatException();   // only allow positive numbers
            }
            catch (NumberFormatException ex) {
                // invalid limit value
                log.error("Invalid limit  value.");
                if (isTrace) log.trace("SQLEditor: Exiting testQuery()");
                return getQueryError(i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_LIMIT, "E")), sql);
           }
        }


        DBConnectionHelper connHelper = entry.getDBConnectionHelper();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        JSONArray records = new JSONArray();
        int count = 0;
        int skipped = 0;

        // Without a valid max, every row is shown; a non-numeric max is only logged and leaves
        // imax at Integer.MAX_VALUE. A max of 0 or less shows no rows, but total still counts
        // them.
        int imax = Integer.MAX_VALUE;
        if (max != null && !"".equals(max.trim())) {
            try {
                imax = Integer.parseInt(max.trim());
            }
            catch (NumberFormatException ex) {
                log.warn("Invalid \'max\' parameter value.");
           }
        }

        try {
            Map<String, String> connMap = connHelper.getDBConnectionProfileByAlias(CONN_ALIAS);

            conn = DBConnectionHelper.connect(connMap);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs != null) {
                int columnCount = rs.getMetaData().getColumnCount();
                ArrayList<String> columns = new ArrayList<String>();
                ArrayList<Integer> types = new ArrayList<Integer>();
                // Slot 0 of columns and types is a placeholder, so that index i lines up with the
                // 1-based JDBC column number used in the row loop.
                columns.add("");
                types.add(new Integer(-1));

                // collect column names and types; duplicate names get a numeric suffix
                for (int i = 1; i <= columnCount; i++)
                {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    types.add(Integer.valueOf(rsmd.getColumnType(i)));
                    String cname = rsmd.getColumnName(i);
                    // Repeated names get the smallest free numeric suffix, so columns ID, ID, ID
                    // become ID, ID1 and ID2 and each key in a row is distinct.
                    if (columns.contains(cname)) {
                        int suffix = 1;
                        while ( columns.contains(cname + suffix) ) {
                            ++suffix;
                        }
                        columns.add(cname + suffix);
                    } else {
                        columns.add(cname);
                    }
                }

                // actual row data
                if (iLimit > 0) imax = iLimit;
                // A positive limit replaces max, and a limit of 0 leaves max in force. Every row
                // is read even past imax, and count includes skipped rows and rows beyond the
                // display limit, so total can be larger than the number of records.
                while (rs.next()) {
                if (count < imax) {
                    try {
                        // Each row becomes a text such as {'ID':'7', 'NAME':'x'}, with single
                        // quotes and HTML-escaped values, and is added to records as a string
                        // rather than as a nested JSON object.
                        StringBuffer srow = new StringBuffer();
                        srow.append("{");
                        for (int i = 1; i <= columnCount; i++) {
                            String value = "";
                            switch (types.get(i)) {
                                case Types.LONGVARBINARY:
                                case Types.VARBINARY:
                                case Types.BINARY:
                                // Binary and Java object columns are shown as hex of their bytes.
                                // A SQL NULL stays an empty string.
                                case Types.JAVA_OBJECT: {
                                    byte[] bVal = rs.getBytes(i);
                                    if (bVal != null) {
                                        value = Util.toHexString(bVal, 0, bVal.length);
                                    }
                                    break;
                                }
                                // Only the first MAX_DISPLAY_DATA_SZ bytes are read, starting at
                                // position 1 as JDBC requires. A 120-byte BLOB shows its first 50
                                // bytes in hex followed by "...", while a 30-byte BLOB shows in
                                // full with no suffix.
                                case Types.BLOB: {
                                	Blob blobVal = rs.getBlob(i);
                                    if (blobVal != null) {
                                    	long blobSz = blobVal.length();
                                    	long displaySz = Math.min(MAX_DISPLAY_DATA_SZ, blobSz);
                                    	byte[] bVal = blobVal.getBytes(1l, (int)displaySz);
                                        if (bVal != null) {
                                            value = Util.toHexString(bVal, 0, bVal.length);
                                            if (blobSz > displaySz) {
                                            	value = value + "...";
                                            }
                                        }
                                    }
                                    break;
                                }
                                // CLOBs are cut the same way to 50 characters. The cut text is
                                // checked for control characters before the "..." suffix is added.
                                case Types.CLOB: {
                                	Clob clobVal = rs.getClob(i);
                                    if (clobVal != null) {
                                    	long clobSz = clobVal.length();
                                    	long displaySz = Math.min(MAX_DISPLAY_DATA_SZ, clobSz);
                                        value = clobVal.getSubString(1l, (int)displaySz);
                                        if (hasIllegalXMLCharacters(value)) {
                                           throw new IllegalStateException("Illegal XML character.");
                                        }

                                        if (clobSz > displaySz) {
                                        	value = value + "...";
                                        }
                                    }
                                    break;
                                }
                                default:
                                    // All other types are read as strings, with SQL NULL shown as
                                    // an empty string. A rejected character throws here and the
                                    // catch below skips the whole row.
                                    value = rs.getString(i);
                                    if (value == null) value = "";
                                    if (hasIllegalXMLCharacters(value)) {
                                        throw new IllegalStateException("Illegal XML character.");
                                    }
                            }
                            srow.append("'");
                            srow.append(columns.get(i));
                            srow.append("':'");
                            // Values are HTML-escaped before being placed between single quotes.
                            // The column name from the de-duplicated list is used as the key.
                            srow.append(Util.escapeHtmlString(value));
                            srow.append("'");
                            if (i != columnCount) srow.append(", ");
                        }
                        srow.append("}");
                        String jVal = srow.toString();
                        // Only rows built without error reach records. Skipped rows increase
                        // skipped and are still included in count.
                        records.add(jVal);
                    } catch (IllegalStateException e) {
                        // problem with the current row data, just log a warning and move to next row
                        log.warn("A row was skipped because of the Illegal XML character.");
                        skipped++;
                    }
                }
                    count++;
                }
            }
        } catch (SQLException e) {
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_SQL_EXECUTION, "E"));
            if (isDebug) log.debug(errMsg + "; sql: "+ sql, e);
            result = getQueryError(errMsg + " " + e.getMessage(), sql);
        } catch (HubException e) {
            String errMsg = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E"));
            log.error(errMsg, e);
            result = getQueryError(errMsg + " " + e.getMessage(), sql);
        } finally {
        	// Closing and filling the reply happen on every path. After a database error, result
        	// is the error object, so it also carries the rows gathered before the failure and the
        	// count so far.
        	DBConnectionHelper.close(rs);
        	DBConnectionHelper.close(stmt);
        	DBConnectionHelper.close(conn);
            result.put("result", records);
            result.put("total", count);
            result.put("skipped", skipped);
        }

        if (isTrace) log.trace("SQLEditor: Exiting testQuery()");
        return result;
    }

    /**
     * Error shape the builder expects: the message under "error" and the failed query under
     * "query".
     */
    private JSONObject getQueryError(String errorMessage, String query) {
        JSONObject result = new JSONObject();
        result.put("error", errorMessage);
        result.put("query", query);
        return result;
    }

    // Copy of the connection parameters with the password hidden, for logging.
    private static Map<String, String> maskPassword(Map<String, String> params) {
        if (params == null) return null;
        // Only the dbpwd key is replaced. All other keys, including the user name and the host,
        // are logged as given, and the caller's map is left unchanged.
        Map<String, String> masked = new HashMap<String, String>(params);
        if (masked.containsKey("dbpwd")) masked.put("dbpwd", "****");
        return masked;
    }


    /**
     * The dbType argument is not consulted; every database gets the same two types, in a new array
     * on each call.
     */
    private String[] getTableTypes(String dbType) {
        // only tables and views are listed
        String[] tbls = { "TABLE", "VIEW" };
        return tbls;

    }

    /**
     * True when schema matches, ignoring case, one of the names listed for dbType. Types are
     * compared exactly, so only the lower-case keys "db2", "oracle", "mssql", "derby" and
     * "derby_embedded" are checked, and any other type, including "ids", never filters a schema.
     */
    private boolean isSystemSchema(String dbType, String schema) {
        // try not to return systems tables that isn't editable with SQL
        if ( "db2".equals(dbType) ) {
            for(int i=0; i < db2_sysschemas.length; i++) {
                if ( db2_sysschemas[i].equalsIgnoreCase(schema) ) return true;
            }
        }
        else if ( "oracle".equals(dbType) ) {
            for(int i=0; i < oracle_sysschemas.length; i++) {
                if ( oracle_sysschemas[i].equalsIgnoreCase(schema) ) return true;
            }
        }
        else if ( "mssql".equals(dbType) ) {
            for(int i=0; i < mssql_sysschemas.length; i++) {
                if ( mssql_sysschemas[i].equalsIgnoreCase(schema) ) return true;
            }
        }
        else if ( "derby".equals(dbType) || "derby_embedded".equals(dbType) ) {
                for(int i=0; i < derby_sysschemas.length; i++) {
                    if ( derby_sysschemas[i].equalsIgnoreCase(schema) ) return true;
                }
        }
        return false;
    }

    /**
     * Returns true when the target parameters seem to name the hub's own database; this is checked
     * only when the hub runs on Derby or embedded Derby. The checks go from cheap to costly: same
     * type, same host for network Derby, identical name, identical canonical path, and finally
     * both names resolved against derby.system.home, or user.dir when that property is unset. The
     * first mismatch returns false, which lets the connection go ahead.
     */
    private boolean blockConnection(Map<String, String> params) {
        String hubdbType = ConfigFileHelper.getHubDbType();
        if ( !hubdbType.equalsIgnoreCase("DERBY") && !hubdbType.equalsIgnoreCase("DERBY_EMBEDDED")) return false;
            // only need to check when configured database is Derby
        String targetType = params.get("dbtype");
        // first check: dbType match
        String hubdbName = ConfigFileHelper.getHubDbName();
        String targetName = params.get("dbname");
        // Types are compared ignoring case, so a hub of type DERBY matches a target of type
        // "derby". A target of another type can never be the hub database.
        if( !hubdbType.equalsIgnoreCase(targetType) ) return false;
            // must be a Derby type to proceed to check if names look the same
        // second check: dbName, dbHost
        if ( !hubdbType.equalsIgnoreCase("DERBY_EMBEDDED")) {
            // Network Derby must also match on host, compared ignoring case. An embedded database
            // has no host, so this check is skipped for it.
            String hubdbHost = ConfigFileHelper.getHubDbHost();
            String targetHost = params.get("dbhost");
            if(!hubdbHost.equalsIgnoreCase(targetHost) ) return false;
        }
        // third check: dbName check
        if (hubdbName.equals(targetName) ) return true;
        // Equal names were already caught above, so a target with no name cannot match the hub.
        if (targetName == null) return false;
        // final check: resolve dbName into absolute paths
        File tmpFile = new File(hubdbName);
        // Canonical paths fold forms such as "./hubdb" and "hubdb" into one path, both resolved
        // against the working directory. If canonical resolution fails, the absolute path is used
        // instead.
        boolean hubIsAbsolute = tmpFile.isAbsolute();
        String absHubPath = null;
        try {
            absHubPath = tmpFile.getCanonicalPath();
        }
        catch (IOException ioe) {
            absHubPath = tmpFile.getAbsolutePath();
        }
        tmpFile = new File(targetName);
        boolean targetIsAbsolute = tmpFile.isAbsolute();
        String absTargetPath = null;
        try {
            absTargetPath = tmpFile.getCanonicalPath();
        }
        catch (IOException ioe) {
            absTargetPath = tmpFile.getAbsolutePath();
        }
        if (absHubPath.equals(absTargetPath)) return true;
        // Two absolute paths that still differ cannot name the same database, so the Derby home
        // lookup below is only reached when at least one name is relative.
        if (hubIsAbsolute && targetIsAbsolute) return false;  // not relative if both is absolute and not equals
        // Derby resolves relative names against its home directory. For example, hub name hubdb
        // and a target written as the full path of hubdb inside derby.system.home differ above,
        // but match once hubdb is resolved against that home.
        String dbHome = System.getProperty("derby.system.home");
        if(dbHome == null ) dbHome = System.getProperty("user.dir");
        if(dbHome != null ) {
            if( !hubIsAbsolute) {
                // Only the relative name is rebuilt from the home directory; an absolute name is
                // kept exactly as it was given.
                tmpFile = new File(dbHome + "/" + hubdbName);
                try {
                    hubdbName = tmpFile.getCanonicalPath();
                }
                catch (IOException ioe) {
                    hubdbName = tmpFile.getAbsolutePath();
                }
            }
            if( !targetIsAbsolute) {
                tmpFile = new File(dbHome + "/" + targetName);
                try {
                    targetName = tmpFile.getCanonicalPath();
                }
                catch (IOException ioe) {
                    targetName = tmpFile.getAbsolutePath();
                }
            }
         }
        // Final comparison of the resolved names, case-sensitive.
        return  hubdbName.equals(targetName);
    }


    /**
     * Maps a connection SQLException to the most specific localized message for the database type,
     * and falls back to the generic connection error. It looks at the vendor error code, the
     * SQLSTATE and, for "oracle", the message text. Type names are compared ignoring case, and an
     * unlisted type always gets the generic message.
     */
    private String getConnectionErrorMessage(Messages i18n, String dbType, SQLException e) {
        String message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_ERROR, "E"));
        int code = e.getErrorCode();
        String state = e.getSQLState();
        String exceptionMessage = e.getMessage();

        if ( "db2".equalsIgnoreCase(dbType) ||
             "ids".equalsIgnoreCase(dbType) ) {
            // For "db2" and "ids" the three checks run in turn, and a later match overrides an
            // earlier one. For example, code -4214 together with state 08001 ends with the socket
            // message, not the authentication one.
            if( code == -4214 ) {
                message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_AUTH, "E"));
            }
            if( "08004".equalsIgnoreCase(state) || "2E000".equalsIgnoreCase(state) ) {
                message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_DB, "E"));
            }
            if( "08001".equalsIgnoreCase(state) ) {
                message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_SOCKET, "E"));
            }
        }
        else if ( "Derby".equalsIgnoreCase(dbType) ||
                "derby_embedded".equalsIgnoreCase(dbType)) {
            // Both Derby types start from the database message rather than the generic one. Only
            // code 40000 together with state 08001 changes it, to the socket message.
            message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_DB, "E"));
            if( code == 40000) {
                if( "08004".equalsIgnoreCase(state) ) {
                    message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_DB, "E"));
                }
                if( "08001".equalsIgnoreCase(state) ) {
                    message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_SOCKET, "E"));
                }
            }
        }
        else if ( "mysql".equalsIgnoreCase(dbType) ) {
            // For "mysql", code 0 gives the socket message only when the state is 08S01. Codes
            // 1049 and 1045 map to their own messages, and any other code keeps the generic one.
            switch (code) {
                case 0:
                    if ( "08S01".equalsIgnoreCase(state) ) {
                        message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_SOCKET, "E"));
                    }
                    break;
                case 1049:
                    message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_DB, "E"));
                    break;
                case 1045:
                    message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_MYSQL_CONN_ERROR, "E"));
                    break;
                default:
                    break;
            }
        }
        else if ( "oracle".equalsIgnoreCase(dbType) ) {
            // For "oracle", a message text containing ORA-12505 takes priority over the error
            // code. After that, codes 17002 and 1017 map to the socket and authentication
            // messages.
            if ( exceptionMessage.indexOf("ORA-12505") != -1 ) {
                message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_DB, "E"));
            }
            else {
                switch (code) {
                    case 17002:
                        message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_SOCKET, "E"));
                        break;
                    case 1017:
                        message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_AUTH, "E"));
                        break;
                    default:
                        break;
                }
            }
        }
        else if ( "mssql".equalsIgnoreCase(dbType) ) {
            // For "mssql", only state 08001 is recognised, and it gives the socket message.
            if( "08001".equalsIgnoreCase(state) ) {
                message = i18n.getDisplayableMsg(SQLMsgCodes.getMessageId(SQLMsgCodes.ERROR_DB_CONN_SOCKET, "E"));
            }
        }
        return message;
    }



    /**
     * Runs at plugin installation. It creates or recreates a sample embedded Derby database under
     * the application path, fills the policy holder and parts order tables from CSV resources, and
     * registers four sample feeds: two on that database and two on the hub's own PLUGINS and
     * OBJECTS tables. Each feed gets a generation URL, the saved flag, its SQL as an attribute and
     * a profile under CONN_ALIAS, and its builder JSON when that can be built. Any Throwable stops
     * the remaining steps and is only logged, so a failure can leave some samples created and
     * others not.
     */
    @Override
    public void install() {
        if (isTrace) log.trace("SQLEditor: Entering install()");
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", Locale.getDefault());
        Connection c = null;
        Statement s = null;
        try {
            ObjectTable objTable = new ObjectTable();
            PlugindataTable pdTable = new PlugindataTable();
            String pluginid = getId();
            String creatorid = PluginHelper.getUserNameForInstall();
            // ";create=true" lets Derby create the sample database on first use. The same path,
            // without that option, is saved in the connection profiles and used for the shutdown
            // URL later.
            String sampledbName = ConfigFileHelper.getApplicationPath() + "hubsample";
            DataSrc hubsampledb = DataSrcFactory.getDataSource("hubsample", "DERBY_EMBEDDED", "", "", sampledbName + ";create=true", ConfigFileHelper.getHubDbUsername(),
                ConfigFileHelper.getHubDbPassword(), "sample", null);
            String fullTableName = "SAMPLES.POLICYHOLDERS";
            c = hubsampledb.getConnection();
            s = c.createStatement();
            // Deleting and then dropping first makes installation repeatable. Of the SQLSTATEs,
            // 42Y55 is tolerated as is, and 42Y07 additionally creates the SAMPLES schema before
            // the table is made; any other state is rethrown and ends the install.
            try {
                s.executeUpdate("delete from " + fullTableName);
                s.executeUpdate("drop table " + fullTableName);
            } catch (SQLException e) {
                if (!e.getSQLState().equals("42Y55") && !e.getSQLState().equals("42Y07")) {
                    throw e;
                } else {
                    if (e.getSQLState().equals("42Y07")) {
                        s.execute("CREATE SCHEMA SAMPLES");
                    }
                }
            }
            // Every column is NOT NULL, so each CSV row must supply all ten fields inserted below.
            String createTable = new StringBuilder()
            .append("CREATE TABLE ").append(fullTableName).append(" (")
            .append("  policyid VARCHAR(10) NOT NULL,")
            .append("  customername VARCHAR(50) NOT NULL,")
            .append("  coverage VARCHAR(20) NOT NULL,")
            .append("  premium VARCHAR(20) NOT NULL,")
            .append("  startdate DATE NOT NULL,")
            .append("  enddate DATE NOT NULL,")
            .append("  description VARCHAR(500) NOT NULL,")
            .append("  address VARCHAR(100) NOT NULL,")
            .append("  city VARCHAR(20) NOT NULL,")
            .append("  state VARCHAR(20) NOT NULL,")
            .append("PRIMARY KEY (policyid))").toString();
            s.execute(createTable);
            String filename = "sample_policies.csv";
            // The CSV is read as a resource from the plugin's sample folder. new String(content)
            // decodes it with the platform default charset.
            String file = "/server/plugins/" + getDir() + "/sample/" + filename;
            byte[] content = Util.readBytesFromResource(file);
            BufferedReader fr = new BufferedReader(new StringReader(new String(content)));
            // The first line is read and dropped before the loop, so the first CSV row is treated
            // as a header. Each later non-empty line becomes one INSERT, and the loop ends when
            // readLine returns null.
            String line = fr.readLine();
            while (fr.ready() && line != null) {
                line = fr.readLine();
                if (line != null && line.length() != 0) {
                    // splitLine returns each field already wrapped in single quotes, ready for the
                    // values list.
                    String[] values = splitLine(line);
                        // On MySQL the startdate and enddate fields, at positions 4 and 5, are
                        // reordered by reformatDate before insertion.
                        if (hubsampledb.isMysql) {
                            values[4] = reformatDate(values[4]);
                            values[5] = reformatDate(values[5]);
                        }
                    String query = new StringBuilder().append("insert into ").append(fullTableName)
                            .append("(policyid,customername,coverage,premium,startdate,")
                            .append("enddate,description,address,city,state) values ").append(HubHelper.whereIn(values))
                            .toString();
                    s.executeUpdate(query);
                }
            }
            String title = i18n.getString("sample.ph.title");
            String description = i18n.getString("sample.ph.desc");
            String query = "SELECT * FROM " + fullTableName ;
            String tags = i18n.getString("sample.ph.tags");
            // createObject returns the new object's id. The URL, saved flag and lifetime are then
            // set on that object in the objects table.
            String objectid = PluginHelper.createObject(creatorid, title, description, "1.0", tags, pluginid, true);
            String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
            objTable.updateUrl(objectid, url);
            objTable.setSaved(objectid, 1);
            objTable.updateLifeTime(objectid, DEFAULT_LIFE_TIME);
            // The connection profile for this feed is stored under CONN_ALIAS, the alias every
            // editor method later looks up.
            DBConnectionHelper connHelper = new DBConnectionHelper(false, objectid, creatorid);
            String connId =  connHelper.addDBConnection("derby_embedded",
            creatorid,
            sampledbName, "",
            "",
            ConfigFileHelper.getHubDbUsername(),
            ConfigFileHelper.getHubDbPassword(), null,
            "", "", i18n.getString("sample.ph.connectionname"),
            CONN_ALIAS);
            if (isDebug) log.debug("Connection id: " + connId);
            pdTable.setAttribute(objectid, pluginid, creatorid, SQL_ATTRIBUTE, query);
                String json = null;
                // The canned JSON mirrors the builder state: the chosen table and columns, no
                // filters, condition DONE, ascending sort, no limit, and the SQL under advanced.
                // If building it fails, the feed is saved without a json attribute.
                JSONObject obj = new JSONObject();
                try {
                    JSONArray tables = new JSONArray();
                    tables.add(fullTableName);
                    obj.put("tables", tables);
                    JSONArray columns = new JSONArray();
                    columns.add(fullTableName + ".*");
                    columns.add(fullTableName + ".POLICYID");
                    columns.add(fullTableName + ".CUSTOMERNAME");
                    columns.add(fullTableName + ".COVERAGE");
                    columns.add(fullTableName + ".PREMIUM");
                    columns.add(fullTableName + ".STARTDATE");
                    columns.add(fullTableName + ".ENDDATE");
                    columns.add(fullTableName + ".DESCRIPTION");
                    columns.add(fullTableName + ".ADDRESS");
                    columns.add(fullTableName + ".CITY");
                    columns.add(fullTableName + ".STATE");
                    obj.put("columns", columns);
                    obj.put("filters", new JSONArray());
                    obj.put("condition", "DONE");
                    obj.put("orderby", "");
                    obj.put("sort", "ASC");
                    obj.put("limit", "");
                    obj.put("advanced", query);
                    json = obj.serialize();
                } catch (Exception e) {
                    log.error("Install failure:  Error creating JSON data for " + title + " ", e);
                }
                if (json != null) pdTable.setAttribute(objectid, pluginid, creatorid, JSON_ATTRIBUTE, json);
            Util.saveObjectDetailsForSamples(objectid);
            // The order tables are created on the same sample connection before the second sample
            // feed is registered.
            this.buildOrderItemTables( c, hubsampledb);

            title = i18n.getString("sample.partsOrder.title");
            description = i18n.getString("sample.partsOrder.desc");
            tags = i18n.getString("sample.partsOrder.tags");
            objectid = PluginHelper.createObject(creatorid, title, description, "1.0", tags, pluginid, true);
            connHelper = new DBConnectionHelper(false, objectid, creatorid);
            connId = connHelper.addDBConnection("derby_embedded",
                creatorid,
                sampledbName, "",
                "",
                ConfigFileHelper.getHubDbUsername(),
                ConfigFileHelper.getHubDbPassword(), null,
                "", "", i18n.getString("sample.ph.connectionname"),
                CONN_ALIAS);
            pdTable.setAttribute(objectid, pluginid, creatorid, CONNID_ATTRIBUTE, connId);
            if (isDebug) log.debug("Connection id: " + connId);
            // The :Orderid placeholder sits inside quotes in the SQL text; parseAdvancedSQL finds
            // it, as saveSQL would for a user query.
            query = "select o.orderid, oi.qty, i.name part, o.orderdate , c.fname, c.lname, c.address, c.city, c.state " +
            "from samples.customer c, samples.item i, samples.orderheader o, samples.orderitems oi " +
            "where c.custid = o.custid and o.orderid = oi.orderid and i.itemid = oi.itemid and o.orderid =  ':Orderid'";
            SQLParamUtil parmUtil = new SQLParamUtil();
            // The marker SQL and the name and type order are derived with the same SQLParamUtil
            // steps that saveSQL uses, so the sample matches what the editor itself would store.
            List<SQLParamUtil.SQLParam> allParams = parmUtil.parseAdvancedSQL(query);
            String sqlWithMarker = parmUtil.replaceParmWithMarker( allParams, query);

            ParametersTable parmTable = new ParametersTable();
            // The Orderid parameter row is written straight to the parameters table, as a string
            // with an empty default and prompt "Y".
            parmTable.setParameter(objectid, "Orderid", "string", "", creatorid, null, "Y", 0, "N", "Orderid");


            pdTable.setAttribute(objectid, pluginid, creatorid, SQL_ATTRIBUTE, query);
            pdTable.setAttribute(objectid, pluginid, creatorid, MARKERSQL_ATTRIBUTE, sqlWithMarker);

            String parmOrderedList = parmUtil.serializeNameAsString(allParams);
            pdTable.setAttribute(objectid, pluginid, creatorid, PARMORD_ATTRIBUTE, parmOrderedList);
            String typeOrderedList = parmUtil.serializeTypeAsString(allParams);
            pdTable.setAttribute(objectid, pluginid, creatorid, TYPEORD_ATTRIBUTE, typeOrderedList);

            // Set canned json data
            json = null; obj = new JSONObject();
            try {
                obj.put("tables", new JSONArray());
                obj.put("columns", new JSONArray());
                obj.put("filters", new JSONArray());
                obj.put("condition", "DONE");
                obj.put("orderby", "");
                obj.put("sort", "ASC");
                obj.put("limit", "");
                obj.put("advanced", query);
                json = obj.serialize();
            } catch (Exception e) {
                log.error("Install failure:  Error creating JSON data for " + title + " ", e);
            }
        if (json != null) pdTable.setAttribute(objectid, pluginid, creatorid, JSON_ATTRIBUTE, json);
            // Make a URL for the new Object
            url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
            objTable.updateUrl(objectid, url);
            // Turn on saved flag.
            objTable.setSaved(objectid, 1);
            // Turn on lifetime for object
            objTable.updateLifeTime(objectid, DEFAULT_LIFE_TIME);
            Util.saveObjectDetailsForSamples(objectid);

            // Derby reports a completed shutdown through an SQLException, so that exception is
            // ignored. This releases the embedded sample database before the hub feeds are set up.
            try { DriverManager.getConnection("jdbc:derby:" + sampledbName + ";shutdown=true"); } catch (SQLException e) { }
            if (isDebug) log.debug("Start creating base feeds for statistics mashups.");
            String hubDbName = ConfigFileHelper.getHubDbName();
            String hubDbConnName =  i18n.getString("hubdb.connectionname");
            title = i18n.getString("sample.pluginList.title");
            description = i18n.getString("sample.pluginList.desc");
            tags = i18n.getString("sample.pluginList.tags");

            // getHubDbType lowers the configured type to the keys the editor uses. Only "db2" and
            // "derby_embedded" hub tables are qualified with the configured schema.
            String dbType = getHubDbType();
            if( isDebug ) log.debug("Statistics feed creation - dbType: " + dbType + ", schema:" + ConfigFileHelper.getHubDbSchema());
            if ( "db2".equalsIgnoreCase(dbType)  || "derby_embedded".equalsIgnoreCase(dbType) ) {
                fullTableName = ConfigFileHelper.getHubDbSchema() + ".PLUGINS";
            }
            else {
                fullTableName = "PLUGINS";
            }
            query = "SELECT PLUGINID, NAME, OBJECTTYPE, DESCRIPTION, CREATORID, CATEGORY FROM " + fullTableName ;
            objectid = PluginHelper.createObject(creatorid, title, description, "1.0", tags, pluginid, true);
            url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
            objTable.updateUrl(objectid, url);
            objTable.setSaved(objectid, 1);
            connHelper = new DBConnectionHelper(false, objectid, creatorid);
            // The hub feeds connect with the hub's own host, port and credentials, taken from the
            // migrated user when DataSrcFactory reports a migration.
            String hubDBconnId = connHelper.addDBConnection( dbType, // dbType
                creatorid,              // connectorId
                hubDbName,              // dbName
                ConfigFileHelper.getHubDbHost(),                // hostName
                ConfigFileHelper.getHubDbPort(),                    // port
                getHubDbUsername(),           // dbUsername
                getHubDbPassword(),        // dbPassword
                null,                   // dbSchema
                "", "",                 // dbAlias, dbExtraJDBCURLSettings
                hubDbConnName,                // display name
                CONN_ALIAS);                     // Alias for hub db

            if(isDebug) log.debug("Connection id: " + hubDBconnId);
            pdTable.setAttribute(objectid, pluginid, creatorid, SQL_ATTRIBUTE, query);
            // Set canned json data
            json = null; obj = new JSONObject();
            try {
            JSONArray tables = new JSONArray();
                tables.add(fullTableName);
                obj.put("tables", tables);
                JSONArray columns = new JSONArray();
                columns.add(fullTableName + ".PLUGINID");
                columns.add(fullTableName + ".NAME");
                columns.add(fullTableName + ".OBJECTTYPE");
                columns.add(fullTableName + ".DESCRIPTION");
                columns.add(fullTableName + ".CREATORID");
                columns.add(fullTableName + ".CATEGORY");
                obj.put("columns", columns);
                obj.put("filters", new JSONArray());
                obj.put("condition", "DONE");
                obj.put("orderby", "");
                obj.put("sort", "ASC");
                obj.put("limit", "");
                obj.put("advanced", query);
                json = obj.serialize();
            } catch (Exception e) {
                log.error("Available MashupHub Plugin feed creation failed: ", e);
            }
        if (json != null) pdTable.setAttribute(objectid, pluginid, creatorid, JSON_ATTRIBUTE, json);

            AclsTable aclTable =  new AclsTable();
            // Each hub statistics feed gets a private ACL, unlike the two sample database feeds
            // above.
            aclTable.addPrivateAcl(objectid);
            Util.saveObjectDetailsForSamples(objectid);

            title = i18n.getString("sample.objectList.title");
            description = i18n.getString("sample.objectList.desc");
            tags = i18n.getString("sample.objectList.tags");
            if ( "db2".equalsIgnoreCase(dbType) || "derby_embedded".equalsIgnoreCase(dbType) ) {
                fullTableName = ConfigFileHelper.getHubDbSchema() + ".OBJECTS";
            }
            else {
                fullTableName = "OBJECTS";
            }
            query = "SELECT OBJECTID, OBJECTTYPE, PLUGINID, CREATORID, TIMESTAMP FROM " + fullTableName;
            objectid = PluginHelper.createObject(creatorid, title, description, "1.0", tags, pluginid, true);
            url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
            objTable.updateUrl(objectid, url);
            objTable.setSaved(objectid, 1);
            connHelper = new DBConnectionHelper(false, objectid, creatorid);
            connHelper.addDBConnection( dbType,     // dbType
                creatorid,              // connectorId
                hubDbName,              // dbName
                ConfigFileHelper.getHubDbHost(),                // hostName
                ConfigFileHelper.getHubDbPort(),                    // port
                getHubDbUsername(),           // dbUsername
                getHubDbPassword(),        // dbPassword
                null,                   // dbSchema
                "", "",                 // dbAlias, dbExtraJDBCURLSettings
                hubDbConnName,                // display name
                CONN_ALIAS);                     // Alias for hub db
            pdTable.setAttribute(objectid, pluginid, creatorid, SQL_ATTRIBUTE, query);
            // Set canned json data
            json = null; obj = new JSONObject();
            try {
            JSONArray tables = new JSONArray();
                tables.add(fullTableName);
                obj.put("tables", tables);
                JSONArray columns = new JSONArray();
                columns.add(fullTableName + ".OBJECTID");
                columns.add(fullTableName + ".OBJECTTYPE");
                columns.add(fullTableName + ".PLUGINID");
                columns.add(fullTableName + ".CREATORID");
                columns.add(fullTableName + ".TIMESTAMP");
                obj.put("columns", columns);
                obj.put("filters", new JSONArray());
                obj.put("condition", "DONE");
                obj.put("orderby", "");
                obj.put("sort", "ASC");
                obj.put("limit", "");
                obj.put("advanced", query);
                json = obj.serialize();
            } catch (Exception e) {
                log.error("Available MashupHub Plugin feed creation failed: ", e);
            }
        if (json != null) pdTable.setAttribute(objectid, pluginid, creatorid, JSON_ATTRIBUTE, json);
            aclTable.addPrivateAcl(objectid);
            Util.saveObjectDetailsForSamples(objectid);
            if (isDebug) log.debug("Done creating base feeds for statistics mashups.");
        } catch (Throwable e) {
            // Throwable is caught so that no install failure escapes this method. Whatever was
            // created before the failure is kept.
            log.error("Install failure:  Unexpected error occurred.", e);
        } finally {
            // Closes the sample statement and connection opened at the start, after the sample
            // database has already been shut down.
            DBConnectionHelper.close(s);
            DBConnectionHelper.close(c);
        }
        if (isTrace) log.trace("SQLEditor: Exiting install()");

    }

    /**
     * Recreates and fills the four tables behind the parts order sample, customer, item,
     * orderheader and orderitems in that order, on the given connection. SQL errors other than the
     * tolerated states, and resource read errors, propagate to install.
     */
    public void buildOrderItemTables(Connection c, DataSrc hubsampledb) throws SQLException, FileNotFoundException, IOException {
        String custTblName = "samples.customer";
        String itemTblName = "samples.item";
        String orderTblName = "samples.orderheader";
        String ordItemTblName = "samples.orderitems";
        String  custTable = new StringBuilder()
                        .append("Create table ").append(custTblName).append(" (")
                        .append(" custid VARCHAR(7) NOT NULL, ")
                        .append(" fname VARCHAR(20) NOT NULL, ")
                        .append(" lname VARCHAR(20) NOT NULL, ")
                        .append(" address VARCHAR(30) NOT NULL,")
                        .append(" city VARCHAR(20) NOT NULL,")
                        .append(" state VARCHAR(20) NOT NULL,")
                        .append("PRIMARY KEY (custid) )").toString();
        String custColumn = "custid, fname, lname, address, city, state";
        String custFile = "customer.csv";

        String itemTable = new StringBuilder()
                        .append("CREATE TABLE ").append(itemTblName).append(" (")
                        .append(" itemid VARCHAR(12) NOT NULL,")
                        .append(" name  VARCHAR(30) NOT NULL, ")
                        .append("PRIMARY KEY (itemid))").toString();
        String itemColumn = "itemid,name";
        String itemFile = "item.csv";

        String orderHeadTable = new StringBuilder()
                        .append("CREATE TABLE ").append(orderTblName).append(" (")
                        .append(" orderid VARCHAR(7) NOT NULL,")
                        .append(" status VARCHAR(6) NOT NULL, ").append(" orderDate  DATE NOT NULL,")
                        .append(" custId VARCHAR(7) NOT NULL,")
                        .append("PRIMARY KEY (orderid))").toString();
        String orderHeadColumn = "orderid, status,orderDate,custId";
        String orderHeadFile = "order.csv";

        String orderItemTable = new StringBuilder()
                        .append("CREATE TABLE ").append(ordItemTblName).append(" (")
                        .append(" orderid VARCHAR(7) NOT NULL,").append(" itemid VARCHAR(12) NOT NULL,")
                        .append(" qty  VARCHAR(7) NOT NULL,")
                        .append(" units VARCHAR(20) NOT NULL, ")
                        .append("PRIMARY KEY (orderid, itemid) )").toString();
        String orderItemColumn = "orderid,itemid,qty,units";
        String orderItemFile =  "orderitem.csv";

        // Each row holds the table name, its CREATE statement, the column list for INSERT and the
        // CSV resource name; the loop reads them by these four positions.
        String [][] tableInfo = {{custTblName,custTable,custColumn,custFile},{itemTblName,itemTable,itemColumn,itemFile},
                        {orderTblName, orderHeadTable,orderHeadColumn,orderHeadFile},{ordItemTblName,orderItemTable,orderItemColumn,orderItemFile}};

        Statement s = c.createStatement();
        for( int i = 0; i  < tableInfo.length; i ++){
            String fullTableName = tableInfo[i][0];
            String createTable = tableInfo[i][1];
            String tableColList = tableInfo[i][2];
            String filename = tableInfo[i][3];

            // The delete and drop run first so a repeated install starts clean. Besides 42Y55 and
            // 42Y07 as in install, state 42X05 is also tolerated here, and 42Y07 creates the
            // SAMPLES schema.
            try {
                s.executeUpdate("delete from " + fullTableName);
                s.executeUpdate("drop table " + fullTableName);
            } catch (SQLException e) {
                 if (!e.getSQLState().equals("42Y55")
                    && !e.getSQLState().equals("42X05")
                    && !e.getSQLState().equals("42Y07")  ) {
                    throw e;
                } else {
                       if (e.getSQLState().equals("42Y07")) s.execute("CREATE SCHEMA SAMPLES");
                }

            }

            s.execute(createTable);
            String file =  "/server/plugins/" + getDir() + "/sample/" + filename;
            byte[] content = Util.readBytesFromResource(file);
            BufferedReader fr = new BufferedReader( new StringReader( new String(content)));
            String line = fr.readLine();

            // Same pattern as install: the first line is dropped as a header, and every later
            // non-empty line becomes one INSERT.
            while(fr.ready() && line != null ){
                line = fr.readLine();
                if( line != null && line.length() != 0 ){
                    String[] values = splitLine(line);
                        // Only the orderheader table has a date field, at position 2 (orderDate),
                        // which is reordered on MySQL.
                        if (hubsampledb.isMysql && orderTblName.equals(fullTableName)) {
                            values[2] = reformatDate(values[2]);
                        }
                    String query = "insert into " + fullTableName + "(" + tableColList + ") values "
                        + HubHelper.whereIn(values);
                    s.executeUpdate(query);
                }
            }

        }

    }


    /**
     * Takes a single-quoted M/D/Y value and returns it reordered as Y/M/D, still in quotes; for
     * example 'MM/DD/YYYY' becomes 'YYYY/MM/DD'. The first and last characters are dropped as the
     * quotes added by splitLine, so the input must have exactly that shape with two slashes.
     */
    private String reformatDate(String date) {
    String[] tmp = date.substring(1, date.length()-1).split("/");
    return "'" +tmp[2] + "/" + tmp[0] +"/" + tmp[1]  + "'";
    }


    /**
     * Splits one CSV line at commas and wraps each field in single quotes. Text between double
     * quotes is copied without those quotes, commas included, so A,"B,C",D gives 'A', 'B,C' and
     * 'D'. Spaces stay inside the quotes, so A, B gives 'A' and ' B'. Single quotes inside a field
     * are not escaped.
     */
    private static String[] splitLine(String line) {

        ArrayList<String> columns = new ArrayList<String>();
    int size = line.length();
    StringBuffer token = new StringBuffer("'");
    for(int i = 0; i<size; i++){
        char c = line.charAt(i);
        if (c == ','){
           token.append("'");
           columns.add(token.toString().trim());
           token = new StringBuffer("'");
        }
        else if(c == '\"') {
           // from current position to the position of the 2nd "
           int ind = line.indexOf("\"",i+1);
           // Everything up to the next double quote is copied at once, and i jumps to that quote
           // so the loop carries on after it. Every opening double quote therefore needs a closing
           // one on the same line.
           token.append(line.substring(i+1, ind));
           i = ind;
        }
        else token.append(c);
    }
    // A last token holding only the opening quote is dropped, so a line ending in a comma yields
    // no empty final field.
    if(token.length() > 1) {
        token.append("'");
        columns.add(token.toString().trim());
    }

    return columns.toArray(new String[0]);
    }


    /**
     * Removes the excluded keys from the given map itself and returns that same map. With a null
     * exclude list the map comes back unchanged.
     */
    private HashMap<String, HashMap<String, String>> filterDBTypes(
            HashMap<String, HashMap<String, String>> orgList, String[] excludeList) {
        if (excludeList == null)
            return orgList;

        for (String type : excludeList) {
            if (orgList.containsKey(type))
                orgList.remove(type);
        }

        return orgList;
    }

    /**
     * Returns a new list without the connections whose dbtype is excluded. A null input gives an
     * empty list, and a null exclude list returns the input list itself.
     */
    private List<Map<String, String>> filterDBEntries(
            List<Map<String, String>> orgList, String[] excludeList) {

        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (orgList == null)
            return result;
        if (excludeList == null)
            return orgList;

        for (Map<String, String> conn : orgList) {
            String connType = conn.get("dbtype");
            if (!toBeOmitted(connType, excludeList))
                result.add(conn);
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against each excluded type. A null candidate never matches, so
     * connections without a dbtype are kept.
     */
    private boolean toBeOmitted(String candidate, String[] excludeList) {
        for (String exclude : excludeList) {
            if (exclude.equals(candidate))
                return true;
        }
        return false;
    }

    /**
     * Returns false at the first result column whose name starts with a digit, and stores its
     * 1-based position in pos[0]; otherwise pos[0] stays -1. For example, columns ID and 1ST give
     * false with pos[0] = 2.
     */
    private boolean validateColumnNames(ResultSetMetaData rsmd, int[] pos) throws SQLException {
        boolean bValid = true;
        int columnCount = rsmd.getColumnCount();
        if (pos != null) pos[0] = -1;
        for (int i = 0; i < columnCount; i++) {
            String cname = rsmd.getColumnName(i+1);
            if (cname != null && cname.length() > 0 && Character.isDigit(cname.charAt(0))) {
                bValid = false;
                if (pos != null) pos[0] = i+1;
                break;
            }
        }
        return bValid;
    }


    /**
     * Lowers the configured hub type to the keys used by isSystemSchema, getConnectionErrorMessage
     * and install; for example "Oracle" becomes "oracle". Any type not listed is returned
     * unchanged.
     */
    private String getHubDbType() {
        String dbType = ConfigFileHelper.getHubDbType();
        if ("DB2".equalsIgnoreCase(dbType)) {
            dbType = "db2";
        }
        else if ("IDS".equalsIgnoreCase(dbType)) {
            dbType = "ids";
        }
        else if ("Oracle".equalsIgnoreCase(dbType)) {
            dbType = "oracle";
        }
        else if ("MSSQL".equalsIgnoreCase(dbType)) {
            dbType = "mssql";
        }
        else if ("DERBY".equalsIgnoreCase(dbType)) {
            dbType = "derby";
        }
        else if ("DERBY_EMBEDDED".equalsIgnoreCase(dbType)) {
            dbType = "derby_embedded";
        }
        return dbType;
    }

    /**
     * After a migration the hub is reached with the migrated user, otherwise with the configured
     * one. getHubDbPassword below follows the same rule, so the two always form a matching pair.
     */
    private String getHubDbUsername() {
        if (DataSrcFactory.isMigrated()) {
            return ConfigFileHelper.getHubDbMigratedUser();
        }
        else {
            return ConfigFileHelper.getHubDbUsername();
        }
    }

    /**
     * Returns the password that belongs to the user name chosen by getHubDbUsername.
     */
    private String getHubDbPassword() {
        if (DataSrcFactory.isMigrated()) {
            return ConfigFileHelper.getHubDbMigratedPassword();
        }
        else {
            return ConfigFileHelper.getHubDbPassword();
        }
    }
}
