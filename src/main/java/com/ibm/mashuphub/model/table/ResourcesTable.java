package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.BinaryStreamParamSQL;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

/**
 * Files stored with an object (uploaded documents, generated content): content, MIME type and
 * file name. An instance can also carry the object id, file name and MIME type of one file that
 * uploadResource then stores.
 */
public class ResourcesTable extends HubTable {
	protected static final String TABLE_NAME = "resources"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String CONTENT_COLUMN = "content"; //$NON-NLS-1$
	public static final String MIMETYPE_COLUMN = "mimetype"; //$NON-NLS-1$
	public static final String FILENAME_COLUMN = "filename"; //$NON-NLS-1$
	public static final String TIMESTAMP_COLUMN = "timestamp"; //$NON-NLS-1$

	private String objectid;
	private String filename;
	private String mimetype;

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	/** Stores the content under the object id, file name and MIME type set before. */
	public void uploadResource(byte[] content) throws HubException {
		setResource(objectid, filename, mimetype, content);
	}

	/** Stores a file of the object, replacing the one of the same name. */
	public void setResource(String objectid, String filename, String mimetype, byte[] content) throws HubException {
		checkObjectId(objectid);
		deleteResourceByName(objectid, filename);
		CompositeSQL sql = new CompositeSQL();
		sql.add("INSERT INTO " + getFullTableName() + " (" + OBJECTID_COLUMN + ", " + CONTENT_COLUMN + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ MIMETYPE_COLUMN + ", " + FILENAME_COLUMN + ", " + TIMESTAMP_COLUMN //$NON-NLS-1$ //$NON-NLS-2$
				+ (editor == null ? "" : ", " + EDITORID_COLUMN) + ") VALUES ("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sql.add(new IntParamSQL("?, ", objectid)); //$NON-NLS-1$
		sql.add(new BinaryStreamParamSQL("?, ", new ByteArrayInputStream(content), content.length)); //$NON-NLS-1$
		sql.add(new StringParamSQL("?, ", mimetype)); //$NON-NLS-1$
		sql.add(new StringParamSQL("?, ", filename)); //$NON-NLS-1$
		sql.add(new IntParamSQL("?", getTimestamp())); //$NON-NLS-1$
		if (editor != null)
			sql.add(new StringParamSQL(", ?", editor)); //$NON-NLS-1$
		sql.add(")"); //$NON-NLS-1$
		DBHelper.executeUpdate(sql);
	}

	private CompositeSQL byName(String objectid, String filename) {
		CompositeSQL where = forObject(objectid);
		where.add(new StringParamSQL(" AND " + FILENAME_COLUMN + " = ?", filename)); //$NON-NLS-1$ //$NON-NLS-2$
		return where;
	}

	/**
	 * @return the file of this name of the object, content as byte[], or null
	 */
	public Map<String, Object> getResourceById(String objectid, String filename) {
		CompositeSQL sql = new CompositeSQL();
		sql.add("SELECT * FROM " + getFullTableName() + " WHERE "); //$NON-NLS-1$ //$NON-NLS-2$
		sql.add(byName(objectid, filename));
		List<Map<String, Object>> rows = DBHelper.executeQueryWithBlob(sql);
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}

	/** @return id, file name, MIME type and timestamp of each file of the object, in the order stored */
	public List<Map<String, String>> getResourcesByObjectId(String objectid) {
		CompositeSQL where = forObject(objectid);
		where.add(" ORDER BY " + ID_COLUMN); //$NON-NLS-1$
		return fetchColumnsForAll(new String[] { ID_COLUMN, OBJECTID_COLUMN, FILENAME_COLUMN, MIMETYPE_COLUMN, TIMESTAMP_COLUMN },
				where);
	}

	public void deleteResource(String id) throws HubException {
		delete(new IntParamSQL(ID_COLUMN + " = ?", id)); //$NON-NLS-1$
	}

	public void deleteResourceByName(String objectid, String filename) throws HubException {
		delete(byName(objectid, filename));
	}

	/** Deletes the files of this name of every object. */
	public void deleteResourcesWithName(String filename) throws HubException {
		delete(new StringParamSQL(FILENAME_COLUMN + " = ?", filename)); //$NON-NLS-1$
	}

	/** Copies the files of an object to its clone. */
	public void cloneObject(String objectid, String cloneid) throws HubException {
		for (Map<String, String> row : getResourcesByObjectId(objectid)) {
			Map<String, Object> file = getResourceById(objectid, row.get(FILENAME_COLUMN));
			if (file != null)
				setResource(cloneid, row.get(FILENAME_COLUMN), row.get(MIMETYPE_COLUMN), (byte[]) file.get(CONTENT_COLUMN));
		}
	}
}
