/*
 * Binds one long parameter through setLong. The primitive constructor takes an int, which is
 * widened, and a null Long is stored as 0.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LongParamSQL extends OneParamSQL {
	private long value;

	public LongParamSQL(String sql, int value) {
		super(sql);
		this.value = value;
	}

	public LongParamSQL(String sql, String value) {
		super(sql);
		// Non-numeric text throws NumberFormatException here, at construction.
		this.value = Long.valueOf(value);
	}

	public LongParamSQL(String sql, Long value) {
		super(sql);
		if (value != null) {
			this.value = value;
		} else {
			this.value = 0;
		}
	}

	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setLong(i, value);
	}
}
