/*
 * Turns a map of connection parameters (dbtype, dbhost, dbport, dbname, dbusr, dbpwd, dbsrv) into
 * stored connection records and live JDBC connections. createConnection and modifyConnection save
 * the parameters through DBConnsTable and record, through DBConnsUseTable, that an object uses the
 * connection; the release methods remove those usage records. connect builds a driver URL from the
 * per-type prefix and driver class held in DatabasesInfo, so DatabasesInfo must already be filled,
 * for example by ConfigFileHelper.loadConfigFile. The close helpers end JDBC resources and ignore
 * errors.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.DBConnsUseTable;
import com.ibm.websphere.jdbc.base.BaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBConnectionHelper {
	static final String copyright(){return Copyright.copyright;}

	private final static Log log = LogFactory.getLog(DBConnectionHelper.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch the debug
	 * output here on or off.
	 */
	private final static boolean debug = log.isDebugEnabled();

	// The name of the property for the database user.
	private final static String DB_USER           = "user";

	// The name of the property for the password for the database user.
	private final static String DB_PASSWORD       = "password";

	// The name of the property for the database URL.
	private final static String DB_URL            = "dbURL";


	public static String getDBType(Map<String,String> params) {
		return params.get("dbtype");
	}

	// Copy of the connection parameters with the password masked, for logging.
	private static Map<String,String> paramsForLog(Map<String,String> params) {
		// Masks the password in a copy, leaving the caller's map unchanged.
		Map<String,String> copy = new HashMap<String,String>(params);
		if (copy.containsKey("dbpwd")) {
			copy.put("dbpwd", "****");
		}
		return copy;
	}

	public static String createConnection(Map<String,String> params, String userid, String objectid) {
		String dbType = params.get("dbtype");

		if (debug) {
			log.debug("createConnection(): add new connection: " + paramsForLog(params));
		}

		try {
			DBConnsTable connsTable = new DBConnsTable();
			// The connection record is stored before the usage row; if useConnection fails, the
			// record remains and null is returned.
			String connId = connsTable.addDBConnection(dbType, userid,
					params.get("dbname"),
					params.get("dbhost"),
					params.get("dbport"),
					params.get("dbusr"),
					params.get("dbpwd"),
					params.get("dbsrv"));

			DBConnsUseTable connsUseTable = new DBConnsUseTable();
			connsUseTable.useConnection(connId, objectid);

			if (debug) {
				log.debug("createConnection(): add new connection succeed");
			}

			return connId;
		} catch (HubException e) {
			log.error("Error adding new connection.", e);
			// Callers get null instead of an exception and must check for it.
			return null;
		}
	}

	public static void modifyConnection(String connId, Map<String,String> params, String userid, String objectid) {
		String dbType = params.get("dbtype");

		if (debug) {
			log.debug("modifyConnection(): connection: " + paramsForLog(params));
		}

		try {
			DBConnsTable connsTable = new DBConnsTable();
			connsTable.modifyDBConnection(connId, dbType, userid,
					params.get("dbname"),
					params.get("dbhost"),
					params.get("dbport"),
					params.get("dbusr"),
					params.get("dbpwd"),
					params.get("dbsrv"));

			DBConnsUseTable connsUseTable = new DBConnsUseTable();
			connsUseTable.useConnection(connId, objectid);

			if (debug) {
				log.debug("modifyConnection(): modify succeed.");
			}
		} catch (HubException e) {
			// Errors are only logged, so the caller cannot tell that the modification failed.
			log.error("Error modifying connection.", e);
		}
	}

	public static void releaseConnection(String connId, String objectid) {
		try {
			DBConnsUseTable connsUseTable = new DBConnsUseTable();
			connsUseTable.releaseConnection(connId, objectid);
		} catch (HubException e) {
			log.warn("Failed to remove record from the DBConnsUse table. connId = " + connId + "; objectId = " +
					objectid, e);
		}
	}

	public static void releaseConnectionForObject(String objectid) {
		try {
			DBConnsUseTable connsUseTable = new DBConnsUseTable();
			connsUseTable.releaseConnectionsForObject(objectid);
		} catch (HubException e) {
			log.warn("Failed to remove records from the DBConnsUse table. objectId = " + objectid, e);
		}
	}

	/**
	 * Tells whether edited parameters point at a different database than the stored connection
	 * connId, and so call for a new record.
	 */
	public static boolean createNew(String connId, Map<String,String> params, String userid) {
		String dbType = params.get("dbtype");
		try {
			DBConnsTable connsTable = new DBConnsTable();
			Map<String,String> old_conn = connsTable.getDBConnectionById(connId);
			// Embedded Derby is identified by database name alone; other types compare name, host
			// and type, so the same name on a new host returns true. Changes to port, user or
			// password never count.
			if ("derby_embedded".equals(dbType)) {
				// A stored record without dbname raises NullPointerException, which is not caught
				// here.
				if (old_conn.get("dbname").equals(params.get("dbname"))) {
					return false;
				} else {
					return true;
				}
			} else {
				if (old_conn.get("dbname").equals(params.get("dbname")) && old_conn.get("dbhost").equals(params.get("dbhost"))
						&& old_conn.get("dbtype").equals(dbType)) {
					return false;
				}
				return true;
			}
		} catch (HubException e) {
			log.error("Error in the createNew() method.", e);
			// If the lookup fails, the answer is true, so the caller creates a new record.
			return true;
		}

	}

	public static Connection connect(Map<String,String> params) throws SQLException {
		String dbType = params.get("dbtype");

		String host = params.get("dbhost");
		String dbName = params.get("dbname");
		String dbPort = params.get("dbport");
		String userName = params.get("dbusr");
		String password = params.get("dbpwd");
		String server = params.get("dbsrv");

		return getConnection(dbType, host, dbName, dbPort, userName, password, server);
	}

	private static Connection getConnection(String dbType, String host, String dbName, String dbPort, String userName, String password, String server) throws SQLException {
		String prefix       = DatabasesInfo.getDatabaseProperty(dbType,"prefix");
		String driverClassName = DatabasesInfo.getDatabaseProperty(dbType,"classname");

		// A null or empty port adds nothing, so the URL then carries no port.
		String port = (dbPort != null && !"".equals(dbPort))? ":" + dbPort : "";
		String url;

		// The attributes structure to be passed to the DriverManager.getConnection(url, attributes) method.
		Properties properties = new Properties();

		if (dbType.equals("oracle")) {
			url = prefix + ":@" + host + port + ":" + dbName;
		} else if (dbType.equals("derby_embedded")) {
			url = prefix + ":" + dbName;
		} else if (dbType.equals("mysql")) {
			if ("UTF-8".equals("UTF-8")) {
				// Only the mysql branch adds these driver properties, which request Unicode with
				// utf8.
				properties.setProperty("useUnicode","true");
				properties.setProperty("characterEncoding","utf8");
			}
			url = prefix + "://" + host + port + "/" + dbName;
		} else if (dbType.equals("mssql")) {
			url = prefix + "://" + host + port + ";DatabaseName=" + dbName;
		} else {
			url = prefix + "://" + host + port + "/" + dbName;
		}

		// User and password are passed only when non-empty, so an empty value sends no credential
		// property at all.
		if (userName != null && userName.length() > 0) {
			properties.setProperty(DB_USER,userName);
		}
		if (password != null && password.length() > 0) {
			properties.setProperty(DB_PASSWORD,password);
		}
		properties.setProperty(DB_URL,url);

		/* Load the JDBC driver */
		try {
			// If the driver class cannot be loaded, this method returns null rather than throwing,
			// so callers of connect must check the result.
			Class.forName(driverClassName).newInstance();
		} catch (Exception e) {
			log.error("Error instantiating DB driver class: " + driverClassName, e);
			return null;
		}

		if (debug) {
			if (!dbType.equals("derby_embedded")) {
				log.debug("Create connection to the database URL: " + url + "; userName: " + userName);
			} else {
				log.debug("Create connection to the Embedded Derby: " + url);
			}
		}
		Connection result = null;
		try {
			// SQL failures are logged and rethrown unchanged.
			result = DriverManager.getConnection(url, properties);
		} catch (SQLException e) {
			log.error("Error creating connection to the database URL.", e);
			throw e;
		}

		try {
			if (dbType.equals("mssql")) {
				// The cast throws ClassCastException, which is not caught here, if the driver
				// returned a connection of another type.
				BaseConnection bcon = (BaseConnection)result;
				bcon.unlock("WebSphereDataDirectOemId");
			}

			// Creating and closing a statement checks that the connection is usable; if this
			// fails, the connection is closed before the exception propagates, so it is not left
			// open.
			Statement statement = result.createStatement();
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			log.error("Error creating test statement.", e);
			close(result);
			throw e;
		}

		if (debug) {
			log.debug("Create connection succeed.");
		}

		return result;
	}

	/**
	 * Close the ResultSet rs.
	 * @param rs
	 */
	public static void close(ResultSet rs) {
		// Null is allowed and close errors are swallowed, so these helpers can be called from
		// finally blocks without further checks.
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Close the Statement st.
	 * @param st
	 */
	public static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
				st = null;
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Close the Connection con.
	 * @param con
	 */
	public static void close(Connection con) {
		// Same rule as the other close helpers: null is ignored and SQLException is swallowed.
		if (con != null) {
			try {
				con.close();
				con = null;
			} catch (SQLException e) {
			}
		}
	}

}
