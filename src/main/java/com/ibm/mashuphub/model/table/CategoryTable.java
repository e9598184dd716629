package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The categories an object belongs to (object id, category id).
 */
public class CategoryTable extends HubTable {
	protected static final String TABLE_NAME = "categories"; //$NON-NLS-1$
	public static final String CATEGORYID_COLUMN = "categoryid"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private static CompositeSQL link(String categoryid, String objectid) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new IntParamSQL(" AND " + CATEGORYID_COLUMN + " = ?", categoryid)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/** Puts the object into the category (once). */
	public void addCategoryForObject(String categoryid, String objectid, String login) throws HubException {
		if (fetchRow(link(categoryid, objectid)) != null)
			return;
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(CATEGORYID_COLUMN, categoryid);
		values.put(CREATORID_COLUMN, login);
		insert(values);
	}

	public void deleteCategoryForObject(String categoryid, String objectid) throws HubException {
		delete(link(categoryid, objectid));
	}

	public void deleteAllCategoriesForObject(String objectid) throws HubException {
		deleteAllForObject(objectid);
	}

	/** Deletes the category: its name and its place on every object. */
	public void deleteCategory(String categoryid) throws HubException {
		IntParamSQL where = new IntParamSQL(CATEGORYID_COLUMN + " = ?", categoryid); //$NON-NLS-1$
		delete(where);
		new CategoryNamesTable().delete(where);
	}

	/** @return rows with the category ids of the object */
	public List<Map<String, String>> getCategoriesByObject(String objectid) {
		return fetchColumnsForAll(new String[] { CATEGORYID_COLUMN }, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}
}
