package com.ibm.mmms.data;

import com.ibm.mashuphub.data.DataSrc;
import com.ibm.rita.data.Config;
import com.ibm.rita.models.standard.Install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the metering store (the mmms_* tables and one table per service) from the database of
 * oldds to that of newds, where Install has already created the fixed tables. Rows of the target
 * are replaced; ids are generated anew.
 */
public class Migration {

	private static final Log log = LogFactory.getLog(Migration.class);

	private DataSrc oldds, newds;

	public Migration(DataSrc oldds, DataSrc newds) {
		this.oldds = oldds;
		this.newds = newds;
	}

	public void migrateTables() throws SQLException {
		Connection oldconn = oldds.getConnection();
		Connection newconn = null;
		try {
			newconn = newds.getConnection();
			String newtype = type(newds);
			List<String[]> services = new ArrayList<String[]>();
			for(String[] t : Install.TABLES) {
				newconn.createStatement().executeUpdate("DELETE FROM " + t[0]);
				copy(oldconn, t[0], newconn, t[0]);
			}
			if("modified".equals(Config.structure))
				return;
			ResultSet rs = oldconn.createStatement().executeQuery("SELECT sid FROM mmms_services");
			while(rs.next())
				services.add(new String[]{rs.getString(1)});
			rs.close();
			for(String[] s : services) {
				PreparedStatement ps = newconn.prepareStatement("SELECT name, type FROM mmms_cdrelements WHERE sid = ? ORDER BY id");
				ps.setString(1, s[0]);
				rs = ps.executeQuery();
				StringBuffer columns = new StringBuffer();
				while(rs.next())
					columns.append(columns.length() > 0 ? ", " : "").append(column(rs.getString(1), newtype) + " " +
							Install.columnType(rs.getString(2), newtype));
				ps.close();
				String table = "mmms_offeringtable_" + s[0];
				Statement st = newconn.createStatement();
				try {
					st.executeUpdate("DROP TABLE " + table(table, newtype));
				}catch(SQLException e) {
					// not there yet
				}
				st.executeUpdate(Install.createTableSQL(table(table, newtype), columns.toString(), newtype));
				st.close();
				copy(oldconn, table(table, type(oldds)), newconn, table(table, newtype));
			}
			log.info("Migrated " + services.size() + " tracked services");
		}finally {
			oldconn.close();
			if(newconn != null)
				newconn.close();
		}
	}

	/**
	 * Copies every column but id.
	 */
	private static void copy(Connection from, String fromTable, Connection to, String toTable) throws SQLException {
		Statement s = from.createStatement();
		ResultSet rs = s.executeQuery("SELECT * FROM " + fromTable);
		ResultSetMetaData md = rs.getMetaData();
		List<Integer> cols = new ArrayList<Integer>();
		StringBuffer names = new StringBuffer(), marks = new StringBuffer();
		for(int i=1;i<=md.getColumnCount();i++) {
			if("id".equalsIgnoreCase(md.getColumnName(i)))
				continue;
			cols.add(i);
			names.append(names.length() > 0 ? ", " : "").append(md.getColumnName(i));
			marks.append(marks.length() > 0 ? ", " : "").append("?");
		}
		PreparedStatement ps = to.prepareStatement("INSERT INTO " + toTable + " (" + names + ") VALUES (" + marks + ")");
		while(rs.next()) {
			for(int i=0;i<cols.size();i++)
				ps.setObject(i+1, rs.getObject(cols.get(i)));
			ps.executeUpdate();
		}
		ps.close();
		s.close();
	}

	private static String type(DataSrc ds) {
		return ds.isMysql ? "mysql" : ds.isIDS ? "ids" : "db2";
	}

	/**
	 * Quoted as Database.buildServiceTableName quotes it for the given type.
	 */
	private static String table(String table, String type) {
		return "db2".equals(type) ? "\"" + table + "\"" : "`" + table + "`";
	}

	private static String column(String col, String type) {
		return "mysql".equals(type) ? "`" + col + "`" : col;
	}
}
