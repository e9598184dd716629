/*
 * Stores user comments on objects and lists them, using the row-map helpers of HubTable.
 * addComment checks that the object id is numeric, then inserts title, text, creator and a seconds
 * timestamp. getCommentsForObject returns every row of the object, sorted by the id column.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The comments users write on objects: title and text.
 */
public class CommentsTable extends HubTable {
	protected static final String TABLE_NAME = "comments"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String TITLE_COLUMN = "title"; //$NON-NLS-1$
	public static final String TEXT_COLUMN = "text"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public void addComment(String objectid, String title, String text, String login) throws HubException {
		// checkObjectId throws HubException for an id that does not parse as an int, so no row is
		// inserted for such an id.
		checkObjectId(objectid);
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(TITLE_COLUMN, title);
		values.put(TEXT_COLUMN, text);
		values.put(CREATORID_COLUMN, login);
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		insert(values);
	}

	/** @return the comments on the object, oldest first */
	public List<Map<String, String>> getCommentsForObject(String objectid) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(" ORDER BY " + ID_COLUMN); //$NON-NLS-1$
		return fetchAll(where);
	}
}
