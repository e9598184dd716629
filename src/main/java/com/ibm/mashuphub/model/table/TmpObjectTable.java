package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.StringParamSQL;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects being edited: one row per object and editor (edit session), with the time the edit
 * started and the last update time of the object when it did.
 */
public class TmpObjectTable extends HubTable {
	protected static final String TABLE_NAME = "tmpobjects"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String STARTEDIT_COLUMN = "startedit"; //$NON-NLS-1$
	public static final String LASTUPDATE_COLUMN = "lastupdate"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return true when the edit of the object was recorded */
	public boolean addObject(String objectid, String creatorid, String lastUpdate, Connection connection, String editor) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(CREATORID_COLUMN, creatorid);
		values.put(STARTEDIT_COLUMN, getTimestamp());
		values.put(LASTUPDATE_COLUMN, lastUpdate);
		values.put(EDITORID_COLUMN, editor);
		return insert(connection, values) == 1;
	}

	/** @return the number of rows deleted */
	public int deleteObject(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}

	/** @return the edit of the object by the editor, or null */
	public Map<String, String> getObjectById(String objectid, String editor) {
		return fetchRow(forEditor(objectid, editor));
	}

	public List<Map<String, String>> getObjectsByEditor(String editor) {
		return fetchAll(new StringParamSQL(EDITORID_COLUMN + " = ?", editor)); //$NON-NLS-1$
	}
}
