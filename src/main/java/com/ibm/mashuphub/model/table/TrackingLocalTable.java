package com.ibm.mashuphub.model.table;

/**
 * Usage records of objects tracked in the hub itself.
 */
public class TrackingLocalTable extends HubTable {
	protected static final String TABLE_NAME = "trackedlocal"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
