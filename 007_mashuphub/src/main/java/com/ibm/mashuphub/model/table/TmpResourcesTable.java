package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;

/**
 * The copy of the files (resources rows) of an object that one editor (edit session) works on.
 */
public class TmpResourcesTable extends HubTable {
	protected static final String TABLE_NAME = "tmpresources"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the number of rows copied into this table under the editor key */
	public int copyRecordFromResources(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ResourcesTable(), objectid, editor, true);
	}

	/** @return the number of rows copied back, replacing those of the object */
	public int restoreRecordsFromTmpResources(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ResourcesTable(), objectid, editor, false);
	}

	/** @return the number of rows of the object deleted under the editor key */
	public int deleteRecordsFromTmpResources(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}

	/** Deletes the file of this name of the object under the editor key. */
	public void deleteResourceByName(String objectid, String filename, String editor) throws HubException {
		CompositeSQL where = forEditor(objectid, editor);
		where.add(new StringParamSQL(" AND " + ResourcesTable.FILENAME_COLUMN + " = ?", filename)); //$NON-NLS-1$ //$NON-NLS-2$
		delete(where);
	}
}
