package com.ibm.mashuphub.model.table;

/**
 * Which connections an object uses, per editor (edit session); kept from hub 1.1.
 */
public class TmpConnectionsUseTable extends HubTable {
	protected static final String TABLE_NAME = "tmpconnections_use"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
