package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.Map;

/**
 * The copy of the connection profiles of an object that one editor (edit session) works on.
 */
public class TmpDBConnsTable extends DBConnsTable {
	protected static final String TABLE_NAME = "tmpdb_conns"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * @return the id of the new profile
	 */
	public String addDBConnection(String dbType, String userid, String dbName, String dbHost, String dbPort,
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName,
			String alias, String objectid, String editor) throws HubException {
		checkObjectId(objectid);
		Map<String, String> values = values(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer,
				dbUrl, dbJndi, connName, alias, objectid);
		values.put(EDITORID_COLUMN, editor);
		insert(values);
		Map<String, String> row = getDBConnectionByAlias(objectid, alias, editor);
		return row == null ? null : row.get(ID_COLUMN);
	}

	public void modifyDBConnection(String dbType, String userid, String dbName, String dbHost, String dbPort,
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName,
			String alias, String objectid, String editor) throws HubException {
		update(values(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer, dbUrl, dbJndi, connName,
				alias, objectid), byAlias(objectid, alias, editor));
	}

	public void deleteConnection(String alias, String objectid, String editor) throws HubException {
		delete(byAlias(objectid, alias, editor));
	}

	public Map<String, String> getDBConnectionByAlias(String objectid, String alias, String editor) throws HubException {
		return fetchRow(byAlias(objectid, alias, editor));
	}

	/** @return the number of rows copied into this table under the editor key */
	public int copyRecordsFromDBConns(String objectid, Connection connection, String editor) {
		return copyRows(connection, new DBConnsTable(), objectid, editor, true);
	}

	/** @return the number of rows copied back, replacing those of the object */
	public int restoreRecordsFromTmpDBConns(String objectid, Connection connection, String editor) {
		return copyRows(connection, new DBConnsTable(), objectid, editor, false);
	}

	/** @return the number of rows of the object deleted under the editor key */
	public int deleteRecordsFromTmpDBConns(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}
}
