package com.ibm.mashuphub.model.table;

import java.sql.Connection;

/**
 * The copy of the connections rows of an object that one editor (edit session) works on.
 */
public class TmpConnectionsTable extends HubTable {
	protected static final String TABLE_NAME = "tmpconnections"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the number of rows copied into this table under the editor key */
	public int copyRecordsFromConnections(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ConnectionsTable(), objectid, editor, true);
	}

	/** @return the number of rows copied back, replacing those of the object */
	public int restoreRecordsFromTmpConnections(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ConnectionsTable(), objectid, editor, false);
	}

	/** @return the number of rows of the object deleted under the editor key */
	public int deleteRecordsFromTmpConnections(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}
}
