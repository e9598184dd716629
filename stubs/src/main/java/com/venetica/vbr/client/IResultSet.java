/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the rows a query or an item finder returns.
 */
package com.venetica.vbr.client;

public interface IResultSet {

	int getRowCount();

	ResultRow getRowAt(int index);

	ColumnInfo getColumnInfoAt(int column);

	void freeInstance();
}
