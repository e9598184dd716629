/*
 * Builds one SQL statement from an ordered list of parts, concatenating their text and binding
 * their parameters in that same order.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class CompositeSQL implements SQL {

	@Override
	public boolean hasParams() {
		for (SQL s : sqls)
			if (s.hasParams())
				return true;
		
		return false;
	}

	@Override
	public int setParams(PreparedStatement st, int from) throws SQLException {
		// Each part gets the index returned by the part before it, so parameter positions follow
		// the order of the text.
		for (SQL s : sqls)
			from = s.setParams(st, from);
		
		return from;
	}

	@Override
	public String text() {
		StringBuilder sb = new StringBuilder();
		// Parts are joined with no separator, so callers must supply their own spaces.
		for (SQL s : sqls)
			sb.append(s);
		return sb.toString();
	}

	@Override
	public boolean isEmpty() {
		for (SQL s : sqls) if (! s.isEmpty()) return false;
		return true;
	}
	
	public void add(String first, String... rest) {
		add(new PlainSQL(first));
		for (String s : rest)
			add(new PlainSQL(s));
	}
	
	public void add(SQL first, SQL... rest) {
		sqls.add(first);		
		sqls.addAll(Arrays.asList(rest));
	}
	
	@Override
	public String toString() {
		return text();
	}
	
	private ArrayList<SQL> sqls = new ArrayList<SQL>();
	
	static final String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. All Rights Reserved.\n\n"; }
}
