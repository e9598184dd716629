package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The categories of the catalog (id and name).
 */
public class CategoryNamesTable extends HubTable {
	protected static final String TABLE_NAME = "categorynames"; //$NON-NLS-1$
	public static final String CATEGORYID_COLUMN = "categoryid"; //$NON-NLS-1$
	public static final String CATEGORYNAME_COLUMN = "categoryname"; //$NON-NLS-1$

	private static final String[] COLUMNS = { CATEGORYID_COLUMN, CATEGORYNAME_COLUMN };
	private static final String BY_NAME = " ORDER BY " + CATEGORYNAME_COLUMN; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public void addCategory(String name) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(CATEGORYNAME_COLUMN, name);
		insert(values);
	}

	public boolean categoryExists(String name) {
		return getIdByName(name) != null;
	}

	/** @return the id of the category of this name, or null */
	public String getIdByName(String name) {
		Map<String, String> row = fetchRow(new StringParamSQL(CATEGORYNAME_COLUMN + " = ?", name)); //$NON-NLS-1$
		return row == null ? null : row.get(CATEGORYID_COLUMN);
	}

	/** @return the name of the category, or null */
	public String getNameByCategoryId(String categoryid) {
		Map<String, String> row = fetchRow(new IntParamSQL(CATEGORYID_COLUMN + " = ?", categoryid)); //$NON-NLS-1$
		return row == null ? null : row.get(CATEGORYNAME_COLUMN);
	}

	public void updateCategoryNameByID(String categoryid, String name) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(CATEGORYNAME_COLUMN, name);
		update(values, new IntParamSQL(CATEGORYID_COLUMN + " = ?", categoryid)); //$NON-NLS-1$
	}

	/** @return all categories (categoryid, categoryname), by name */
	public List<Map<String, String>> getAll() {
		return fetchColumnsForAll(COLUMNS, new PlainSQL(BY_NAME.trim()));
	}

	public List<Map<String, String>> getAllNamesIDs() {
		return getAll();
	}

	public PagedResultSet getAllNamesIDs(int offset, int count) {
		return fetchColumnsForAll(COLUMNS, new PlainSQL(BY_NAME.trim()), offset, count);
	}

	/** @return the names of all categories */
	public List<String> getAllNames() {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> row : getAll())
			names.add(row.get(CATEGORYNAME_COLUMN));
		return names;
	}

	/** the categories of the object */
	private CompositeSQL ofObject(String objectid) {
		CompositeSQL sql = new CompositeSQL();
		String c = new CategoryTable().getFullTableName();
		sql.add("SELECT n." + CATEGORYID_COLUMN + ", n." + CATEGORYNAME_COLUMN + " FROM " + getFullTableName() + " n, " + c //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ " c WHERE n." + CATEGORYID_COLUMN + " = c." + CATEGORYID_COLUMN); //$NON-NLS-1$ //$NON-NLS-2$
		sql.add(new IntParamSQL(" AND c." + OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		sql.add(" ORDER BY n." + CATEGORYNAME_COLUMN); //$NON-NLS-1$
		return sql;
	}

	/** @return rows (categoryid, categoryname) of the categories of the object */
	public List<Map<String, String>> getCategoryNamesIDsByObject(String objectid) {
		return DBHelper.executeQuery(ofObject(objectid));
	}

	public PagedResultSet getCategoryNamesSelected(String objectid, int offset, int count) {
		return DBHelper.executeQuery(ofObject(objectid), offset, count);
	}

	/** @return the names of the categories of the object */
	public List<String> getCategoryNamesByObject(String objectid) {
		return names(DBHelper.executeQuery(ofObject(objectid)));
	}

	public List<String> getCategoryNamesByObject(String objectid, Connection connection) {
		return names(DBHelper.executeQuery(ofObject(objectid), connection));
	}

	private static List<String> names(List<Map<String, String>> rows) {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> row : rows)
			names.add(row.get(CATEGORYNAME_COLUMN));
		return names;
	}
}
