/*
 * Keeps database connection profiles, each filed under an object id and an alias. values builds
 * the full row map with a fresh timestamp, and add and modify both write it. byAlias builds the
 * matching clause that modify, delete and the alias lookup share. addDBConnection inserts the row,
 * then reads it back by alias to return its id, which comes from the database because values never
 * sets it.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database connection profiles that objects (SQL feeds, ...) use, each under an alias per object.
 */
public class DBConnsTable extends HubTable {
	protected static final String TABLE_NAME = "db_conns"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String NAME_COLUMN = "name"; //$NON-NLS-1$
	public static final String ALIAS_COLUMN = "alias"; //$NON-NLS-1$
	public static final String DBTYPE_COLUMN = "dbtype"; //$NON-NLS-1$
	public static final String DBNAME_COLUMN = "dbname"; //$NON-NLS-1$
	public static final String DBHOST_COLUMN = "dbhost"; //$NON-NLS-1$
	public static final String DBPORT_COLUMN = "dbport"; //$NON-NLS-1$
	public static final String DBUSR_COLUMN = "dbusr"; //$NON-NLS-1$
	public static final String DBPWD_COLUMN = "dbpwd"; //$NON-NLS-1$
	public static final String DBSRV_COLUMN = "dbsrv"; //$NON-NLS-1$
	public static final String DBURL_COLUMN = "dburl"; //$NON-NLS-1$
	public static final String DBJNDI_COLUMN = "dbjndi"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Every column is put even when its argument is null, so a modify writes NULL over any field
	 * the caller leaves null.
	 */
	protected Map<String, String> values(String dbType, String userid, String dbName, String dbHost, String dbPort,
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName,
			String alias, String objectid) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(DBTYPE_COLUMN, dbType);
		values.put(CREATORID_COLUMN, userid);
		values.put(DBNAME_COLUMN, dbName);
		values.put(DBHOST_COLUMN, dbHost);
		values.put(DBPORT_COLUMN, dbPort);
		values.put(DBUSR_COLUMN, dbUser);
		values.put(DBPWD_COLUMN, dbPassword);
		values.put(DBSRV_COLUMN, dbServer);
		values.put(DBURL_COLUMN, dbUrl);
		values.put(DBJNDI_COLUMN, dbJndi);
		values.put(NAME_COLUMN, connName);
		values.put(ALIAS_COLUMN, alias);
		values.put(OBJECTID_COLUMN, objectid);
		// The timestamp is taken on each call, so a modify also records the time of the change.
		values.put(TIMESTAMP_COLUMN, getTimestamp());
		return values;
	}

	protected CompositeSQL byAlias(String objectid, String alias, String editor) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + ALIAS_COLUMN + " = ?", alias)); //$NON-NLS-1$ //$NON-NLS-2$
		// With a null editor only the object and alias are matched, and every caller here passes
		// null.
		if (editor != null)
			where.add(new StringParamSQL(" AND " + EDITORID_COLUMN + " = ?", editor)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/**
	 * Adds a connection profile under an alias of the object.
	 * 
	 * @return the id of the new profile
	 */
	public String addDBConnection(String dbType, String userid, String dbName, String dbHost, String dbPort,
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName,
			String alias, String objectid) throws HubException {
		// A non-numeric object id fails here with HubException before anything is written.
		checkObjectId(objectid);
		insert(values(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer, dbUrl, dbJndi, connName,
				alias, objectid));
		// The read-back returns the first row the query finds under this alias of the object. It
		// is null when none is found, and then null is returned instead of an id.
		Map<String, String> row = getDBConnectionByAlias(objectid, alias);
		return row == null ? null : row.get(ID_COLUMN);
	}

	/** Changes the connection profile under the alias of the object. */
	public void modifyDBConnection(String dbType, String userid, String dbName, String dbHost, String dbPort,
			String dbUser, String dbPassword, String dbServer, String dbUrl, String dbJndi, String connName,
			String alias, String objectid) throws HubException {
		// The update changes every row of the object under this alias. When there is none, nothing
		// is changed and no row is added.
		update(values(dbType, userid, dbName, dbHost, dbPort, dbUser, dbPassword, dbServer, dbUrl, dbJndi, connName,
				alias, objectid), byAlias(objectid, alias, null));
	}

	public void deleteConnection(String alias, String objectid) throws HubException {
		delete(byAlias(objectid, alias, null));
	}

	/** @return the profile under the alias of the object, or null */
	public Map<String, String> getDBConnectionByAlias(String objectid, String alias) throws HubException {
		// fetchRow asks for one row at offset 0 and returns it, or null when nothing matches.
		return fetchRow(byAlias(objectid, alias, null));
	}

	/** @return the profiles the user made */
	public List<Map<String, String>> getDBConnections(String userid) {
		// Lists the user's profiles across all objects, since only the creator column is matched.
		return fetchAll(new StringParamSQL(CREATORID_COLUMN + " = ?", userid)); //$NON-NLS-1$
	}

	/** @return the profiles of the object */
	public List<Map<String, String>> getConnectionsForObject(String objectid) {
		// fetchAllForObjectID matches through forObject, which also filters on the editor field
		// when it is set. On a base table that field is null, so every row of the object is
		// returned.
		return fetchAllForObjectID(objectid);
	}
}
