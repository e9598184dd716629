package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ConnectionsTable;
import com.ibm.mashuphub.model.table.HubTable;
import com.ibm.mashuphub.model.table.TmpConnectionsTable;
import com.ibm.mashuphub.security.PBEHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Named connections (user name, password and data) of an object, kept in the CONNECTIONS table
 * (or its tmp copy during an edit session); the credential vault keeps its slots here. Passwords
 * are stored encrypted with {@link PBEHelper}; the maps handed out hold them in plain text.
 */
public class ConnectionHelper {

	private static final Log log = LogFactory.getLog(ConnectionHelper.class);

	private static final String CNAME = "cname"; //$NON-NLS-1$
	private static final String USERNAME = "username"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$

	private final boolean useTmpTables;
	private final String objectid;
	private final String objectcreator;

	/**
	 * @param useTmpTables work on the edit session's copy of the connections if true
	 * @param objectid id of the object owning the connections
	 * @param objectcreator creator of the object
	 */
	public ConnectionHelper(boolean useTmpTables, String objectid, String objectcreator) {
		this.useTmpTables = useTmpTables;
		this.objectid = objectid;
		this.objectcreator = objectcreator;
	}

	private HubTable table() {
		return useTmpTables ? new TmpConnectionsTable() : new ConnectionsTable();
	}

	private SQL byName(String name) {
		CompositeSQL where = new CompositeSQL();
		where.add(new StringParamSQL(CNAME + " = ?", name)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + HubTable.OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		if (useTmpTables)
			where.add(new StringParamSQL(" AND " + HubTable.EDITORID_COLUMN + " = ?", ObjectHelper.getEditorKeyForTmpTables())); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	private static Map<String, String> decrypted(Map<String, String> row) throws HubException {
		if (row != null && row.get(PASSWORD) != null)
			row.put(PASSWORD, PBEHelper.decrypt(row.get(PASSWORD)));
		return row;
	}

	/**
	 * @return the connection of that name (cname, username, password, data, active, type, ...), or
	 *         null if there is none or it cannot be read
	 */
	public Map<String, String> getConnectionByName(String name) {
		try {
			return decrypted(table().fetchRow(byName(name)));
		} catch (HubException e) {
			log.error("Unable to read connection " + name, e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * @return the connections created by the user
	 */
	public List<Map<String, String>> getConnections(String user) throws HubException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		List<Map<String, String>> rows = table().fetchAll(new StringParamSQL(ConnectionsTable.CREATORID_COLUMN + " = ?", user)); //$NON-NLS-1$
		if (rows != null)
			for (Map<String, String> row : rows)
				list.add(decrypted(row));
		return list;
	}

	/**
	 * Adds a connection (cname, username, password, data, active, type) to the object.
	 * @return the id of the new connection, or null if it could not be saved
	 */
	public String createConnection(Map<String, String> params, String creator) {
		try {
			Map<String, String> values = new HashMap<String, String>();
			for (String c : new String[] { CNAME, USERNAME, "data", "active", "type" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (params.containsKey(c))
					values.put(c, params.get(c));
			values.put(PASSWORD, PBEHelper.encrypt(params.get(PASSWORD)));
			values.put(ConnectionsTable.CREATORID_COLUMN, creator == null ? objectcreator : creator);
			values.put(HubTable.OBJECTID_COLUMN, objectid);
			HubTable table = table();
			values.put(ConnectionsTable.TIMESTAMP_COLUMN, table.getTimestamp());
			if (useTmpTables)
				values.put(HubTable.EDITORID_COLUMN, ObjectHelper.getEditorKeyForTmpTables());
			table.insert(values);
			Map<String, String> row = table.fetchRow(byName(params.get(CNAME)));
			return row == null ? null : row.get(ConnectionsTable.ID_COLUMN);
		} catch (HubException e) {
			log.error("Error adding new connection.", e); //$NON-NLS-1$
			return null;
		}
	}

	private void update(String name, Map<String, String> values) throws HubException {
		HubTable table = table();
		values.put(ConnectionsTable.TIMESTAMP_COLUMN, table.getTimestamp());
		table.update(values, byName(name));
	}

	/**
	 * Changes the data, active flag and type of the connection.
	 */
	public void updateSlotConfig(String name, String data, String active, String type) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put("data", data); //$NON-NLS-1$
		values.put("active", active); //$NON-NLS-1$
		values.put("type", type); //$NON-NLS-1$
		update(name, values);
	}

	/**
	 * Changes the user name and password of the connection.
	 */
	public void updateUserPass(String name, String user, String password) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(USERNAME, user);
		values.put(PASSWORD, PBEHelper.encrypt(password));
		update(name, values);
	}

	public void deleteConnection(String name) throws HubException {
		table().delete(byName(name));
	}

	/**
	 * Deletes the connection of that name, if there is one.
	 */
	public void releaseConnection(String name) {
		try {
			deleteConnection(name);
		} catch (HubException e) {
			log.error("Unable to release connection " + name, e); //$NON-NLS-1$
		}
	}

	public static String getUsername(Map<String, String> conn) {
		return conn.get(USERNAME);
	}

	public static String getPassword(Map<String, String> conn) {
		return conn.get(PASSWORD);
	}
}
