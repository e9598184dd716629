package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relations between objects: object objectid0 relates to object objectid1.
 */
public class AssociationsTable extends HubTable {
	protected static final String TABLE_NAME = "associations"; //$NON-NLS-1$
	public static final String OBJECTID0_COLUMN = "objectid0"; //$NON-NLS-1$
	public static final String OBJECTID1_COLUMN = "objectid1"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public void addRelationForObject(String objectid, String relatedid, String login) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID0_COLUMN, objectid);
		values.put(OBJECTID1_COLUMN, relatedid);
		values.put(CREATORID_COLUMN, login);
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		insert(values);
	}

	public void deleteAssociationForObject(String objectid, String relatedid) throws HubException {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID0_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new IntParamSQL(" AND " + OBJECTID1_COLUMN + " = ?", relatedid)); //$NON-NLS-1$ //$NON-NLS-2$
		delete(where);
	}

	/** Replaces the relations of the object by relations to the given objects. */
	public void updateRelationsForObject(String objectid, List<String> relatedids, String login) throws HubException {
		delete(new IntParamSQL(OBJECTID0_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		for (String rid : relatedids)
			addRelationForObject(objectid, rid, login);
	}

	/** Deletes the relations from and to the object. */
	@Override
	public void deleteAllForObject(String objectid) throws HubException {
		delete(either(objectid));
	}

	@Override
	public int deleteAllForObject(String objectid, Connection conn) {
		return delete(conn, either(objectid));
	}

	private static CompositeSQL either(String objectid) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID0_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new IntParamSQL(" OR " + OBJECTID1_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/** the related objects (objectid, title) of the object */
	private CompositeSQL related(String objectid) {
		ObjectTable objects = new ObjectTable();
		CompositeSQL sql = new CompositeSQL();
		sql.add("SELECT o." + ObjectTable.OBJECTID_COLUMN + ", o." + ObjectTable.TITLE_COLUMN + " FROM " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ objects.getFullTableName() + " o, " + getFullTableName() + " a WHERE o." + ObjectTable.OBJECTID_COLUMN //$NON-NLS-1$ //$NON-NLS-2$
				+ " = a." + OBJECTID1_COLUMN); //$NON-NLS-1$
		sql.add(new IntParamSQL(" AND a." + OBJECTID0_COLUMN + " = ?", objectid)); //$NON-NLS-1$ //$NON-NLS-2$
		sql.add(" ORDER BY o." + ObjectTable.TITLE_COLUMN); //$NON-NLS-1$
		return sql;
	}

	/** @return rows (objectid, title) of the objects the object relates to */
	public List<Map<String, String>> getRelationsByObject(String objectid) {
		return DBHelper.executeQuery(related(objectid));
	}

	public PagedResultSet getRelationsByObjectSelected(String objectid, int offset, int count) {
		return DBHelper.executeQuery(related(objectid), offset, count);
	}

	public List<Map<String, String>> getRelationsIdsByObjectSelected(String objectid) {
		return fetchColumnsForAll(new String[] { OBJECTID1_COLUMN }, new IntParamSQL(OBJECTID0_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	/** @return the ids of the objects the object relates to */
	public List<String> getRelatedIdsByObject(String objectid) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> row : getRelationsIdsByObjectSelected(objectid))
			ids.add(row.get(OBJECTID1_COLUMN));
		return ids;
	}
}
