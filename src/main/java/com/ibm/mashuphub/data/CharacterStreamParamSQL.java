/*
 * Binds a single character stream parameter; setParam passes the stored Reader and its declared
 * character length to the statement at the parameter index it is given.
 */
package com.ibm.mashuphub.data;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CharacterStreamParamSQL extends OneParamSQL {
	private Reader reader;
	private int length;
	
	public CharacterStreamParamSQL(String sql, Reader reader, int length) {
		super(sql);
		this.reader = reader;
		this.length = length;
	}
	
	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setCharacterStream(i, reader, length);
	}

}
