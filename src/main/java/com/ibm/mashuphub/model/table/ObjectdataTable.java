package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Counters of an object: rating, votes, voters, hits and comments.
 */
public class ObjectdataTable extends HubTable {
	protected static final String TABLE_NAME = "objectdata"; //$NON-NLS-1$
	public static final String RATING_COLUMN = "rating"; //$NON-NLS-1$
	public static final String TOTALVOTES_COLUMN = "totalvotes"; //$NON-NLS-1$
	public static final String TOTALVOTERS_COLUMN = "totalvoters"; //$NON-NLS-1$
	public static final String HITS_COLUMN = "hits"; //$NON-NLS-1$
	public static final String NUMCOMMENTS_COLUMN = "numcomments"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private static Map<String, String> newRow(String objectid) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(RATING_COLUMN, "0"); //$NON-NLS-1$
		values.put(TOTALVOTES_COLUMN, "0"); //$NON-NLS-1$
		values.put(TOTALVOTERS_COLUMN, "0"); //$NON-NLS-1$
		values.put(HITS_COLUMN, "0"); //$NON-NLS-1$
		values.put(NUMCOMMENTS_COLUMN, "0"); //$NON-NLS-1$
		return values;
	}

	/** Adds the counters row of a new object. */
	public void insertNewData(String objectid) throws HubException {
		insert(newRow(objectid));
	}

	public int insertNewData(Connection connection, String objectid) {
		return insert(connection, newRow(objectid));
	}

	/** @return rating, totalvotes and totalvoters of the object, or null */
	public Map<String, String> getRatingInfo(String objectid) {
		return fetchColumnsForRow(new String[] { RATING_COLUMN, TOTALVOTES_COLUMN, TOTALVOTERS_COLUMN },
				new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	public void updateRating(String objectid, Map<String, String> ratingInfo) throws HubException {
		update(ratingValues(ratingInfo), new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	public int updateRating(Connection connection, String objectid, Map<String, String> ratingInfo) {
		return update(connection, ratingValues(ratingInfo), new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	private static Map<String, String> ratingValues(Map<String, String> ratingInfo) {
		Map<String, String> values = new HashMap<String, String>();
		for (String c : new String[] { RATING_COLUMN, TOTALVOTES_COLUMN, TOTALVOTERS_COLUMN })
			if (ratingInfo.containsKey(c))
				values.put(c, ratingInfo.get(c));
		return values;
	}

	/** @return the number of hits of the object ("0" when it has no counters row) */
	public String getHitsInfo(String objectid) {
		Map<String, String> row = fetchColumnsForRow(new String[] { HITS_COLUMN },
				new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		return row == null || row.get(HITS_COLUMN) == null ? "0" : row.get(HITS_COLUMN); //$NON-NLS-1$
	}

	/** Counts one more access to the object's feed. */
	public void registerHit(String objectid) throws HubException {
		increment(HITS_COLUMN, objectid);
	}

	/** Counts one more comment on the object. */
	public void registerComment(String objectid) throws HubException {
		increment(NUMCOMMENTS_COLUMN, objectid);
	}

	private void increment(String column, String objectid) throws HubException {
		checkObjectId(objectid);
		CompositeSQL sql = new CompositeSQL();
		sql.add(new PlainSQL("UPDATE " + getFullTableName() + " SET " + column + " = " + column + " + 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sql.add(new IntParamSQL(" WHERE " + OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		DBHelper.executeUpdate(sql);
	}
}
