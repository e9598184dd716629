package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of the hub: login name, full name, e-mail, permissions ("0" banned, "1" user, "2"
 * administrator) and whether they get the report e-mails.
 */
public class UserTable extends HubTable {
	protected static final String TABLE_NAME = "users"; //$NON-NLS-1$
	public static final String USERNAME_COLUMN = "username"; //$NON-NLS-1$
	public static final String FULLNAME_COLUMN = "fullname"; //$NON-NLS-1$
	public static final String EMAIL_COLUMN = "email"; //$NON-NLS-1$
	public static final String PERMISSIONS_COLUMN = "permissions"; //$NON-NLS-1$
	public static final String REPORTEMAIL_COLUMN = "reportemail"; //$NON-NLS-1$
	public static final String CREATIONTIME_COLUMN = "creationtime"; //$NON-NLS-1$

	public static final String BANNED = "0"; //$NON-NLS-1$
	public static final String USER = "1"; //$NON-NLS-1$
	public static final String ADMIN = "2"; //$NON-NLS-1$

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	private static StringParamSQL byLogin(String username) {
		return new StringParamSQL(USERNAME_COLUMN + " = ?", username); //$NON-NLS-1$
	}

	private static StringParamSQL withPermissions(String permissions) {
		return new StringParamSQL(PERMISSIONS_COLUMN + " = ?", permissions); //$NON-NLS-1$
	}

	/** @return the user, or null; read on the given connection when there is one */
	public Map<String, String> getUserByLogin(String username, Connection connection) {
		return connection == null ? fetchRow(byLogin(username)) : fetchRow(connection, byLogin(username));
	}

	public List<Map<String, String>> getAllUsers() {
		return fetchAll(new PlainSQL("ORDER BY " + USERNAME_COLUMN)); //$NON-NLS-1$
	}

	public List<Map<String, String>> getAdmins() {
		return fetchAll(withPermissions(ADMIN));
	}

	public List<Map<String, String>> getAdminsOrderedByName() {
		return fetchAll(new StringParamSQL(PERMISSIONS_COLUMN + " = ? ORDER BY " + USERNAME_COLUMN, ADMIN)); //$NON-NLS-1$
	}

	public List<Map<String, String>> getBannedUsers() {
		return fetchAll(withPermissions(BANNED));
	}

	public boolean isBanned(String username) {
		Map<String, String> row = fetchRow(byLogin(username));
		return row != null && BANNED.equals(row.get(PERMISSIONS_COLUMN));
	}

	private void setPermissions(StringParamSQL where, String permissions) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(PERMISSIONS_COLUMN, permissions);
		update(values, where);
	}

	public void banUser(String username) throws HubException {
		setPermissions(byLogin(username), BANNED);
	}

	public void unbanAllUsers() throws HubException {
		setPermissions(withPermissions(BANNED), USER);
	}

	public void setAsAdmin(String username) throws HubException {
		setPermissions(byLogin(username), ADMIN);
	}

	/** Makes every administrator a plain user. */
	public void resetAdminPermissions() throws HubException {
		setPermissions(withPermissions(ADMIN), USER);
	}

	/** @return the e-mail addresses that get the reports, separated by commas */
	public String getReportEmailList() {
		StringBuilder to = new StringBuilder();
		for (Map<String, String> row : fetchAll(new StringParamSQL(REPORTEMAIL_COLUMN + " = ?", "1"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String email = row.get(EMAIL_COLUMN);
			if (email != null && email.length() > 0)
				to.append(to.length() > 0 ? "," : "").append(email); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return to.toString();
	}

	/** Nobody gets the reports. */
	public void resetEmailList() throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(REPORTEMAIL_COLUMN, "0"); //$NON-NLS-1$
		update(values, new EmptySQL());
	}

	/** The user gets the reports. */
	public void addReportEmail(String username) throws HubException {
		Map<String, String> values = new HashMap<String, String>();
		values.put(REPORTEMAIL_COLUMN, "1"); //$NON-NLS-1$
		update(values, byLogin(username));
	}
}
