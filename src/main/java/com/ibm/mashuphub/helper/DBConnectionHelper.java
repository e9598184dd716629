package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DatabasesInfo;
import com.ibm.mashuphub.data.HubConnectionImpl;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.TmpDBConnsTable;
import com.ibm.mashuphub.security.UserManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class helps handle the DB connection-related routines.
 *
 */
public class DBConnectionHelper {
	/**
	 * Never called in this class; it only embeds the notice text in the class.
	 */
	final String copyright (){ return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final Log log = LogFactory.getLog(DBConnectionHelper.class);  	
	private static final boolean debug = log.isDebugEnabled();

	private static final String DB_USER = "user";
	private static final String DB_PASSWORD = "password";
	private static final String DB_URL = "dbURL";  
	
	/**
	 * Defaults to false, so the two-argument constructor always works on the permanent connections
	 * table.
	 */
	private boolean useTmpTables = false;
	/**
	 * Creates a new DBConnectionHelper instance.
	 * @param objectid DSR id 
	 */
	public DBConnectionHelper(String objectid, String objectcreator)
	{
		this.objectid = objectid;
		this.objectcreator = objectcreator; 
	}

	/**
	 * Creates a new DBConnectionHelper instance.
	 * @param useTmpTables save connections in temporary table if true
	 * @param objectid DSR id 
	 */
	public DBConnectionHelper (boolean useTmpTables, String objectid, String objectcreator) 
	{
		this.useTmpTables = useTmpTables;
		this.objectid = objectid;
		this.objectcreator = objectcreator;
	}

    /**
     * Returns the database type for a given database connection.
     * 
     * @param params connection profile
     * @return a general database name.
     */
    public String getDBType(Map<String, String> params) {
		// Returns null when the profile has no "dbtype" entry.
		return (String)params.get("dbtype");
	}
    
	/**
	 * Adds a database connection using a given map of parameters and
	 * an alias name to give to the new connection.
	 * @param params contains the connection information
	 * @param userid DB owner
	 * @param alias alias name
	 * @return connection id
	 */
	public String createConnection(Map<String, String> params, String userid, String alias) {
		String dbType = (String)params.get("dbtype");
		if (debug) log.debug("createConnection(): add new connection: " + maskPassword(params));
		try {
			// Tmp-table calls also pass the editor key, so rows are read and written per editor as
			// well as per object.
			String connId = "";
			// if TmpDBConnsTable, then there is a key needed to update the connection
			if (useTmpTables) {
				TmpDBConnsTable connsTable = new TmpDBConnsTable();
				connId = connsTable.addDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),
						(String) params.get("dbjndi"),
						(String) params.get("name"),
						alias,
						objectid,
						ObjectHelper.getEditorKeyForTmpTables()
				);				
			}
			else {
				DBConnsTable connsTable = new DBConnsTable();
				connId = connsTable.addDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),
						(String) params.get("dbjndi"),
						(String) params.get("name"),
						alias,
						objectid
				);
			}
			if (debug) log.debug("createConnection(): add new connection succeed");
			return connId;
		}
		catch (HubException e) {
			log.error("Error adding new connection.", e);
			// Callers receive null instead of the HubException; the error is only logged.
			return null;
		}
	}
	/**
	 * Adds a database connection using a given map of parameters, a connection name, and
	 * an alias name to give to the new connection.
	 * @param params contains the connection information
	 * @param userid DB owner
	 * @param connName connection name
	 * @param alias alias name
	 * @return connection id
	 */
	public String createConnection(Map<String, String> params,
			String userid, String connName, String alias) {
		String dbType = (String)params.get("dbtype");
		if (debug) log.debug("createConnection(): add new connection: " + maskPassword(params));
		try {
			String connId = "";
			// if TmpDBConnsTable, then there is a key needed to update the connection
			if (useTmpTables) {
				TmpDBConnsTable connsTable = new TmpDBConnsTable();
				connId = connsTable.addDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),
						(String) params.get("dbjndi"),
						connName,
						alias,
						objectid,
						ObjectHelper.getEditorKeyForTmpTables()
				);				
			}
			else {
				DBConnsTable connsTable = new DBConnsTable();
				connId = connsTable.addDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),
						(String) params.get("dbjndi"),
						connName,
						alias,
						objectid
				);
			}
			if (debug) log.debug("createConnection(): add new connection succeed");
			return connId;
		}
		catch (HubException e) {
			log.error("Error adding new connection.", e);
			return null;
		}
	}
	/**
	 * Modifies a database connection using a given connection profile and
	 * an alias name to identify the connection.
	 * @param params new values for the connection 
	 * @param userid DB owner
	 * @param alias alias name
	 */
	public void modifyConnection (Map<String, String> params, String userid, String alias) {
		String dbType = (String)params.get("dbtype");
		if (debug) log.debug("modifyConnection(): connection: " + maskPassword(params));
		try {
			// if TmpDBConnsTable, then there is a key needed to update the connection
			if (useTmpTables) {
				TmpDBConnsTable connsTable = new TmpDBConnsTable();
				connsTable.modifyDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),						
						(String) params.get("dbjndi"),
						(String) params.get("name"),
						alias,
						objectid,
						ObjectHelper.getEditorKeyForTmpTables()
				);
			}
			else {
				DBConnsTable connsTable = new DBConnsTable();
				connsTable.modifyDBConnection(
						dbType,
						userid,
						(String) params.get("dbname"), 
						(String) params.get("dbhost"), 
						(String) params.get("dbport"),
						(String) params.get("dbusr"), 
						(String) params.get("dbpwd"), 
						(String) params.get("dbsrv"), 
						(String) params.get("dburl"),						
						(String) params.get("dbjndi"),
						(String) params.get("name"),
						alias,
						objectid
				);
			}
			if (debug) log.debug("modifyConnection(): modify succeed.");
		}
		catch (HubException e) {
			log.error("Error modifying connection.", e);
		}
	}
	/**
	 * Removes a connection identified by a given alias
	 * @param alias the alias of the connection to remove
	 */
	public void releaseConnection (String alias) {
		try {
			// if TmpDBConnsTable, then there is a key needed to update the connection
			if (useTmpTables) {
				TmpDBConnsTable	table = new TmpDBConnsTable();
				table.deleteConnection(alias, objectid, ObjectHelper.getEditorKeyForTmpTables());
			}
			else {
				DBConnsTable table = new DBConnsTable();
				table.deleteConnection(alias, objectid);
			}
		} catch ( HubException e ) {
			// A failed delete is swallowed and logged only at debug level.
			if ( debug ) log.debug("Error releasing connection", e);
		}
	}

	/**
	 * Checks whether the connection stored under the given alias has a different
	 * name than the given connection profile.
	 * @param params connection profile
	 * @param alias alias of the stored connection
	 * @return true if the names differ or the lookup fails
	 */
	public boolean createNew(Map<String, String> params, String alias) {
		try {
			Map<String, String> old_conn = null;
			// if TmpDBConnsTable, then there is a key needed to read the connection
			if (useTmpTables) {
				TmpDBConnsTable connsTable = new TmpDBConnsTable();
				old_conn = connsTable.getDBConnectionByAlias(objectid, alias, ObjectHelper.getEditorKeyForTmpTables());
			}
			else {
				DBConnsTable	connsTable = new DBConnsTable();
				old_conn = connsTable.getDBConnectionByAlias(objectid, alias);
			}
			
			// Names are compared case-sensitively. Only a HubException from the lookup counts as
			// "create new"; any other error goes to the caller.
			if (!old_conn.get("name").equals(params.get("name"))) {
				return true;
			}
		}
		catch (HubException e) {
			log.error("Error in the createNew() method.", e);
			return true;
		}
		return false;
	}

	/**
	 * Connects to a data source using the given connection profile
	 * @param params connection profile
	 * @return DB Connection
	 * @throws SQLException
	 * @throws HubException
	 */
	public static Connection connect(Map<String, String> params) throws SQLException, HubException {
		String dbType = (String)params.get("dbtype");
		String host = (String)params.get("dbhost");
		String dbName = (String)params.get("dbname");
		String dbPort = (String)params.get("dbport");
		String userName = (String)params.get("dbusr");
		String password = (String)params.get("dbpwd"); 
		String server = (String)params.get("dbsrv");
		String metadataUrl = (String)params.get("dburl");
		String jndi = (String)params.get("dbjndi");
		Connection connection = null;
		
		// A non-empty JNDI name takes precedence, and every other field in the profile is then
		// ignored.
		if (jndi != null && !jndi.equals("")) 	{
			connection = getJNDIConnection(jndi);
		} 
		else {
			// reuse the hub's own connection when the profile points at the hub database
			if (host != null && host.equals(ConfigFileHelper.getHubDbHost()) &&
					dbName.equals(ConfigFileHelper.getHubDbName()) &&
					dbType.equalsIgnoreCase(ConfigFileHelper.getHubDbType())&&
					dbPort != null && dbPort.equals(ConfigFileHelper.getHubDbPort())&&
					userName.equals(ConfigFileHelper.getHubDbUsername())&&
					password.equals(ConfigFileHelper.getHubDbPassword())) {
					connection = new HubConnectionImpl (DBHelper.getCurrentConnection(), false);
					return connection;
			}
			connection = getConnection(dbType, host, dbName, dbPort, userName, password, server, metadataUrl);
		}
		return connection;
	}	
	/**
	 * Connects to a data source using a given JNDI name.
	 * @param jndi JNDI name of the data source to connect to.
	 * @return connection instance.
	 * @throws SQLException
	 */
	private static Connection getJNDIConnection(String jndi) throws SQLException {
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(jndi);		
			return ds.getConnection();
		}
		catch (SQLException e) {
			log.error("Error creating connection to the database URL.", e);
			throw e;
		}
		catch (Exception e) {
			log.error("Invalid JNDI name.", e);
			throw new SQLException(e.getMessage());
		}
	}
	
	/**
	 * Connects to a given database using a given set of parameters.
	 * 
	 * @param dbType Type of the DB
	 * @param host DB host machine
	 * @param dbName DB name
	 * @param dbPort DB port
	 * @param userName DB user name
	 * @param password DB password
	 * @param server DB server
	 * @param metadataUrl DB metadata URL
	 * @return connection to the DB
	 * @throws SQLException
	 * @throws HubException
	 */
	private static Connection getConnection(String dbType, String host, String dbName, String dbPort, 
			String userName, String password, String server, String metadataUrl) throws SQLException, HubException {
		String 
		prefix = DatabasesInfo.getDatabaseProperty(dbType, "prefix"),
		driverClassName = DatabasesInfo.getDatabaseProperty(dbType, "classname");
		// The colon is only added when a port is given. For example, host "db1", port "1521",
		// dbName "ORCL" gives "<prefix>:@db1:1521:ORCL" for oracle and "<prefix>://db1:1521/ORCL"
		// for the default form.
		String port = dbPort!=null && !"".equals(dbPort) ? ":"+dbPort : "";
		Properties properties = new Properties();

		String url;
		if (dbType.equals("oracle")) {
			url = prefix + ":@" + host + port + ":" + dbName;
			properties.setProperty("SetBigStringTryClob", "true");
		}
		else if (dbType.equals("derby_embedded")) {
			url = prefix + ":" + dbName;
		}
		else if (dbType.equals("mysql")){
			//1. Add encoding
			String encoding = "UTF-8";
			if (encoding.equals("UTF-8")) {
				properties.setProperty("useUnicode","true");
				properties.setProperty("characterEncoding", "utf8");
			}
			//2. Add ZeroDateTimeBehavior and yearIsDateType
			properties.setProperty("zeroDateTimeBehavior", "convertToNull");
			properties.setProperty("yearIsDateType","false");
			url = prefix + "://" + host + port +"/" + dbName;
		}
		else if (dbType.equals("mssql")) {
			// The credentials are also placed in the URL for this type, so the debug log below
			// masks the password in the URL.
			url = prefix + "://" + host + port +";database=" + dbName;
			if( userName != null && userName.length() > 0 )
				url += ";user=" + userName;
			if( password != null && password.length() > 0 )
				url += ";password=" + password;
		}
		else if (dbType.equals("optim")) {
			// uidpwd is at least ":@" (length 2), so it is only prefixed when a user or password
			// is present. For example, user "u" with no password gives
			// "<prefix>://u:@db1:1521;DefTdpName=ORCL".
			String uidpwd = userName != null ? userName : "";
			uidpwd += ':';
			uidpwd += password != null ? password : "";
			uidpwd += '@';
			url = prefix + "://" + (uidpwd.length() > 2 ? uidpwd : "") + host + port +";DefTdpName=" + dbName;
		}
		else if (dbType.equals("ims")) {
			// metadataUrl becomes the last path segment, so a null value appears as the text
			// "null".
			url = prefix + "://" +host + port +"/" + dbName + "/" + metadataUrl;
		}
		else if (dbType.equals("db2")) {
			properties.setProperty( "retrieveMessagesFromServerOnGetMessage", "true" );
			properties.put("deferPrepares","false");
			url = prefix + "://" + host + port + "/" + dbName;
		}
		else {
			url = prefix + "://" + host + port +"/" + dbName;
		}
		// Empty credentials are left out of the properties rather than sent as empty strings.
		if( userName != null && userName.length() > 0 )
			properties.setProperty(DB_USER, userName);
		if( password != null && password.length() > 0 )
			properties.setProperty( DB_PASSWORD, password );      
		properties.setProperty(DB_URL, url);      

		if (debug) log.debug("Loading JDBC driver: " + driverClassName);
		Driver driver = null;
		try {
			// Any failure to load or instantiate the driver, including a class that is not a
			// Driver, is rethrown as HubException.
			driver = (Driver) Class.forName(driverClassName).newInstance();      
		}
		catch (Exception e) {
			log.error("Error instantiating DB driver class: " + driverClassName, e);
			throw new HubException("Error instantiating DB driver class: " + driverClassName, e);
		}

		if (debug) {
			if ( !dbType.equals( "derby_embedded" ))
				log.debug("Create connection to the database URL: " + maskSecret(url, password) + "; userName: " + userName);
			else
				log.debug("Create connection to the Embedded Derby: " + url);
		}  
		Connection result = null;
		try {
			// By the JDBC contract a driver returns null when the URL is not in its format, which
			// the null check below reports.
			result = driver.connect(url, properties);
		}
		catch (SQLException e) {
			log.error("Error creating connection to the database URL.", e);
			throw e;
		}
		catch (Exception e) {
			log.error("JDBC driver exception : " + e.getMessage());
			// 08001 is the standard SQLState for a client unable to establish a connection. Only
			// the message is logged, so the original cause is not chained.
			throw new SQLException("JDBC driver exception", "08001");
		}
		if (result == null)  {
			throw new HubException("Error creating connection to the database. Driver returned null connection");
		}
		// verify the connection by creating a test statement
		try {    	
			Statement statement = result.createStatement();
			if(statement != null) {
				try {
					statement.close();
				} 
				catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			log.error("Error creating test statement.", e);     
			close(result);
			throw e;
		}

		if (debug) log.debug("Create connection succeed.");

		return result;      
	}

	/**
	 * Returns a copy of the given connection profile with the password hidden, for logging.
	 */
	private static Map<String, String> maskPassword(Map<String, String> params) {
		// Without a password entry the same map is returned. Otherwise a copy is masked, so the
		// caller's map keeps the real password.
		if (params == null || !params.containsKey("dbpwd")) return params;
		Map<String, String> masked = new HashMap<String, String>(params);
		masked.put("dbpwd", "****");
		return masked;
	}

	/**
	 * Returns the given text with every occurrence of the secret hidden, for logging.
	 */
	private static String maskSecret(String text, String secret) {
		// An empty secret returns the text unchanged; replacing "" would insert the mask between
		// every character.
		if (text == null || secret == null || secret.length() == 0) return text;
		return text.replace(secret, "****");
	}
	/**
	 * Closes a given resultset instance.
	 * @param rs ResultSet to close.
	 */
	public static void close (ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} 
			catch (SQLException e) {
				if (debug) log.debug("SQLException :: Error in closing the resultset ::: " + e.getLocalizedMessage());
			}
			catch (Exception ex) {
				if (debug) log.debug("Exception :: Error in closing the resultset ::: " + ex.getLocalizedMessage());
			}
			catch (Throwable th) {
				if (debug) log.debug("Throwable :: Error in closing the resultset ::: " + th.getLocalizedMessage());
			}
		}
	}  
	/**
	 * Closes the given statement instance.
	 * @param st Statement to close
	 */
	public static void close (Statement st) {
		if (st != null) {
			try {
				st.close();
				st = null;
			} 
			catch (SQLException e) {
			}
		}
	}

	/**
	 * Closes the given connection instance.
	 * @param con Connection to close
	 */
	public static void close (Connection con) {
		if (con != null) {
			try {
				con.close();
				con = null;
			} 
			catch (SQLException e) {
			}
		}
	}
	/**
	 * Closes the given callable statement instance.
	 * @param cs Callable statement to close
	 */
	public static void close (CallableStatement cs) {
		if (cs != null) {
			try {
				cs.close();
				cs = null;
			}
			catch (Exception ex) {			
			}
		}
	}
	/**
	 * Returns the connection profile for the given alias and current DSR id.
	 * @param alias
	 * @return connection profile
	 * @throws HubException
	 */
	public Map<String, String> getDBConnectionProfileByAlias (String alias) throws HubException {
		if (useTmpTables) {
			TmpDBConnsTable table = new TmpDBConnsTable();
			return table.getDBConnectionByAlias(objectid, alias, ObjectHelper.getEditorKeyForTmpTables());	
		}
		else {
			DBConnsTable table = new DBConnsTable();
			return table.getDBConnectionByAlias(objectid, alias);
		}
	}
	/**
	 * Creates a connection instance with the data source information identified
	 * by the given alias.
	 * @param alias the alias for the DB connection
	 * @return connection instance
	 * @throws HubException
	 */
	public Connection getDBConnectionByAlias (String alias) throws HubException {
		try {
			// SQLException from connecting is wrapped in HubException. The profile lookup's own
			// HubException passes through unchanged.
			return connect(getDBConnectionProfileByAlias(alias));
		}
		catch (SQLException e) {
			throw new HubException ("Error creation connection", e);
		}
	}
	/**
	 * Set by the constructors and passed as the object key to every table call;
	 * getAvailableConnectionsForUser requires it to be non-null.
	 */
	private String objectid = null;
	private String objectcreator = null;
	/**
	 * Returns the list of DB connections available for use with the current DSR and identifiable by
	 * the use identified by the given userid and the DSR user.
	 * @param userid DB conneciton owner
	 * @return list of connections
	 * @throws HubException
	 */
	public List<Map<String, String>> getAvailableConnectionsForUser(String userid) throws HubException {
		List<Map<String, String>> available = new ArrayList<Map<String, String>>();
		Map<String, Map<String, String>> unique = new HashMap<String, Map<String, String>>();

		DBConnsTable table = new DBConnsTable();
		List<Map<String, String>> conns = table.getDBConnections(userid);
		// The object's own connections are added only when the current login is not the object's
		// creator. The list returned by getDBConnections is modified and then cleared.
		if (!UserManager.getUserLogin().equals(objectcreator)) {
			conns.addAll(table.getConnectionsForObject( objectid ));
		}

		// keep one connection per name, preferring the one bound to another object
		for (Map<String, String> conn:conns) {
			String key = conn.get("name");
			if (!unique.containsKey(key))	{
				available.add(conn);
				unique.put(key, conn);
			}
			else {
				Map<String, String> tstConn = unique.get(key);
				if (!objectid.equals(tstConn.get("objectid"))) {
					unique.put(key, conn);
					available.remove(tstConn);
					available.add(conn);
				}
			}
		}

		conns.clear(); conns = null;
		unique.clear(); unique = null;
		return available;		
	}
	/**
	 * Adds a new DB connection
	 * @param dbType DB type
	 * @param userid DB owner
	 * @param dbName DB name
	 * @param dbHost DB host
	 * @param dbPort DB port
	 * @param dbUser DB user name
	 * @param dbPassword DB user password
	 * @param dbServer DB server
	 * @param dbUrl DB url
	 * @param dbJndi DB JNDI name
	 * @param connName connection name
	 * @param alias DB connection alias
	 * @return connection id
	 * @throws HubException
	 */
	public String addDBConnection(String dbType, String userid, String dbName, String dbHost, String dbPort, 
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName, String alias) throws HubException {
		// Unlike createConnection, a HubException from the table is thrown to the caller rather
		// than turned into null.
		if (useTmpTables) {
			TmpDBConnsTable table = new TmpDBConnsTable();
			return table.addDBConnection(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer, dbUrl, dbJndi, connName, alias, objectid, ObjectHelper.getEditorKeyForTmpTables());
		}
		else {
			DBConnsTable table = new DBConnsTable();
			return table.addDBConnection(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer, dbUrl, dbJndi, connName, alias, objectid);
		}
	}
}
