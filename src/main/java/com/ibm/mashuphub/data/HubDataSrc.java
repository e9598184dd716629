package com.ibm.mashuphub.data;

import com.ibm.mashuphub.helper.ConfigFileHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A data source over plain JDBC (the driver named in DatabasesInfo) with a small pool of
 * connections. Closing a connection it handed out puts the connection back into the pool.
 */
public class HubDataSrc extends DataSrc {
	private static final Log log = LogFactory.getLog(HubDataSrc.class);

	/** how long getConnection waits for a free connection when the pool is exhausted */
	private static final long POOL_WAIT_MS = 30000;

	private String dbName;
	private String driverClassName;
	private boolean isDerbyEmbedded;

	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private int open = 0;
	private int maxConns = 50;

	public HubDataSrc(String name, String type, String host, String port, String dbName,
			String username, String password, String schema) {
		this.name = name;
		this.type = type;
		this.host = host;
		this.port = port;
		this.dbName = dbName;
		this.username = username;
		this.password = password;
		this.isMysql = "MYSQL".equalsIgnoreCase(type);
		this.isDerbyEmbedded = "DERBY_EMBEDDED".equalsIgnoreCase(type);
		this.isDerby = "DERBY".equalsIgnoreCase(type) || isDerbyEmbedded;
		this.isDB2 = "DB2".equalsIgnoreCase(type);
		this.isIDS = "IDS".equalsIgnoreCase(type);
		this.isOracle = "Oracle".equalsIgnoreCase(type);
		this.isMSSQL = "MSSQL".equalsIgnoreCase(type);
		if (isDB2 || isDerby)
			this.schema = schema;

		String dbType = type == null ? "" : type.toLowerCase();
		Map<String, String> info = DatabasesInfo.getDatabaseProperties(dbType);
		String prefix = info == null ? null : info.get(DatabasesInfo.PREFIX_PROPERTY);
		driverClassName = info == null ? null : info.get(DatabasesInfo.CLASSNAME_PROPERTY);
		String p = port != null && port.length() > 0 ? ":" + port : ""; //$NON-NLS-1$ //$NON-NLS-2$
		if (isOracle) {
			url = prefix + ":@" + host + p + ":" + dbName; //$NON-NLS-1$ //$NON-NLS-2$
			properties.setProperty("SetBigStringTryClob", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (isDerbyEmbedded) {
			url = prefix + ":" + dbName; //$NON-NLS-1$
		} else if (isMSSQL) {
			url = prefix + "://" + host + p + ";databaseName=" + dbName; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			url = prefix + "://" + host + p + "/" + dbName; //$NON-NLS-1$ //$NON-NLS-2$
			if (isMysql) {
				properties.setProperty("useUnicode", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				properties.setProperty("characterEncoding", "utf8"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (isIDS && ConfigFileHelper.getHubDbServer() != null) {
				url = url + ":INFORMIXSERVER=" + ConfigFileHelper.getHubDbServer(); //$NON-NLS-1$
			}
		}
		if (username != null && username.length() > 0)
			properties.setProperty("user", username); //$NON-NLS-1$
		if (password != null && password.length() > 0)
			properties.setProperty("password", password); //$NON-NLS-1$
	}

	@Override
	public String getDBName() {
		return dbName;
	}

	@Override
	public void setUsername(String username) {
		super.setUsername(username);
		properties.setProperty("user", username); //$NON-NLS-1$
		reset();
	}

	@Override
	public void setPassword(String password) {
		super.setPassword(password);
		properties.setProperty("password", password == null ? "" : password); //$NON-NLS-1$ //$NON-NLS-2$
		reset();
	}

	@Override
	public void configureConnectionPool() {
		int max = ConfigFileHelper.getCpMaximumConns();
		if (max > 0)
			maxConns = max;
	}

	@Override
	public Connection getConnection() {
		try {
			Connection conn = take();
			testConnection(conn);
			return conn;
		} catch (Exception e) {
			log.error("Error creating connection to " + url + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			DBHelper.lastError = e.getLocalizedMessage();
			return null;
		}
	}

	/**
	 * Takes an idle connection, or opens a new one while the pool has room, or waits for one.
	 */
	private synchronized Connection take() throws SQLException, ClassNotFoundException, InterruptedException {
		long until = System.currentTimeMillis() + POOL_WAIT_MS;
		while (true) {
			while (!idle.isEmpty()) {
				Connection c = idle.removeFirst();
				if (!c.isClosed())
					return new Pooled(c);
				open--;
			}
			if (open < maxConns) {
				Connection c = open();
				open++;
				return new Pooled(c);
			}
			long left = until - System.currentTimeMillis();
			if (left <= 0)
				throw new SQLException("No free connection in the pool of " + name); //$NON-NLS-1$
			wait(left);
		}
	}

	private synchronized void release(Connection c) {
		try {
			if (!c.isClosed()) {
				if (!c.getAutoCommit()) {
					c.rollback();
					c.setAutoCommit(true);
				}
				idle.addFirst(c);
			} else {
				open--;
			}
		} catch (SQLException e) {
			open--;
			close(c);
		}
		notifyAll();
	}

	/**
	 * Opens a physical connection; an embedded Derby database is created on first use.
	 */
	private Connection open() throws SQLException, ClassNotFoundException {
		if (driverClassName != null)
			Class.forName(driverClassName);
		Connection c;
		if (isDerbyEmbedded) {
			// one at a time: while the database is being made, its folder is there but holds no
			// database yet, and another connection would find none
			synchronized (HubDataSrc.class) {
				Properties p = new Properties();
				p.putAll(properties);
				if (missingDatabase())
					p.setProperty("create", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				c = DriverManager.getConnection(url, p);
			}
		} else {
			c = DriverManager.getConnection(url, properties);
		}
		try {
			postConnectionWork(c);
		} catch (SQLException e) {
			close(c);
			throw e;
		}
		return c;
	}

	/**
	 * Derby knows no schema that holds no object yet: it is created here.
	 */
	@Override
	protected void postConnectionWork(Connection conn) throws SQLException {
		try {
			super.postConnectionWork(conn);
		} catch (SQLException e) {
			if (!isDerby || !"42Y07".equals(e.getSQLState())) //$NON-NLS-1$
				throw e;
			Statement st = conn.createStatement();
			try {
				st.execute("CREATE SCHEMA " + schema); //$NON-NLS-1$
				st.execute("SET SCHEMA " + schema); //$NON-NLS-1$
			} finally {
				st.close();
			}
		}
	}

	@Override
	public synchronized void reset() {
		for (Connection c : idle)
			close(c);
		open -= idle.size();
		idle.clear();
	}

	@Override
	public boolean missingDatabase() {
		return isDerbyEmbedded && !new File(dbName).exists();
	}

	@Override
	public boolean createDatabase() {
		if (!isDerbyEmbedded)
			return false;
		Connection c = getConnection();
		close(c);
		return c != null;
	}

	@Override
	public Connection shutdownDerby() throws Exception {
		reset();
		Properties p = new Properties();
		p.putAll(properties);
		p.setProperty("shutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		return DriverManager.getConnection(url, p);
	}

	private static void close(Connection c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (SQLException e) {
			log.debug("close", e); //$NON-NLS-1$
		}
	}

	/** A pooled connection: close() hands it back to the pool. */
	private class Pooled extends HubConnectionImpl {
		private boolean released;

		Pooled(Connection c) {
			super(c, false);
		}

		@Override
		public void close() throws SQLException {
			if (!released) {
				released = true;
				try {
					super.close();
				} finally {
					release(conn);
				}
			}
		}
	}
}
