package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.BinaryStreamParamSQL;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Files that belong to a plug-in (such as the annotator rules of the mashup plug-in).
 */
public class PluginResourcesTable extends HubTable {
	protected static final String TABLE_NAME = "pluginresources"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String UUID_COLUMN = "uuid"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * @return the id of the new resource
	 */
	public String addResource(String pluginid, String name, String mimetype, byte[] value, String description)
			throws HubException {
		String uuid = getUUID();
		CompositeSQL sql = new CompositeSQL();
		sql.add("INSERT INTO " + getFullTableName() //$NON-NLS-1$
				+ " (pluginid, name, mimetype, value, description, timestamp, uuid) VALUES ("); //$NON-NLS-1$
		sql.add(new IntParamSQL("?, ", pluginid)); //$NON-NLS-1$
		sql.add(new StringParamSQL("?, ", name)); //$NON-NLS-1$
		sql.add(new StringParamSQL("?, ", mimetype)); //$NON-NLS-1$
		sql.add(new BinaryStreamParamSQL("?, ", new ByteArrayInputStream(value), value.length)); //$NON-NLS-1$
		sql.add(new StringParamSQL("?, ", description)); //$NON-NLS-1$
		sql.add(new IntParamSQL("?, ", getTimestamp())); //$NON-NLS-1$
		sql.add(new StringParamSQL("?)", uuid)); //$NON-NLS-1$
		DBHelper.executeUpdate(sql);
		Map<String, String> row = fetchColumnsForRow(new String[] { ID_COLUMN }, new StringParamSQL(UUID_COLUMN + " = ?", uuid)); //$NON-NLS-1$
		return row == null ? null : row.get(ID_COLUMN);
	}
}
