package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The objects registered with the external metering service, with the service id it gave them.
 */
public class TrackingExternalTable extends HubTable {
	private static final Log log = LogFactory.getLog(TrackingExternalTable.class);

	protected static final String TABLE_NAME = "trackedexternal"; //$NON-NLS-1$
	public static final String PLUGINID_COLUMN = "pluginid"; //$NON-NLS-1$
	public static final String SERVICEID_COLUMN = "serviceid"; //$NON-NLS-1$
	public static final String SERVICEKEY_COLUMN = "servicekey"; //$NON-NLS-1$
	public static final String ENDPOINT_COLUMN = "endpoint"; //$NON-NLS-1$
	public static final String CREATORID_COLUMN = "creatorid"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return true when the registration was stored */
	public boolean addRegistration(String objectid, String pluginid, String serviceid, String servicekey,
			String endpoint, String creatorid) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(OBJECTID_COLUMN, objectid);
		values.put(PLUGINID_COLUMN, pluginid);
		values.put(SERVICEID_COLUMN, serviceid);
		values.put(SERVICEKEY_COLUMN, servicekey);
		values.put(ENDPOINT_COLUMN, endpoint);
		values.put(CREATORID_COLUMN, creatorid);
		try {
			insert(values);
			return true;
		} catch (HubException e) {
			log.error("Unable to register object " + objectid, e); //$NON-NLS-1$
			return false;
		}
	}

	/** @return the registration of the object, or null */
	public Map<String, String> getRecordByObjectId(String objectid) {
		return fetchRowByObjectID(objectid);
	}

	/** @return the service id of the object, or null */
	public String getServiceIdByObjectId(String objectid) {
		Map<String, String> row = getRecordByObjectId(objectid);
		return row == null ? null : row.get(SERVICEID_COLUMN);
	}

	public void deleteObject(String objectid) throws HubException {
		delete(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
	}

	public List<Map<String, String>> getAll() {
		return fetchAll(new EmptySQL());
	}
}
