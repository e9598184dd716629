package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.Map;

/**
 * Names under which a plug-in offers one of its resources, with the type of resource.
 */
public class PluginResourceAliasesTable extends HubTable {
	protected static final String TABLE_NAME = "pluginresourcealiases"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public void addResourceAlias(String pluginid, String name, String resourcetype, String rid) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put("pluginid", pluginid); //$NON-NLS-1$
		values.put("name", name); //$NON-NLS-1$
		values.put("resourcetype", resourcetype); //$NON-NLS-1$
		values.put("rid", rid); //$NON-NLS-1$
		values.put("timestamp", getTimestamp()); //$NON-NLS-1$
		values.put("uuid", getUUID()); //$NON-NLS-1$
		insert(values);
	}
}
