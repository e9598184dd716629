package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.Map;

/**
 * The one row of the usage tracking settings: tracking type (none, local, external), host of the
 * metering service, vendor name and vendor public key.
 */
public class TrackingConfigTable extends HubTable {
	protected static final String TABLE_NAME = "trackingconfig"; //$NON-NLS-1$
	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String HOST = "host"; //$NON-NLS-1$
	public static final String VNAME = "vname"; //$NON-NLS-1$
	public static final String VPK = "vpk"; //$NON-NLS-1$

	/** values of TYPE */
	public static final String NONE = "0"; //$NON-NLS-1$
	public static final String LOCAL = "1"; //$NON-NLS-1$
	public static final String EXTERNAL = "2"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return the settings row, or null when there is none */
	public Map<String, String> getConfig() {
		return fetchRow(new EmptySQL());
	}

	/** Changes the given settings, adding the settings row when there is none. */
	public void updateConfig(Map<String, String> values) throws HubException {
		if (getConfig() == null)
			insert(new HashMap<String, String>(values));
		else
			update(new HashMap<String, String>(values), new EmptySQL());
	}
}
