/*
 * Wraps a fixed SQL string as a part with no bind parameters, so it reports none and leaves the
 * parameter index unchanged.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**		
 * A fixed SQL string with no parameters
 */
public class PlainSQL implements SQL {
	@Override
	public boolean hasParams() {
		return false;
	}

	@Override
	public int setParams(PreparedStatement st, int from) throws SQLException {
		return from;
	}

	@Override
	public String text() {
		return text;
	}

	public PlainSQL(String text) {
		super();
		
		this.text = text;
	}

	@Override
	public boolean isEmpty() {
		// Only a zero-length string counts as empty; whitespace does not, and a null text throws
		// here.
		return text.length() == 0; 
	}

	@Override
	public String toString() {
		return text();
	}
	
	private final String text;
	
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. All Rights Reserved.\n\n"; }
}
