package com.ibm.mashuphub.security;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.SessionManager;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.UserTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The users of the hub and the user of the current request.
 * <p>
 * A subclass reaches the user registry: {@link VMMUserManager} the WebSphere member manager,
 * {@link TomcatUserManager} the USERS and GROUPS tables behind the container's own login. The hub's
 * own flags of a user (permissions <code>2</code> admin, <code>1</code> user, <code>0</code>
 * banned) are kept in the USERS table for both.
 * <p>
 * The logged-in user is held in the HTTP session bound to the request thread
 * ({@link SessionManager}), as a map under <code>_hub_user</code> with the keys
 * <code>username, fullname, email, permissions</code>.
 */
public abstract class UserManager {

	private static final Log log = LogFactory.getLog(UserManager.class);

	/** The container role of the hub's administrators. */
	public static final String ADMIN_ROLE = "AdminUsers"; //$NON-NLS-1$

	static final String HUB_USER = "_hub_user"; //$NON-NLS-1$
	static final String USERNAME = UserTable.USERNAME_COLUMN;
	static final String FULLNAME = UserTable.FULLNAME_COLUMN;
	static final String EMAIL = UserTable.EMAIL_COLUMN;
	static final String PERMISSIONS = UserTable.PERMISSIONS_COLUMN;

	private static UserManager instance;

