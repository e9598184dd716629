/*
 * Wraps the objects table, whose rows describe entries such as feeds, widgets and mashup pages,
 * each with a creator, title, uuid, timestamps, flags and a type. Reads and writes go through
 * inherited table helpers, with WHERE clauses built from parameterized SQL pieces, and many
 * methods have a twin that takes an explicit Connection. An insert does not hand back the new id,
 * so the code looks the row up again by creator, uuid and timestamp, and those three values must
 * pick out one row. Import reuses an earlier row when uuid, creator and plugin match and its
 * timestamps line up. It reports through a one-element array whether that row was overwritten.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.UserManager;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares no instance fields, and every method builds its own value map and WHERE clause on each
 * call.
 */
public class ObjectTable extends HubTable
{
	/**
	 * Values written to the saved, trackable and trackedpermission columns; isSaved compares
	 * against YES, so only exactly "1" counts as saved.
	 */
	public static final String YES = "1";
	public static final String NO = "0";
	/**
	 * Values written to the acf column; isAcfEnabled treats only "Y" as enabled, so a null or any
	 * other stored value reads as disabled.
	 */
	public static final String ENABLED = "Y";
	public static final String DISABLED = "N";

	// object types
	public static final String TYPE_FEED = "feed";

	public static final String TYPE_RESTSERVICE = "restservice";

	public static final String TYPE_WMQ = "wmq";

	public static final String TYPE_WIDGET = "widget";

	public static final String TYPE_QEDWIDGET = "qedwidget";

	public static final String TYPE_IWIDGET = "iwidget";

	public static final String TYPE_IWIDGETURL = "iwidgetURL";

	public static final String TYPE_IWIDGETPACKAGE = "iwidgetPackage";

	public static final String TYPE_IWIDGETGEN = "iwidgetGen";

	public static final String TYPE_OAAGADGET = "oaagadget";



	public static final String TYPE_MASHUP = "mashup";

	public static final String TYPE_PAGE = "page";

	public static final String TYPE_MASHUPPAGE = "mashuppage";

	public static final String TYPE_LIGHTWEIGHT_WIDGET_PACKAGE = "lightweightWP";

	public static final String TYPE_SPACE = "space";

	// these constants are used for workspace template
	public static final String TYPE_SPACETEMPLATE = "spacetemplate";



	/**
	 * Returned by getTableName; the join query and getAllFeedsAndWidgets put getFullTableName into
	 * their SQL text instead.
	 */
	protected static final String TABLE_NAME = "objects";

	/**
	 * These names are also the keys of the row maps read and written here, but the read-back and
	 * matching code looks up "objectid", "timestamp" and "creationtime" as literal strings, so
	 * renaming a constant alone would not change those lookups.
	 */
	public static final String OBJECTID_COLUMN = "objectid";

	public static final String CREATORID_COLUMN= "creatorid";

	public static final String TITLE_COLUMN = "title";

	public static final String DESCRIPTION_COLUMN = "description";

	public static final String URL_COLUMN = "url";

	public static final String SAVED_COLUMN = "saved";

	public static final String TRACKEDPERMISSION_COLUMN = "trackedpermission";

	public static final String TRACKABLE_COLUMN = "trackable";

	public static final String PLUGINID_COLUMN = "pluginid";

	public static final String OBJECTTYPE_COLUMN = "objecttype";

	public static final String CONCEPT_COLUMN = "concept";

	public static final String TIMESTAMP_COLUMN = "timestamp";

	public static final String VERSION_COLUMN = "version";

	public static final String LIFETIME_COLUMN = "lifetime";

	public static final String UUID_COLUMN = "uuid";

	public static final String ACF_COLUMN = "acf";

	public static final String HTTPMETHOD_COLUMN = "httpmethod";

	public static final String CREATIONTIME_COLUMN = "creationtime";

    public static final String MIMETYPE_COLUMN = "mimetype";

    public static final String STATUS_COLUMN = "status";

    public static final String REVISION_COLUMN = "revision";

	// column size constraints
	public static final int TITLE_COLUMN_SIZE = 200;

	/**
	 * Title and description values are passed through DBHelper.truncate with these limits when
	 * inserted or updated, so 200 and 1000 characters are the lengths written.
	 */
	public static final int DESC_COLUMN_SIZE = 1000;

	/**
	 * Mimetype given to objects created by addObject, and to imported objects that arrive with no
	 * mimetype.
	 */
	public static final String DEFAULT_MIMETYPE = "application/atom+xml";

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	/**
	 * Matches on creator with a string parameter and returns one map per row holding only
	 * creatorid and objectid.
	 */
	public List<Map<String, String>> getObjectIdsByUser(String user_id)
	{
		String[] columns = {CREATORID_COLUMN, OBJECTID_COLUMN};

		return fetchColumnsForAll(columns, new StringParamSQL(CREATORID_COLUMN + " = ?", user_id));
	}

