/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the data type of a result column (2 text, 6 and 18 dates in epoch milliseconds).
 */
package com.venetica.vbr.client;

public class ColumnInfo {

	private final int dataType;

	public ColumnInfo(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}
}
