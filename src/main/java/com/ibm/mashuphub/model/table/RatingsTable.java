/*
 * Keeps one rating per object and user, found by the object id and creator id condition that
 * byUser builds. A read gives 0 when the user has no row. Each update first reads the current row,
 * then inserts on a first rating or overwrites it, and returns the rating it replaced. One update
 * variant throws HubException; the other runs its statements on a connection the caller supplies.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The rating each user gave an object.
 */
public class RatingsTable extends HubTable {
	protected static final String TABLE_NAME = "ratings"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String RATING_COLUMN = "rating"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Objectid is bound as an integer parameter and login as a string.
	 */
	private static CompositeSQL byUser(String objectid, String login) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + CREATORID_COLUMN + " = ?", login)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/** @return the user's rating of the object, 0 when none */
	public int getRatingForUser(String objectid, String login) {
		Map<String, String> row = fetchRow(byUser(objectid, login));
		// A missing row also gives 0, so callers cannot tell no rating from a stored 0.
		return row == null ? 0 : Integer.parseInt(row.get(RATING_COLUMN));
	}

	/**
	 * Insert and update both use the whole row, so an update also rewrites the object id and
	 * creator id, and refreshes the timestamp.
	 */
	private Map<String, String> values(String objectid, String login, int rating) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(CREATORID_COLUMN, login);
		values.put(RATING_COLUMN, String.valueOf(rating));
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		return values;
	}

	/**
	 * Sets the user's rating of the object.
	 * 
	 * @return the rating the user gave before, or null for a first rating
	 */
	public Integer updateRatingForUser(String objectid, String login, int rating) throws HubException {
		// The row is read first so the old rating can be returned. For example, an old rating of 3
		// and a new one of 5 updates the row and returns 3.
		Map<String, String> row = fetchRow(byUser(objectid, login));
		if (row == null) {
			insert(values(objectid, login, rating));
			return null;
		}
		update(values(objectid, login, rating), byUser(objectid, login));
		return Integer.valueOf(row.get(RATING_COLUMN));
	}

	/**
	 * The same read-then-write steps, all on the given connection, so they run inside that
	 * connection's transaction.
	 */
	public Integer updateRatingForUser(Connection connection, String objectid, String login, int rating) {
		Map<String, String> row = fetchRow(connection, byUser(objectid, login));
		if (row == null) {
			insert(connection, values(objectid, login, rating));
			return null;
		}
		update(connection, values(objectid, login, rating), byUser(objectid, login));
		return Integer.valueOf(row.get(RATING_COLUMN));
	}
}
