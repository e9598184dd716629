package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the hub kept in the database (name, value): version, proxy settings, upgrade
 * markers.
 */
public class SystemdataTable extends HubTable {
	protected static final String TABLE_NAME = "systemdata"; //$NON-NLS-1$
	public static final String NAME_COLUMN = "name"; //$NON-NLS-1$
	public static final String VALUE_COLUMN = "value"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the value of the setting, or null */
	public String get(String name) {
		Map<String, String> row = fetchRow(new StringParamSQL(NAME_COLUMN + " = ?", name)); //$NON-NLS-1$
		return row == null ? null : row.get(VALUE_COLUMN);
	}

	/** Sets the value of the setting, adding it when absent. */
	public void set(String name, String value) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(VALUE_COLUMN, value);
		StringParamSQL where = new StringParamSQL(NAME_COLUMN + " = ?", name); //$NON-NLS-1$
		if (fetchRow(where) == null) {
			values.put(NAME_COLUMN, name);
			insert(values);
		} else {
			update(values, where);
		}
	}
}
