package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.List;
import java.util.Map;

/**
 * The installed plug-ins, one row each: id, name, folder (dir), classes, category, icons.
 */
public class PluginsTable extends HubTable {
	protected static final String TABLE_NAME = "plugins"; //$NON-NLS-1$
	public static final String PLUGINID_COLUMN = "pluginid"; //$NON-NLS-1$
	public static final String NAME_COLUMN = "name"; //$NON-NLS-1$
	public static final String DIR_COLUMN = "dir"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return all plug-ins, by id */
	public List<Map<String, String>> getAllPlugins() {
		return fetchAll(new PlainSQL("ORDER BY " + PLUGINID_COLUMN)); //$NON-NLS-1$
	}

	/** @return the plug-in, or null */
	public Map<String, String> getPluginById(String pluginid) {
		return fetchRow(new IntParamSQL(PLUGINID_COLUMN + " = ?", pluginid)); //$NON-NLS-1$
	}

	/** @return the plug-in installed from this folder, or null */
	public Map<String, String> getPluginByDir(String dir) {
		return fetchRow(new StringParamSQL(DIR_COLUMN + " = ?", dir)); //$NON-NLS-1$
	}

	/** @return the plug-in of this name, or null */
	public Map<String, String> getPluginByName(String name) {
		return fetchRow(new StringParamSQL(NAME_COLUMN + " = ?", name)); //$NON-NLS-1$
	}

	/** Adds a plug-in; the database gives it its id. */
	public void insertPlugin(Map<String, String> data) throws HubException {
		data.put("timestamp", getTimestamp()); //$NON-NLS-1$
		insert(data);
	}

	public void deletePluginById(String pluginid) throws HubException {
		delete(new IntParamSQL(PLUGINID_COLUMN + " = ?", pluginid)); //$NON-NLS-1$
	}
}
