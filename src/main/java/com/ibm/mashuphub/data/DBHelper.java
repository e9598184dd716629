package com.ibm.mashuphub.data;

import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.CommentsTable;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.model.table.DBConnsTable;
import com.ibm.mashuphub.model.table.EventsTable;
import com.ibm.mashuphub.model.table.FavoritesTable;
import com.ibm.mashuphub.model.table.GroupsTable;
import com.ibm.mashuphub.model.table.HubTable;
import com.ibm.mashuphub.model.table.KeywordsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.RatingsTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.SessionsTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TmpConnectionsUseTable;
import com.ibm.mashuphub.model.table.TmpObjectTable;
import com.ibm.mashuphub.model.table.TmpParametersTable;
import com.ibm.mashuphub.model.table.TmpPlugindataTable;
import com.ibm.mashuphub.model.table.TmpRcTable;
import com.ibm.mashuphub.model.table.TmpResourcesTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.model.table.TrackingExternalTable;
import com.ibm.mashuphub.model.table.TrackingLocalTable;
import com.ibm.mashuphub.model.table.UrlinfoTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.rita.data.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database helper class with static methods for running SQL against the hub
 * database.
 * <p>
 * Nearly all of the methods come in two flavors, one with an explicit
 * Connection object parameter for methods that participate in larger database
 * transactions, and one where the connection is managed by the method itself.
 * The latter form is more common.
 * <p>
 * The non-prepared statement versions (that process SQL strings) are deprecated
 * in favor of the prepared-statement versions.
 */
public class DBHelper {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * maximum number of rows to be retrieved for presentation on the admin
     * page.
     */
    public static final int MAX_ROWS_PER_QUERY = 0;

    /** switch on to use MySQL instead of Derby */
    private static boolean isMysql = false;

    /** switch on to use Derby */
    private static boolean isDerby = false;

    /** switch on to use DB2 instead of Derby */
    private static boolean isDB2 = false;

    /** switch on to use IDS instead of DB2 or Derby */
    private static boolean isIDS = false;

    /**
     * switch to check within one session whether there is a need to bootstrap
     * db.
     */
    private static boolean isInitialized = false;

    /**
     * Hashtable for holding exception messages that have been presented in the
     * current session, used to suppress multiple presentations of the same
     * error messages in the log
     */
    private static Hashtable<String, String> exceptions = new Hashtable<String, String>();

    /** Last error message */
    public static String lastError = null;

    /** number of errors caught since the class was loaded */
    private static int errorCount = 0;

    private static final Log log = LogFactory.getLog(DBHelper.class);

    /**
     * Read once when the class is loaded. Changing the log level at runtime does not affect the
     * guards that use this flag.
     */
    private static boolean isDebug = log.isDebugEnabled();

    /**
     * @return
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * @param isInitialized
     */
    public static void setInitialized(boolean isInitialized) {
        DBHelper.isInitialized = isInitialized;
        if (isDebug)
            log.debug("setInitialized : " + isInitialized);
    }

    /**
     * Creates the connection to the database via jdbc connection
     * 
     * @return connection created from jdbc over to database
     */
    protected static Connection createConnection() {
        // Inside a transaction (or while a connection is bound to this thread) every statement
        // runs on the bound connection; closeConnection leaves it open.
        Connection bound = boundConnection();
        if (bound != null)
            return new HubConnectionImpl(bound, false);
        return createNewConnection();
    }

    /**
     * Opens a new connection from the hub data source.
     */
    private static Connection createNewConnection() {
        Connection conn = null;
        DataSrc hubdb = null;
        // Nothing here handles a null data source or a failure in getConnection; such an exception
        // leaves this method and reaches the caller's catch.
        hubdb = DataSrcFactory.getDataSource();

        conn = hubdb.getConnection();
        // The database flags are copied, and lastError is cleared, only when a connection came
        // back. lastError is process-wide, so any successful connection erases an earlier error
        // message.
        if (conn != null) {
            isMysql = hubdb.isMysql;
            isDerby = hubdb.isDerby;
            isDB2 = hubdb.isDB2;
            isIDS = hubdb.isIDS;
            lastError = null;
        }

        if (conn == null)
            return null;

        // create a statement to detect a connection that is no longer usable
        try {
            Statement statement = conn.createStatement();
            statement.close();
        } catch (Exception e) {
            // the exception should have been handled by getConnection ()
            // if not, we got a closed connection, a single retry attempt should
            // result in a valid connection
            if (e.getLocalizedMessage() == null) {
                if (isDebug)
                    log.debug("Last ditch attempt to create connection");
                try {
                    Statement statement = conn.createStatement();
                    statement.close();
                } catch (SQLException ex) {
                    printError("Unable to create connection: " + ex.getMessage());
                }
            }
        }

        return conn;
    }

    // ///////////////////////////////////////////////////////////////////////
    // ////// The connection bound to the current thread, and transactions on it

    /** connection bound to the current thread */
    private static final ThreadLocal<Connection> currentConnection = new ThreadLocal<Connection>();

