/*
 * Holds fixed SQL text with one parameter marker and binds its single value at whatever index the
 * caller has reached, leaving the typed binding to setParam.
 */
package com.ibm.mashuphub.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL text with exactly one parameter marker; subclasses bind the value by its type.
 */
public abstract class OneParamSQL implements SQL {
	private final String sql;

	protected OneParamSQL(String sql) {
		this.sql = sql;
	}

	protected abstract void setParam(PreparedStatement st, int i) throws SQLException;

	@Override
	public boolean hasParams() {
		return true;
	}

	@Override
	public int setParams(PreparedStatement st, int from) throws SQLException {
		// Uses exactly one index: from 3 binds index 3 and returns 4.
		setParam(st, from);
		return from + 1;
	}

	@Override
	public String text() {
		return sql;
	}

	@Override
	public boolean isEmpty() {
		return sql == null || sql.length() == 0;
	}

	@Override
	public String toString() {
		return text();
	}
}
