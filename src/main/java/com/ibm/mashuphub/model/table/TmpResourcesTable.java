package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * The copy of the files (resources rows) of an object that one editor (edit session) works on.
 */
public class TmpResourcesTable extends ResourcesTable {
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

	/** @return the file of this name of the object under the editor key, content as byte[], or null */
	public Map<String, Object> getResourceById(String objectid, String filename, String editor) {
		this.editor = editor;
		return getResourceById(objectid, filename);
	}

	/** Stores a file of the object under the editor key, replacing the one of the same name. */
	public void setResource(String objectid, String filename, String mimetype, byte[] content, String editor) throws HubException {
		this.editor = editor;
		setResource(objectid, filename, mimetype, content);
	}

	/** @return id, file name, MIME type and timestamp of each file of the object under the editor key */
	public List<Map<String, String>> getResourcesByObjectId(String objectid, String editor) {
		this.editor = editor;
		return getResourcesByObjectId(objectid);
	}

	/** Deletes the file of this name of the object under the editor key. */
	public void deleteResourceByName(String objectid, String filename, String editor) throws HubException {
		this.editor = editor;
		deleteResourceByName(objectid, filename);
	}
}
