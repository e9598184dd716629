/*
 * Binds one float parameter through setFloat; text is parsed at construction and a null wrapper is
 * stored as 0, so SQL NULL is never bound.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FloatParamSQL extends OneParamSQL {
	private float value;

	public FloatParamSQL(String sql, float value) {
		super(sql);
		this.value = value;
	}

	public FloatParamSQL(String sql, String value) {
		super(sql);
		// Non-numeric text throws NumberFormatException here, at construction.
		this.value = Float.valueOf(value);
	}

	public FloatParamSQL(String sql, Float value) {
		super(sql);
		if (value != null) {
			this.value = value;
		} else {
			this.value = 0;
		}
	}

	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setFloat(i, value);
	}
}
