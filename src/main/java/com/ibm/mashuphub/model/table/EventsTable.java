package com.ibm.mashuphub.model.table;

/**
 * Events the hub records about its objects (read by the tracking reports).
 */
public class EventsTable extends HubTable {
	protected static final String TABLE_NAME = "events"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
