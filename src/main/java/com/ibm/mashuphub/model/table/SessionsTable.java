package com.ibm.mashuphub.model.table;

/**
 * Sessions of the hub's users.
 */
public class SessionsTable extends HubTable {
	protected static final String TABLE_NAME = "sessions"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
