/*
 * Carries one String value for OneParamSQL; setParam binds it at the index setParams passes, using
 * the VARCHAR type code when the value is null.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Binds a String; null binds SQL NULL.
 */
public class StringParamSQL extends OneParamSQL {
	private String value;

	public StringParamSQL(String sql, String value) {
		super(sql);
		this.value = value;
	}

	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		if (value == null)
			st.setNull(i, Types.VARCHAR);
		else
			st.setString(i, value);
	}
}
