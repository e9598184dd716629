package com.ibm.mashuphub.security;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.table.UserTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The users of the hub off WebSphere. The container (Tomcat's BASIC login, realm MashupHub)
 * checks the passwords; the hub keeps full names, e-mail and its flags in the USERS table.
 * <p>
 * A group is a GROUPS row: its <code>query</code> is a condition on the USERS table, and the
 * users whose row meets it are the group's members, for example
 * <code>username IN ('ann','bob')</code> or <code>email LIKE '%@sales.example.com'</code>.
 */
public class TomcatUserManager extends UserManager {

	private static final String ALL = "*"; //$NON-NLS-1$

	/**
	 * Passwords are checked by the container, which logs the user in before the hub does: a
	 * password given here cannot be checked and is refused.
	 * 
	 * @return the user with the full name and e-mail of its USERS row, if it has one yet
	 */
	@Override
	protected Map<String, String> _loginUser(String username, String password) {
		if (password != null) {
			return null;
		}
		Map<String, String> row = new UserTable().getUserByLogin(username, null);
		Map<String, String> user = new HashMap<String, String>();
		user.put(USERNAME, username);
		user.put(FULLNAME, row != null && row.get(FULLNAME) != null ? row.get(FULLNAME) : username);
		user.put(EMAIL, row != null ? row.get(EMAIL) : null);
		return user;
	}

	@Override
	protected List<String> _getGroupsForUser(String user) {
		List<String> groups = new ArrayList<String>();
		for (Map<String, String> group : DBHelper.executeQuery(new PlainSQL("SELECT groupname, query FROM groups"))) { //$NON-NLS-1$
			if (!DBHelper.executeQuery(new StringParamSQL("SELECT username FROM users WHERE username = ? AND (" //$NON-NLS-1$
					+ group.get("query") + ")", user)).isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				groups.add(group.get("groupname")); //$NON-NLS-1$
			}
		}
		return groups;
	}

	@Override
	public Map<String, String> searchUsers(String user, int max, boolean admins, boolean exact) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map<String, String> row : new UserTable().getAllUsers()) {
			if (max > 0 && result.size() >= max) {
				break;
			}
			if (!admins && UserTable.ADMIN.equals(row.get(PERMISSIONS))) {
				continue;
			}
			if (matches(user, exact, row.get(USERNAME)) || matches(user, exact, row.get(FULLNAME))
					|| matches(user, exact, row.get(EMAIL))) {
				result.put(row.get(USERNAME), row.get(FULLNAME));
			}
		}
		return result;
	}

	@Override
	public List<String> searchGroups(String group, int max, boolean exact) {
		List<String> result = new ArrayList<String>();
		for (Map<String, String> row : findGroups(group, exact)) {
			if (max > 0 && result.size() >= max) {
				break;
			}
			result.add(row.get("groupname")); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public Map<String, String> searchGroupMembers(String group, int max, boolean exact) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map<String, String> row : findGroups(group, exact)) {
			for (Map<String, String> member : DBHelper.executeQuery(new PlainSQL(
					"SELECT username, fullname FROM users WHERE (" + row.get("query") + ")"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (max > 0 && result.size() >= max) {
					return result;
				}
				result.put(member.get(USERNAME), member.get(FULLNAME));
			}
		}
		return result;
	}

	private static List<Map<String, String>> findGroups(String group, boolean exact) {
		if (ALL.equals(group)) {
			return DBHelper.executeQuery(new PlainSQL("SELECT groupname, query FROM groups")); //$NON-NLS-1$
		}
		return DBHelper.executeQuery(new StringParamSQL("SELECT groupname, query FROM groups WHERE groupname " //$NON-NLS-1$
				+ (exact ? "= ?" : "LIKE ?"), exact ? group : "%" + group + "%")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * @return true when the value is the text (exact) or holds it in any case (not exact);
	 *         <code>*</code> matches every value
	 */
	private static boolean matches(String text, boolean exact, String value) {
		if (ALL.equals(text)) {
			return true;
		}
		if (text == null || value == null) {
			return false;
		}
		return exact ? value.equals(text) : value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}
}
