package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.OneParamSQL;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the classes that read and write one hub table. Rows are maps from lower-case column
 * name to value text; a where clause is an SQL piece without the WHERE keyword (it may end with
 * ORDER BY ...). Writes without a connection run on the connection of the current thread's
 * transaction when there is one.
 */
public abstract class HubTable {
	private static final Log log = LogFactory.getLog(HubTable.class);

	public static final String OBJECTID_COLUMN = "objectid"; //$NON-NLS-1$

	/** column types of each table, by full table name */
	private static final Map<String, Map<String, Integer>> columnTypes = new HashMap<String, Map<String, Integer>>();

	public abstract String getTableName();

	/**
	 * @return the table name, prefixed with the schema on DB2
	 */
	public String getFullTableName() {
		DataSrc ds = DataSrcFactory.getDataSource();
		String schema = ds == null ? null : ds.getSchema();
		if (ds != null && ds.isDB2 && schema != null && schema.length() > 0)
			return schema + "." + getTableName(); //$NON-NLS-1$
		return getTableName();
	}

	// ////// reads

	private CompositeSQL select(String columns, SQL where) {
		CompositeSQL sql = new CompositeSQL();
		sql.add("SELECT " + columns + " FROM " + getFullTableName()); //$NON-NLS-1$ //$NON-NLS-2$
		if (where != null && !where.isEmpty()) {
			String text = where.text().trim().toUpperCase();
			sql.add(text.startsWith("ORDER BY") ? " " : " WHERE "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sql.add(where);
		}
		return sql;
	}

	private static String join(String[] columns) {
		StringBuilder sb = new StringBuilder();
		for (String c : columns) {
			if (sb.length() > 0)
				sb.append(", "); //$NON-NLS-1$
			sb.append(c);
		}
		return sb.toString();
	}

	public List<Map<String, String>> fetchAll(SQL where) {
		return DBHelper.executeQuery(select("*", where)); //$NON-NLS-1$
	}

	public List<Map<String, String>> fetchAllForObjectID(String objectid) {
		return fetchAll(forObject(objectid));
	}

	/** @return the first row found, or null */
	public Map<String, String> fetchRow(SQL where) {
		return first(DBHelper.executeQuery(select("*", where), 0, 1).getRows()); //$NON-NLS-1$
	}

	/** @return the first row found, or null */
	public Map<String, String> fetchRow(Connection conn, SQL where) {
		return first(DBHelper.executeQuery(select("*", where), conn, 0, 1).getRows()); //$NON-NLS-1$
	}

	public Map<String, String> fetchRowByObjectID(String objectid) {
		return fetchRow(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	public List<Map<String, String>> fetchColumnsForAll(String[] columns, SQL where) {
		return DBHelper.executeQuery(select(join(columns), where));
	}

	/**
	 * @return count rows from offset (all rows for a negative count), and the number of all rows
	 */
	public PagedResultSet fetchColumnsForAll(String[] columns, SQL where, int offset, int count) {
		return DBHelper.executeQuery(select(join(columns), where), offset, count);
	}

	/**
	 * @deprecated use the form with an SQL object
	 */
	@Deprecated
	public PagedResultSet fetchColumnsForAll(String[] columns, String where, int offset, int count) {
		return fetchColumnsForAll(columns, where == null ? null : new PlainSQL(where), offset, count);
	}

	public Map<String, String> fetchColumnsForRow(String[] columns, SQL where) {
		return first(DBHelper.executeQuery(select(join(columns), where), 0, 1).getRows());
	}

	private static Map<String, String> first(List<Map<String, String>> rows) {
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	// ////// writes

	public void insert(Map<String, String> values) throws HubException {
		if (editor != null)
			values.put(EDITORID_COLUMN, editor);
		DBHelper.executeUpdate(insertSQL(values));
	}

	/**
	 * @return the number of rows inserted, 0 on failure
	 */
	public int insert(Connection conn, Map<String, String> values) {
		try {
			return DBHelper.executeUpdate(insertSQL(values), conn);
		} catch (HubException e) {
			log.error(e.getMessage(), e);
			return 0;
		}
	}

	public void update(Map<String, String> values, SQL where) throws HubException {
		DBHelper.executeUpdate(updateSQL(values, where));
	}

	/**
	 * @return the number of rows updated, 0 on failure
	 */
	public int update(Connection conn, Map<String, String> values, SQL where) {
		try {
			return DBHelper.executeUpdate(updateSQL(values, where), conn);
		} catch (HubException e) {
			log.error(e.getMessage(), e);
			return 0;
		}
	}

	public void delete(SQL where) throws HubException {
		DBHelper.executeUpdate(deleteSQL(where));
	}

	/**
	 * @return the number of rows deleted
	 */
	public int delete(Connection conn, SQL where) {
		return DBHelper.executeUpdate(deleteSQL(where), conn);
	}

	public void deleteAllForObject(String objectid) throws HubException {
		delete(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	public int deleteAllForObject(String objectid, Connection conn) {
		return delete(conn, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	private SQL deleteSQL(SQL where) {
		CompositeSQL sql = new CompositeSQL();
		sql.add("DELETE FROM " + getFullTableName()); //$NON-NLS-1$
		if (where != null && !where.isEmpty()) {
			sql.add(" WHERE "); //$NON-NLS-1$
			sql.add(where);
		}
		return sql;
	}

	private SQL insertSQL(Map<String, String> values) throws HubException {
		CompositeSQL sql = new CompositeSQL();
		StringBuilder marks = new StringBuilder();
		sql.add("INSERT INTO " + getFullTableName() + " ("); //$NON-NLS-1$ //$NON-NLS-2$
		boolean first = true;
		for (String column : values.keySet()) {
			sql.add((first ? "" : ", ") + column); //$NON-NLS-1$ //$NON-NLS-2$
			marks.append(first ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
			first = false;
		}
		sql.add(") VALUES (" + marks + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		// the values follow the marks, bound in the same order as the columns
		Map<String, Integer> types = getColumnTypes();
		for (Map.Entry<String, String> e : values.entrySet())
			sql.add(new Value("", e.getValue(), types.get(e.getKey().toLowerCase()))); //$NON-NLS-1$
		return sql;
	}

	private SQL updateSQL(Map<String, String> values, SQL where) throws HubException {
		CompositeSQL sql = new CompositeSQL();
		sql.add("UPDATE " + getFullTableName() + " SET "); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Integer> types = getColumnTypes();
		boolean first = true;
		for (Map.Entry<String, String> e : values.entrySet()) {
			sql.add(new Value((first ? "" : ", ") + e.getKey() + " = ?", e.getValue(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					types.get(e.getKey().toLowerCase())));
			first = false;
		}
		if (where != null && !where.isEmpty()) {
			sql.add(" WHERE "); //$NON-NLS-1$
			sql.add(where);
		}
		return sql;
	}

	/**
	 * Reads the column types of the table once, from the metadata of an empty query.
	 */
	Map<String, Integer> getColumnTypes() throws HubException {
		String table = getFullTableName();
		synchronized (columnTypes) {
			Map<String, Integer> types = columnTypes.get(table);
			if (types != null)
				return types;
		}
		Map<String, Integer> types = new HashMap<String, Integer>();
		Connection conn = DBHelper.getCurrentConnectionAsIs();
		boolean own = conn == null;
		PreparedStatement ps = null;
		try {
			if (own)
				conn = DataSrcFactory.getDataSource().getConnection();
			if (conn == null)
				throw new HubException(21);
			ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0"); //$NON-NLS-1$ //$NON-NLS-2$
			ResultSetMetaData md = ps.executeQuery().getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				types.put(md.getColumnName(i).toLowerCase(), md.getColumnType(i));
		} catch (SQLException e) {
			DBHelper.handleSQLException(e);
			throw new HubException(21, e);
		} finally {
			DBHelper.closeStatement(ps);
			if (own)
				DBHelper.closeConnection(conn);
		}
		synchronized (columnTypes) {
			columnTypes.put(table, types);
		}
		return types;
	}

	/**
	 * One value given as text, bound by the type of its column.
	 */
	private static class Value extends OneParamSQL {
		private final String value;
		private final Integer type;

		Value(String sql, String value, Integer type) {
			super(sql);
			this.value = value;
			this.type = type;
		}

		@Override
		protected void setParam(PreparedStatement st, int i) throws SQLException {
			int t = type == null ? Types.VARCHAR : type.intValue();
			if (value == null) {
				st.setNull(i, t);
				return;
			}
			switch (t) {
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.BIGINT:
				st.setLong(i, Long.parseLong(value.trim()));
				break;
			case Types.BLOB:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
				st.setBytes(i, value.getBytes());
				break;
			default:
				st.setString(i, value);
			}
		}
	}

	// ////// copies between a table and its tmp table (edit sessions)

	public static final String EDITORID_COLUMN = "editorid"; //$NON-NLS-1$

	/**
	 * Copies the rows of an object between this tmp table and its base table: into this table
	 * under the editor key (toTmp), or back into the base table, whose rows of the object are
	 * replaced. The columns copied are those of this table but the editor key; the rows keep their
	 * ids (a tmp table numbers the rows added in an edit apart from those of its base table).
	 * 
	 * @return the number of rows copied
	 * @throws IllegalStateException if they cannot be copied
	 */
	protected int copyRows(Connection conn, HubTable base, String objectid, String editor, boolean toTmp) {
		try {
			StringBuilder cols = new StringBuilder();
			for (String c : getColumnTypes().keySet()) {
				if (EDITORID_COLUMN.equals(c))
					continue;
				cols.append(cols.length() > 0 ? ", " : "").append(c); //$NON-NLS-1$ //$NON-NLS-2$
			}
			CompositeSQL sql = new CompositeSQL();
			if (toTmp) {
				sql.add("INSERT INTO " + getFullTableName() + " (" + cols + ", " + EDITORID_COLUMN + ") SELECT " + cols //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ ", "); //$NON-NLS-1$
				sql.add(new StringParamSQL("CAST(? AS VARCHAR(100))", editor)); //$NON-NLS-1$
				sql.add(" FROM " + base.getFullTableName()); //$NON-NLS-1$
				sql.add(new IntParamSQL(" WHERE " + OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				base.deleteAllForObject(objectid, conn);
				sql.add("INSERT INTO " + base.getFullTableName() + " (" + cols + ") SELECT " + cols + " FROM " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ getFullTableName() + " WHERE "); //$NON-NLS-1$
				sql.add(forEditor(objectid, editor));
			}
			return DBHelper.executeUpdatePS(sql, conn);
		} catch (HubException e) {
			throw new IllegalStateException("Unable to copy the rows of object " + objectid + " of " + getTableName(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** where clause: the rows of the object under the editor key (every key for null) */
	protected CompositeSQL forEditor(String objectid, String editor) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		if (editor != null)
			where.add(new StringParamSQL(" AND " + EDITORID_COLUMN + " = ?", editor)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/**
	 * The edit session (editor key) whose rows a tmp table works on, set by its methods that take
	 * the key; null for a base table.
	 */
	protected String editor;

	/** where clause: the rows of the object (under the editor key of a tmp table) */
	protected CompositeSQL forObject(String objectid) {
		return forEditor(objectid, editor);
	}

	/** Deletes the rows of the object under the editor key from this tmp table. */
	protected int deleteRows(Connection conn, String objectid, String editor) {
		return delete(conn, forEditor(objectid, editor));
	}

	/** Deletes every row of this table. */
	public int clearTable(Connection conn) {
		return delete(conn, null);
	}

	// ////// helpers

	/**
	 * @return the current time in seconds since 1970, as the timestamp columns hold it
	 */
	public String getTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * @return a new random UUID, 36 characters
	 */
	public String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @throws HubException
	 *             when the object id is not a number
	 */
	public void checkObjectId(String objectid) throws HubException {
		try {
			Integer.parseInt(objectid);
		} catch (NumberFormatException e) {
			throw new HubException("Invalid object id: " + objectid); //$NON-NLS-1$
		}
	}
}