    /**
     * Returns the connection bound to the current thread, opening and binding one if there is
     * none. It stays bound until closeCurrentConnection.
     */
    public static Connection getCurrentConnection() {
        Connection conn = boundConnection();
        if (conn == null) {
            conn = createNewConnection();
            if (conn != null)
                currentConnection.set(conn);
        }
        return conn;
    }

    /**
     * @return the connection bound to the current thread, or null
     */
    public static Connection getCurrentConnectionAsIs() {
        return boundConnection();
    }

    /**
     * The connection bound to the current thread; one closed since (the database was closed or
     * shut down) is unbound.
     */
    private static Connection boundConnection() {
        Connection conn = currentConnection.get();
        try {
            if (conn != null && conn.isClosed())
                conn = null;
        } catch (SQLException sqle) {
            conn = null;
        }
        if (conn == null)
            currentConnection.remove();
        return conn;
    }

    /**
     * Closes the connection bound to the current thread (rolling back what was not committed)
     * and unbinds it.
     */
    public static void closeCurrentConnection() {
        Connection conn = currentConnection.get();
        currentConnection.remove();
        if (conn == null)
            return;
        try {
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
        closeConnection(conn);
    }

    /**
     * Starts a transaction on the connection bound to the current thread: the statements that
     * follow are committed by endTransaction or undone by rollbackTransaction.
     */
    public static void beginTransaction() {
        Connection conn = getCurrentConnection();
        if (conn == null)
            return;
        try {
            conn.setAutoCommit(false);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
    }

    /**
     * Commits the transaction of the current thread.
     */
    public static void endTransaction() {
        finishTransaction(true);
    }

    /**
     * Undoes the transaction of the current thread. Does nothing outside a transaction.
     */
    public static void rollbackTransaction() {
        finishTransaction(false);
    }

    private static void finishTransaction(boolean commit) {
        Connection conn = currentConnection.get();
        if (conn == null)
            return;
        try {
            if (!conn.getAutoCommit()) {
                if (commit)
                    conn.commit();
                else
                    conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        }
    }

    /**
     * @return true when no connection to the hub database can be made
     */
    public static boolean isDBDown() {
        if (currentConnection.get() != null)
            return false;
        Connection conn = null;
        try {
            conn = createNewConnection();
            return conn == null;
        } catch (Exception e) {
            return true;
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Accepts null. The connection is closed without a commit or rollback here. SQL errors are
     * logged through the exception chain and never thrown.
     */
    public static void closeConnection(Connection conn) {
        if (conn == null)
            return;
        try {
            conn.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            log.error(e);
        }
    }

    public static void closeStatement(Statement stmt) {
        if (stmt == null)
            return;
        try {
            stmt.close();
        } catch (SQLException sqle) {
            log.error(sqle);
        }
    }

    public static void closeResultSet(ResultSet rs) {
        if (rs == null)
            return;
        try {
            rs.close();
        } catch (SQLException sqle) {
            log.error(sqle);
        }
    }

    private static void handleException(Exception e) {
        // Exceptions without message text are logged only at debug level and change neither
        // lastError nor errorCount.
        if (e.getLocalizedMessage() == null) {
            if (isDebug)
                log.debug("null message");
            return;
        } else {
            log.error("Exception: " + e.getLocalizedMessage(), e);
            // The first occurrence of a message goes through printError (counted, logged once,
            // kept as lastError); repeats only refresh lastError.
            if (!exceptions.containsKey(e.getLocalizedMessage()))
                printError(e.getLocalizedMessage());
            else
                lastError = e.getLocalizedMessage();
        }
    }

    public static void handleSQLException(SQLException sqle) {
        // Walks the whole chain of SQL exceptions and logs state and error code for each. It does
        // not touch lastError, errorCount or the duplicate table, so SQL failures never show up in
        // lastError.
        do {
            log.error(sqle + ", SQLState = " + sqle.getSQLState() + ", ErrorCode = " + sqle.getErrorCode());
            sqle = sqle.getNextException();
        } while (sqle != null);
    }

    /**
     * Logs an error message for jdbc errors, counts the errors and keeps the
     * message as the last error.
     * 
     * @param msg
     *            The text to be printed
     */
    private static void printError(String msg) {
        // The post-increment numbers the first error 0, the second 1, and so on.
        log.error("Error number " + errorCount++ + " caught at " + (new Date()).toString());
        printErrorMsg(msg);
        lastError = msg;
    }

    /**
     * Prints message to error logs from jdbc connection and statement processes
     * 
     * @param msg
     *            text to print
     */
    private static void printErrorMsg(String msg) {
        // Each distinct message is logged once. Nothing in this class removes entries, so the
        // table keeps every distinct message until the class is unloaded.
        if (!exceptions.containsKey(msg)) {
            log.error(msg);
            exceptions.put(msg, "");
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // ////// Methods for executing SQL (preferred)

    /**
     * Executes an SQL statement with no result
     * 
     * @param sql
     *            String of SQL statement
     */
    public static void execute(String sql) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = createConnection();
            statement = connection.createStatement();
            if (isDebug)
                log.debug("execute / SQL: " + sql);
            // Failures are logged but not thrown, so the caller cannot tell whether the statement
            // succeeded. The finally block still closes the statement and connection after the
            // return in a catch.
            statement.executeUpdate(sql);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            return;
        } catch (Exception e) {
            handleException(e);
            return;
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
    }

    /**
     * Executes an SQL statement in a prepared statement with no result
     * 
     * @param sql
     *            Input sql string that has a parameterized string to be
     *            converted into binary and string
     */
    public static void execute(SQL sql) {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = createConnection();
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("execute / SQL: " + sql);
            // Failures are logged but not thrown. A null or empty SQL object leads to a null
            // statement, and the failure is handled in the generic catch.
            statement.execute();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            return;
        } catch (Exception e) {
            handleException(e);
            return;
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
    }

    /**
     * Executes an SQL statement, returning the number of rows updated
     * 
     * @param sql
     *            String of SQL statement
     * @return integer representing count of number of affected tables
     * 
     * @deprecated Use SQL object and ...executeUpdate(SQL) method instead
     */
    @Deprecated
    public static int executeUpdate(String sql) throws HubException {
        int updatedCount = 0;
        Connection connection = null;
        Statement statement = null;
        try {
            connection = createConnection();
            statement = connection.createStatement();
            if (isDebug)
                log.debug("executeUpdate / SQL: " + sql);
            updatedCount = statement.executeUpdate(sql);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            // Both failure kinds are logged and then rethrown wrapped in HubException code 21; the
            // finally block still closes the statement and connection.
            throw new HubException(21, sqle);
        } catch (Exception e) {
            handleException(e);
            throw new HubException(21, e);
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
        return updatedCount;
    }

    /**
     * Executes an SQL statement, returning the number of rows updated
     * 
     * @param sql
     *            String of SQL statement
     * @return integer representing count of number of affected tables
     */
    public static int executeUpdate(SQL sql) throws HubException {
        int updatedCount = 0;
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = createConnection();
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeUpdate / SQL: " + sql);
            updatedCount = statement.executeUpdate();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            throw new HubException(21, sqle);
        } catch (Exception e) {
            handleException(e);
            throw new HubException(21, e);
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
        return updatedCount;
    }

    /**
     * Executes an SQL statement, returning the number of rows updated for using
     * this for inserts.
     * 
     * @param sql
     *            String of SQL statement
     * @return integer representing count of number of affected tables
     * 
     * @deprecated use SQL object and ...executeUpdate(SQL, Connection) version
     *             instead/
     */
    @Deprecated
    public static int executeUpdate(String sql, Connection connection) {
        // Returns 0 on failure, which cannot be told apart from zero rows updated. The caller's
        // connection is neither closed nor committed here.
        int updatedCount = 0;
        Statement statement = null;
        try {
            statement = connection.createStatement();
            if (isDebug)
                log.debug("executeUpdate / SQL: " + sql);
            updatedCount = statement.executeUpdate(sql);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeStatement(statement);
        }
        return updatedCount;
    }

    /**
     * Executes an SQL statement, returning the number of rows updated for using
     * this for inserts (depending on the connection passed along).
     * 
     * @param sql
     *            SQL object that may optionally have parameters, in which case
     *            the statement is prepared
     * @return int of the number of affected tables from insertion statement
     */
    public static int executeUpdate(SQL sql, Connection connection) {
        int updatedCount = 0;
        PreparedStatement statement = null;
        try {
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeUpdate / SQL: " + sql);
            updatedCount = statement.executeUpdate();
            // Closing an already closed Statement has no effect in JDBC, so the second close in
            // finally does no harm.
            statement.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeStatement(statement);
        }
        return updatedCount;
    }

    /**
     * Executes a SQL update statement on the given open connection.
     * 
     * @param sql
     *            SQL object with optional parameters
     * @param conn
     *            Connection to execute the statement on
     * @return integer of the number of affected tables from insertion statement
     * @exception HubException
     *                for errors in sql statement
     */
    public static int executeUpdatePS(SQL sql, Connection conn) throws HubException {
        // Unlike executeUpdate(SQL, Connection), this overload rethrows failures as HubException
        // 21 and leaves the caller's connection open.
        int updatedCount = 0;
        PreparedStatement pstmt = null;
        try {
            pstmt = createPreparedStatement(conn, sql);
            if (isDebug)
                log.debug("executeUpdatePS / SQL: " + sql);
            updatedCount = pstmt.executeUpdate();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            throw new HubException(21, sqle);
        } catch (Exception e) {
            handleException(e);
            throw new HubException(21, e);
        } finally {
            closeStatement(pstmt);
        }
        return updatedCount;
    }

    // ///////////////////////////////////////////////////////////////////////
    // ////// Methods for querying the database and returning results

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key: <br>
     * rows
     * 
     * @param sql
     *            String of SQL statement
     * @param connection
     *            Connection created to implement queries within
     * @return ArrayList where each element (map) is a row from the query where the
     *         key is passed by rsmd.getColumName
     * 
     * @deprecated Use the same method with a SQL object instead
     */
    @Deprecated
    public static List<Map<String, String>> executeQuery(String sql, Connection connection) {
        // Offset 0 and count -1 return every row; only the row list of the page is passed back.
        return executeQuery(sql, connection, 0, -1).getRows();
    }

    public static List<Map<String, String>> executeQuery(SQL sql, Connection connection) {
        return executeQuery(sql, connection, 0, -1).getRows();
    }

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key: <br>
     * rows
     * 
     * @param sql
     *            String of SQL statement
     * @return ArrayList of maps (each key = the name found in column when
     *         rsmd.getColumnName used )
     * @deprecated Use the same method with a SQL object instead
     */
    @Deprecated
    public static List<Map<String, String>> executeQuery(String sql) {
        return executeQuery(sql, 0, -1).getRows();
    }

    public static List<Map<String, String>> executeQuery(SQL sql) {
        return executeQuery(sql, 0, -1).getRows();
    }

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key: <br>
     * rows of type List<Map<String,String>>
     * 
     * @param sql
     *            String of SQL statement
     * @param offset
     *            offset from begining of list
     * @param count
     *            number of rows to return
     * @return paged resultset
     * @deprecated Use the same method with a SQL object instead
     */
    @Deprecated
    public static PagedResultSet executeQuery(final String sql, final int offset, final int count) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        PagedResultSet result = new PagedResultSet();
        result.setRows(rows);
        result.setTotal(rows.size());
        final long to = offset + count;
        Connection connection = null;
        ResultSet rs = null;
        Statement statement = null;
        try {
            connection = createConnection();
            statement = connection.createStatement();
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            rs = statement.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int total = 0;
            while (rs.next()) {
                // A row is copied only while offset <= total < offset + count; a negative count
                // removes the upper bound. Every row is still read so that total ends as the full
                // row count, not the page size. With offset 10 and count 5, rows 10 to 14
                // (zero-based) are returned and total is, for example, 37 for a 37-row result.
                if (offset <= total && (count < 0 || total < to)) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= columnCount; i++) {
                        String key = rsmd.getColumnName(i).toLowerCase();
                        String value = rs.getString(i);
                        row.put(key, value);
                    }
                    rows.add(row);
                }
                total++;
            }
            result.setTotal(total);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
            closeConnection(connection);
        }
        return result;
    }

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key: <br>
     * rows of type List<Map<String,String>>
     * 
     * @param sql
     *            parameterized SQL statement
     * @param offset
     *            offset from begining of list
     * @param count
     *            number of rows to return
     * @return paged resultset
     */
    public static PagedResultSet executeQuery(final SQL sql, final int offset, final int count) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        PagedResultSet result = new PagedResultSet();
        result.setRows(rows);
        // Rows and total are set before the query runs, so on any failure the caller gets an empty
        // page with total 0 instead of null.
        result.setTotal(rows.size());
        final long to = offset + count;
        Connection connection = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            connection = createConnection();
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            rs = statement.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int total = 0;
            while (rs.next()) {
                // A row is copied only while offset <= total < offset + count; a negative count
                // removes the upper bound. Every row is still read so that total ends as the full
                // row count, not the page size. With offset 10 and count 5, rows 10 to 14
                // (zero-based) are returned and total is, for example, 37 for a 37-row result.
                if (offset <= total && (count < 0 || total < to)) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Keys are lower-cased column names. If two columns share a name, the
                        // later column replaces the earlier one in the row map. SQL NULL values
                        // are stored as null.
                        String key = rsmd.getColumnName(i).toLowerCase();
                        String value = rs.getString(i);
                        row.put(key, value);
                    }
                    rows.add(row);
                }
                total++;
            }
            result.setTotal(total);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
            closeConnection(connection);
        }
        return result;
    }

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key:
     * <p>
     * rows
     * 
     * @param sql
     *            String of SQL statement
     * @return resultset ArrayList where each element (map) is a row from
     *         the query where the key is passed by rsmd.getColumnName
     * @deprecated - use executeQuery with the SQL object instead
     */
    @Deprecated
    public static PagedResultSet executeQuery(String sql, Connection connection, int offset, int count) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        PagedResultSet result = new PagedResultSet();
        result.setRows(rows);
        result.setTotal(rows.size());
        final long to = offset + count;
        ResultSet rs = null;
        Statement statement = null;
        try {
            statement = connection.createStatement();
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            rs = statement.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int total = 0;
            while (rs.next()) {
                // Same paging window as the other executeQuery overloads: rows outside offset to
                // offset + count are skipped but still counted in total.
                if (offset <= total && (count < 0 || total < to)) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= columnCount; i++) {
                        String key = rsmd.getColumnName(i).toLowerCase();
                        String value = rs.getString(i);
                        row.put(key, value);
                    }
                    rows.add(row);
                }
                total++;
            }
            result.setTotal(total);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return result;
    }

    /**
     * Executes an SQL statement, returning the contents of each record in a
     * map associated with the following key:
     * <p>
     * rows
     * 
     * @param sql
     *            String of SQL statement
     * @param connection
     *            connection to db wanted to execute statement on
     * @return resultset ArrayList where each element (map) is a row from
     *         the query where the key is passed by rsmd.getColumnName
     * 
     */
    public static PagedResultSet executeQuery(SQL sql, Connection connection, int offset, int count) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        PagedResultSet result = new PagedResultSet();
        result.setRows(rows);
        result.setTotal(rows.size());
        final long to = offset + count;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            rs = statement.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            int total = 0;
            while (rs.next()) {
                // Same paging window as the other executeQuery overloads: rows outside offset to
                // offset + count are skipped but still counted in total.
                if (offset <= total && (count < 0 || total < to)) {
                    Map<String, String> row = new HashMap<String, String>();
                    for (int i = 1; i <= columnCount; i++) {
                        String key = rsmd.getColumnName(i).toLowerCase();
                        String value = rs.getString(i);
                        row.put(key, value);
                    }
                    rows.add(row);
                }
                total++;
            }
            // Same double close as in executeUpdate: the finally block closes the statement again,
            // which JDBC treats as a no-op.
            statement.close();
            result.setTotal(total);
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return result;
    }

    /**
     * Executes an SQL query on the given connection. With withBlob, BLOB and LONGVARBINARY
     * columns come back as byte[], every other column as a String.
     * 
     * @return list of rows, or null when the query failed
     */
    public static List<Map<String, Object>> executeQuery(SQL sql, Connection connection, boolean withBlob) {
        List<Map<String, Object>> result = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            rs = statement.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    String key = rsmd.getColumnName(i).toLowerCase();
                    int columnType = rsmd.getColumnType(i);
                    if (withBlob && (columnType == Types.BLOB || columnType == Types.LONGVARBINARY))
                        row.put(key, rs.getBytes(i));
                    else
                        row.put(key, rs.getString(i));
                }
                rows.add(row);
            }
            result = rows;
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
        return result;
    }

    /**
     * Executes a SQL update statement as a prepared statement on a new
     * connection.
     * 
     * @param sql
     *            Parameterized string
     * @param params
     *            Parameters to pass along to Prepared Statement with a
     *            parameterized String to be converted into binary and string
     * @return integer of the number of affected tables from insertion statement
     * @exception HubException
     *                for errors in sql statement
     * @deprecated - final version of sql states should be converted into SQL
     *             object
     */
    @Deprecated
    public static int executeUpdatePS(String sql, Object params[]) throws HubException {
        int updatedCount = 0;
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = createConnection();
            statement = connection.prepareStatement(sql);
            // byte[] values are bound with setBytes and everything else as its toString() text. A
            // null element makes toString throw, which comes back as HubException 21.
            for (int i = 0; i < params.length; i++) {
                Object object = params[i];
                if (object instanceof byte[]) {
                    statement.setBytes(i + 1, (byte[]) params[i]);
                } else {
                    statement.setString(i + 1, object.toString());
                }
            }
            if (isDebug) {
                log.debug("executeUpdatePS / SQL: " + sql);
                // Printing the array shows its type and hash, not its elements.
                log.debug("executeUpdatePS / Data: " + params);
            }
            updatedCount = statement.executeUpdate();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            throw new HubException(21, sqle);
        } catch (Exception e) {
            handleException(e);
            throw new HubException(21, e);
        } finally {
            closeStatement(statement);
            closeConnection(connection);
        }
        return updatedCount;
    }

    /**
     * Executes an SQL update statement as a prepared statement on the given
     * open connection.
     * 
     * @param conn
     *            Connection to use for the sql execution
     * @param sql
     *            Parameterized string
     * @param params
     *            Parameters to pass along to Prepared Statement with a
     *            parameterized String to be converted into binary and string
     * @return integer of the number of affected tables from insertion statement
     * @exception HubException
     *                for errors in sql statement
     */
    @Deprecated
    public static int executeUpdatePS(Connection conn, String sql, Object params[]) throws HubException {
        int updatedCount = 0;
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                Object object = params[i];
                if (object instanceof byte[]) {
                    statement.setBytes(i + 1, (byte[]) params[i]);
                } else {
                    statement.setString(i + 1, object.toString());
                }
            }
            if (isDebug) {
                log.debug("executeUpdatePS / SQL: " + sql);
                log.debug("executeUpdatePS / Data: " + params);
            }

            updatedCount = statement.executeUpdate();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
            throw new HubException(21, sqle);
        } catch (Exception e) {
            handleException(e);
            throw new HubException(21, e);
        } finally {
            closeStatement(statement);
        }
        return updatedCount;
    }

    /**
     * Executes an SQL statement, returning arraylist where each element is a
     * map of the row with binary objects stored in <br>
     * byte[]
     * 
     * @param sql
     * @return list of rows, or null if no connection could be used
     * @deprecated - proper conversion includes discerning between clobs and
     *             blobs as well
     */
    @Deprecated
    public static List<Map<String, Object>> executeQueryWithBlob(String sql) {
        List<Map<String, Object>> result = null;
        Connection connection = null;
        Statement statement = null;

        ResultSet rs = null;
        try {
            connection = createConnection();
            statement = connection.createStatement();
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            // The list is created only after the statement exists, so null means no connection or
            // statement could be made. An empty list means the query ran and found no rows. A
            // failure while reading returns the rows read so far.
            result = new ArrayList<Map<String, Object>>();
            rs = statement.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    String key = rsmd.getColumnName(i).toLowerCase();
                    int columnType = rsmd.getColumnType(i);
                    switch (columnType) {
                        // Only LONGVARBINARY and BLOB columns come back as byte[]; every other
                        // type, CLOB included, comes back as a String from getString.
                        case Types.LONGVARBINARY:
                            row.put(key, rs.getBytes(i));
                            break;
                        case Types.BLOB:
                            row.put(key, rs.getBytes(i));
                            break;
                        default:
                            row.put(key, rs.getString(i));
                    }
                }
                result.add(row);
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
            closeConnection(connection);
        }
        return result;
    }

    /**
     * Executes an SQL statement, returning arraylist where each element is a
     * map of the row with binary objects stored in <br>
     * byte[]
     * 
     * @param sql
     * @return list of rows, or null if no connection could be used
     */
    public static List<Map<String, Object>> executeQueryWithBlob(SQL sql) {
        List<Map<String, Object>> result = null;
        Connection connection = null;
        PreparedStatement statement = null;

        ResultSet rs = null;
        try {
            connection = createConnection();
            statement = createPreparedStatement(connection, sql);
            if (isDebug)
                log.debug("executeQuery / SQL: " + sql);
            result = new ArrayList<Map<String, Object>>();
            rs = statement.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            // Only LONGVARBINARY and BLOB columns become byte[]; the list is null when no
            // connection or statement could be made.
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    String key = rsmd.getColumnName(i).toLowerCase();
                    int columnType = rsmd.getColumnType(i);
                    switch (columnType) {
                        case Types.LONGVARBINARY:
                            row.put(key, rs.getBytes(i));
                            break;
                        case Types.BLOB:
                            row.put(key, rs.getBytes(i));
                            break;
                        default:
                            row.put(key, rs.getString(i));
                    }
                }
                result.add(row);
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
            closeConnection(connection);
        }
        return result;
    }

    // ///////////////////////////////////////////////////////////////////////
    // ////// Database management methods

    /**
     * Checks whether the database needs to be bootstrapped by looking for the
     * objects table.
     * 
     * @return true if bootstrap is needed
     */
    public static synchronized boolean checkBootstrap() {
        DataSrc hubdb = DataSrcFactory.getDataSource();
        if (hubdb == null)
            return false;

        // Database does not exist, always need to bootstrap
        if (hubdb.missingDatabase()) {
            return true;
        }

        Connection connection = null;
        try {
            connection = hubdb.getConnection();
            // With no connection, the database is marked uninitialized and no bootstrap is
            // requested.
            if (connection == null) {
                setInitialized(false);
                return false;
            }

            // checkIfTableExists picks its catalog query from these static flags, so they must be
            // set before the call below.
            isMysql = hubdb.isMysql;
            isDerby = hubdb.isDerby;
            isDB2 = hubdb.isDB2;
            isIDS = hubdb.isIDS;

            // checkIfTableExists returns false on any error, so a failed catalog query is treated
            // as a missing table and bootstrap is requested. Only a found "objects" table marks
            // the database as initialized.
            if (checkIfTableExists("objects")) {
                setInitialized(true);
                return false;
            } else
                return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        } finally {
            // This connection is used only to check reachability; checkIfTableExists opens its own
            // connection.
            closeConnection(connection);
        }
    }

    /**
     * Checks if a table exists
     * 
     * @param tableName
     *            name of table to inspect
     * @return TRUE if the table exists, FALSE otherwise
     */
    public static boolean checkIfTableExists(String tableName) {
        Connection connection = null;
        Statement statement = null;
        ResultSet myResults = null;
        boolean bTableExist = false;
        String tableSchema = null;
        try {
            tableSchema = DataSrcFactory.getDataSource().getSchema();
            connection = createConnection();
            statement = connection.createStatement();
            boolean hasResultSet = false;
            myResults = null;

            // Derby is the fallback query. If no dialect flag is set, that query still runs, but
            // no rows are examined below, so the result is false.
            if (isMysql)
                hasResultSet = statement.execute("show tables");
            else if (isDB2)
                hasResultSet = statement.execute("select table_name, rtrim(table_schema) from sysibm.tables");
            else if (isIDS)
                hasResultSet = statement.execute("select tabname from informix.systables where tabid > 99 and tabtype = 'T'");
            else
                hasResultSet = statement.execute("select * from sys.systables");
            if (hasResultSet) {
                myResults = statement.getResultSet();
                if (isMysql) {
                    while (myResults.next()) {
                        String s = myResults.getString(1);
                        if (tableName.equalsIgnoreCase(s)) {
                            bTableExist = true;
                        }
                    }
                } else if (isDB2) {
                    while (myResults.next()) {
                        String name = myResults.getString(1);
                        String schema = myResults.getString(2);
                        if (tableName.equalsIgnoreCase(name) && (tableSchema == null || tableSchema.equalsIgnoreCase(schema))) {
                            bTableExist = true;
                        }
                    }
                } else if (isIDS) {
                    while (myResults.next()) {
                        String name = myResults.getString(1);
                        if (tableName.equalsIgnoreCase(name)) {
                            bTableExist = true;
                        }
                    }
                } else if (isDerby) {
                    // Derby and IDS match on the table name alone; only DB2 also checks the
                    // schema.
                    while (myResults.next()) {
                        if (tableName.equalsIgnoreCase(myResults.getString("TABLENAME")))
                            bTableExist = true;
                    }
                }
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(myResults);
            closeStatement(statement);
            closeConnection(connection);
        }
        return bTableExist;
    }

    /**
     * Checks if a table exists
     * 
     * @param tableName
     *            name of table to inspect
     * @return TRUE if the table exists, FALSE otherwise
     */
    public static boolean checkIfTableExists(Connection connection, String dbType, String tableName, String tableSchema) {
        // These locals shadow the static flags, so this overload neither reads nor changes the
        // cached database type. An unrecognized dbType yields false. The caller's connection is
        // left open.
        boolean isMysql = "MYSQL".equalsIgnoreCase(dbType);
        boolean isDerby = "DERBY".equalsIgnoreCase(dbType);
        boolean isDB2 = "DB2".equalsIgnoreCase(dbType);
        boolean isIDS = "IDS".equalsIgnoreCase(dbType);
        Statement statement = null;
        ResultSet myResults = null;
        boolean bTableExist = false;
        try {
            statement = connection.createStatement();
            boolean hasResultSet = false;
            myResults = null;

            if (isMysql)
                hasResultSet = statement.execute("show tables");
            else if (isDB2)
                hasResultSet = statement.execute("select table_name, rtrim(table_schema) from sysibm.tables");
            else if (isIDS)
                hasResultSet = statement.execute("select tabname from informix.systables where tabid > 99 and tabtype = 'T'");
            else
                hasResultSet = statement.execute("select * from sys.systables");
            if (hasResultSet) {
                myResults = statement.getResultSet();
                if (isMysql) {
                    while (myResults.next()) {
                        String s = myResults.getString(1);
                        if (tableName.equalsIgnoreCase(s)) {
                            bTableExist = true;
                        }
                    }
                } else if (isDB2) {
                    while (myResults.next()) {
                        String name = myResults.getString(1);
                        String schema = myResults.getString(2);
                        if (tableName.equalsIgnoreCase(name) && (tableSchema == null || tableSchema.equalsIgnoreCase(schema))) {
                            bTableExist = true;
                        }
                    }
                } else if (isIDS) {
                    while (myResults.next()) {
                        String name = myResults.getString(1);
                        if (tableName.equalsIgnoreCase(name)) {
                            bTableExist = true;
                        }
                    }
                } else if (isDerby) {
                    while (myResults.next()) {
                        if (tableName.equalsIgnoreCase(myResults.getString("TABLENAME")))
                            bTableExist = true;
                    }
                }
            }
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } catch (Exception e) {
            handleException(e);
        } finally {
            closeResultSet(myResults);
            closeStatement(statement);
        }
        return bTableExist;
    }

    /** Closes down the embedded Derby database */
    public static void close() {
        if (isDebug)
            log.debug("Closing hubdb...");
        closeCurrentConnection();

        // attempt to close down the global jdbc DataSource object
        if (!Database.isClosed())
            Database.closeConnection();

        // attempt to shutdown Derby
        Connection conn = null;
        // isDerby comes from the last successful connection. If no connection was ever made, no
        // Derby shutdown is attempted.
        if (isDerby) {
            try {
                DataSrc d = DataSrcFactory.getDataSource();
                Properties p = d.properties;
                // p is the data source's own Properties object, so the shutdown flag is added to
                // that object itself, not to a copy.
                p.put("shutdown", "true");
                // A successful Derby shutdown is reported as an SQLException, so the handler below
                // also logs the normal case.
                conn = DriverManager.getConnection(DataSrcFactory.getDataSource().url, p);
            } catch (SQLException sqle) {
                handleSQLException(sqle);
            } catch (Exception e) {
                log.debug("Error.", e);
            } finally {
                closeConnection(conn);
            }
        }
        DataSrcFactory.reset();
        // Assigned directly, so the debug message from setInitialized is not written here.
        isInitialized = false;
    }

    // ////// SQL utility methods

    /**
     * tables whose names get the schema prefix in injectSchema
     */
    private static final HubTable[] hubTables = new HubTable[] { new AssociationsTable(),
            new CategoryNamesTable(), new CategoryTable(), new CommentsTable(), new ConnectionsTable(),
            new DBConnsTable(), new EventsTable(), new FavoritesTable(), new KeywordsTable(),
            new ObjectdataTable(), new ObjectTable(),
            new AclsTable(), new ParametersTable(), new PlugindataTable(), new PluginsTable(),
            new RatingsTable(), new ResourcesTable(), new SessionsTable(), new TagsTable(),
            new TrackingConfigTable(), new TrackingExternalTable(), new TrackingLocalTable(),
            new UrlinfoTable(), new UserTable(),
            new GroupsTable(), new TmpConnectionsUseTable(), new TmpObjectTable(),
            new TmpParametersTable(), new TmpPlugindataTable(), new TmpResourcesTable(),
            new TmpRcTable() };

    /**
     * Returns the shared array itself, so a change made by a caller affects every later
     * injectSchema call.
     */
    private static HubTable[] getHubTables() {
        return hubTables;
    }

    /**
     * Injects the schema in table instances in a specific SQL string
     * 
     * @param sql
     *            Input SQL string
     * @return transformed string with schema injected in output string
     */
    public static String injectSchema(String sql) {
        // Reads the DB2 flag from the data source instead of the cached static flags, so this
        // works even before any connection has been made. All other databases get the SQL back
        // unchanged.
        if (DataSrcFactory.getDataSource().isDB2) {
            for (HubTable table : getHubTables()) {
                String tableName = table.getTableName();
                String fullTableName = table.getFullTableName();
                // The five patterns rewrite a table name only when it has a space, comma or
                // opening parenthesis before it and a dot, space or closing parenthesis after it.
                // A name at the very start or end of the string, or one followed by a comma, is
                // left as it is. The required delimiters also stop one table name from matching
                // inside a longer one.
                sql = sql.replace(" " + tableName + ".", " " + fullTableName + ".");
                sql = sql.replace("," + tableName + ".", "," + fullTableName + ".");
                sql = sql.replace("(" + tableName + ".", "(" + fullTableName + ".");
                sql = sql.replace(" " + tableName + " ", " " + fullTableName + " ");
                sql = sql.replace(" " + tableName + ")", " " + fullTableName + ")");
            }
        }
        return sql;
    }

    /**
     * Appends a limit clause to the SQL string
     * 
     * @param sql
     *            Input SQL string
     * @param max
     *            maximum to pass along
     * @return transformed string with limit clause injected
     * @deprecated - take SQL object as argument for better modularity
     */
    @Deprecated
    public static String addLimitClause(String sql, int max) {
        // A negative max means no limit. Derby gets no clause at all, so paging for Derby has to
        // rely on executeQuery offset and count.
        if (max < 0)
            return sql;
        String query = sql;
        DataSrc hubdb = DataSrcFactory.getDataSource();
        if (hubdb.isDB2) {
            query = query + " FETCH FIRST " + max + " ROWS ONLY";
        } else if (hubdb.isIDS) {
            // replaceFirst takes a regular expression and is case-sensitive, so only the first
            // upper-case "SELECT" gets "FIRST n". A query written in lower case is returned
            // unchanged.
            query = sql.replaceFirst("SELECT", "SELECT FIRST " + max);
        } else if (hubdb.isMysql) {
            query = sql + " LIMIT " + max;
        } else if (hubdb.isDerby) {
            // skip it for derby
        }
        return query;
    }

    public static CompositeSQL appendLimitClause(CompositeSQL sql, int max) {
        if (max < 0)
            return sql;
        DataSrc hubdb = DataSrcFactory.getDataSource();
        if (hubdb.isDB2) {
            // The clause is appended to the caller's CompositeSQL, which is changed in place and
            // returned.
            sql.add(" FETCH FIRST " + max + " ROWS ONLY");
        } else if (hubdb.isIDS) {
            // do nothing -- IDS has weird place for LIMIT clause
        } else if (hubdb.isMysql) {
            sql.add(" LIMIT " + max);
        } else if (hubdb.isDerby) {
            // skip it for derby
        }
        return sql;
    }

    /**
     * Replace all ' with '' so that it's OK for SQL
     * 
     * @param s
     *            input string
     * @return transformed string
     */
    public static String escapeStringValueForSQL(String s) {
        if (s == null)
            return s;
        // Only single quotes are doubled, for example it's becomes it''s. Null comes back as null.
        return s.replace("'", "''");
    }

    /**
     * Truncates string if max lengths are exceeded
     * 
     * @param s
     *            input string
     * @param maxSize
     *            max length of string to pass along
     * @return truncated string
     */
    public static String truncate(String s, int maxSize) {
        String v = s;
        // With "abcdef" and a maxSize of 4 the result is "abcd", and the full original value is
        // logged as a warning. maxSize must be zero or more, because a negative value makes
        // substring throw.
        if (s != null && s.length() > maxSize) {
            v = s.substring(0, maxSize);
            log.warn("Data truncated(" + maxSize + "): " + s);
        }
        return v;
    }

    /**
     * Creates prepared statement
     * 
     * @param c
     *            input connection object
     * @param sql
     *            input SQL object
     * @return prepared statement object, or null for an empty statement
     * @throws SQLException
     */
    private static PreparedStatement createPreparedStatement(Connection c, SQL sql) throws SQLException {
        String s = null;
        if (sql != null)
            s = sql.text();
        // Checks the log level on every call, unlike the isDebug flag, which is fixed when the
        // class loads.
        if (log.isDebugEnabled())
            log.debug("createStatement / SQL: " + s);
        // Returns null for a null or empty statement. The caller's next call on the null statement
        // then throws, and that exception lands in the caller's generic catch.
        if (s == null || "".equals(s))
            return null;
        PreparedStatement ps = c.prepareStatement(s);
        // JDBC parameter indexes start at 1, so binding begins there.
        sql.setParams(ps, 1);
        return ps;
    }
}
