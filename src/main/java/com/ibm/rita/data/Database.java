/*
 * Gives the rest of the program static access to one shared JDBC connection, plus two bounded
 * queues held in public fields. Loading the class creates both queues with room for 1000 entries
 * each and starts a Record and an ActivityLog thread. pushRecord and pushLog add to the queues,
 * and the public _thread* flags carry the thread state. getConnection opens the connection lazily,
 * or reopens it, according to Config.env, first aligning Config.dbtype with the hub data source.
 * Every query and update method goes through it, and most methods are static synchronized, so
 * calls from different threads use the connection one at a time.
 */
package com.ibm.rita.data;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.rita.models.ModelFactory;
import com.ibm.rita.models.objects.DepreciatedLog;
import com.ibm.rita.models.standard.Install;
import com.ibm.rita.threads.ActivityLog;
import com.ibm.rita.threads.Record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Database {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.rita.data\n(C) Copyright Example Corp. 2007. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * The single connection shared by every caller. It is null until first use and after
	 * resetConnection or a successful closeConnection; either state makes getConnection open a new
	 * one.
	 */
	private static Connection _conn = null;
    /**
     * killThread, startupThread and shutdown write _threadStatus. _threadAlive and
     * _threadErrorStatus are only read here, through threadStatus and threadErrorStatus.
     * _installStatus holds the result of the last install init.
     */
    public static boolean _threadStatus = true,
    							_threadAlive = false,
    							_threadErrorStatus = false,
    							_installStatus = true;
    public static BlockingQueue<String> _queue = null;
    public static BlockingQueue<DepreciatedLog> _depreciatedlog = null;
    
	private static final Log log = LogFactory.getLog(Database.class);
	private static ModelFactory modelFactory = new ModelFactory();

    static{
        // Created before the threads start so that pushRecord and pushLog find a queue.
        // ArrayBlockingQueue.add throws IllegalStateException once 1000 entries are waiting; it
        // does not wait for space.
        _queue = new ArrayBlockingQueue<String>(1000);
        _depreciatedlog = new ArrayBlockingQueue<DepreciatedLog>(1000);

        /**
         * Start the record and activity log threads
         */
        new Record().start();
        new ActivityLog().start();
    }

    /**
     * The cache is cleared and dbtype is aligned with the hub before install.init runs, so the
     * install step sees the settled database type.
     */
    public synchronized static void init() {
		Cache.clearCache();

		Install install = modelFactory.getInstallModel();

		updateDBFromMH();

		_installStatus = install.init();
	}

    /**
     * Installs with new admin credentials and vendor key: they are set in Config (not yet
     * written to the file) before init runs.
     */
    public synchronized static void init(String user, String pw, String key) {
    	// Credentials and key are placed in Config before init so the install step finds them;
    	// they reach the file only when a later Config write runs.
    	Config.setNewAdminInfo(user, pw);
    	Config.setKey(key);
    	init();
    }

    /**
     * For mashuphub, matches dbtype to the hub data source; any driver other than MYSQL or IDS
     * counts as db2.
     */
    public synchronized static void updateDBFromMH() {
		// Other environments leave dbtype alone. Example: a driver named anything other than MYSQL
		// or IDS while dbtype is "mysql" makes updateDB rewrite the file with "db2".
		if(Config.env.equals("mashuphub")) {
			DataSrc ds = DataSrcFactory.getDataSource();
			String driver = ds.getDBType();
			if(driver.equals("MYSQL")) {
				if(!Config.dbtype.equals("mysql"))
					Config.updateDB("mysql");
			}else if(driver.equals("IDS")) {
				if(!Config.dbtype.equals("ids"))
					Config.updateDB("ids");
			}else {
				if(!Config.dbtype.equals("db2"))
					Config.updateDB("db2");
			}
		}
    }

    /**
     * Reuses the connection while it is open. Otherwise it picks a source by Config.env: the hub
     * data source after syncing dbtype, a JNDI name under java:comp/env for tomcat, or
     * Config.ctxlookup for wasce and was. Every failure is logged and swallowed, so callers can
     * get null, or the previous closed connection, back.
     */
    private synchronized static Connection getConnection() {
		try{
	     	if(_conn == null || _conn.isClosed()) {
     			log.debug("Attempting to establish db connection");

     			if(Config.env.equals("mashuphub")) {
     				DataSrc ds = DataSrcFactory.getDataSource();

					String driver = ds.getDBType();
					if(driver.equals("MYSQL")) {
						if(!Config.dbtype.equals("mysql"))
							Config.updateDB("mysql");
					}else if(driver.equals("IDS")) {
						if(!Config.dbtype.equals("ids"))
							Config.updateDB("ids");
					}else {
						if(!Config.dbtype.equals("db2"))
							Config.updateDB("db2");
					}

     				_conn = ds.getConnection();
     			}else {
	     			// In the test environment nothing is opened here, so _conn keeps its previous
	     			// value.
	     			if(Config.env.equals("test")) {
		     			log.debug("Using temp connection driver");

	     			}else {
			     		DataSource ds = null;
			     		if(Config.env.equals("tomcat")) {
			                Context initContext  = new InitialContext();
			                Context envContext  = (Context)initContext.lookup("java:comp/env/");
			                ds = (DataSource)envContext.lookup(Config.dbname);
			     		}else if(Config.env.equals("wasce") || Config.env.equals("was")) {
			                 InitialContext ctx = new InitialContext();
			                 ds = (DataSource)ctx.lookup(Config.ctxlookup);
			     		}
			     		_conn = ds.getConnection();
	     			}
	     		}
     			try {
     				// A throwaway statement checks the new connection before use; a failure here
     				// is only logged.
     				Statement statement = _conn.createStatement();
    	     		statement.close();
    	     		log.debug("Database connection successful");
    	     		if(Config.env.equals("mashuphub")) {
       					/**
       					 * Set the database schema unless the database is IDS or MySQL
       					 */
       					try{
       						// SET SCHEMA affects only this connection's session, so it is repeated
       						// for each new connection. It is skipped for ids and mysql, and when
       						// the hub schema is empty.
       						if(!Config.dbtype.equals("ids") &&
       								!Config.dbtype.equals("mysql") &&
       								!"".equals(ConfigFileHelper.getHubDbSchema())) {
       							log.debug("Setting db schema for tracking system connections: " + ConfigFileHelper.getHubDbSchema());
       							Statement s = _conn.createStatement();
       							try {
       								s.execute("SET SCHEMA " + ConfigFileHelper.getHubDbSchema());
       							} finally {
       								s.close();
       							}
       						}
       					}catch(SQLException e) {
       						log.error("Failed to set db schema for MashupHub");
       					}
     				}
        	     }catch(Exception e) {
        	 	 			log.error("Connection error: " + e);
        	     }
    	}
	       	}catch(Exception e) {
	     		log.fatal("Failed to create connection" + e);
	     	}
     	return _conn;
    }

    public synchronized static void resetConnection() {
    	_conn = null;
    }

    /**
     * On an SQLException it tries once more with a new statement from getConnection, which reopens
     * the connection only if the old one reports closed. It returns null when the retry also
     * fails. The statement is not closed here, so the caller's ResultSet stays readable.
     */
    public synchronized static ResultSet query(String query) {
    	log.debug("Execute query: " + query);
    	ResultSet rs = null;

		try{
		    Statement s = getConnection().createStatement ();
		    try {
		        rs = s.executeQuery (query);
		    }catch (SQLException e1){
		        DBHelper.closeStatement(s);
		        throw e1;
		    }
		}catch (SQLException e){
		    e.printStackTrace();
		    log.error("Failed executing query");
			log.error("Attempting a secondary db connection");
			Statement s = null;
			try {
			    s = getConnection().createStatement ();
			    rs = s.executeQuery (query);
			}catch (Exception e3){
			    DBHelper.closeStatement(s);
			    e3.printStackTrace();
			    log.fatal("Renewing DB connection failed... Query: " + query);
			    return null;
			}
		}
		return rs;
	}

    
    /**
     * Follows the same retry path as query(String), with setMaxRows capping the rows. Under JDBC,
     * a limit of 0 means no cap.
     */
    public synchronized static ResultSet query(String query, int limit) {
    	log.debug("Execute query: " + query);
    	ResultSet rs = null;

		try{
		    Statement s = getConnection().createStatement ();
		    try {
		        s.setMaxRows(limit);
		        rs = s.executeQuery (query);
		    }catch (SQLException e1){
		        DBHelper.closeStatement(s);
		        throw e1;
		    }
		}catch (SQLException e){
		    e.printStackTrace();
		    log.error("Failed executing query" + e);
			log.error("Attempting a secondary db connection" + e);
			Statement s = null;
			try {
			    s = getConnection().createStatement ();
			    s.setMaxRows(limit);
			    rs = s.executeQuery (query);
			}catch (Exception e3){
			    DBHelper.closeStatement(s);
			    e3.printStackTrace();
			    log.fatal("Renewing DB connection failed... uncorrectable db problem.  /me dies" + e);
			    return null;
			}
		}
		return rs;
	}
    
    /**
     * Execute a query on the given connection instead of the shared one
     */
    public synchronized static ResultSet queryTempConnection(Connection con, String query) {
    	log.debug("Execute query: " + query);
    	ResultSet rs = null;

		try{
		    Statement s = con.createStatement ();
		    try {
		        rs = s.executeQuery (query);
		    }catch (SQLException e1){
		        DBHelper.closeStatement(s);
		        throw e1;
		    }
		}catch (SQLException e){
		    e.printStackTrace();
		    log.error("Failed executing query");
			log.error("Attempting a secondary db connection");
			Statement s = null;
			try {
			    s = con.createStatement ();
			    rs = s.executeQuery (query);
			}catch (Exception e3){
			    DBHelper.closeStatement(s);
			    e3.printStackTrace();
			    e3.printStackTrace();
			    log.fatal("Renewing DB connection failed... Query: " + query);
			    return null;
			}
		}
		return rs;
	}
    

    /**
     * SQLState 42Y55 returns -1 at once with no retry; any other SQLException gets one retry on
     * getConnection. The result is the affected row count, or -1 when the retry fails.
     */
    public synchronized static int update(String query) {
    	log.debug("Execute update: " + query);
    	int rs = 0;

     	try {
		    Statement s = getConnection().createStatement ();
		    try {
		        rs = s.executeUpdate (query);
		    } finally {
		        DBHelper.closeStatement(s);
		    }
		}catch(SQLException e) {
			if("42Y55".equals(e.getSQLState())) {
				return -1;
			}else{
				e.printStackTrace();
			    log.error("Failed executing update");
			    log.error("Attempting a secondary db connection");
			    Statement s = null;
			    try{
					s = getConnection().createStatement ();
			    	rs = s.executeUpdate (query);
			    }catch(Exception e3) {
			    	e3.printStackTrace();
			    	log.fatal("Renewing DB connection failed... Query: " + query);
			    	return -1;
			    }finally {
			    	DBHelper.closeStatement(s);
			    }
			}
		}

		return rs;
	}

    /**
     * Runs a query with its values bound as parameters. Rows come back as maps from the lower-case
     * column name to the value as a string; null when the query fails.
     */
    public synchronized static List<Map<String, String>> query(String query, Object... params) {
    	log.debug("Execute query: " + query);
    	try {
    		PreparedStatement ps = getConnection().prepareStatement(query);
    		try {
    			// Values bind in order from JDBC index 1, so params must match the placeholders
    			// one to one.
    			for(int i=0;i<params.length;i++)
    				ps.setObject(i+1, params[i]);
    			ResultSet rs = ps.executeQuery();
    			ResultSetMetaData md = rs.getMetaData();
    			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    			while(rs.next()) {
    				Map<String, String> row = new LinkedHashMap<String, String>();
    				// Column labels are lower-cased so callers use one key whatever case the
    				// driver reports; for example, label USER_ID becomes key user_id. getString
    				// returns every value as text.
    				for(int i=1;i<=md.getColumnCount();i++)
    					row.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
    				rows.add(row);
    			}
    			return rows;
    		} finally {
    			// Closing the statement also closes its ResultSet, which is safe because all rows
    			// have already been copied into maps.
    			ps.close();
    		}
    	}catch(Exception e) {
    		log.error("Failed executing query: " + query, e);
    		return null;
    	}
    }

    /**
     * Runs an update with its values bound as parameters; a null value is bound as a null
     * VARCHAR. Returns the affected row count, or -1 when it fails.
     */
    public synchronized static int update(String query, Object... params) {
    	log.debug("Execute update: " + query);
    	try {
    		PreparedStatement ps = getConnection().prepareStatement(query);
    		try {
    			for(int i=0;i<params.length;i++) {
    				// setObject with null gives the driver no SQL type, so setNull with VARCHAR
    				// supplies one.
    				if(params[i] == null)
    					ps.setNull(i+1, java.sql.Types.VARCHAR);
    				else
    					ps.setObject(i+1, params[i]);
    			}
    			return ps.executeUpdate();
    		} finally {
    			ps.close();
    		}
    	}catch(Exception e) {
    		log.error("Failed executing update: " + query, e);
    		return -1;
    	}
    }

    /**
     * True when the table can be read on the shared connection.
     */
    public synchronized static boolean tableExists(String table) {
    	try {
    		Statement s = getConnection().createStatement();
    		try {
    			// WHERE 1=0 returns no rows, so only the table's presence and readability are
    			// tested. Any exception, including one from a missing connection, gives false.
    			s.executeQuery("SELECT * FROM " + table + " WHERE 1=0").close();
    			return true;
    		} finally {
    			s.close();
    		}
    	}catch(Exception e) {
    		return false;
    	}
    }

    /**
     * _conn is set to null only after a successful close. Any other error, such as isClosed
     * throwing, is ignored and leaves the field as it was.
     */
    public synchronized static void closeConnection() {
    	try{
    		if(_conn != null && !_conn.isClosed()) {
	    		try{
	    			log.debug("Attempting to close the connection");
	    			_conn.close();
	    			_conn = null;
	    		}catch(SQLException e) {
	    			log.error("Failed closing db connection" + e);
	    		}
    		}
    	}catch(Exception e) {}
    }


	/**
	 * Reports only whether the field is null; a connection that has been closed but is still
	 * referenced counts as open.
	 */
	public synchronized static boolean isClosed() {
        return _conn == null;
    }



    /**
     * Recreates the queue if it is null. add throws IllegalStateException when 1000 entries are
     * already waiting.
     */
    public static synchronized void pushRecord(String query) {
    	log.debug("pushing: " + query);
    	if(_queue == null)
    		_queue = new ArrayBlockingQueue<String>(1000);
    	_queue.add(query);
    }

    public static synchronized void pushLog(DepreciatedLog dl) {
    	log.debug("pushing depreciated log");
    	if(_depreciatedlog == null)
    		_depreciatedlog = new ArrayBlockingQueue<DepreciatedLog>(1000);
    	_depreciatedlog.add(dl);
    }

    /**
     * With the "modified" structure every service shares one table. Otherwise sid is appended and
     * the name is quoted for the database, with quote characters inside doubled so they stay part
     * of the name. Example: sid 42 gives "mmms_offeringtable_42" in double quotes for db2, and in
     * backticks for any other type.
     */
    public static synchronized String buildServiceTableName(String sid) {
    	if("modified".equals(Config.structure)) {
    		return "mmms_offering_data";
    	}

    	String table = "mmms_offeringtable_" + sid;
    	if("db2".equals(Config.dbtype)) {
    		/**
    		 * DB2 quotes identifiers with double quotes
    		 */
    		sid = "\"" + table.replace("\"", "\"\"") + "\"";	
    	}else{
    		sid = "`" + table.replace("`", "``") + "`";
    	}
    	return sid;
    }
    
    /**
     * Only mysql quotes column names. Example: name becomes `name`, and an embedded backtick is
     * doubled; other types return the name unchanged.
     */
    public static synchronized String buildServiceColumnNames(String col) {
    	if("mysql".equals(Config.dbtype)) {
			col = "`" + col.replace("`", "``") + "`";
		}
    	return col;
    }

    public static synchronized void killThread() {
    	_threadStatus = false;
    }
    /**
     * Clears _threadStatus when a thread reports alive, sets it true again and starts a new Record
     * thread.
     */
    public static synchronized void startupThread() {
    	if(_threadAlive)
    		_threadStatus = false;
    	for(int i=0;i<1000;i++);
			_threadStatus = true;
    	new Record().start();
    }

    public synchronized static boolean isInstalledSuccessfully() {
        return _installStatus;
    }

    public synchronized static boolean threadErrorStatus() {
    	return _threadErrorStatus;
    }

    public synchronized static boolean threadStatus() {
    	return _threadAlive;
    }

    /**
     * Drains pending records into one newline-separated string, then replaces the queue with an
     * empty one. Example: queued queries q1 and q2 give "q1\nq2\n".
     */
    public static synchronized String flushQueue() {
    	String s = "";
    	while(_queue != null && _queue.peek() != null) {
		    try{
		    	s += _queue.take() + "\n";
		    }catch(Exception e){}
	    }

	    _queue = new ArrayBlockingQueue<String>(1000);
	    return s;
    }
    
    
    public static synchronized String getDBType() {
    	return Config.dbtype;
    }
    
    /**
     * Clears _threadStatus first, then closes the shared connection.
     */
    public static synchronized void shutdown() {
    	log.debug("MMMS shutting down record threads");
    	_threadStatus = false;
	    closeConnection();
    }



}
