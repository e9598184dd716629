/*
 * Binds one double parameter through setDouble; text is parsed at construction and a null wrapper
 * is stored as 0, so SQL NULL is never bound.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DoubleParamSQL extends OneParamSQL {
	private double value;

	public DoubleParamSQL(String sql, double value) {
		super(sql);
		this.value = value;
	}

	public DoubleParamSQL(String sql, String value) {
		super(sql);
		// Non-numeric text throws NumberFormatException here, at construction.
		this.value = Double.valueOf(value);
	}

	public DoubleParamSQL(String sql, Double value) {
		super(sql);
		if (value != null) {
			this.value = value;
		} else {
			this.value = 0;
		}
	}

	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setDouble(i, value);
	}
}
