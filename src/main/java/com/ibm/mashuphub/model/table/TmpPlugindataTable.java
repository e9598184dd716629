package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.HashMap;

/**
 * The copy of the plugindata rows of an object that one editor (edit session) works on.
 */
public class TmpPlugindataTable extends PlugindataTable {
	protected static final String TABLE_NAME = "tmpplugindata"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the number of rows copied into this table under the editor key */
	public int copyRecordsFromPlugindata(String objectid, Connection connection, String editor) {
		return copyRows(connection, new PlugindataTable(), objectid, editor, true);
	}

	/** @return the number of rows copied back, replacing those of the object */
	public int restoreRecordsFromTmpPlugindata(String objectid, Connection connection, String editor) {
		return copyRows(connection, new PlugindataTable(), objectid, editor, false);
	}

	/** Sets an attribute of the object under the editor key, as PlugindataTable does. */
	public boolean setAttribute(String objectid, String pluginid, String creatorid, String name, String value, String editor) {
		this.editor = editor;
		return setAttribute(objectid, pluginid, creatorid, name, value);
	}

	public void deleteAttribute(String objectid, String pluginid, String name, String editor) throws HubException {
		this.editor = editor;
		deleteAttribute(objectid, pluginid, name);
	}

	/** @return the attributes of the object under the editor key, by name */
	public HashMap<String, String> getAllAttributes(String objectid, String editor) {
		this.editor = editor;
		return getAllAttributes(objectid);
	}

	/** @return the number of rows of the object deleted under the editor key */
	public int deleteRecordsFromTmpPlugindata(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}
}
