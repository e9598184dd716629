/*
 * Wraps one JDBC Connection and forwards each call to it with the same arguments, returning its
 * result unchanged. Only close and isClosed add behaviour: close marks this handle closed and
 * passes the close on only when the closeable flag given at construction is true, and isClosed
 * combines that mark with the wrapped connection's state. Subclasses such as Pooled in HubDataSrc
 * build on this by constructing with closeable false and handing conn back to their pool after
 * super.close.
 */
package com.ibm.mashuphub.data;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * A connection that hands every call on to another one. close() closes the underlying connection
 * only when this one was made closeable, so a connection shared with others (such as the one bound
 * to the current thread) survives the close of a user.
 */
public class HubConnectionImpl implements Connection {
	/**
	 * The wrapped connection; protected so a subclass can reach the physical connection, as Pooled
	 * does when it passes conn to release.
	 */
	protected final Connection conn;
	/**
	 * Fixed at construction; when false, close never reaches conn, so the physical connection
	 * stays open for its other users or its pool.
	 */
	private final boolean closeable;
	/**
	 * Local to this handle: set only by close and read only by isClosed.
	 */
	private boolean closed = false;

	public HubConnectionImpl(Connection conn, boolean closeable) {
		this.conn = conn;
		this.closeable = closeable;
	}

	/**
	 * The flag is set before conn.close, so this handle reports closed even when conn.close
	 * throws. A second call on a closeable wrapper closes conn again, which JDBC treats as a no-op
	 * on an already closed connection.
	 */
	@Override
	public void close() throws SQLException {
		closed = true;
		if (closeable)
			conn.close();
	}

	/**
	 * True if either side is closed: a non-closeable handle after close gives true while conn
	 * stays open, and a conn closed elsewhere gives true though this handle was never closed.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return closed || conn.isClosed();
	}

	/**
	 * This and each method below forward straight to conn; none of them checks the closed flag, so
	 * a call made after close still acts on the wrapped connection.
	 */
	@Override
	public void abort(java.util.concurrent.Executor a0) throws SQLException {
		conn.abort(a0);
	}

	@Override
	public void beginRequest() throws SQLException {
		conn.beginRequest();
	}

	@Override
	public void clearWarnings() throws SQLException {
		conn.clearWarnings();
	}

	/**
	 * Commits the wrapped connection's transaction, so for a shared connection it also commits
	 * work done by the other holders of that connection.
	 */
	@Override
	public void commit() throws SQLException {
		conn.commit();
	}

	@Override
	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return conn.createArrayOf(a0, a1);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return conn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return conn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return conn.createSQLXML();
	}

	/**
	 * Statements belong to conn, so Statement.getConnection returns the wrapped connection rather
	 * than this handle, and closing that connection bypasses the closeable check.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		return conn.createStatement();
	}

	@Override
	public Statement createStatement(int a0, int a1) throws SQLException {
		return conn.createStatement(a0, a1);
	}

	@Override
	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return conn.createStatement(a0, a1, a2);
	}

	@Override
	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return conn.createStruct(a0, a1);
	}

	@Override
	public void endRequest() throws SQLException {
		conn.endRequest();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return conn.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return conn.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return conn.getClientInfo();
	}

	@Override
	public String getClientInfo(String a0) throws SQLException {
		return conn.getClientInfo(a0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return conn.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return conn.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return conn.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return conn.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return conn.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return conn.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return conn.getWarnings();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return conn.isReadOnly();
	}

	@Override
	public boolean isValid(int a0) throws SQLException {
		return conn.isValid(a0);
	}

	/**
	 * Asks conn, not this wrapper, so a question about HubConnectionImpl itself is answered by the
	 * wrapped connection and its own wrapping chain.
	 */
	@Override
	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return conn.isWrapperFor(a0);
	}

	@Override
	public String nativeSQL(String a0) throws SQLException {
		return conn.nativeSQL(a0);
	}

	@Override
	public CallableStatement prepareCall(String a0) throws SQLException {
		return conn.prepareCall(a0);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return conn.prepareCall(a0, a1, a2);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return conn.prepareCall(a0, a1, a2, a3);
	}

	@Override
	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return conn.prepareStatement(a0);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return conn.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return conn.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return conn.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return conn.prepareStatement(a0, a1, a2);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return conn.prepareStatement(a0, a1, a2, a3);
	}

	@Override
	public void releaseSavepoint(Savepoint a0) throws SQLException {
		conn.releaseSavepoint(a0);
	}

	@Override
	public void rollback() throws SQLException {
		conn.rollback();
	}

	@Override
	public void rollback(Savepoint a0) throws SQLException {
		conn.rollback(a0);
	}

	/**
	 * Changes the wrapped connection's mode; for a pooled handle, release rolls back and restores
	 * auto-commit to true when the connection goes back to the pool.
	 */
	@Override
	public void setAutoCommit(boolean a0) throws SQLException {
		conn.setAutoCommit(a0);
	}

	@Override
	public void setCatalog(String a0) throws SQLException {
		conn.setCatalog(a0);
	}

	@Override
	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		conn.setClientInfo(a0);
	}

	@Override
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		conn.setClientInfo(a0, a1);
	}

	@Override
	public void setHoldability(int a0) throws SQLException {
		conn.setHoldability(a0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException {
		conn.setNetworkTimeout(a0, a1);
	}

	@Override
	public void setReadOnly(boolean a0) throws SQLException {
		conn.setReadOnly(a0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String a0) throws SQLException {
		return conn.setSavepoint(a0);
	}

	/**
	 * Sets the schema on conn itself, so the change outlives this handle and any later holder of
	 * the same connection sees it.
	 */
	@Override
	public void setSchema(String a0) throws SQLException {
		conn.setSchema(a0);
	}

	@Override
	public void setShardingKey(ShardingKey a0) throws SQLException {
		conn.setShardingKey(a0);
	}

	@Override
	public void setShardingKey(ShardingKey a0, ShardingKey a1) throws SQLException {
		conn.setShardingKey(a0, a1);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey a0, int a1) throws SQLException {
		return conn.setShardingKeyIfValid(a0, a1);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey a0, ShardingKey a1, int a2) throws SQLException {
		return conn.setShardingKeyIfValid(a0, a1, a2);
	}

	@Override
	public void setTransactionIsolation(int a0) throws SQLException {
		conn.setTransactionIsolation(a0);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		conn.setTypeMap(a0);
	}

	@Override
	public <T> T unwrap(Class<T> a0) throws SQLException {
		return conn.unwrap(a0);
	}
}
