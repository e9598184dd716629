/*
 * Server-side editor plugin that lets a user define a database connection, pick tables and
 * columns, build or type an SQL query, test it and store it on an entry. renderEditor returns the
 * connection form, whose submit calls saveSource on the server. saveSource validates and opens the
 * connection, records its id as the "connId" entry attribute and returns the SQL builder listing
 * the database's non-system tables. getColumns, testQuery and saveSQL all read that "connId"
 * attribute, so saveSource must have run first; saveSQL then stores the "json" builder state,
 * turns filters or ':name' placeholders into prompted entry parameters and stores the "sql"
 * attribute. install creates an embedded sample database and a ready-made sample feed that carries
 * the same three attributes.
 */
package com.ibm.mashuphub.plugin.sql;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.DBConnsUseTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.ui.ConnectionFormViewBean;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * Plugin editor 
 */
public class SQLEditor extends BaseEditorPlugin {
	
	/**
	 * Method returns license string
	 */
	final static String copyright() {
		return "\n\nLicensed Materials - Property of Acme Ltd\nPackage: com.ibm.mashuphub\n(C) Copyright Acme Ltd. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Ltd.\n\n";
	}
	private static final Log log = LogFactory.getLog(SQLEditor.class);

	/**
	 * Read once when the class loads, so a log level changed later does not switch the debug
	 * messages on or off.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	/**
	 * Keys of the entry attributes shared by saveSource, saveSQL, getColumns and testQuery;
	 * install writes the same keys straight into the plugin data table.
	 */
	public static final String SQL_ATTRIBUTE = "sql";
	public static final String JSON_ATTRIBUTE = "json";
	public static final String CONNID_ATTRIBUTE = "connId";
	
	/**
	 * Schemas whose tables isSystemSchema hides from the table list; names are matched ignoring
	 * case.
	 */
	public static final String[] db2_sysschemas = new String[]{"SYSIBM", "SYSCAT", "SYSSTAT", "SYSTOOLS"};
	public static final String[] oracle_sysschemas = new String[]{"CTXSYS","DSSYS","MDSYS","OLAPSYS","ORDPLUGINS","ORDSYS","REPADMIN","SYS","SYSTEM","WKSYS","WMSYS"};
	public static final String[] derby_sysschemas = new String[]{"SYS", "SYSCAT", "SYSCS_DIAG", "SYSCS_UTIL", "SYSFUN", "SYSIBM", "SYSPROC", "SYSSTAT"};
	
	/**
	 * 24*60*60 = 86400 seconds, the lifetime install gives the sample object.
	 */
	public static final int DEFAULT_LIFE_TIME = 24*60*60; // seconds
	/**
	 * Help page shared by the connection frame and the SQL builder frame.
	 */
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_sql.htm";
	
	/**
	* 
	* @see BaseEditorPlugin#renderEditor(RequestData, Entry)
	*/
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		// Builds frame > form > connection bean, and the form's submit sends the form back to
		// saveSource.
		String pluginId = getId();
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
		
		DBConnsTable connsTable = new DBConnsTable();
		List<Map<String, String>> conns = new ArrayList<Map<String, String>>();
		// A failure to load the creator's saved connections is only logged, and the form then
		// shows an empty list instead of failing.
		try {
			conns = connsTable.getDBConnections(entry.getCreatorId());			
		} catch (HubException e) {
			log.error("Error getting connections from database.", e);
		}
		ConnectionFormViewBean viewBean = new ConnectionFormViewBean();
		viewBean.setConnections(conns);
		viewBean.setSuffix("sql");
		viewBean.setEntry(entry);
		viewBean.setPluginId(pluginId);
		
		FormViewBean form = new FormViewBean();
		form.addComponent(viewBean);
	    form.setSuffix("sql");
	    form.setLabel(i18n.getString("connection.label"));
	    // The element id passed to invokeServer is the client id plus "_" plus the form suffix, so
	    // it depends on the suffix "sql" set just above.
	    form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('saveSource'," + PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ");");
	    form.setEntry(entry);
	    
