package com.ibm.mashuphub.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A source of connections to one database (the hub database, a migration target, ...). The
 * dialect flags tell the callers which SQL to write.
 */
public abstract class DataSrc {
	private static final Log log = LogFactory.getLog(DataSrc.class);

	protected String name;
	protected String type;
	protected String host;
	protected String port;
	protected String username;
	protected String password;
	protected String schema;

	public boolean isMysql = false;
	public boolean isDerby = false;
	public boolean isDB2 = false;
	public boolean isIDS = false;
	public boolean isOracle = false;
	public boolean isMSSQL = false;

	/** connection properties (user, password, ...) */
	public Properties properties = new Properties();

	/** JDBC URL of the database */
	public String url;

	private boolean migrated = false;

	/**
	 * @return a connection, or null when none could be made
	 */
	public abstract Connection getConnection();

	public abstract String getDBName();

	/** Drops pooled connections and cached lookups. */
	public abstract void reset();

	public abstract void configureConnectionPool();

	/** Creates the database where the driver can (Derby). */
	public abstract boolean createDatabase();

	/** Shuts down an embedded Derby database. */
	public abstract Connection shutdownDerby() throws Exception;

	public String getName() {
		return name;
	}

	/**
	 * @return the configured database type, upper case (DB2, DERBY_EMBEDDED, ...)
	 */
	public String getDBType() {
		return type == null ? null : type.toUpperCase();
	}

	public String getSchema() {
		return schema;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isMigrated() {
		return migrated;
	}

	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	/**
	 * @return true when the database does not exist yet and has to be created
	 */
	public boolean missingDatabase() {
		return false;
	}

	/** Applies changed connection settings to the data source. */
	public void updateDataSourceProperties() throws Exception {
		reset();
	}

	/**
	 * Work done on each new connection: DB2 and Derby use the configured schema.
	 */
	protected void postConnectionWork(Connection conn) throws SQLException {
		if ((isDB2 || isDerby) && schema != null && schema.length() > 0) {
			Statement st = conn.createStatement();
			try {
				st.execute("SET SCHEMA " + schema); //$NON-NLS-1$
			} finally {
				st.close();
			}
		}
	}

	/**
	 * Logs a connection that cannot create a statement.
	 */
	protected void testConnection(Connection conn) {
		try {
			conn.createStatement().close();
		} catch (SQLException e) {
			log.error("Connection to " + name + " is not usable: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
