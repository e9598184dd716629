/*
 * Binds one Timestamp parameter, passing the stored value unchanged to setTimestamp at the
 * parameter index setParam receives.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimestampParamSQL extends OneParamSQL {
	private Timestamp value;

	public TimestampParamSQL(String sql, Timestamp value) {
		super(sql);
		this.value = value;
	}
	
	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setTimestamp(i, value);
	}
}
