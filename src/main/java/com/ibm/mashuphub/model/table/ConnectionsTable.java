package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.Map;

/**
 * Named connections (user name, password and data) that objects use to reach outside services.
 */
public class ConnectionsTable extends HubTable {
	protected static final String TABLE_NAME = "connections"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String CNAME_COLUMN = "cname"; //$NON-NLS-1$
	public static final String USERNAME_COLUMN = "username"; //$NON-NLS-1$
	public static final String PASSWORD_COLUMN = "password"; //$NON-NLS-1$
	public static final String DATA_COLUMN = "data"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private static Map<String, String> values(Map<String, String> conn, String creator, String objectid) {
		Map<String, String> values = new HashMap<String, String>();
		for (String c : new String[] { CNAME_COLUMN, USERNAME_COLUMN, PASSWORD_COLUMN, DATA_COLUMN, "active", "type", "config" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (conn.containsKey(c))
				values.put(c, conn.get(c));
		values.put(CREATORID_COLUMN, creator);
		values.put(OBJECTID_COLUMN, objectid);
		return values;
	}

	/** Adds a connection (a row map with cname, username, password, data, active, type, config) to the object. */
	public void addConnection(Map<String, String> conn, String creator, String objectid) throws HubException {
		Map<String, String> values = values(conn, creator, objectid);
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		insert(values);
	}

	/** Changes the connection of the same name of the object. */
	public void modifyConnection(Map<String, String> conn, String creator, String objectid) throws HubException {
		Map<String, String> values = values(conn, creator, objectid);
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + CNAME_COLUMN + " = ?", conn.get(CNAME_COLUMN))); //$NON-NLS-1$ //$NON-NLS-2$
		update(values, where);
	}
}
