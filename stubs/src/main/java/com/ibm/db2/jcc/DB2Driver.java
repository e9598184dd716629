/*
 * Stand-in for the DB2 JDBC driver and the DB2 server behind it (the "db2" connection type of the
 * SQL and pureXML feeds): jdbc:db2://host[:port]/<database> opens <database> as an embedded Derby
 * database (a folder, or a name under derby.system.home) with the user and password; host and port
 * are not used. DB2's RAND() is added to the user's schema where Derby lacks it. The IBMATOM
 * procedures of the pureXML feeds are those of ibmatom.AtomProcedures, installed in the database by
 * the pureXML plug-in's sample script.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

	private static final String PREFIX = "jdbc:db2://"; //$NON-NLS-1$

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String server = url.substring(PREFIX.length());
		Properties props = new Properties();
		for (String key : new String[] { "user", "password" }) { //$NON-NLS-1$ //$NON-NLS-2$
			if (info.getProperty(key) != null) {
				props.setProperty(key, info.getProperty(key));
			}
		}
		Connection c = DriverManager.getConnection("jdbc:derby:" + server.substring(server.indexOf('/') + 1), props); //$NON-NLS-1$
		Statement s = c.createStatement();
		try {
			s.execute("VALUES RAND()"); //$NON-NLS-1$
		} catch (SQLException e) {
			s.execute("CREATE FUNCTION RAND() RETURNS DOUBLE LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL " //$NON-NLS-1$
					+ "EXTERNAL NAME 'java.lang.Math.random'"); //$NON-NLS-1$
		} finally {
			s.close();
		}
		return c;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
