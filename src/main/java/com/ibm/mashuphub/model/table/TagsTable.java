package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The tags users give to objects: one row per object, user and tag name.
 */
public class TagsTable extends HubTable {
	protected static final String TABLE_NAME = "tags"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String TAGNAME_COLUMN = "tagname"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$
	public static final int TAGNAME_COLUMN_SIZE = 100;

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Replaces the user's tags on the object by the given ones (separated by blanks or commas).
	 */
	public void updateTagsForObject(String objectid, String login, String tags) throws HubException {
		String t = tags == null ? "" : tags.trim(); //$NON-NLS-1$
		updateTagsForObject(objectid, login, t.length() == 0 ? new String[0] : t.split("[\\s,]+")); //$NON-NLS-1$
	}

	public void updateTagsForObject(String objectid, String login, List<String> tags) throws HubException {
		updateTagsForObject(objectid, login, tags.toArray(new String[tags.size()]));
	}

	private void updateTagsForObject(String objectid, String login, String[] tags) throws HubException {
		checkObjectId(objectid);
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + CREATORID_COLUMN + " = ?", login)); //$NON-NLS-1$ //$NON-NLS-2$
		delete(where);
		String timestamp = getTimestamp();
		for (String tag : new LinkedHashSet<String>(Arrays.asList(tags))) {
			if (tag.trim().length() == 0)
				continue;
			Map<String, String> values = new HashMap<String, String>();
			values.put(OBJECTID_COLUMN, objectid);
			values.put(CREATORID_COLUMN, login);
			values.put(TAGNAME_COLUMN, DBHelper.truncate(tag.trim(), TAGNAME_COLUMN_SIZE));
			values.put(TIMESTAMP_COLUMN, timestamp);
			insert(values);
		}
	}

	public void deleteAllTagsForObject(String objectid) throws HubException {
		deleteAllForObject(objectid);
	}

	private CompositeSQL namesOf(String objectid, boolean distinct) {
		CompositeSQL sql = new CompositeSQL();
		sql.add("SELECT " + (distinct ? "DISTINCT " : "") + TAGNAME_COLUMN + " FROM " + getFullTableName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		sql.add(new IntParamSQL(" WHERE " + OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		sql.add(" ORDER BY " + TAGNAME_COLUMN); //$NON-NLS-1$
		return sql;
	}

	/**
	 * @param distinct
	 *            each tag name once, however many users gave it
	 * @return rows with the tag names of the object
	 */
	public List<Map<String, String>> getTagNamesForObject(String objectid, boolean distinct) {
		return DBHelper.executeQuery(namesOf(objectid, distinct));
	}

	public List<Map<String, String>> getTagNamesForObject(Connection connection, String objectid, boolean distinct) {
		return DBHelper.executeQuery(namesOf(objectid, distinct), connection);
	}

	public List<Map<String, String>> getTagNamesForObjectByUser(String objectid, String username) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + CREATORID_COLUMN + " = ?", username)); //$NON-NLS-1$ //$NON-NLS-2$
		where.add(" ORDER BY " + TAGNAME_COLUMN); //$NON-NLS-1$
		return fetchColumnsForAll(new String[] { TAGNAME_COLUMN }, where);
	}

	/** @return how often each tag name was given to the object, by tag name */
	public SortedMap<String, Integer> getTagFrequenciesForObject(String objectid) {
		return frequencies(fetchColumnsForAll(new String[] { TAGNAME_COLUMN },
				new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid))); //$NON-NLS-1$
	}

	/** @return how often each tag name was given, by tag name */
	public SortedMap<String, Integer> getAllTagFrequencies() {
		return frequencies(fetchColumnsForAll(new String[] { TAGNAME_COLUMN }, new EmptySQL()));
	}

	private static SortedMap<String, Integer> frequencies(List<Map<String, String>> rows) {
		SortedMap<String, Integer> freqs = new TreeMap<String, Integer>();
		for (Map<String, String> row : rows) {
			String name = row.get(TAGNAME_COLUMN);
			Integer n = freqs.get(name);
			freqs.put(name, n == null ? 1 : n + 1);
		}
		return freqs;
	}
}
