/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * one row of a result: the item's handle and name and the values of the selected properties.
 */
package com.venetica.vbr.client;

public class ResultRow {

	private final RepoItemHandle handle;
	private final String name;
	private final String[][] columns;

	ResultRow(RepoItemHandle handle, String name, String[][] columns) {
		this.handle = handle;
		this.name = name;
		this.columns = columns;
	}

	public RepoItemHandle getItemHandle() {
		return handle;
	}

	public String getItemName() {
		return name;
	}

	public String getColumnValue(int column) {
		String[] values = columns[column];
		return values == null || values.length == 0 ? null : values[0];
	}

	public boolean getContainsMultiValues(int column) {
		return columns[column] != null && columns[column].length > 1;
	}

	public String[] getColumnMultiValues(int column) {
		return columns[column];
	}
}
