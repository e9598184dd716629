package com.ibm.mashuphub.security;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The read and edit rights on catalog entries, from the entry's ACLS rows. A row grants a right
 * (<code>r</code>, <code>e</code> = 1) to a user or to a group: <code>ANONYMOUS</code> is
 * everybody, <code>REGISTERED</code> every logged-in user, any other group its members as the
 * {@link UserManager} knows them. The creator of an entry, where the caller names it, has every
 * right.
 */
public class AclManager {

	private static final Log log = LogFactory.getLog(AclManager.class);

	private static final String READ = AclsTable.READ_COLUMN;
	private static final String EDIT = AclsTable.EDIT_COLUMN;
	private static final String USERNAME = AclsTable.USERNAME_COLUMN;
	private static final String GROUPNAME = AclsTable.GROUPNAME_COLUMN;
	private static final String GRANTED = "1"; //$NON-NLS-1$

	private static final AclManager instance = new AclManager();

	public static AclManager getInstance() {
		return instance;
	}

	/**
	 * @param login the user, or null for an anonymous one
	 */
	public boolean canUserReadObject(String objectid, String login) {
		return canUserReadObject(objectid, login, null);
	}

	/**
	 * @param creator the entry's creator, who may always read it; may be null
	 */
	public boolean canUserReadObject(String objectid, String login, String creator) {
		return hasRight(objectid, login, creator, READ);
	}

	public boolean canUserEditObject(String objectid, String login) {
		return canUserEditObject(objectid, login, null);
	}

	public boolean canUserEditObject(String objectid, String login, String creator) {
		return hasRight(objectid, login, creator, EDIT);
	}

	/**
	 * @return true when a row of the group itself grants reading
	 */
	public boolean canGroupReadObject(String group, String objectid) {
		return hasGroupRight(group, objectid, READ);
	}

	public boolean canGroupEditObject(String group, String objectid) {
		return hasGroupRight(group, objectid, EDIT);
	}

	public void addUserAcl(String login, String objectid, boolean read, boolean edit) throws HubException {
		new AclsTable().addObjectUserAcl(login, objectid, read, edit);
	}

	/**
	 * Takes the rights of the ANONYMOUS and REGISTERED groups away.
	 */
	public void makeObjectPrivate(String objectid) throws HubException {
		new AclsTable().addPrivateAcl(objectid);
	}

	/**
	 * Lets the ANONYMOUS and REGISTERED groups read the entry.
	 */
	public void makeObjectPublic(String objectid) throws HubException {
		new AclsTable().addPublicAcl(objectid);
	}

	private boolean hasRight(String objectid, String login, String creator, String right) {
		if (objectid == null) {
			return false;
		}
		if (login != null && login.equals(creator)) {
			return true;
		}
		List<String> groups = null;
		for (Map<String, String> row : getRows(objectid)) {
			if (!GRANTED.equals(row.get(right))) {
				continue;
			}
			String group = row.get(GROUPNAME);
			if (login != null && login.equals(row.get(USERNAME)) || HubConstants.GROUP_ANONYMOUS.equals(group)) {
				return true;
			}
			if (login == null || group == null) {
				continue;
			}
			if (HubConstants.GROUP_REGISTERED.equals(group)) {
				return true;
			}
			if (groups == null) {
				groups = UserManager.getInstance()._getGroupsForUser(login);
			}
			if (groups != null && groups.contains(group)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasGroupRight(String group, String objectid, String right) {
		if (objectid == null || group == null) {
			return false;
		}
		for (Map<String, String> row : getRows(objectid)) {
			if (group.equals(row.get(GROUPNAME)) && GRANTED.equals(row.get(right))) {
				return true;
			}
		}
		return false;
	}

	private List<Map<String, String>> getRows(String objectid) {
		List<Map<String, String>> rows = new AclsTable().getObjectRows(objectid);
		if (rows == null) {
			log.warn("No ACL rows could be read for " + objectid); //$NON-NLS-1$
			return Collections.emptyList();
		}
		return rows;
	}
}
