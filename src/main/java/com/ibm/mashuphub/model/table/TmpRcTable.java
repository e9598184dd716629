package com.ibm.mashuphub.model.table;

/**
 * Working rows of the tracking reports.
 */
public class TmpRcTable extends HubTable {
	protected static final String TABLE_NAME = "tmprc"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
