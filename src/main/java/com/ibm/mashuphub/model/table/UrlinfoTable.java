package com.ibm.mashuphub.model.table;

/**
 * Information on the URLs the hub's feeds read.
 */
public class UrlinfoTable extends HubTable {
	protected static final String TABLE_NAME = "urlinfo"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