	/*
	 * get the objectids of the objects with the given pluginid
	 */
	public List<Map<String, String>> getObjectsIdsByPluginId(String pluginid)
	{
		String[] columns = {OBJECTID_COLUMN};

		// The plugin id is bound through IntParamSQL here, whereas getObjectByImportCriteria binds
		// pluginid through StringParamSQL.
		return fetchColumnsForAll(columns, new IntParamSQL(PLUGINID_COLUMN + " = ?", pluginid));
	}

	public Map<String, String> getObjectById(String objectid)
	{
		return fetchRowByObjectID(objectid);
	}

	/**
	 * Uses a left join, so an object with no objectdata rows still yields a row; only the first
	 * joined row is returned, and null when the id matches nothing.
	 */
	public Map<String, String> getAllObjectDataById(String objectid)
	{
		// A new ObjectdataTable is created only to get its full table name for the join text.
		String objectdatatbl = (new ObjectdataTable()).getFullTableName();

		String objecttbl = getFullTableName();

		CompositeSQL sql = new CompositeSQL();

		sql.add("select * from " + objecttbl);

		sql.add(" LEFT JOIN " + objectdatatbl);

		sql.add(" ON " + objecttbl + "." + OBJECTID_COLUMN + "=" + objectdatatbl + "." + OBJECTID_COLUMN);

		sql.add(" WHERE ");

		// objectid is qualified with the objects table name because both joined tables have an
		// objectid column, which would otherwise be ambiguous.
		sql.add(new IntParamSQL(objecttbl + "." + OBJECTID_COLUMN + " = ?", objectid));

		List<Map<String, String>> rows = DBHelper.executeQuery(sql);

		return ((rows != null) && (rows.size() > 0)) ? rows.get(0) : null;
	}

	public Map<String, String> getObjectByTitle(String object_title)
	{
		// A null or empty title returns null without a query; if several objects share a title,
		// fetchRow decides which one comes back.
		if (object_title == null || object_title.length() == 0)
		{
			return null;
		}

		return fetchRow(new StringParamSQL(TITLE_COLUMN + " = ?", object_title));
	}

	// Get an object by creatorId, uuid and timestamp
	protected Map<String, String> getObjectByIdentityFields(String creatorId, String uuid, String timestamp)
	{
		// Creator, uuid and timestamp together locate a row that was just inserted, since the
		// insert gives back no generated id; a null or empty uuid returns null before any query.
		if (uuid == null || uuid.length() == 0)
		{
			return null;
		}

		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(UUID_COLUMN + " = ?", uuid));
		where.add(" and ");
		where.add(new IntParamSQL(TIMESTAMP_COLUMN + " = ?", timestamp));
		where.add(" and ");
		where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", creatorId));

