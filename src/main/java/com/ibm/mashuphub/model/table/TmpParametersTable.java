package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * The copy of the params rows of an object that one editor (edit session) works on.
 */
public class TmpParametersTable extends ParametersTable {
	protected static final String TABLE_NAME = "tmpparams"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the number of rows copied into this table under the editor key */
	public int copyRecordsFromParameters(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ParametersTable(), objectid, editor, true);
	}

	/** @return the number of rows copied back, replacing those of the object */
	public int restoreRecordsFromTmpParameters(String objectid, Connection connection, String editor) {
		return copyRows(connection, new ParametersTable(), objectid, editor, false);
	}

	/** @return the parameters of the object under the editor key, in parameter order */
	public List<Map<String, String>> getAllParameters(String objectid, String editor) {
		this.editor = editor;
		return getAllParameters(objectid);
	}

	/** Adds or changes a parameter of the object under the editor key, as ParametersTable does. */
	public void setParameter(String objectid, String name, String type, String defaultValue, String creator,
			String helptext, String prompt, int order, String optional, String displayname, String editor) throws HubException {
		this.editor = editor;
		setParameter(objectid, name, type, defaultValue, creator, helptext, prompt, order, optional, displayname);
	}

	public void deleteParameter(String objectid, String name, String editor) throws HubException {
		this.editor = editor;
		deleteParameter(objectid, name);
	}

	/** @return the number of rows of the object deleted under the editor key */
	public int deleteRecordsFromTmpParameters(String objectid, Connection connection, String editor) {
		return deleteRows(connection, objectid, editor);
	}
}
