package com.ibm.mashuphub.data;

/**
 * No SQL at all, for example a WHERE clause that selects every row.
 */
public class EmptySQL extends PlainSQL {
	public EmptySQL() {
		super("");
	}
}