		return fetchRow(where);
	}

	/**
	 * Connection form of the lookup above; the connection overload of addObject uses it so the
	 * read-back runs on the same connection as its insert.
	 */
	protected Map<String, String> getObjectByIdentityFields(Connection connection, String creatorId, String uuid, String timestamp)
	{
		if (uuid == null || uuid.length() == 0){
			return null;
		}

		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(UUID_COLUMN + " = ?", uuid));
		where.add(" and ");
		where.add(new IntParamSQL(TIMESTAMP_COLUMN + " = ?", timestamp));
		where.add(" and ");
		where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", creatorId));

		return fetchRow(connection, where);
	}

	// Get possible objects to see if any previous imports exist. Only UUID, CreatorID and PluginID are considered here.
	protected List<Map<String, String>> getObjectByImportCriteria(String uuid, String pluginId, String creatorId)
	{
		// Unlike the identity lookup, timestamp is not part of the match, so every earlier import
		// of this uuid by the same creator and plugin is returned for findBestMatchingExistingRow
		// to rank.
		if (uuid == null || uuid.length() == 0)
		{
			return null;
		}

		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(UUID_COLUMN + " = ?", uuid));
		where.add(" and ");
		where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", creatorId));
		where.add(" and ");
		where.add(new StringParamSQL(PLUGINID_COLUMN + " = ?", pluginId));

		return fetchAll(where);
	}

	/**
	 * Changes only the concept column of the row with this id; at creation, addObject fills
	 * concept from the implementation argument when no concept is given.
	 */
	public void setConceptForObject(String object_id, String concept)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(CONCEPT_COLUMN, concept);

		update(values, new IntParamSQL(OBJECTID_COLUMN + " = ?", object_id));
	}

	/**
	 * Private means saved holds "0", and setPublic below stores "1".
	 */
	public void setPrivate(String objectid) throws HubException
	{
		setPubField(objectid, false);
	}

	public void setPublic(String objectid) throws HubException
	{
		setPubField(objectid, true);
	}

	protected void setPubField(String objectid, boolean pub)
			throws HubException
	{
		// The public state is kept in the saved column, written under the same objectid.
		Map<String, String> row = new HashMap<String, String>();

		row.put(SAVED_COLUMN, pub ? YES : NO);

		update(row, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
	}

	/**
	 * Pages through rows with offset and count via fetchColumnsForAll; the overload below takes a
	 * built SQL clause instead of a raw string term.
	 */
	@Deprecated
	public PagedResultSet getAllObjects(String[] columns, String term, int offset, int count)
	{
		return fetchColumnsForAll(columns, term, offset, count);
	}

	public PagedResultSet getAllObjects(String[] columns, SQL term, int offset, int count)
	{
		return fetchColumnsForAll(columns, term, offset, count);
	}

	public List<Map<String, String>> getAllObjects()
    {
        // An EmptySQL filter is passed, and the result comes back as one full list rather than a
        // PagedResultSet.
        return fetchAll(new EmptySQL());
    }

	/**
	 * The connection variant returns the count from deleteAllForObject, while the form below
	 * returns nothing and may throw HubException.
	 */
	public int deleteObject(String objectid, Connection connection)
	{
		return deleteAllForObject(objectid, connection);
	}

	public void deleteObject(String objectid) throws HubException
	{
		deleteAllForObject(objectid);
	}

	/**
	 * Removes this creator's objects that are not marked saved, three steps per object: its plugin
	 * data rows, then ObjectHelper.deleteObject, then its row in this table.
	 */
	public void deleteUnsavedObjectsForUser(String username) throws HubException
	{
		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", username));

		where.add(" AND " + SAVED_COLUMN + " != " + YES);

		String[] columns = { OBJECTID_COLUMN };

		List<Map<String, String>> items = fetchColumnsForAll(columns, where);

		String entryid = null;

		PlugindataTable pdtable = new PlugindataTable();

		// Objects are deleted one at a time, so if any step throws HubException the loop stops,
		// leaving earlier objects already removed and later ones untouched.
		for (Map<String, String>item: items)
		{
			entryid = item.get(OBJECTID_COLUMN);

			pdtable.deleteAllForObject(entryid);

			ObjectHelper.deleteObject(entryid);

			deleteAllForObject(entryid);
		}
	}

	/**
	 * Covers every creator and matches saved = 0 exactly, whereas deleteUnsavedObjectsForUser
	 * matches anything but 1; a stored saved value of 2 is kept here but deleted there.
	 */
	public void deleteAllUnsavedObjects() throws HubException
	{
		CompositeSQL where = new CompositeSQL();

		where.add(SAVED_COLUMN + " = 0");

		String[] columns = { OBJECTID_COLUMN };

		List<Map<String, String>> items = fetchColumnsForAll(columns, where);

		String entryid = null;

		PlugindataTable pdtable = new PlugindataTable();

		for (Map<String, String> item : items)
		{
			entryid = item.get(OBJECTID_COLUMN);

			pdtable.deleteAllForObject(entryid);

			ObjectHelper.deleteObject(entryid);

			deleteAllForObject(entryid);
		}
	}

	/**
	 * True when any row already holds this uuid, whatever its creator; the connection form lets
	 * addObject check on the same connection it inserts on.
	 */
	private boolean checkUUIDExist(Connection conn, String uuid)
	{
		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(UUID_COLUMN + " = ?", uuid));

		Map<String, String> result = fetchRow(conn, where);

		return (result != null);
	}

	private boolean checkUUIDExist(String uuid)
	{
		CompositeSQL where = new CompositeSQL();

		where.add(new StringParamSQL(UUID_COLUMN + " = ?", uuid));

		Map<String, String> result = fetchRow(where);

		return (result != null);
	}

	/**
	 * The creator is the current login from UserManager, and the object is stored unsaved with no
	 * url, concept or implementation; the returned id string is parsed to an int, so a null id
	 * from an exhausted uuid search surfaces as a NumberFormatException.
	 */
	public int addObject(String title, String description, String version, String collection, String pluginid) throws HubException
	{
		String userName = UserManager.getUserLogin();

		return Integer.valueOf(addObject(title, description, version, userName, null, null, null, false, collection, pluginid));
	}

	public String addObject(String title, String description, String version,
			String userName, String url, String concept, String implementation, boolean saved,
			String collection, String pluginid) throws HubException
	{
		// timestamp, uuid and creator identify the new row after the insert
		String timestamp = getTimestamp();

		String uuid = getUUID();

		// look for an unused uuid, up to maxAttempts tries
		int maxAttempts = 256 * 16;

		int attempts = 0;

		boolean bUnique = false;

		// The loop allows 256 * 16 = 4096 checks, the first uuid plus up to 4095 replacements, and
		// each check is a query. If all 4096 checks find the uuid taken, bUnique stays false and
		// the method returns null without inserting.
		while (attempts++ < maxAttempts)
		{
			if (checkUUIDExist(uuid))
			{
				uuid = getUUID();
			}
			else
			{
				bUnique = true;

				break;
			}
		}

		if (!bUnique)
		{
			return null;
		}

		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(CREATORID_COLUMN, userName);

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		values.put(TIMESTAMP_COLUMN, timestamp);

		values.put(SAVED_COLUMN, saved ? YES : NO);

		values.put(OBJECTTYPE_COLUMN, collection);

		values.put(PLUGINID_COLUMN, pluginid);

		values.put(UUID_COLUMN, uuid);

		// The same timestamp goes into timestamp and creationtime, so a fresh row starts with
		// equal values, which findBestMatchingExistingRow later treats as a prior-import match.
		values.put(CREATIONTIME_COLUMN, timestamp);

		values.put(MIMETYPE_COLUMN, DEFAULT_MIMETYPE);

		// url and concept are stored only when non-empty, and implementation fills concept only
		// when no concept was given; with concept "a" and implementation "b" the row gets "a".
		if (url != null && url.length() > 0)
		{
			values.put(URL_COLUMN, url);
		}

		if (concept != null && concept.length() > 0)
		{
			values.put(CONCEPT_COLUMN, concept);
		}

		if (implementation != null && implementation.length() > 0 && values.containsKey(CONCEPT_COLUMN)==false)
		{
			values.put(CONCEPT_COLUMN, implementation);
		}

		insert(values);

		// The new id is read back by creator, uuid and timestamp; the loop above ensured no other
		// row held this uuid.
		return getObjectByIdentityFields(userName, uuid, timestamp).get("objectid");
	}

	// Same as addObject, using the given connection
	public String addObject(Connection connection, String title,
			String description, String version,
			String userName, String url, String concept, String implementation, boolean saved,
			String collection, String pluginid)
	{
		// Unlike the overload above, this one declares no HubException.
		String timestamp = getTimestamp();

		String uuid = getUUID();

		// look for an unused uuid, up to maxAttempts tries
		int maxAttempts = 256 * 16;

		int attempts = 0;

		boolean bUnique = false;

		while (attempts++ < maxAttempts)
		{
			if (checkUUIDExist(connection, uuid))
			{
				uuid = getUUID();
			}
			else
			{
				bUnique = true;

				break;
			}
		}

		if (!bUnique)
		{
			return null;
		}

		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(CREATORID_COLUMN, userName);

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		values.put(TIMESTAMP_COLUMN, timestamp);

		values.put(SAVED_COLUMN, saved ? YES : NO);

		values.put(OBJECTTYPE_COLUMN, collection);

		values.put(PLUGINID_COLUMN, pluginid);

		values.put(UUID_COLUMN, uuid);

		values.put(CREATIONTIME_COLUMN, timestamp);

		values.put(MIMETYPE_COLUMN, DEFAULT_MIMETYPE);

		if (url != null && url.length() > 0)
		{
			values.put(URL_COLUMN, url);
		}

		if (concept != null && concept.length() > 0)
		{
			values.put(CONCEPT_COLUMN, concept);
		}

		if (implementation != null && implementation.length() > 0	&& values.containsKey(CONCEPT_COLUMN)==false)
		{
			values.put(CONCEPT_COLUMN, implementation);
		}

		insert(connection, values);

		return getObjectByIdentityFields(connection, userName, uuid, timestamp).get("objectid");
	}

	/**
	 * overwriteExistingObject is a one-element in/out flag: findBestMatchingExistingRow may set
	 * it, and this method sets it to TRUE again after an overwrite. A null array is accepted and
	 * always leads to a new row.
	 */
	public String importObjectIfDoesNotExist(String uuid, String createTS, String lastUpdateTS, String title,
			String description, String version, String userName, String collection,
			String pluginid, String mimeType, String acf, String httpMethod,
			Boolean[] overwriteExistingObject) throws HubException
	{
		// returns "-1" when no lookup was possible, null when no row matched, otherwise the matching oid
		String existingObjectId = findBestMatchingExistingRow(uuid, createTS, lastUpdateTS, pluginid, userName, overwriteExistingObject);
		// Worked cases: a null createTS gives "-1", so the incoming uuid and lastUpdateTS are
		// dropped and fresh ones generated; a lookup that finds no candidates gives null, and the
		// incoming uuid and lastUpdateTS are kept.
		if (existingObjectId == null || "-1".equals(existingObjectId))
		{
			// import as a new object, keeping the pluginid
			// if "-1" was returned, fall back to a new uuid and timestamp
			uuid = ("-1".equals(existingObjectId)) ? null : uuid;
			lastUpdateTS = ("-1".equals(existingObjectId)) ? null : lastUpdateTS;

			// These replacements take effect only on the "-1" path, since a null result means uuid
			// and lastUpdateTS both passed the matcher's null check.
			uuid = (uuid == null) ? getUUID() : uuid;
			lastUpdateTS = (lastUpdateTS == null) ? getTimestamp() : lastUpdateTS;

			Map<String, String> values = new HashMap<String, String>();

			values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

			values.put(CREATORID_COLUMN, userName);

			values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

			values.put(VERSION_COLUMN, version);

			// timestamp and creationtime both get lastUpdateTS, so a later import carrying the
			// same lastUpdateTS hits the exact-match branch and is not overwritten.
			values.put(TIMESTAMP_COLUMN, lastUpdateTS);

			values.put(SAVED_COLUMN, YES);	// make it public

			values.put(OBJECTTYPE_COLUMN, collection);

			values.put(PLUGINID_COLUMN, pluginid);

			values.put(UUID_COLUMN, uuid);

			values.put(CREATIONTIME_COLUMN, lastUpdateTS);

			if (mimeType != null && !mimeType.equals("")){
				values.put(MIMETYPE_COLUMN, mimeType);
			} else {
				values.put(MIMETYPE_COLUMN, DEFAULT_MIMETYPE);
			}

			if (acf != null && !acf.equals("")) {
				values.put(ACF_COLUMN, acf);
			}
			if (httpMethod != null && !httpMethod.equals("")) {
				values.put(HTTPMETHOD_COLUMN, httpMethod);
			}

			insert(values);

			// return objectid
			Map<String, String> newRow = getObjectByIdentityFields(userName, uuid, lastUpdateTS);

			return newRow.get("objectid");
		} else {
			// an existing row matched -- overwrite it with the new contents if requested

			if (overwriteExistingObject[0] != null && overwriteExistingObject[0].booleanValue())
			{
				// An overwrite keeps objectid, uuid, creator, plugin, type and saved, and replaces
				// the contents; mimetype is written as given, without the default that the new-row
				// path applies.
				Map<String, String> newVals = new HashMap<String, String>();
				
				// on import, the status of the object is reset to 0
				newVals.put(STATUS_COLUMN, "0"); 
				
				newVals.put(TIMESTAMP_COLUMN, lastUpdateTS);  // note that it's the last modified date of the source instance
				newVals.put(CREATIONTIME_COLUMN, lastUpdateTS); // we're treating this as an import from the source instance, import date is same as source last updated

				newVals.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

				newVals.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

				newVals.put(VERSION_COLUMN, version);

				newVals.put(MIMETYPE_COLUMN, mimeType);

				if (acf != null && !acf.equals("")) {
					newVals.put(ACF_COLUMN, acf);
				}
				if (httpMethod != null && !httpMethod.equals("")) {
					newVals.put(HTTPMETHOD_COLUMN, httpMethod);
				}

				updateObjectFields(existingObjectId, newVals);

				// Reached only when the matcher set TRUE; after an exact match the flag is FALSE,
				// nothing is written and the existing id is returned as it is.
				overwriteExistingObject[0] = Boolean.TRUE;
			}

			return existingObjectId;
		}
	}

	/**
	 * Returns "-1" when uuid, createTS, lastUpdateTS, userName or the flag array is null, null
	 * when no row fits, and otherwise an objectid, setting overwrite[0] to tell the caller whether
	 * to rewrite that row. pluginid is not null-checked; it only goes to the lookup.
	 */
	private String findBestMatchingExistingRow(String uuid, String createTS, String lastUpdateTS, String pluginid, String userName, Boolean[] overwrite)
	{
		if (uuid == null || createTS == null || lastUpdateTS == null || userName == null || overwrite == null)
		{
			// cannot check for existing row..
			return "-1";
		}

		List<Map<String, String>> existingRows = getObjectByImportCriteria(uuid, pluginid, userName);

		if (existingRows == null || existingRows.isEmpty())
		{
			// return null so caller knows it's a new row being created..
			return null;
		}

		// find an exact match.  failing that, find a best-match based on creation TS or last updated TS.
		String exactMatchOID = null;
		String createTSMatchOID = null;
		String priorImportMatchOID = null;
		// Each row lands in at most one bucket, tested in order, and when several rows fit the
		// same bucket the last one in list order wins. With lastUpdateTS T2 and createTS T1, a row
		// stamped T2 is exact, one stamped T1 is a create match, and one whose timestamp equals
		// its creationtime is a prior-import match.
		for (Map<String, String> currRow : existingRows)
		{
			String oid = currRow.get("objectid");
			String upd = currRow.get("timestamp");
			String crt = currRow.get("creationtime");

			// upd is dereferenced directly, so each candidate row must carry a timestamp value.
			if (upd.equals(lastUpdateTS))
			{
				exactMatchOID = oid;
			} else if (upd.equals(createTS))
			{
				createTSMatchOID = oid;
			} else if (upd.equals(crt))
			{
				priorImportMatchOID = oid;
			}
		}

		// Priority is exact, then creation time, then prior import; an exact match sets overwrite
		// to FALSE, while the other two set it to TRUE.
		if (exactMatchOID != null)
		{
			overwrite[0] = Boolean.FALSE;
			return exactMatchOID;
		}

		if (createTSMatchOID != null)
		{
			overwrite[0] = Boolean.TRUE;
			return createTSMatchOID;
		}

		if (priorImportMatchOID != null)
		{
			// row from a prior import whose timestamp equals its creation time
			overwrite[0] = Boolean.TRUE;
			return priorImportMatchOID;
		}
		
		// no matching row, so the caller creates a new one
		overwrite[0] = null;
		return null;
	}

	/**
	 * Returns null when the source id is not found; otherwise every fetched column except
	 * objectid, including saved, type, plugin and creationtime, is copied into the new row.
	 */
	public String cloneObject(String objectid, String username) throws HubException
	{
		Map<String, String> oldRow = fetchRowByObjectID(objectid);

		if (oldRow == null)
		{
			return null;
		}

		// clone means copy object fetched by objectid into a new row with a new
		// owner, timestamp and uuid and no url
		String timestamp = getTimestamp();

		String uuid = getUUID();

		// get rid of objectid
		oldRow.remove(OBJECTID_COLUMN);

		// set creatorid (which is used like ownerid)
		oldRow.put(CREATORID_COLUMN, username);

		// set timestamp
		oldRow.put(TIMESTAMP_COLUMN, timestamp);

		// should not contain url in clone
		oldRow.put(URL_COLUMN, "");

		// new uuid for the clone
		oldRow.put(UUID_COLUMN, uuid);

		// objectid was removed above so the insert does not carry the source id; the clone is then
		// read back by its new creator, uuid and timestamp.
		insert(oldRow);

		// rename
		String cloneId = getObjectByIdentityFields(username, uuid, timestamp).get("objectid");

		// The new id becomes a title suffix: source title "Sales" and clone id 42 give "Sales -
		// 42", which updateTitle then truncates to 200 characters.
		String cloneTitle = oldRow.get("title") + " - " + cloneId;

		updateTitle(cloneId, cloneTitle);

		return cloneId;
	}

	public void updateTitle(String object_id, String title) throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		updateObjectFields(object_id, values);
	}

	/**
	 * Sets timestamp to a fresh getTimestamp value and leaves creationtime as it was.
	 */
	public void updateTimestamp(String object_id) throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		updateObjectFields(object_id, values);
	}

	/**
	 * Each updateObject overload rewrites timestamp with the current time and sets saved from pub
	 * alongside its own columns, leaving creationtime untouched.
	 */
	public void updateObject(String object_id, String title,
			String description, String version, boolean pub)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		values.put(SAVED_COLUMN, pub ? YES : NO);

		updateObjectFields(object_id, values);
	}

	/**
	 * url is stored with no empty check, unlike addObject, which skips empty urls.
	 */
	public void updateObject(String object_id, String url, boolean pub)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(URL_COLUMN, url);

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		values.put(SAVED_COLUMN, pub ? YES : NO);

		updateObjectFields(object_id, values);
	}

	public void updateObject(String object_id, String title,
			String description, String version, String docurl, boolean pub)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		// docurl goes into the concept column, replacing any concept set at creation.
		values.put(CONCEPT_COLUMN, docurl);

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		values.put(SAVED_COLUMN, pub ? YES : NO);

		updateObjectFields(object_id, values);
	}

	// updateObject with lifetime, acf and httpmethod
	public void updateObject(String object_id, String title,
			String description, String version, String docurl,
			String lifetime, boolean pub, boolean acf, int permittedHttpMethods)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		// concept is used to save docurl for feed and widgets
		values.put(CONCEPT_COLUMN, docurl);

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		values.put(LIFETIME_COLUMN, lifetime);

		values.put(SAVED_COLUMN, pub ? YES : NO);

		// ACF column as Y or N, and the permitted HTTP methods
		values.put(ACF_COLUMN, acf ? ENABLED : DISABLED);
		// The permitted methods are stored as the decimal text of the int, so 5 becomes "5", and
		// getHttpMethod parses it back.
		values.put(HTTPMETHOD_COLUMN, Integer.toString(permittedHttpMethods));

		updateObjectFields(object_id, values);
	}

	// Same as updateObject, using the given connection
	public void updateObject(Connection connection, String object_id, String title,
			String description, String version, boolean pub)
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TITLE_COLUMN, DBHelper.truncate(title, TITLE_COLUMN_SIZE));

		values.put(DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));

		values.put(VERSION_COLUMN, version);

		values.put(TIMESTAMP_COLUMN, getTimestamp());

		values.put(SAVED_COLUMN, pub ? YES : NO);

		updateObjectFields(connection, object_id, values);
	}

	/**
	 * The int id is turned into its decimal string and routed through the String form.
	 */
	public void updateUrl(int objectid, String url) throws HubException
	{
		updateUrl(String.valueOf(objectid), url);
	}

	public void updateUrl(String objectid, String url) throws HubException
	{
		updateObjectField(objectid, URL_COLUMN, url);
	}

	// Same as updateUrl, using the given connection
	public void updateUrl(Connection connection, String objectid, String url)
	{
		updateObjectField(connection, objectid, URL_COLUMN, url);
	}

	public void updateUUID(String objectid, String uuid) throws HubException
	{
		updateObjectField(objectid, UUID_COLUMN, uuid);
	}

	public void updateVersion(String objectid, String version) throws HubException
	{
		updateObjectField(objectid, VERSION_COLUMN, version);
	}

	public void updateDescription(String objectid, String description) throws HubException
	{
		updateObjectField(objectid, DESCRIPTION_COLUMN, DBHelper.truncate(description, DESC_COLUMN_SIZE));
	}

	public void updateLifeTime(String objectid, int lifeTime) throws HubException
	{
		String sLifeTime = Integer.toString(lifeTime);

		updateObjectField(objectid, LIFETIME_COLUMN, sLifeTime);
	}

	/**
	 * Most per-object setters here end in this method or its connection twin, which update only
	 * the row whose objectid matches.
	 */
	protected void updateObjectFields(String objectid, Map<String, String> values)
			throws HubException
	{
		update(values, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
	}

	// Same as updateObjectFields, using the given connection
	protected void updateObjectFields(Connection connection, String objectid,
			Map<String, String> values)
	{
		update(connection, values, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
	}

	/**
	 * Wraps one column and its value into a map, so single-field setters need not build one.
	 */
	protected void updateObjectField(String objectid, String field, String value)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(field, value);

		updateObjectFields(objectid, values);
	}

	// Same as updateObjectField, using the given connection
	protected void updateObjectField(Connection connection, String objectid, String field, String value)
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(field, value);

		updateObjectFields(connection, objectid, values);
	}

	public void updateAuthor(String objectid, String author)
			throws HubException
	{
		updateObjectField(objectid, CREATORID_COLUMN, author);
	}

	/**
	 * Clears trackable on every row whose objectid is above 0, using a plain SQL filter with no
	 * parameters; updateTracking then sets the flag per object.
	 */
	public void resetTracking() throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TRACKABLE_COLUMN, NO);

		update(values, new PlainSQL("objectid > 0"));
	}

	public void updateTracking(String objectid, boolean status)
			throws HubException
	{
		updateObjectField(objectid, TRACKABLE_COLUMN, status ? YES : NO);
	}

	/**
	 * Same sweep as resetTracking, applied to trackedpermission.
	 */
	public void resetTrackingPermissions() throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(TRACKEDPERMISSION_COLUMN, NO);

		update(values, new PlainSQL("objectid > 0"));
	}

	public void updateTrackingPermissions(String objectid, boolean perm)
			throws HubException
	{
		updateObjectField(objectid, TRACKEDPERMISSION_COLUMN, perm ? YES : NO);
	}

	/**
	 * The int overloads write the number as given, so values other than 0 and 1 can be stored;
	 * isSaved treats anything but "1" as not saved.
	 */
	public void setSaved(int objectId, int value) throws HubException
	{
		setSaved(String.valueOf(objectId), value);
	}

	public void setSaved(String objectId, int value) throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(SAVED_COLUMN, String.valueOf(value));

		update(values, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectId));
	}

	public void setSaved(String objectId, boolean value) throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		// String.valueOf on these String constants gives the same text, so this writes "1" or "0",
		// as setPubField does.
		values.put(SAVED_COLUMN, value ? String.valueOf(YES) : String.valueOf(NO));

		update(values, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectId));
	}

	public void setSaved(String objectid, boolean value, Connection connection)
			throws HubException
	{
		Map<String, String> values = new HashMap<String, String>();

		values.put(SAVED_COLUMN, value ? String.valueOf(YES) : String.valueOf(NO));

		update(connection, values, new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
	}

	/**
	 * Throws HubException when the id matches no row, rather than returning false.
	 */
	public boolean isSaved(String objectid) throws HubException
	{
		Map<String, String> result = getObjectById(objectid);

		if (result == null || result.size() == 0)
		{
			throw new HubException("Failed to get an entry with objectid = "
					+ objectid);
		}

		return (YES.equals(result.get(ObjectTable.SAVED_COLUMN)));
	}

	/**
	 * Reads objectid, title and lower(title) aliased as lowercasetitle for every row, with no
	 * filter on objecttype.
	 */
	public List<Map<String, String>> getAllFeedsAndWidgets()
	{
		CompositeSQL sql = new CompositeSQL();

		sql.add("select ", OBJECTID_COLUMN, ", ", TITLE_COLUMN, ", lower(");

		sql.add(TITLE_COLUMN, ") as lowercasetitle from ", getFullTableName());

		return DBHelper.executeQuery(sql);
	}
	public void updateAcf(String objectid, boolean enable) throws HubException
	{
		updateObjectField(objectid, ACF_COLUMN, enable ? ENABLED : DISABLED);
	}

	public boolean isAcfEnabled(String objectid) throws HubException
	{
		Map<String, String> result = getObjectById(objectid);

		if (result == null || result.size() == 0)
		{
			throw new HubException("Failed to get an entry with objectid = " + objectid);
		}
		return (ENABLED.equals(result.get(ObjectTable.ACF_COLUMN)));
	}

	public void updateHttpMethod(String objectid, int httpmethod) throws HubException
	{
		updateObjectField(objectid, HTTPMETHOD_COLUMN, Integer.toString(httpmethod));
	}

	/**
	 * A missing row throws HubException, and a null or non-numeric httpmethod value is wrapped
	 * into one through the NumberFormatException that Integer.parseInt raises.
	 */
	public int getHttpMethod(String objectid) throws HubException
	{
		Map<String, String> result = getObjectById(objectid);

		if (result == null || result.size() == 0)
		{
			throw new HubException("Failed to get an entry with objectid = "+ objectid);
		}
		String columnValue = result.get(ObjectTable.HTTPMETHOD_COLUMN);
		int httpmethod = 0;

		try
		{
			httpmethod = Integer.parseInt(columnValue);
		}
		catch (NumberFormatException ex)
		{
			throw new HubException(ex);
		}

		return httpmethod;
	}

    /**
     * Returns the stored value as it is, which may be null; only a missing row throws.
     */
    public String getMimetype(String objectid) throws HubException {
	    Map<String, String> result = getObjectById(objectid);

	    if (result == null || result.size() == 0)
	    {
	        throw new HubException("Failed to get an entry with objectid = " + objectid);
	    }

	    return result.get(ObjectTable.MIMETYPE_COLUMN);
	}

	public void updateMimetype(String objectid, String mimetype)
	        throws HubException {
	    updateObjectField(objectid, MIMETYPE_COLUMN, mimetype);
	}

	// status and revision

    public int getStatus(String objectid) throws HubException {
        // Parses status the same way getHttpMethod parses its column; an import that overwrites a
        // row sets status to "0".
        Map<String, String> result = getObjectById(objectid);

        if (result == null || result.size() == 0)
        {
            throw new HubException("Failed to get an entry with objectid = " + objectid);
        }
        String columnValue = result.get(ObjectTable.STATUS_COLUMN);
        int status = 0;

        try
        {
            status = Integer.parseInt(columnValue);
        }
        catch (NumberFormatException ex)
        {
            throw new HubException(ex);
        }

        return status;
    }

    public void updateStatus(String objectid, int status)
            throws HubException {
        updateObjectField(objectid, STATUS_COLUMN, Integer.toString(status));
    }

    /**
     * The local named status holds the revision value, and parsing and errors work as in
     * getStatus.
     */
    public int getRevision(String objectid) throws HubException {
        Map<String, String> result = getObjectById(objectid);

        if (result == null || result.size() == 0)
        {
            throw new HubException("Failed to get an entry with objectid = " + objectid);
        }
        String columnValue = result.get(ObjectTable.REVISION_COLUMN);
        int status = 0;

        try
        {
            status = Integer.parseInt(columnValue);
        }
        catch (NumberFormatException ex)
        {
            throw new HubException(ex);
        }

        return status;
    }

    public void updateRevision(String objectid)
            throws HubException {
        // increment revision
        int revision = getRevision(objectid);

        // Example: a stored 5 becomes 6, and Integer.MAX_VALUE becomes 0 instead of overflowing to
        // a negative number.
        if (revision == Integer.MAX_VALUE)
        {
            // wrap around back to 0
            revision = 0;
        }
        else
        {
            revision++;
        }

        updateObjectField(objectid, REVISION_COLUMN, Integer.toString(revision));
    }

    /**
     * Writes "0" directly, with no getRevision read first, so it does not fail on a non-numeric
     * stored revision.
     */
    public void resetRevision(String objectid)
            throws HubException {
        // reset revision back to 0
        int revision = 0;

        updateObjectField(objectid, REVISION_COLUMN, Integer.toString(revision));
    }

}