	    FrameViewBean frame = new FrameViewBean();
	    frame.setBaseURL(rdata.getBaseUrl());
	    frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("connection.title"));
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		return frame;
	}


	/**
	 * Method validates and saves the connection, then shows the SQL builder
	 */
	public ViewBean saveSource(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
		String pluginId = getId();
		
		// This same map gets "dbusr" overwritten for embedded Derby and is then passed to connect,
		// blockConnection and the connection registry.
		Map<String, String> params = rdata.getAllParameters();
		// dbtype has to be present, because the Derby test below calls a method on it.
		String dbType = ((String) params.get("dbtype"));
		
		// Only an empty string is rejected here; an absent dbname (null) passes this check.
		if ("".equals(params.get("dbname"))) {
			String errMessage = i18n.getString("form.dbname.error");
			if (isDebug) log.debug(errMessage);
			return showErrorMessage(rdata, errMessage);
		}

		// For embedded Derby (any case) the host, user, password and port checks are skipped.
		if (!dbType.equalsIgnoreCase("DERBY_EMBEDDED")) {
			if ("".equals(params.get("dbhost"))) {
				String errMessage = i18n.getString("form.dbhost.error");
				if (isDebug) log.debug(errMessage);
				return showErrorMessage(rdata, errMessage);
			}
			
			if ("".equals(params.get("dbusr"))) {
				String errMessage = i18n.getString("form.dbusr.error");
				if (isDebug) log.debug(errMessage);
				return showErrorMessage(rdata, errMessage);
			}
			
			if ("".equals(params.get("dbpwd"))) {
				String errMessage = i18n.getString("form.dbpwd.error");
				if (isDebug) log.debug(errMessage);
				return showErrorMessage(rdata, errMessage);
			}
			
			// The port is optional, but a given value must parse to an integer of at least 1: "0"
			// and "abc" both end in the error with the value appended. A missing port (null) also
			// reaches parseInt and reports "Port:null".
			String port = params.get("dbport");
			if (!"".equals(params.get("dbport"))) {
				try {
					int p = Integer.parseInt(port);
					if (p < 1) throw new NumberFormatException();
				} catch (NumberFormatException e) {
					String errMessage = i18n.getString("form.dbport.error") + " Port:" + port;
					if (isDebug) log.debug(errMessage);
					return showErrorMessage(rdata, errMessage);
				}
			}
		}
		else {
			// Embedded Derby: use the user login as the user name
			params.put("dbusr", UserManager.getUserLogin());
		}
		
		// The server name is required only for type "ids", and that comparison is case-sensitive.
		if ("".equals(params.get("dbsrv")) && "ids".equals(dbType)) {
			String errMessage = i18n.getString("form.dbsrv.error");
			if (isDebug) log.debug(errMessage);
			return showErrorMessage(rdata, errMessage);
		}
		
		Connection conn = null;
		// Keep the password out of the log
		Map<String, String> logParams = new HashMap<String, String>(params);
		logParams.remove("dbpwd");
		if (isDebug) log.debug("Test database connection. Connection parameters: " + logParams);
		try {
			// On failure conn is still null; getConnectionErrorMessage turns the driver's code and
			// state into a more specific localized message.
			conn = DBConnectionHelper.connect(params);
		} catch (SQLException e) {
			DBConnectionHelper.close(conn);
			if (isDebug) log.debug("Connection failed." + logParams, e);
			return showErrorMessage(rdata, getConnectionErrorMessage(i18n, dbType, e));
		}
		
		// connect can also yield null without throwing, which gets the generic connection error.
		if (conn == null) {
			return showErrorMessage(rdata, i18n.getString("db.connection.error"));
		}
		
		// Check if HUB DB connection and prevent opening the mHUB db
		if (blockConnection(params)) {
			// This check runs before the connection is registered, so the hub's own database never
			// becomes a stored connId.
			DBConnectionHelper.close(conn);
			return showErrorMessage(rdata, i18n.getString("db.connection.database.error"));
		}
		
		// "-1" means a new connection should be registered; any other value is the id of an
		// existing one.
		String connId = (String)rdata.getAllParameters().get("datasource");
		if (connId.equals("-1")) {
			// Register connection
			connId = DBConnectionHelper.createConnection(params, entry.getCreatorId(), entry.getObjectId());
		}
		else { // Check if we are modifying an existing connection
			// When createNew says the edited parameters need a new record, this object's use of
			// the old id is released and a fresh id is created; otherwise the existing record is
			// updated in place.
			if(DBConnectionHelper.createNew(connId, params, entry.getCreatorId())) {
			    DBConnectionHelper.releaseConnection(connId, entry.getObjectId());
				connId = DBConnectionHelper.createConnection(params, entry.getCreatorId(), entry.getObjectId());
			}
			else {
			    DBConnectionHelper.modifyConnection(connId, params, entry.getCreatorId(), entry.getObjectId());							
			}
		}
		
		// Save connection
		try {
			// Later calls find the connection through this attribute, and a failure here is only
			// logged.
			entry.addAttribute(CONNID_ATTRIBUTE, connId, pluginId);
		} catch (HubException e1) {
			log.error("Error adding entry attribute.", e1);
		}
		
		// Always TABLE and VIEW, whatever the database type.
		String tbls[] = getTableTypes(dbType);
		
		ArrayList<String> tables = new ArrayList<String>();
		ResultSet rs = null;
		try {
			// Null catalog, schema and name pattern ask for every table and view the connection
			// can see.
			rs = conn.getMetaData().getTables(null, null, null, tbls);
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				String tableName = rs.getString("TABLE_NAME");
				// With a schema (not "ids"), names become quoted upper-case "SCHEMA.TABLE" and
				// system schemas are skipped, e.g. schema app, table orders gives "APP.ORDERS" in
				// quotes. "ids" names stay unqualified and keep their case.
				if (!"ids".equals(dbType) && schema != null && !"".equals(schema)) {
					tableName = schema + "." + tableName;
					if(isSystemSchema(dbType, schema)) continue;
					tables.add("\"" + tableName.toUpperCase() + "\"");
				}
				else {
					if("ids".equals(dbType)) {
						tables.add("\"" + tableName + "\"");
					}
					else {
						tables.add("\"" + tableName.toUpperCase() + "\"");
					}
				}
			}
			// Check if HUB DB connection and prevent opening the mHUB db
			if (blockConnection(params) == true) {
				// Error, release & close connection and return message to client
				try {
    				conn.close();
    			} catch (Exception ce) {
    			}
    			return showErrorMessage(rdata, i18n.getString("db.connection.database.error"));
			}
		} catch (SQLException e) {
			// On a metadata failure both the result set and the connection are closed before the
			// error is returned.
			DBConnectionHelper.close(rs);
			DBConnectionHelper.close(conn);
			if (isDebug) log.debug("Error fetching database tables.", e);
			return showErrorMessage(rdata, i18n.getString("db.connection.error") + " " + e.getMessage());
		} 
		
		// Every entry starts with a double quote, so the sort order follows the text inside the
		// quotes.
		Collections.sort(tables);
		
		// Both are non-null when an already saved feed is reopened.
		String sql = entry.getAttribute(SQL_ATTRIBUTE);
		String json = entry.getAttribute(JSON_ATTRIBUTE);
		
		// A stored query is re-run only when it has no parameters, because a query with unresolved
		// placeholders cannot be executed as is.
		if(sql != null && !entry.hasParameters()) {
			// Advanced mode, no parameters
			if (conn != null) {
				try {				
					// A failure replaces the saved builder state with an {error, query} object, so
					// the builder opens on the error instead of the stored state.
					testStoredQuery(conn, sql);
				} catch (SQLException e) {
					if (isDebug) log.debug("Error executing stored query: " + sql + " " + e.getMessage());
					json = getQueryError(i18n.getString("sql.restore.error") + " " + e.getMessage(), sql).toString();
				}
			}
		}			
	    
		// The connection is no longer needed after the table listing and the stored-query test.
		DBConnectionHelper.close(conn);
		try {
			// Parameters are cleared after hasParameters was checked above, so saveSQL rebuilds
			// them from scratch.
			entry.deleteAllParameters();
		} catch (HubException e) {
			log.error("Error deleting entry parameters.", e);
		}
		
	    // Creating tables (schema.tablename) + add json data if editing existing feed
		SQLViewBean viewBean = new SQLViewBean();
		viewBean.setTables(tables);
		viewBean.setEntry(entry);
		viewBean.setJson(json);
		
		// Creating sql managing form
		FormViewBean form = new FormViewBean();
		form.addComponent(viewBean);
	    form.setSuffix("sql");
	    form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".submit();");
	    form.setEntry(entry);
	    
	    // Creating frame for plugin
	    SQLFrameViewBean frame = new SQLFrameViewBean();
	    frame.setBaseURL(rdata.getBaseUrl());
	    frame.setLabel(entry.getTitle());
	    frame.addComponent(form);
		frame.setTitle(i18n.getString("sqlbuilder.title"));
		frame.setIcon32Path(getIcon32path());
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
	    
		// The builder frame goes back as an AJAX response for the client method "showEditor" with
		// code -2.
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.addComponent(frame);
		return ajaxViewBean;
	}

	/**
	 * Method saves the SQL query and its JSON data
	 */
	@SuppressWarnings("unchecked")
	public ViewBean saveSQL(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
		String pluginId = getId();
		// Set by saveSource; the query is run against this stored connection.
		String connId = (String)entry.getAttributes().get(CONNID_ATTRIBUTE);
		String sql = (String)rdata.getAllParameters().get("sql");
		String json = (String)rdata.getAllParameters().get("json");
		// A missing sql or json is only logged, and processing goes on.
		if (sql == null) log.error("SQL is null");
		if (json == null) log.error("JSON data is null");
		
		// Keep json data
		try {
			// The builder state is stored before any validation, so it stays saved even when an
			// invalid limit makes this method return early.
			entry.addAttribute(JSON_ATTRIBUTE, json, pluginId);
		} catch (HubException e2) {
			log.error("Error adding entry attribute.", e2);
		}
		
		JSONObject jsonObj = null;
		try {
			// If parsing fails, jsonObj stays null and both the limit and the filter parameters
			// are skipped.
			jsonObj = JSONObject.parse(json);
		} catch (IOException e1) {
			log.error( "Error creating JSON object.", e1);
		}
	
		boolean hasParams = false;
		// -1 means no row limit.
		int ilimit = -1;
		
		if (jsonObj != null) {
			String limit = null;
			try {
				// A blank limit means no limit; otherwise the trimmed value must be a non-negative
				// integer, e.g. " 25 " gives 25 while "-3" or "x" returns the limit error.
				limit = (String) jsonObj.get("limit");
				if (limit != null) {
					if (!"".equals(limit.trim())) {
						try {
							ilimit = Integer.parseInt(limit.trim());
							if (ilimit < 0) throw new NumberFormatException();
						}
						catch (NumberFormatException ex) {
							log.error("Invalid limit value.");
							JSONAJAXResponseViewBean bean = showErrorMessage(rdata, i18n.getString("sql.limit.error"));
							return bean;
						}
					}
				}
			}
			catch (Exception e) {
				// Other failures, such as a limit stored as a non-string, are only logged and
				// leave ilimit at -1.
				log.error("Error getting JSON string.", e);
			}
			
			try {
				// The state is walked as filterGroups → filters, where each filter gives a type
				// (ptype), a name (comboBox) and a default (pvalue). A missing key throws, which
				// ends the walk, but parameters already added stay.
				JSONArray filterGroups = JSONArray.parse(jsonObj.get("filterGroups").toString());
				for (int i = 0; i < filterGroups.size(); i++) {
					JSONObject filterGroup = (JSONObject)filterGroups.get(i);
					JSONArray filters = (JSONArray)filterGroup.get("filters");
					for(int j = 0; j < filters.size(); j++) {
						JSONObject filter = (JSONObject)filters.get(j);
						String parType = filter.get("ptype").toString();
						String parName = filter.get("comboBox").toString();
						String parValue = filter.get("pvalue").toString();
						// Only these two filter types become prompted entry parameters; other
						// filters compare against fixed values.
						if(parType.equals("Parameter (int)") || parType.equals("Parameter (string)")) {
							hasParams = true;
							Parameter eparam = new Parameter();
							eparam.setName(parName);														
							eparam.setDefaultValue(parValue);
							if(parType.equals("Parameter (int)")) {
								eparam.setType("int");
								eparam.setHelpText("int");
							}
							if(parType.equals("Parameter (string)")) {
								eparam.setType("string");
								eparam.setHelpText("string");
							}
							eparam.setPrompt("Y");
							entry.addParameter(parName, eparam);
						}
					}
				}
			}
			catch (Exception e) {
				log.error("Error parsing JSON object.", e);				
			}
		}
		
		String msg = null;

		// The SQL text is scanned for placeholders only when no filter produced a parameter.
		if(!hasParams) {
			hasParams = parseAdvancedSQL(sql, entry);
		}
		
		// Only a parameter-free query can be executed here to check it and count its rows.
		if (!hasParams) {
			// Check if valid SQL (run query)
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
				// getConnection gives null when the stored connection cannot be looked up.
				conn = getConnection(connId);
				if (conn == null) {
					return showErrorMessage(rdata, i18n.getString("db.connection.error"));
				}
				stmt = conn.createStatement();
				// A limit of 0 passes 0 to setMaxRows, which JDBC treats as no limit.
				if (ilimit >= 0) stmt.setMaxRows(ilimit);
				rs = stmt.executeQuery(sql);
				
				// All returned rows are counted, and "INT" in the localized template is replaced
				// by the count, e.g. 12 rows give "12".
				int count = 0;
				while (rs != null && rs.next()) {
					count++;
				}
				msg = i18n.getString("sql.save.rows.success");
				msg = msg.replace("INT", Integer.toString(count));
			} catch (SQLException e) {
				if (isDebug) log.debug(i18n.getString("sql.execution.error") + "; sql:" + sql, e);
				return showErrorMessage(rdata, i18n.getString("sql.execution.error") + " " + e.getMessage());
			} finally {
				// Also runs on the early return when no connection was obtained.
				DBConnectionHelper.close(rs);
				DBConnectionHelper.close(stmt);
				DBConnectionHelper.close(conn);
			}
		}
		else {
			// sql is not executed because of parameters
			msg = i18n.getString("sql.save.success");
		}
		
		// Save sql
		try {
			// If either step fails the error is reported, but the builder state and parameters
			// stored above are kept.
			entry.generateURL(rdata.getBaseUrl(), pluginId);
			entry.addAttribute(SQL_ATTRIBUTE, sql, pluginId);
		} catch (HubException ex) {
			log.error("Error adding entry attribute.", ex);
			return showErrorMessage(rdata, ex.getMessage());
		}
		
		return showMessage(rdata, msg);		
	}
	
	/**
	 * Method adds ':name' placeholders found in the SQL as entry parameters
	 * 
	 * @param sql
	 * @param entry
	 * @return true if any parameter was found
	 */
	private boolean parseAdvancedSQL(String sql, Entry entry) {
		// Two scans: quoted placeholders such as ':city' become string parameters with default "",
		// and bare ones such as :id become int parameters with default "0"; each gets the prompt
		// flag "Y".
		boolean hasParams = false;
		// Group 1 is the run of non-space characters between "':" and a closing quote, e.g. "WHERE
		// city = ':city'" yields city.
		Pattern pstr = Pattern.compile(".*?\\'\\:(\\S+)\\'");
		// A colon not preceded by a quote starts an int placeholder that ends at whitespace, ',',
		// '=', '!', '>', '<', '|' or ')', e.g. "id = :id AND" yields id; a colon at the very start
		// of the text has no preceding character and so is not matched.
		Pattern pint = Pattern.compile(".*?[^\\']\\:([^\\s\\,\\=\\!\\>\\<\\|\\)]+)");
		
		if(isDebug) log.debug("String parameters: ");
		Matcher m = pstr.matcher(sql);
		while(m.find()) {
			hasParams = true;
        	// Each pattern has one group, so each match adds one parameter.
        	for(int i = 1; i <= m.groupCount(); i++) {
        		if(isDebug) log.debug("\t" + m.group(i));
        		Parameter eparam = new Parameter();
				eparam.setName(m.group(i));
				eparam.setType("string");
				eparam.setHelpText("string");
				eparam.setDefaultValue("");
				eparam.setPrompt("Y");
				try {
					entry.addParameter(eparam.getName(), eparam);
				} catch (HubException e) {
					log.error("Error adding entry oarameter.", e);
				}
        	}
        }			
							
		if(isDebug) log.debug("Integer parameters: ");
		m = pint.matcher(sql);
		while(m.find()) {
			hasParams = true;
        	for(int i = 1; i <= m.groupCount(); i++) {
        		if(isDebug) log.debug("\t" + m.group(i));
        		Parameter eparam = new Parameter();
				eparam.setName(m.group(i));
				eparam.setType("int");
				eparam.setHelpText("int");
				eparam.setDefaultValue("0");
				eparam.setPrompt("Y");
				try {
					entry.addParameter(eparam.getName(), eparam);
				} catch (HubException e) {
					log.error("Error adding entry oarameter.", e);
				}
        	}
        }
		return hasParams;
	}
	
	/**
	 * Method show error message
	 * 
	 * @param rdata
	 * @param error
	 * @return JSONAJAXResponseViewBean
	 */
	protected JSONAJAXResponseViewBean showErrorMessage(RequestData rdata, String error) {
		// Error reply for the client method "done" with code 15 and action "message".
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(15));
		ajaxViewBean.setAction("message");
		// The iframe transport is echoed only when the request named it, so the client can read
		// the reply the same way it sent the request.
		if ("iframe".equals(rdata.getParameter("transport"))) {
	    	ajaxViewBean.setTransport("iframe");
	    }
		ajaxViewBean.setText(error);
		return ajaxViewBean;
	}

	/**
	 * Method show message
	 * 
	 * @param rdata
	 * @param message
	 * @return JSONAJAXResponseViewBean
	 */
	protected JSONAJAXResponseViewBean showMessage(RequestData rdata, String message) {
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		// Same shape as showErrorMessage but with code -3, which marks a success message.
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		if ("iframe".equals(rdata.getParameter("transport"))) {
	    	ajaxViewBean.setTransport("iframe");
	    }
		ajaxViewBean.setText(message);		
		return ajaxViewBean;
		
	}

	/**
	 * Method returns provided connection
	 * 
	 * @param connId
	 * @return Connection
	 * @throws SQLException
	 */
	protected Connection getConnection(String connId) throws SQLException {
		// Looks up the stored connection parameters by id and opens them; a lookup failure is
		// logged and gives null, while a connect SQLException is passed to the caller.
		DBConnsTable connsTable = new DBConnsTable();
		Connection result = null;
		try {
			Map<String, String> conn = connsTable.getDBConnectionById(connId);
			result = DBConnectionHelper.connect(conn);
		} catch (HubException e) {
			log.error("Error getting connection: " + connId, e);
		}
		return result;
	}
	
	/**
	 * Method gets columns for provided table
	 */
	@SuppressWarnings("unchecked")
	public Object getColumns(RequestData rdata, Entry entry) {
		String connId = (String)entry.getAttributes().get(CONNID_ATTRIBUTE);
		String tableName = (String)rdata.getAllParameters().get("table");
		String tableSchema = null;
		
		// Split at the first dot: "APP.ORDERS" gives schema APP and table ORDERS; without a dot
		// the schema stays null, which does not narrow the JDBC column lookup.
		if(tableName.contains(".")) {
			tableSchema = tableName.substring(0, tableName.indexOf("."));
			tableName = tableName.substring(tableName.indexOf(".")+1);
		}
		
		DBConnsTable connsTable = new DBConnsTable();
		Connection result = null;
		ResultSet rs = null;
		JSONArray columns = new JSONArray();
		try {
			Map<String, String> conn = connsTable.getDBConnectionById(connId);
			result = DBConnectionHelper.connect(conn);
			rs = result.getMetaData().getColumns(null, tableSchema, tableName, null);
			// The schema is put back so each column is reported as SCHEMA.TABLE.COLUMN.
			if(tableSchema != null) {
				tableName = tableSchema + "." + tableName;
			}
			while(rs.next()) {
				// Upper-casing plus the contains check drops repeats, which can occur when a null
				// schema matches the same table name in several schemas.
				String columnName = rs.getString("COLUMN_NAME").toUpperCase();
				if(!columns.contains(tableName + '.' + columnName)) {
					columns.add(tableName + '.' + columnName);
				}				
			}
		} catch (SQLException e) {
			// Errors are only logged; the reply still holds the table name with whatever columns
			// were collected, possibly none.
			log.error("Error getting table columns.", e);
		} catch (HubException e) {
			log.error("Error getting table columns.", e);
		} finally {
			DBConnectionHelper.close(rs);
			DBConnectionHelper.close(result);
		}
		
		JSONObject obj = new JSONObject();
		obj.put("table", tableName);
		obj.put("columns", columns);
		return obj;
	}
	
	/**
	 * Method that determines illegal XML character: control characters
	 * below #x20 other than #x9, #xA and #xD.
	 *  
	 * @param str
	 * @return true if an illegal character is found
	 */
	private boolean hasIllegalXMLCharacters(String str) {
		boolean illegal = false;
		char ch;
		for(int i=0; i<str.length(); i++) {
			ch = str.charAt(i);
			if( ch < 0x20 ) {
				switch( (int) ch ) {
					case 0x9:
					case 0xA:
					case 0xD:
						break;
					default:
						illegal = true;
						break;
				}
			}
			
			if(illegal) break;
		}
		return illegal;
	}

	/**
	 * Method tests provided query
	 */
	@SuppressWarnings("unchecked")
	public Object testQuery(RequestData rdata, Entry entry) {
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.sql.nls.sql", rdata.getLocale());
		String connId = (String)entry.getAttributes().get(CONNID_ATTRIBUTE);
		String sql = (String)rdata.getAllParameters().get("sql");
		String max = (String)rdata.getAllParameters().get("max");
		String limit = (String)rdata.getAllParameters().get("limit");
		JSONObject result = new JSONObject();
		
		// The limit is checked as in saveSQL, and an invalid one returns an {error, query} object
		// without running the query.
		int ilimit = -1;
		if(limit != null) {
			if(!"".equals(limit.trim())) {
				try {
					ilimit = Integer.parseInt(limit.trim());
					if (ilimit < 0) throw new NumberFormatException();
				}
				catch (NumberFormatException ex) {
					log.error("Invalid limit  value.");
					return getQueryError(i18n.getString("sql.limit.error"), sql);
				}
			}
		}
		
		DBConnsTable connsTable = new DBConnsTable();
		Connection conn = null;		
		Statement stmt = null;
		ResultSet rs = null;
		JSONArray records = new JSONArray();
		int i = 0;
		int count = 0;
		int skipped = 0;
		
		// Limit ("max" attribute) the number of returned rows
		int imax=Integer.MAX_VALUE;
		// max defaults to Integer.MAX_VALUE, and an unparsable value is only warned about and
		// keeps that default.
		if(max != null && !"".equals(max.trim())) {
			try {
				imax = Integer.parseInt(max.trim());
			}
			catch (NumberFormatException ex) {
				log.warn("Invalid 'max' parameter value.");
			}
		}
		
		try {
			Map<String, String> connMap = connsTable.getDBConnectionById(connId);
			conn = DBConnectionHelper.connect(connMap);
			// No setMaxRows here: the whole result is read so that the total row count can be
			// reported.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			if (rs != null) {
				int columnCount = rs.getMetaData().getColumnCount();
				ArrayList<String> columns = new ArrayList<String>();
				ArrayList<Integer> types = new ArrayList<Integer>();
				
				// Index 0 is a dummy entry so both lists line up with the 1-based JDBC column
				// indexes.
				columns.add(""); // no 0 header
				types.add(new Integer(-1));
				
				// Collecting column names and types
				for(i = 1; i <= columnCount; i++) {
					ResultSetMetaData rsmd = rs.getMetaData();
					types.add(new Integer(rsmd.getColumnType(i)));
					String cname = rsmd.getColumnName(i).toUpperCase();
					// Names that clash after upper-casing get the smallest free number appended,
					// e.g. id, ID, Id become ID, ID1, ID2.
					if(columns.contains(cname)) {					
						// Names differing only in case collide once
						// converted to uppercase, so append a
						// consecutive index.
						int suffix;
						for (suffix = 1; columns.contains(cname+suffix); suffix++);
						columns.add(cname+suffix);
					} else {
						columns.add(cname);
					}
				}
				
				// A positive limit overrides max, e.g. limit 5 with max 100 returns 5 rows; a
				// limit of 0 leaves max in force.
				if (ilimit > 0) {
					// Set the total rows as the limit (ilimit)
					imax = ilimit;
				}
				// Fetching result records
				while(rs.next()) {
					// Limit the number of returned rows to imax (ilimit). However, we still need to get the TOTAL number of rows in the result set.
					if(count < imax) {
						// Rows past imax are still counted below but not converted.
						try {
							StringBuffer srow = new StringBuffer();
							srow.append("{");
							for(i = 1; i <= columnCount; i++) {
								String value = "";
								// Binary columns are Base64-encoded and other types read as
								// strings; a null value becomes "" either way.
								switch(((Integer)types.get(i)).intValue()) {
									case java.sql.Types.LONGVARBINARY:
									case java.sql.Types.VARBINARY:
									case java.sql.Types.BINARY:
									case java.sql.Types.JAVA_OBJECT:
									case java.sql.Types.BLOB:
										// Base64 encoding
										Base64.Encoder encoder = Base64.getEncoder();
										byte[] bytes = rs.getBytes(i);
										value = (bytes == null) ? "" : encoder.encodeToString(bytes);
										break;
									default:
										value = rs.getString(i);
										if(value == null) value = "";
										// The exception abandons the partly built row, which is
										// caught below and counted as skipped; count is still
										// incremented after the try.
										if(hasIllegalXMLCharacters(value)) {
											throw new IllegalStateException("Illegal XML character.");
										}
										break;
								}
								// escaping 'value' string for proper (secure) json parsing
								// NOTE: do not escape the column names
								srow.append("'");
								srow.append(columns.get(i));
								srow.append("':'");
								srow.append(Util.escapeHtmlString(value));
								srow.append("'");
								if(i != columnCount) srow.append(", ");
							}
							srow.append("}");
							records.add(srow.toString());
						}
						catch(IllegalStateException e) {
							log.warn("A row was skipped because of the Illegal XML character.");
							skipped++;
						}
					}
					count++;
				}
			}
		} catch (SQLException e) {
			// On either error the error object is returned, but the finally block still adds
			// result, total and skipped to that same object.
			if (isDebug) log.debug(i18n.getString("sql.execution.error") + "; sql: " + sql, e);
			result = getQueryError(i18n.getString("sql.execution.error") + " " + e.getMessage(), sql);
			return result;
		} 
		catch (HubException e) {
			log.error(i18n.getString("db.connection.error"), e);
			result = getQueryError(i18n.getString("db.connection.error") + " " + e.getMessage(), sql);
			return result; 
		} 
		finally {
			DBConnectionHelper.close(rs);
			DBConnectionHelper.close(stmt);
			DBConnectionHelper.close(conn);
			// total is every row read, including rows past the limit and skipped rows.
			result.put("result", records);
			result.put("total", count);
			result.put("skipped", skipped);
		}
		return result;
	}

	/**
	 * Method return JSONObject with query error
	 * 
	 * @param errorMessage
	 * @param query
	 * @return JSONObject
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getQueryError(String errorMessage, String query) {
		// The error object used by testQuery and by saveSource when a stored query fails.
		JSONObject result = new JSONObject();
		result.put("error", errorMessage);
		result.put("query", query);
		return result;
	}
	
	/**
	 * Method tests stored query
	 * 
	 * @param con
	 * @param sql
	 * @throws SQLException
	 */
	private void testStoredQuery(Connection con, String sql) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		try {
			// The caller owns the connection; only the statement and result set are closed here.
			st = con.createStatement();
			// At most 10 rows are requested and none are read; the call only checks that the query
			// executes.
			st.setMaxRows(10);
			rs = st.executeQuery(sql);				
		} finally {
			DBConnectionHelper.close(rs);
			DBConnectionHelper.close(st);
		}
	}
	
	/**
	 * Method returns array of table  types
	 * @param dbType
	 * @return String[]
	 */
	private String[] getTableTypes(String dbType) {
		// dbType is not used, so every database lists tables and views.
		String tbls[] = new String[] {"TABLE", "VIEW"};
		return tbls;
	}		
	
	/**
	 * Method returns true if schema is among one of the system schemas.
	 * 
	 * @param dbType
	 * @param schema
	 * @return boolean
	 */
	private boolean isSystemSchema(String dbType, String schema) {
		// dbType must be lower case to match here, while the schema is compared ignoring case:
		// ("oracle","sys") → true, ("DB2","SYSIBM") → false, and any other type → false.
		if("db2".equals(dbType)) {
			for(int i = 0; i < db2_sysschemas.length; i++) {
				if(db2_sysschemas[i].equalsIgnoreCase(schema)) return true;
			}
		}
		else if("oracle".equals(dbType)) {
			for(int i = 0; i < oracle_sysschemas.length; i++) {
				if(oracle_sysschemas[i].equalsIgnoreCase(schema)) return true;
			}
		}
		else if("derby".equals(dbType) || "derby_embedded".equals(dbType)) {
			for(int i = 0; i < derby_sysschemas.length; i++) {
				if(derby_sysschemas[i].equalsIgnoreCase(schema)) return true;
			}
		}
		return false;
	}

    /**
     * Return true if this connection should be blocked (same as the db used by the mHUB)
     * 
     * @param params
     * @return boolean
     */
	private boolean blockConnection(Map<String, String> params) {
		// Blocks only when the hub database is Derby or embedded Derby, the target has the same
		// type ignoring case, networked Derby also has the same host, and the database names refer
		// to the same database.
		boolean result = false;
		String hubdbName;
		String targetName;

		// Check if mHub is embedded, in this case we may need to compare absolute path names
		String hubdbType =  ConfigFileHelper.getHubDbType();
		if (hubdbType.equalsIgnoreCase("DERBY") || hubdbType.equalsIgnoreCase("DERBY_EMBEDDED")) {
			// Derby type
		    String targetType =  (String) params.get("dbtype");
		    hubdbName =  ConfigFileHelper.getHubDbName();
		    targetName = (String) params.get("dbname");
		    // "derby" and "derby_embedded" do not match here, so mixing the two types is never
		    // blocked.
		    if (targetType.equalsIgnoreCase(hubdbType)) {
		    	// Db type matches, now check host
		    	if (hubdbType.equalsIgnoreCase("DERBY_EMBEDDED")) {
	    		   // don't check host for embedded derby
		    	}
		    	else {
	    		   // check host
		    	   String hubdbHost =  ConfigFileHelper.getHubDbHost();
		    	   String targetHost = (String) params.get("dbhost");
		    	   if (!hubdbHost.equalsIgnoreCase(targetHost)) {
		    		   // host differs
		    		   return result;
		    	   }
		    	}
		        // Identical name strings block at once; otherwise the names are compared below as
		        // file paths.
		        if (hubdbName.equals(targetName)) {
		        	// name matches
	    	        result = true;
	    	        return result;
		        }
		    } else {
		    	// db type is different
		        return result;
		    }
		}
		else {
			// mHUB db is not Derby 
			return result;
		}
		
		// Target connection and mHUB db are of the same Derby type
	    File tmpFile;
	    boolean hubIsAbsolute = false;
	    String absHubPath;
	    boolean targetIsAbsolute = false;
	    String absTargetPath;
	    
	    // Check if hubdbName is absolute or relative file name
	    tmpFile = new File(hubdbName);
	    hubIsAbsolute = tmpFile.isAbsolute();
	    absHubPath = null;
	    try {
	    	absHubPath = tmpFile.getCanonicalPath();
	    }
	    catch(IOException ioe) {
	    	absHubPath = tmpFile.getAbsolutePath();
        }
	    	   
	    // Check if targetName is absolute or relative file name
	    tmpFile = new File(targetName);
	    targetIsAbsolute = tmpFile.isAbsolute();
	    absTargetPath = null;
	    try {
	    	absTargetPath = tmpFile.getCanonicalPath();
	    }
	    catch(IOException ioe) {
	    	absTargetPath = tmpFile.getAbsolutePath();
	    }

	    // Compare (convert to abs paths and compare)
	    if (absHubPath.equals(absTargetPath)) {
	    	// should block
	    	return true;
	    }
	    // absolute paths differ
	    
	    // If both strings are abs paths, then we should not block
	    if (hubIsAbsolute && targetIsAbsolute) {
	    	// Two absolute paths that differ after canonicalisation cannot name the same database.
	    	return false;
	    }
    	
        // Resolve relative names against the Derby home before doing the comparison
        // 'derby.system.home' specifies where the mHUB database is located. 
        // If this property is not set then the 'user.dir' specifies where the mHUB database is located.
        String dbHome = System.getProperty("derby.system.home");
    	// Relative names are resolved against derby.system.home, or user.dir when that is unset,
    	// e.g. hub "hubdb" with home /opt/db gives /opt/db/hubdb, which then equals a target given
    	// as /opt/db/hubdb.
    	if (dbHome == null) {
        	dbHome = System.getProperty("user.dir");
        }

    	// An absolute name keeps its original string, and if neither property is set both names
    	// are compared unresolved.
    	if (dbHome != null) {
        	// derby.system.home and/or user.dir is set
        	if (!hubIsAbsolute) {
        		// combine relative path and system.home path
        		tmpFile = new File(dbHome+"/"+hubdbName);
       		    try {
       	        	hubdbName = tmpFile.getCanonicalPath();
       		    }
       		    catch(IOException e) {
       		    	hubdbName = tmpFile.getAbsolutePath();
       		    }
        	}
        	if (!targetIsAbsolute) {
        		// combine relative path and system.home path
        		tmpFile = new File(dbHome+"/"+targetName);
        		try {
        			targetName = tmpFile.getCanonicalPath();
        		}
        		catch(IOException e) {
        			targetName = tmpFile.getAbsolutePath();
        		}
        	}
        }

    	// Compare
    	if (hubdbName.equals(targetName)) {
	    	// should block
	        return true;
	    }
	    
	    // should not block in all other cases
	    return false;
	}

    /**
     * Method returns proper error message for DB connection problem. Messages only apply to some DB connectors.
     * For some connectors only the default generic message is returned.
     * 
     * @param i18n
     * @param dbType
     * @param e
     * @return String
     */
	private String getConnectionErrorMessage(ResourceBundle i18n, String dbType,
			SQLException e) {
		// Starts with the generic message; each later matching check overrides it, so for db2/ids
		// a state test wins over the code test, e.g. code -4214 with state 08001 gives the socket
		// message.
		String message = i18n.getString("db.connection.error");
		int code = e.getErrorCode();
		String state = e.getSQLState();
		String exceptionMessage = e.getMessage();

		// dbType is compared ignoring case here, unlike isSystemSchema.
		if ("db2".equalsIgnoreCase(dbType) || "ids".equalsIgnoreCase(dbType)) {
			if (code == -4214) {
				message = i18n.getString("db.connection.credentials.error");
			}
			if ("08004".equalsIgnoreCase(state) || "2E000".equalsIgnoreCase(state)) {
				message = i18n.getString("db.connection.database.error");
			}
			if ("08001".equalsIgnoreCase(state)) {
				message = i18n.getString("db.connection.socket.error");
			}
		}
		else if ("derby".equalsIgnoreCase(dbType) || "derby_embedded".equalsIgnoreCase(dbType)) {
			// Derby defaults to the database message and switches to the socket message only for
			// code 40000 with state 08001.
			message = i18n.getString("db.connection.database.error");
			if (code == 40000) {
				if ("08004".equalsIgnoreCase(state)) {
					message = i18n.getString("db.connection.database.error");
				}
				if ("08001".equalsIgnoreCase(state)) {
					message = i18n.getString("db.connection.socket.error");
				}
			}
		}
		else if ("mysql".equalsIgnoreCase(dbType)) {
			// MySQL: 1045 → its own message, 1049 → database message, 0 with state 08S01 → socket
			// message; anything else keeps the generic message.
			switch(code) {
				case 0:
					if ("08S01".equalsIgnoreCase(state)) {
						message = i18n.getString("db.connection.socket.error");
					}
					break;
				case 1045:
					message = i18n.getString("mysql.db.connection.error");
					break;
				case 1049:
					message = i18n.getString("db.connection.database.error");
					break;
				default:
					break;
				}
		}
		else if ("oracle".equalsIgnoreCase(dbType)) {
			// For Oracle, the text "ORA-12505" in the message is tested first, before the numeric
			// codes.
			if (exceptionMessage.indexOf("ORA-12505") != -1) {
				message = i18n.getString("db.connection.database.error");
			}
			else {
				switch(code) {
					case 1017:
						message = i18n.getString("db.connection.credentials.error");
						break;
					case 17002:
						message = i18n.getString("db.connection.socket.error");
						break;
					default:
						break;
				}
			}
		}
		else if ("mssql".equalsIgnoreCase(dbType)) {
		}
		// mssql and unknown types get the generic message.
		return message;
	}

	/**
     * Installs the sample database and the sample SQL feed.
     */
	@Override
    public void install() {
		// No request exists during install, so the default locale is used.
		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.sql.nls.sql", Locale.getDefault());
		Connection c = null;
		Statement s = null;
		try {
			DBConnsTable dbTable = new DBConnsTable();
			ObjectTable objTable = new ObjectTable();
			
			PlugindataTable pdTable = new PlugindataTable();
			String pluginid = this.getId();
			String creatorid = PluginHelper.getUserNameForInstall();
			
			// Create add sample data and mashup
			String sampledbName = ConfigFileHelper.getApplicationPath() + "hubsample";
			
			// Embedded sample database
			DataSrc hubsampledb = new DataSrc("hubsample", "DERBY_EMBEDDED", "", "", sampledbName + ";create=true", ConfigFileHelper.getHubDbUsername(), "", "sample");
			
			// Add connection info to the repository (DBConnsTable)
			String connId = dbTable.addDBConnection("derby_embedded", creatorid, sampledbName, "", "", ConfigFileHelper.getHubDbUsername(), "", null);

			// The sample database path is the application path with "hubsample" appended directly,
			// so it is a child folder only if the application path ends with a separator;
			// ";create=true" makes Derby create it when missing, and the registered connection
			// stores the name without that attribute.
			String fullTableName = "SAMPLES.POLICYHOLDERS";

			c = hubsampledb.getConnection();
			s = c.createStatement();
			// Clears and drops any earlier sample table so a repeated install starts fresh.
			try {
				s.executeUpdate("delete from " + fullTableName);
				s.executeUpdate("drop table " + fullTableName);
			} catch (SQLException e) {
				// Only states 42Y55 and 42Y07 are tolerated; any other state is rethrown and ends
				// the install.
				if (!e.getSQLState().equals("42Y55") && !e.getSQLState().equals("42Y07")) throw e;
				// For state 42Y07 the SAMPLES schema is created before the CREATE TABLE below.
				if (e.getSQLState().equals("42Y07")) s.execute("CREATE SCHEMA SAMPLES");
		    }
			String createTable = "CREATE TABLE "+fullTableName+" ("
					+"  policyid VARCHAR(10) NOT NULL,"
					+"  customername VARCHAR(50) NOT NULL,"
					+"  coverage VARCHAR(20) NOT NULL,"
					+"  premium VARCHAR(20) NOT NULL,"
					+"  startdate DATE NOT NULL,"
					+"  enddate DATE NOT NULL,"
					+"  description VARCHAR(500) NOT NULL,"
					+"  address VARCHAR(100) NOT NULL,"
					+"  city VARCHAR(20) NOT NULL,"
					+"  state VARCHAR(20) NOT NULL,"
					+"PRIMARY KEY (policyid))";
			s.execute(createTable);
			String filename = "sample_policies.csv";
			// The CSV is read as a resource from the plugin's own directory.
			String file = "/server/plugins/" + getDir() + "/sample/" + filename;
			byte[] content = Util.readBytesFromResource(file);
			// The bytes are decoded with the platform default charset.
			BufferedReader fr = new BufferedReader(new StringReader(new String(content)));
			// The first line is the header and is not inserted.
			String line = fr.readLine(); // skip header
			while(fr.ready() && line != null) {
				line = fr.readLine();
				// Blank lines are skipped.
				if (line != null && line.length() != 0) {
					// Split the line and trim strings if necessary
					String[] values = splitLine(line);
					// Reformat date values for MySql, which expects the 'yyyy/mm/dd' format
					if (hubsampledb.isMysql) {
						// Indexes 4 and 5 are startdate and enddate in the column order of the
						// insert.
						values[4] = reformatDate(values[4]);
						values[5] = reformatDate(values[5]);
					}

					// The values from splitLine are already single-quoted before they go to
					// HubHelper.whereIn.
					String query = "insert into "+fullTableName+"(policyid,customername,coverage,premium,startdate," +
							"enddate,description,address,city,state) values "+HubHelper.whereIn(values);
					s.executeUpdate(query);
				}
			}

			String title = i18n.getString("sample.ph.title");
			String description = i18n.getString("sample.ph.desc");
			String query = "SELECT * FROM " + fullTableName;
			String tags =i18n.getString("sample.ph.tags");
			
			// The sample feed is created as a saved object with a generation URL and a 24-hour
			// lifetime.
			String objectid = PluginHelper.createObject(creatorid, title, description, "1.0", tags, pluginid, true);
			
			String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid , pluginid);
			objTable.updateUrl(objectid , url);
			objTable.setSaved(objectid , 1);
			objTable.updateLifeTime(objectid , DEFAULT_LIFE_TIME); // 24 hours

			// Add SQL attributes
			pdTable.setAttribute(objectid,pluginid,creatorid,CONNID_ATTRIBUTE, connId);
			// The same connId and sql attributes saveSource and saveSQL set, so the sample opens
			// in the editor like a user-built feed.
			pdTable.setAttribute(objectid,pluginid,creatorid,SQL_ATTRIBUTE, query);
			
			// Add row in db_connections_use table 
			new DBConnsUseTable().useConnection(connId, objectid);
			
			//Creating json
			String json = null;
			// Builder state for the sample: one table, ".*" followed by every column, no filters
			// and the query under "advanced".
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
					//Creating empty filters array
					JSONArray filters = new JSONArray();
					obj.put("filters", filters);
					obj.put("condition", "DONE");
					obj.put("orderby", "");
					obj.put("sort", "ASC");
					obj.put("limit","");
					obj.put("advanced", query);		
					json = obj.serialize();
			} 
			catch (Exception e) {
				log.error("Install failure:  Error creating JSON data.", e);
			} 
			if (json != null) {
				pdTable.setAttribute(objectid,pluginid,creatorid,JSON_ATTRIBUTE, json);
			}
			// Shut down the embedded sample database
			try {
				// Derby reports a successful shutdown with an SQLException, so the exception is
				// ignored.
				DriverManager.getConnection("jdbc:derby:" + sampledbName + ";shutdown=true");
			} catch (SQLException ex) {
			  // ignored
			}
			
		} catch(Throwable e) {
			// Every failure, including errors, is logged and not rethrown, so install never fails
			// its caller.
			log.error( "Install failure:  Unexpected error occurred.", e);
		} finally {
			DBConnectionHelper.close(s);
			DBConnectionHelper.close(c);
		}
	}
	
	/**
	 * Method reformats a quoted date from mm/dd/yyyy to yyyy/mm/dd format (used for MySql)
	 * @param date
	 * @return String
	 */
	private String reformatDate(String date) {
		// Transform '08/09/2009' --> '2009/08/09'
		String []tmp = date.substring(1,date.length()-1).split("/");
		// Strips the outer quotes and reorders the three parts, e.g. '08/09/2009' → '2009/08/09';
		// the value must have exactly that quoted mm/dd/yyyy shape.
		return "'"+tmp[2]+"/"+tmp[0]+"/"+tmp[1]+"'";			 
	}
	
	/**
	 * Splits a CSV line into single-quoted values; double-quoted parts are taken as they are.
	 */
	private static String[] splitLine(String line) {
		// Each comma-separated field is wrapped in single quotes, e.g. a,"b,c",d → 'a', 'b,c',
		// 'd'.
		ArrayList<String> columns = new ArrayList<String>();
		int size = line.length();
		// Each token starts with its opening quote, so trim only strips whitespace outside it: a
		// field " x" becomes "' x'".
		StringBuffer token = new StringBuffer("'");
		char c;
		int i;
		for(i = 0; i < size; i++) {
			c = line.charAt(i);
			if(c == ',') {
				token.append("'");
				columns.add(token.toString().trim());
				token = new StringBuffer("'");
			}
			else {
				// Look ahead
				if (c == '"') {
					// A double-quoted section is copied without its quotes, and commas inside it
					// are kept.
					int ind = line.indexOf("\"", i+1);
					token.append(line.substring(i+1,ind));
					i = ind;
				}
				else {
					token.append(c);
				}
			}
		}
		// The last field is added only if it has content, so "a,b," gives two values, while an
		// empty middle field in "a,,b" gives ''.
		if(token.length() > 1) {
			token.append("'");
			columns.add(token.toString().trim());
		}
		return (String[])columns.toArray(new String[0]);
	}	
	
}
