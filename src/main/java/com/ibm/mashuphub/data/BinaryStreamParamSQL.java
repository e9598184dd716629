/*
 * Binds a single binary stream parameter with a declared byte length; setParam passes the stored
 * stream and length to the statement at the parameter index it is given.
 */
package com.ibm.mashuphub.data;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BinaryStreamParamSQL extends OneParamSQL {
	private InputStream stream;
	private int length;

	public BinaryStreamParamSQL(String sql, InputStream binaryStream, int length) {
		super(sql);
		this.stream = binaryStream;
		this.length = length;
	}
	@Override
	protected void setParam(PreparedStatement st, int i) throws SQLException {
		st.setBinaryStream(i, stream, length);
	}

}
