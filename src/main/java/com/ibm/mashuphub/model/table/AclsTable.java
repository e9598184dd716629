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
 * Read (r) and edit (e) rights on objects, per user or per group. A public object can be read by
 * the groups ANONYMOUS and REGISTERED; a private one has no group rows.
 */
public class AclsTable extends HubTable {
	private static final Log log = LogFactory.getLog(AclsTable.class);

	protected static final String TABLE_NAME = "acls"; //$NON-NLS-1$
	public static final String ID_COLUMN = "id"; //$NON-NLS-1$
	public static final String USERNAME_COLUMN = "username"; //$NON-NLS-1$
	public static final String GROUPNAME_COLUMN = "groupname"; //$NON-NLS-1$
	public static final String READ_COLUMN = "r"; //$NON-NLS-1$
	public static final String EDIT_COLUMN = "e"; //$NON-NLS-1$

	public static final String ANONYMOUS = "ANONYMOUS"; //$NON-NLS-1$
	public static final String REGISTERED = "REGISTERED"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/** @return all ACL rows of the object */
	public List<Map<String, String>> getObjectRows(String objectid) {
		return fetchAllForObjectID(objectid);
	}

	/**
	 * Sets the rights of a user on an object, replacing the user's earlier row.
	 * 
	 * @return true when the row was written
	 */
	public boolean addObjectUserAcl(String username, String objectid, boolean read, boolean edit) {
		return setAcl(USERNAME_COLUMN, username, objectid, read, edit);
	}

	/**
	 * Sets the rights of a group on an object, replacing the group's earlier row.
	 * 
	 * @return true when the row was written
	 */
	public boolean addObjectGroupAcl(String groupname, String objectid, boolean read, boolean edit) {
		return setAcl(GROUPNAME_COLUMN, groupname, objectid, read, edit);
	}

	private boolean setAcl(String column, String name, String objectid, boolean read, boolean edit) {
		try {
			CompositeSQL where = new CompositeSQL();
			where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
			where.add(new StringParamSQL(" AND " + column + " = ?", name)); //$NON-NLS-1$ //$NON-NLS-2$
			delete(where);
			Map<String, String> values = new HashMap<String, String>();
			values.put(OBJECTID_COLUMN, objectid);
			values.put(column, name);
			values.put(READ_COLUMN, read ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put(EDIT_COLUMN, edit ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
			insert(values);
			return true;
		} catch (HubException e) {
			log.error("Unable to set the rights of " + name + " on object " + objectid, e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/** Makes the object readable by everyone. */
	public void addPublicAcl(String objectid) {
		addObjectGroupAcl(ANONYMOUS, objectid, true, false);
		addObjectGroupAcl(REGISTERED, objectid, true, false);
	}

	/** Takes the rights of the groups ANONYMOUS and REGISTERED away. */
	public void addPrivateAcl(String objectid) {
		try {
			CompositeSQL where = new CompositeSQL();
			where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
			where.add(new StringParamSQL(" AND (" + GROUPNAME_COLUMN + " = ?", ANONYMOUS)); //$NON-NLS-1$ //$NON-NLS-2$
			where.add(new StringParamSQL(" OR " + GROUPNAME_COLUMN + " = ?)", REGISTERED)); //$NON-NLS-1$ //$NON-NLS-2$
			delete(where);
		} catch (HubException e) {
			log.error("Unable to make object " + objectid + " private", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalStateException("Unable to make object " + objectid + " private", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @param username
	 *            the user, or null to ask for the group only
	 * @param groupname
	 *            the group, or null to ask for the user only
	 * @return the number of rows that give the user or the group read rights on the object (0:
	 *         cannot read)
	 */
	public int canReadObject(String username, String groupname, String objectid) {
		CompositeSQL where = new CompositeSQL();
		where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid)); //$NON-NLS-1$
		where.add(" AND " + READ_COLUMN + " = 1 AND ("); //$NON-NLS-1$ //$NON-NLS-2$
		where.add(new StringParamSQL(USERNAME_COLUMN + " = ?", username == null ? "" : username)); //$NON-NLS-1$ //$NON-NLS-2$
		where.add(new StringParamSQL(" OR " + GROUPNAME_COLUMN + " = ?)", groupname == null ? "" : groupname)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return fetchColumnsForAll(new String[] { ID_COLUMN }, where).size();
	}
}
