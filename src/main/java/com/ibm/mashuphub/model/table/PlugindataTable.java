package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The attributes (name and value) a plug-in stores for an object.
 */
public class PlugindataTable extends HubTable {
	private static final Log log = LogFactory.getLog(PlugindataTable.class);

	protected static final String TABLE_NAME = "plugindata"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String PLUGINID_COLUMN = "pluginid"; //$NON-NLS-1$
	public static final String NAME_COLUMN = "name"; //$NON-NLS-1$
	public static final String VALUE_COLUMN = "value"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private CompositeSQL where(String objectid, String pluginid, String name) {
		CompositeSQL where = forObject(objectid);
		if (pluginid != null)
			where.add(new IntParamSQL(" AND " + PLUGINID_COLUMN + " = ?", pluginid)); //$NON-NLS-1$ //$NON-NLS-2$
		where.add(new StringParamSQL(" AND " + NAME_COLUMN + " = ?", name)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/**
	 * Sets an attribute of the object, adding it or changing the value it had.
	 * 
	 * @return true when the value was written
	 */
	public boolean setAttribute(String objectid, String pluginid, String creatorid, String name, String value) {
		try {
			checkObjectId(objectid);
			Map<String, String> values = new HashMap<String, String>();
			values.put(VALUE_COLUMN, value == null ? "" : value); //$NON-NLS-1$
			values.put(TIMESTAMP_COLUMN, getTimestamp());
			CompositeSQL where = where(objectid, pluginid, name);
			if (fetchColumnsForRow(new String[] { ID_COLUMN }, where) != null) {
				update(values, where);
			} else {
				values.put(OBJECTID_COLUMN, objectid);
				values.put(PLUGINID_COLUMN, pluginid);
				values.put(CREATORID_COLUMN, creatorid);
				values.put(NAME_COLUMN, name);
				insert(values);
			}
			return true;
		} catch (HubException e) {
			log.error("Unable to set attribute " + name + " of object " + objectid, e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/** @return the value of the attribute, or null */
	public String getAttribute(String objectid, String pluginid, String name) {
		Map<String, String> row = fetchColumnsForRow(new String[] { VALUE_COLUMN }, where(objectid, pluginid, name));
		return row == null ? null : row.get(VALUE_COLUMN);
	}

	public void deleteAttribute(String objectid, String pluginid, String name) throws HubException {
		delete(where(objectid, pluginid, name));
	}

	/** @return all attributes of the object, by name */
	public HashMap<String, String> getAllAttributes(String objectid) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		for (Map<String, String> row : fetchAllForObjectID(objectid))
			attributes.put(row.get(NAME_COLUMN), row.get(VALUE_COLUMN));
		return attributes;
	}

	/** @return the rows of all objects that have the attribute of this plug-in */
	public List<Map<String, String>> getAllObjectsByPluginIdAndName(String pluginid, String name) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(PLUGINID_COLUMN + " = ?", pluginid)); //$NON-NLS-1$
		where.add(new StringParamSQL(" AND " + NAME_COLUMN + " = ?", name)); //$NON-NLS-1$ //$NON-NLS-2$
		return fetchAll(where);
	}

	/** Copies the attributes of an object to its clone. */
	public void cloneObject(String objectid, String cloneid, String creatorid) throws HubException {
		for (Map<String, String> row : fetchAllForObjectID(objectid)) {
			Map<String, String> values = new HashMap<String, String>(row);
			values.remove(ID_COLUMN);
			values.put(OBJECTID_COLUMN, cloneid);
			values.put(CREATORID_COLUMN, creatorid);
			values.put(TIMESTAMP_COLUMN, getTimestamp());
			insert(values);
		}
	}
}
