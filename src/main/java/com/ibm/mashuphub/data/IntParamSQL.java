/*
 * Binds one int parameter through setInt; text is parsed at construction and a null Integer is
 * stored as 0, so SQL NULL is never bound.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class IntParamSQL extends OneParamSQL {
	private int value;

	public IntParamSQL(String sql, int value) {
		super(sql);
		this.value = value;
	}

	public IntParamSQL(String sql, String value) {
		super(sql);
		// Text such as "12" parses to 12; non-numeric or out-of-range text throws
		// NumberFormatException.
		this.value = Integer.valueOf(value);
	}

    public IntParamSQL(String sql, Integer value) {
        super(sql);
        if (value != null) {
            this.value = value;
        } else {
            this.value = 0;
        }
    }

	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setInt(i, value);
	}
}
