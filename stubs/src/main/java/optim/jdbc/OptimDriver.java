/*
 * Stand-in for the JDBC driver of an Optim data server (the "optim" connection type of the SQL
 * and Optim feeds): it takes the URL the hub makes for it,
 * jdbc:optim://[user:password@]host[:port];DefTdpName=<data source>, and opens the data source as
 * an embedded Derby database of that name (a folder, or a name under derby.system.home), with the
 * user and password. Host and port are not used: the data server is this JVM. The rest of the
 * driver is the DB2 stand-in's.
 */
package optim.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import com.ibm.db2.jcc.DB2Driver;

public class OptimDriver extends DB2Driver {

	private static final String PREFIX = "jdbc:optim://"; //$NON-NLS-1$
	private static final String DATA_SOURCE = ";DefTdpName="; //$NON-NLS-1$

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		int ds = url.indexOf(DATA_SOURCE);
		if (ds < 0) {
			throw new SQLException("No data source (DefTdpName) in " + url, "08001"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Properties props = new Properties();
		String server = url.substring(PREFIX.length(), ds);
		int at = server.lastIndexOf('@');
		if (at >= 0) {
			String[] credentials = server.substring(0, at).split(":", 2); //$NON-NLS-1$
			props.setProperty("user", credentials[0]); //$NON-NLS-1$
			props.setProperty("password", credentials.length > 1 ? credentials[1] : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return DriverManager.getConnection("jdbc:derby:" + url.substring(ds + DATA_SOURCE.length()), props); //$NON-NLS-1$
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

}
