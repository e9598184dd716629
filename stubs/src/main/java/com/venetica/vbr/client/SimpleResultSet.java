/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * rows held in memory.
 */
package com.venetica.vbr.client;

import java.util.ArrayList;
import java.util.List;

public class SimpleResultSet implements IResultSet {

	private final List<ResultRow> rows;
	private final List<ColumnInfo> columns;

	/** An empty result. */
	public SimpleResultSet() {
		this(new ArrayList<ResultRow>(), new ArrayList<ColumnInfo>());
	}

	SimpleResultSet(List<ResultRow> rows, List<ColumnInfo> columns) {
		this.rows = rows;
		this.columns = columns;
	}

	public int getRowCount() {
		return rows.size();
	}

	public ResultRow getRowAt(int index) {
		return rows.get(index);
	}

	public ColumnInfo getColumnInfoAt(int column) {
		return columns.get(column);
	}

	public void freeInstance() {
		rows.clear();
	}
}