	/**
	 * @return the user manager of the application server: the WebSphere member manager on
	 *         WebSphere, else the hub's own tables
	 */
	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = ConfigFileHelper.isWAS() ? new VMMUserManager() : new TomcatUserManager();
		}
		return instance;
	}

	// ---- the registry, per application server

	/**
	 * Checks the user in the registry.
	 * 
	 * @param password the password to check, or null to look the user up only
	 * @return the user (keys username, fullname, email, permissions), or null when unknown or
	 *         the password is wrong
	 */
	protected abstract Map<String, String> _loginUser(String username, String password);

	/**
	 * @return the names of the groups the user belongs to, or null when unknown
	 */
	protected abstract List<String> _getGroupsForUser(String user);

	/**
	 * @param max the most to return; 0 for all
	 * @param exact false to match the name anywhere, true to match it whole; <code>*</code>
	 *            matches every user
	 * @return login to full name of the matching users
	 */
	public abstract Map<String, String> searchUsers(String user, int max, boolean admins, boolean exact);

	/**
	 * @return the names of the matching groups, as {@link #searchUsers(String, int, boolean, boolean)}
	 */
	public abstract List<String> searchGroups(String group, int max, boolean exact);

	/**
	 * @return login to full name of the members of the matching groups
	 */
	public abstract Map<String, String> searchGroupMembers(String group, int max, boolean exact);

	public List<String> getGroups(int max) {
		return searchGroups("*", max, true); //$NON-NLS-1$
	}

	public Map<String, String> getUsers(int max, boolean admins) {
		return searchUsers("*", max, admins, true); //$NON-NLS-1$
	}

	/**
	 * @return true when the user is known and, where a password is given, it is right
	 */
	public boolean validUser(String username, String password) {
		return username != null && _loginUser(username, password) != null;
	}

	// ---- the logged-in user

	/**
	 * Logs the user in for the current session: checks the user in the registry, records a new
	 * user in the USERS table and takes the hub's flags of a known one.
	 * 
	 * @param password the password to check, or null for a user the container has logged in
	 * @return true when the user is logged in
	 */
	public boolean loginUser(String username, String password) {
		Map<String, String> user = username == null ? null : _loginUser(username, password);
		if (user == null) {
			return false;
		}
		String login = user.get(USERNAME);
		UserTable table = new UserTable();
		Map<String, String> row = table.getUserByLogin(login, null);
		try {
			if (row == null) {
				addUser(table, login, user.get(FULLNAME), user.get(EMAIL));
				user.put(PERMISSIONS, UserTable.USER);
			} else {
				user.put(PERMISSIONS, row.get(PERMISSIONS));
			}
		} catch (HubException ex) {
			log.error("Failed to record the user " + login, ex); //$NON-NLS-1$
			return false;
		}
		HttpSession session = SessionManager.getSession();
		if (session == null) {
			return false;
		}
		session.setAttribute(HUB_USER, user);
		return true;
	}

	/**
	 * Logs in the user a single sign-on token names; the container has checked the token.
	 */
	public boolean loginUser(SSOToken token) {
		return loginUser(token.getUser(), null);
	}

	/**
	 * @return the names the given text matches, as for an auto-completion
	 */
	public Map<String, String> searchUsers(String user) {
		Map<String, String> users = searchUsers(user, 0, true, false);
		return users != null ? users : new HashMap<String, String>();
	}

	public List<String> searchGroups(String group) {
		List<String> groups = searchGroups(group, 0, false);
		return groups != null ? groups : new ArrayList<String>();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> getUser() {
		HttpSession session = SessionManager.getSession();
		if (session == null) {
			return null;
		}
		try {
			return (Map<String, String>) session.getAttribute(HUB_USER);
		} catch (IllegalStateException ex) {
			return null; // the session is already invalidated
		}
	}

	private static String get(String key) {
		Map<String, String> user = getUser();
		return user != null ? user.get(key) : null;
	}

	public static boolean isAuthenticated() {
		return getUser() != null;
	}

	/**
	 * @return the login of the logged-in user, or null
	 */
	public static String getUserLogin() {
		return get(USERNAME);
	}

	public static String getUserFullName() {
		return get(FULLNAME);
	}

	/**
	 * @return true when the logged-in user has the hub's admin flag
	 */
	public static boolean isAdmin() {
		return UserTable.ADMIN.equals(get(PERMISSIONS));
	}

	/**
	 * @return true when the request's user has the container's admin role
	 */
	public static boolean isAdmin(HttpServletRequest request) {
		return request.isUserInRole(ADMIN_ROLE);
	}

	/**
	 * @return true when the logged-in user is banned, as the USERS table says now
	 */
	public static boolean isBanned() {
		String login = getUserLogin();
		return login != null && new UserTable().isBanned(login);
	}

	/**
	 * Gives the user the hub's admin flag; the logged-in user's own flag follows.
	 */
	public static void setAsAdmin(String login) throws HubException {
		new UserTable().setAsAdmin(login);
		if (login != null && login.equals(getUserLogin())) {
			getUser().put(PERMISSIONS, UserTable.ADMIN);
		}
	}

	/**
	 * Records a user that the container logged in without the admin role. A user logs in
	 * through {@link #loginUser(String, String)}, which already records a new user, and keeps
	 * the flags an administrator gave.
	 */
	public static void setAsUser(String login) throws HubException {
		UserTable table = new UserTable();
		if (login != null && table.getUserByLogin(login, null) == null) {
			addUser(table, login, login, null);
		}
	}

	private static void addUser(UserTable table, String login, String fullname, String email) throws HubException {
		Map<String, String> row = new HashMap<String, String>();
		row.put(USERNAME, login);
		row.put(FULLNAME, fullname);
		row.put(EMAIL, email);
		row.put(PERMISSIONS, UserTable.USER);
		row.put(UserTable.CREATIONTIME_COLUMN, table.getTimestamp());
		table.insert(row);
	}

	/**
	 * Ends the hub login of the current session.
	 */
	public static void logoutUser() {
		HttpSession session = SessionManager.getSession();
		if (session != null) {
			try {
				session.removeAttribute(HUB_USER);
			} catch (IllegalStateException ex) {
				// the session is already invalidated
			}
		}
	}

	// ---- checks that write their own reply

	/**
	 * Makes sure a user is logged in: the session's, else the one the request's credentials
	 * name. Otherwise answers 401 with the Basic challenge.
	 * 
	 * @param rdata the request data of the caller
	 * @return true when a user is logged in
	 */
	public static boolean ensureLogin(HttpServletRequest request, HttpServletResponse response, RequestData rdata) {
		if (isAuthenticated() || AuthHelper.authenticate(request, ConfigFileHelper.getAppServer())) {
			return true;
		}
		try {
			HttpHelper.forceRequestAuthentication(response);
		} catch (IOException ex) {
			log.error("Failed to ask for a login", ex); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Refuses a banned user with 403 and a JSON reply of code 16.
	 * 
	 * @return true when the logged-in user is not banned
	 */
	public static boolean ensureAccess(HttpServletRequest request, HttpServletResponse response) {
		if (!isBanned()) {
			return true;
		}
		reply(response, HttpServletResponse.SC_FORBIDDEN, HubConstants.ERROR_BANNED, "The user is banned."); //$NON-NLS-1$
		return false;
	}

	/**
	 * Refuses, with 403 and a JSON reply of code 18, a user who may not edit the entry.
	 * 
	 * @param item the entry's OBJECTS row (objectid, creatorid)
	 * @return true when the logged-in user may edit the entry
	 */
	public static boolean ensureEditable(HttpServletRequest request, HttpServletResponse response, Map<String, String> item) {
		if (item != null && AclManager.getInstance().canUserEditObject(item.get("objectid"), getUserLogin(), item.get("creatorid"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		reply(response, HttpServletResponse.SC_FORBIDDEN, HubConstants.ERROR_ACCESS_DENIED, "The user may not edit this entry."); //$NON-NLS-1$
		return false;
	}

	private static void reply(HttpServletResponse response, int status, int code, String message) {
		response.setStatus(status);
		try {
			response.getWriter().write(HubHelper.createJSONResult(code, message));
			response.getWriter().flush();
		} catch (IOException ex) {
			log.error("Failed to write the reply", ex); //$NON-NLS-1$
		}
	}
}
