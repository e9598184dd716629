package com.ibm.mashuphub.model.dataobject;

import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TmpResourcesTable;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A file of a catalog entry: one row of the RESOURCES table, or of TMPRESOURCES while the entry
 * is edited in an application transaction.
 */
public class Resource implements IResource, Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean useTmpTable;
	private String id;
	private String objectid;
	private String filename;
	private String mimetype;
	private String timestamp;
	private transient byte[] bytes;

	public Resource() {
		this(false);
	}

	/**
	 * @param useTmpTable <code>true</code> to read and write the edit session's copy.
	 */
	public Resource(boolean useTmpTable) {
		this.useTmpTable = useTmpTable;
	}

	public boolean isUseTmpTable() {
		return useTmpTable;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the content set with {@link #setBytes(byte[])}, else the stored content.
	 */
	public byte[] getBytes() {
		return bytes != null ? bytes : loadResource();
	}

	/**
	 * Sets the content, stored when the resource is added to its entry.
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the stored content.
	 * @return the content, or <code>null</code> if none is stored.
	 */
	public byte[] loadResource() {
		Map<String, Object> row = useTmpTable
				? new TmpResourcesTable().getResourceById(objectid, filename, ObjectHelper.getEditorKeyForTmpTables())
				: new ResourcesTable().getResourceById(objectid, filename);
		return row != null ? (byte[]) row.get(ResourcesTable.CONTENT_COLUMN) : null;
	}

	/**
	 * Stores the content under the object id and file name, replacing what was stored.
	 * @param content the content.
	 * @throws HubException if it cannot be stored.
	 */
	public void uploadResource(byte[] content) throws HubException {
		if (useTmpTable) {
			new TmpResourcesTable().setResource(objectid, filename, mimetype, content, ObjectHelper.getEditorKeyForTmpTables());
		} else {
			new ResourcesTable().setResource(objectid, filename, mimetype, content);
		}
		bytes = null;
	}

	/**
	 * Deletes the stored content.
	 * @throws HubException if it cannot be deleted.
	 */
	public void deleteResource() throws HubException {
		if (useTmpTable) {
			new TmpResourcesTable().deleteResourceByName(objectid, filename, ObjectHelper.getEditorKeyForTmpTables());
		} else {
			new ResourcesTable().deleteResourceByName(objectid, filename);
		}
	}

	/** The same file (by name) of the same entry: an editor keeps the new upload and deletes the others. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && Objects.equals(objectid, ((Resource) o).objectid)
				&& Objects.equals(filename, ((Resource) o).filename);
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectid, filename);
	}
}
