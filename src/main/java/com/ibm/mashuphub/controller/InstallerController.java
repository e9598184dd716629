package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.helper.DatabaseGeneratorHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.util.Util;
import com.ibm.rita.data.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * First-run setup, behind client/setup/install.html. "testdb" tests the database settings;
 * "install" writes META-INF/config/server.config.ini from the template, creates the tables, the
 * administrator and the usage tracking store, loads the plug-ins and leaves the hub running. The
 * database fields are db_driver (DERBY_EMBEDDED, DERBY, DB2, IDS, Oracle, MSSQL), db_host, db_port,
 * db_name, db_schema, db_username, db_password and db_jdbcjars; the administrator's admin_username,
 * admin_password and admin_email; optional hostName, httpPort and sslPort. Replies
 * {code:-3,result} on success and {code:12,result} on failure.
 */
public class InstallerController extends MashupHubServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(InstallerController.class);

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestData rdata = new RequestData();
		rdata.init(request);
		String result;
		try {
			if ("testdb".equals(rdata.getAction())) { //$NON-NLS-1$
				File config = new File(getWorkingDir() + HubConstants.CONFIG_FILE);
				if (config.exists()) {
					result = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "The hub is already set up: " + config); //$NON-NLS-1$
				} else {
					testDatabase(rdata);
					result = HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, "The database connection works."); //$NON-NLS-1$
				}
			} else if ("install".equals(rdata.getAction())) { //$NON-NLS-1$
				result = install(request, rdata);
			} else {
				result = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "Unknown action: " + rdata.getAction()); //$NON-NLS-1$
			}
		} catch (IllegalArgumentException e) {
			result = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, e.getMessage());
		} catch (HubException e) {
			result = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, e.getMessage());
		}
		response.setContentType("application/json"); //$NON-NLS-1$
		response.setHeader("Cache-Control", "no-store, no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
		response.getWriter().write(Util.prefixJSON(result));
		response.getWriter().flush();
	}

	/**
	 * Sets the hub up from the request's fields, as described in the class comment.
	 */
	private synchronized String install(HttpServletRequest request, RequestData rdata) {
		String workDir;
		try {
			workDir = getWorkingDir();
		} catch (HubException e) {
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, e.getMessage());
		}
		String appPath = getApplicationPath();
		File config = new File(workDir + HubConstants.CONFIG_FILE);
		if (config.exists()) {
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "The hub is already set up: " + config); //$NON-NLS-1$
		}
		String admin = rdata.getParameter("admin_username", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (admin.trim().length() == 0) {
			throw new IllegalArgumentException("The administrator's user name is required."); //$NON-NLS-1$
		}
		String driver = rdata.getParameter("db_driver", "DERBY_EMBEDDED"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!"DERBY_EMBEDDED".equals(driver)) { //$NON-NLS-1$
			testDatabase(rdata);
		}

		// the settings: the template, then this server and the database
		File template = new File(workDir + HubConstants.CONFIG_FILE_TEMPLATE);
		if (!template.exists()) {
			template = new File(appPath + HubConstants.CONFIG_FILE_TEMPLATE);
		}
		try {
			FileInputStream in = new FileInputStream(template);
			try {
				ConfigFileHelper.loadConfigFile(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("Unable to read " + template, e); //$NON-NLS-1$
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "Unable to read the settings template " + template); //$NON-NLS-1$
		}
		String host = rdata.getParameter("hostName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (host.length() == 0) {
			host = request.getServerName();
		}
		int httpPort = port(rdata.getParameter("httpPort", ""), ConfigFileHelper.getHttpPort()); //$NON-NLS-1$ //$NON-NLS-2$
		int sslPort = port(rdata.getParameter("sslPort", ""), ConfigFileHelper.getSslPort()); //$NON-NLS-1$ //$NON-NLS-2$
		ConfigFileHelper.setWorkingDir(workDir);
		ConfigFileHelper.setApplicationPath(appPath);
		ConfigFileHelper.setAppServer(getAppServer());
		ConfigFileHelper.setHttpPort(httpPort);
		ConfigFileHelper.setSslPort(sslPort);
		ConfigFileHelper.setBaseURL("https://" + host + ":" + sslPort + request.getContextPath() + "/client"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String dbName = rdata.getParameter("db_name", ConfigFileHelper.getHubDbName()); //$NON-NLS-1$
		if ("DERBY_EMBEDDED".equals(driver) && !new File(dbName).isAbsolute()) { //$NON-NLS-1$
			dbName = new File(workDir, dbName).getPath(); // the database lives in the work dir
		}
		ConfigFileHelper.setHubDbType(driver);
		ConfigFileHelper.setHubDbHost(rdata.getParameter("db_host", "")); //$NON-NLS-1$ //$NON-NLS-2$
		ConfigFileHelper.setHubDbPort(rdata.getParameter("db_port", "")); //$NON-NLS-1$ //$NON-NLS-2$
		ConfigFileHelper.setHubDbName(dbName);
		ConfigFileHelper.setHubDbSchema(nonEmpty(rdata.getParameter("db_schema"), ConfigFileHelper.getHubDbSchema())); //$NON-NLS-1$
		ConfigFileHelper.setHubDbUsername(nonEmpty(rdata.getParameter("db_username"), ConfigFileHelper.getHubDbUsername())); //$NON-NLS-1$
		ConfigFileHelper.setHubDbPassword(rdata.getParameter("db_password", "")); //$NON-NLS-1$ //$NON-NLS-2$

		// the database: tables, administrator
		DBHelper.close();
		DataSrcFactory.reset();
		Map<String, String> errors = new HashMap<String, String>();
		if ("DERBY_EMBEDDED".equals(driver) && !DataSrcFactory.getDataSource().createDatabase()) { //$NON-NLS-1$
			errors.put("db_connection", "Unable to create the database " + dbName + ": " + DBHelper.lastError); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			Map<String, String> params = new HashMap<String, String>(rdata.getAllParameters());
			params.put("db_schema", ConfigFileHelper.getHubDbSchema()); //$NON-NLS-1$
			DataInitHelper.createTables(params, errors);
			if (errors.isEmpty()) {
				DataInitHelper.fillTables(params, errors);
			}
			if (errors.isEmpty()) {
				// the usage tracking store, as the database migration makes it
				DatabaseGeneratorHelper.installRitaStandalone(appPath, ConfigFileHelper.getBaseURL(), request.getContextPath(),
						errors, "HubAdmin", null, Config.key != null ? Config.key : ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (errors.isEmpty()) {
			try {
				config.getParentFile().mkdirs();
				ConfigFileHelper.saveConfig(config.getPath());
			} catch (HubException e) {
				errors.put("config", e.getMessage()); //$NON-NLS-1$
			}
		}
		if (!errors.isEmpty()) {
			log.error("Setup failed: " + errors); //$NON-NLS-1$
			DBHelper.close();
			DataSrcFactory.reset();
			config.delete();
			JSONObject result = new JSONObject();
			result.putAll(errors);
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, result);
		}

		// start the hub as UIController.init does on a restart
		try {
			FileInputStream in = new FileInputStream(config);
			try {
				FeedControlHelper.loadConfigFile(in);
			} finally {
				in.close();
			}
			if (!DBHelper.checkBootstrap() && DBHelper.isInitialized() && !"LotusExpeditor".equals(getAppServer())) { //$NON-NLS-1$
				PluginHelper.loadPlugins(appPath, getServletContext());
			}
		} catch (Exception e) {
			log.error("The hub is set up but did not start", e); //$NON-NLS-1$
			return HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, "The hub is set up but did not start: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			DBHelper.closeCurrentConnection();
		}
		return HubHelper.createJSONResult(HubConstants.MESSAGE_CONTENT, "The hub is set up. Log in as " + admin + "."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Tests the database of the request's db_* fields.
	 * @throws IllegalArgumentException with the reason when it cannot be reached.
	 */
	private void testDatabase(RequestData rdata) {
		String driver = rdata.getParameter("db_driver", "DERBY_EMBEDDED"); //$NON-NLS-1$ //$NON-NLS-2$
		if ("DB2".equals(driver)) { //$NON-NLS-1$
			testDB2(rdata);
		} else if ("IDS".equals(driver)) { //$NON-NLS-1$
			testIDS(rdata);
		} else if ("Oracle".equals(driver)) { //$NON-NLS-1$
			testOracle(rdata);
		} else if ("MSSQL".equals(driver)) { //$NON-NLS-1$
			testMSSQL(rdata);
		} else if ("DERBY".equals(driver)) { //$NON-NLS-1$
			test(rdata, "org.apache.derby.jdbc.ClientDriver", "jdbc:derby://" + hostPort(rdata) + "/" + rdata.getParameter("db_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if (!"DERBY_EMBEDDED".equals(driver)) { //$NON-NLS-1$
			throw new IllegalArgumentException("Unknown database type: " + driver); //$NON-NLS-1$
		}
	}

	public void testDB2(RequestData rdata) {
		test(rdata, "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://" + hostPort(rdata) + "/" + rdata.getParameter("db_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void testIDS(RequestData rdata) {
		test(rdata, "com.informix.jdbc.IfxDriver", "jdbc:informix-sqli://" + hostPort(rdata) + "/" + rdata.getParameter("db_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void testOracle(RequestData rdata) {
		test(rdata, "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@" + hostPort(rdata) + ":" + rdata.getParameter("db_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void testMSSQL(RequestData rdata) {
		test(rdata, "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://" + hostPort(rdata) + ";databaseName=" + rdata.getParameter("db_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Connects with the driver class, taken from the jars of db_jdbcjars (separated by commas or
	 * the path separator) or from the class path.
	 */
	private void test(RequestData rdata, String driverClass, String url) {
		Connection conn = null;
		URLClassLoader loader = null;
		try {
			List<URL> jars = new ArrayList<URL>();
			for (String jar : rdata.getParameter("db_jdbcjars", "").split("[," + File.pathSeparator + "]")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				if (jar.trim().length() > 0) {
					jars.add(new File(jar.trim()).toURI().toURL());
				}
			}
			loader = new URLClassLoader(jars.toArray(new URL[jars.size()]), getClass().getClassLoader());
			Driver jdbc = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
			Properties props = new Properties();
			props.setProperty("user", rdata.getParameter("db_username", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			props.setProperty("password", rdata.getParameter("db_password", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			conn = jdbc.connect(url, props);
			if (conn == null) {
				throw new IllegalArgumentException("The driver " + driverClass + " does not accept " + url); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("The JDBC driver " + driverClass + " was not found; give its jars."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to connect to " + url + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			DBHelper.closeConnection(conn);
			if (loader != null) {
				try {
					loader.close();
				} catch (IOException e) {
					log.warn("Unable to close the JDBC driver class loader", e); //$NON-NLS-1$
				}
			}
		}
	}

	private static String hostPort(RequestData rdata) {
		String port = rdata.getParameter("db_port", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return rdata.getParameter("db_host", "localhost") + (port.length() > 0 ? ":" + port : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static int port(String value, int dflt) {
		try {
			return value.length() == 0 ? dflt : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a port number: " + value); //$NON-NLS-1$
		}
	}

	private static String nonEmpty(String value, String dflt) {
		return value == null || value.length() == 0 ? dflt : value;
	}
}
