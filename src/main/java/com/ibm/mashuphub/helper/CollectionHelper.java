package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.atom.CollectionDelegator;
import com.ibm.mashuphub.core.atom.document.DocumentHelper;
import com.ibm.mashuphub.core.extension.IFindContext;
import com.ibm.mashuphub.core.extension.OSearchConstants;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.RatingsTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * What the catalog collections share: the catalog search (the SQL over the objects and their
 * ratings, hits and comments, one row an entry, with the columns {@link DocumentHelper} reads),
 * and the changes of an entry's object, ACLs, tags, categories and rating.
 */
public class CollectionHelper {

	private static final String BUNDLE = "com.ibm.mashuphub.helper.nls.collection"; //$NON-NLS-1$

	/** the columns of a catalog search row */
	private static final String OBJECT_SELECTION = "SELECT o.objectid, o.title AS name, o.description, o.timestamp, " //$NON-NLS-1$
			+ "o.version, o.creatorid AS author, d.rating, d.hits, d.numcomments, o.concept AS documentationURL, " //$NON-NLS-1$
			+ "o.objecttype AS category, o.url, o.pluginid, " //$NON-NLS-1$
			+ "(SELECT COUNT(*) FROM acls a WHERE a.objectid = o.objectid AND a.groupname = 'ANONYMOUS' AND a.r = 1) AS isPublic " //$NON-NLS-1$
			+ "FROM objects o LEFT OUTER JOIN objectdata d ON o.objectid = d.objectid "; //$NON-NLS-1$

	// ////// the catalog search

	public static String getObjectSelectionSQL() {
		return OBJECT_SELECTION;
	}

	private static String like(String term) {
		return "%" + (term == null ? "" : term.trim().toLowerCase()) + "%"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static SQL getIDSelect(String id) {
		return new IntParamSQL("o.objectid = ?", id); //$NON-NLS-1$
	}

	/**
	 * Title, description or a tag holding the search term; all objects for no term.
	 */
	public static SQL getPredefinedSelect(String searchTerm) {
		if (searchTerm == null || searchTerm.trim().length() == 0) {
			return new EmptySQL();
		}
		String term = like(searchTerm);
		CompositeSQL sql = new CompositeSQL();
		sql.add(new StringParamSQL("(LOWER(o.title) LIKE ?", term)); //$NON-NLS-1$
		sql.add(new StringParamSQL(" OR LOWER(o.description) LIKE ?", term)); //$NON-NLS-1$
		sql.add(new StringParamSQL(" OR o.objectid IN (SELECT t.objectid FROM tags t WHERE LOWER(t.tagname) LIKE ?))", term)); //$NON-NLS-1$
		return sql;
	}

	public static SQL getTagSelect(String searchTerm) {
		return new StringParamSQL("o.objectid IN (SELECT t.objectid FROM tags t WHERE LOWER(t.tagname) = ?)", //$NON-NLS-1$
				searchTerm == null ? "" : searchTerm.trim().toLowerCase()); //$NON-NLS-1$
	}

	public static SQL getCategorySelect(String searchTerm) {
		return new StringParamSQL("o.objectid IN (SELECT c.objectid FROM categories c, categorynames n " //$NON-NLS-1$
				+ "WHERE c.categoryid = n.categoryid AND n.categoryname = ?)", searchTerm); //$NON-NLS-1$
	}

	/**
	 * Objects of the user named by the search term, or of the current user for no term.
	 */
	public static SQL getUserSelect(String searchTerm, String userName) {
		String user = (searchTerm == null || searchTerm.trim().length() == 0) ? userName : searchTerm.trim();
		return new StringParamSQL("o.creatorid = ?", user); //$NON-NLS-1$
	}

	/**
	 * The user's favorites (those holding the search term, if one is given).
	 */
	public static SQL getFavoritesSelect(String searchTerm, String userName) {
		CompositeSQL sql = new CompositeSQL();
		sql.add(new StringParamSQL("o.objectid IN (SELECT f.objectid FROM favorites f WHERE f.creatorid = ?)", userName)); //$NON-NLS-1$
		SQL term = getPredefinedSelect(searchTerm);
		if (!term.isEmpty()) {
			sql.add(" AND "); //$NON-NLS-1$
			sql.add(term);
		}
		return sql;
	}

	/**
	 * Objects whose URL holds the search term.
	 */
	public static SQL getUrlSelect(String searchTerm, String userName, String id, String searchType, String sorting,
			boolean ascending, Map<String, Object> params) {
		return new StringParamSQL("LOWER(o.url) LIKE ?", like(searchTerm)); //$NON-NLS-1$
	}

	/**
	 * Objects the user may read: public ones (readable by ANONYMOUS, or by REGISTERED for a
	 * logged-in user), the user's own and those with a user ACL granting read.
	 */
	public static SQL getACLSelect(String userName) {
		if (userName == null) {
			return new IntParamSQL("o.objectid IN (SELECT a.objectid FROM acls a WHERE a.groupname = 'ANONYMOUS' AND a.r = ?)", 1); //$NON-NLS-1$
		}
		if (UserManager.isAdmin()) {
			return new EmptySQL();
		}
		CompositeSQL sql = new CompositeSQL();
		sql.add(new StringParamSQL("(o.creatorid = ? OR o.objectid IN (SELECT a.objectid FROM acls a WHERE a.r = 1 AND ", userName)); //$NON-NLS-1$
		sql.add(new StringParamSQL("(a.username = ? OR a.groupname IN ('ANONYMOUS', 'REGISTERED'))))", userName)); //$NON-NLS-1$
		return sql;
	}

	/** Saved objects only (not those of an edit still open). */
	public static SQL getSavedSelect() {
		return new IntParamSQL("o.saved = ?", 1); //$NON-NLS-1$
	}

	/**
	 * Objects whose entry attributes (plug-in data) hold the given values.
	 */
	public static SQL getWithParamsSelect(Map<String, Object> params) {
		CompositeSQL sql = new CompositeSQL();
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (!sql.isEmpty()) {
					sql.add(" AND "); //$NON-NLS-1$
				}
				sql.add(new StringParamSQL("o.objectid IN (SELECT p.objectid FROM plugindata p WHERE p.name = ?", param.getKey())); //$NON-NLS-1$
				sql.add(new StringParamSQL(" AND CAST(p.value AS VARCHAR(32672)) = ?)", String.valueOf(param.getValue()))); //$NON-NLS-1$
			}
		}
		return sql;
	}

	/**
	 * Objects of the types of the collection: its own (the last part of a path such as feeds.csv)
	 * and those of its sub-collections; every type for "all" or a collection with none.
	 */
	public static SQL getObjectTypeSelect(String fullCollectionPath) {
		List<String> types = new ArrayList<String>();
		if (fullCollectionPath != null && fullCollectionPath.contains(".")) { //$NON-NLS-1$
			types.add(fullCollectionPath.substring(fullCollectionPath.lastIndexOf('.') + 1));
		}
		for (String sub : CollectionDelegator.getInstance().findSubCollections(fullCollectionPath)) {
			types.add(sub.substring(sub.lastIndexOf('.') + 1));
		}
		return getObjectTypeSelect(types);
	}

	/**
	 * Objects of one of the types; every type for none.
	 */
	public static SQL getObjectTypeSelect(List<String> types) {
		CompositeSQL sql = new CompositeSQL();
		for (String type : types) {
			sql.add(new StringParamSQL((sql.isEmpty() ? "o.objecttype IN (?" : ", ?"), type)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!sql.isEmpty()) {
			sql.add(")"); //$NON-NLS-1$
		}
		return sql;
	}

	/**
	 * The order of a search: by the sorting asked for (name, rating, hits, timestamp,
	 * numcomments), else by the search type (top: rating, popular: hits, discussed: comments,
	 * recent and the rest: newest first).
	 */
	public static String getOrderBy(String searchTerm, String userName, String searchType, String sorting, boolean ascending) {
		String column = null;
		if (sorting != null) {
			for (String c : new String[] { "name", "rating", "hits", "timestamp", "numcomments" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				if (c.equalsIgnoreCase(sorting)) {
					column = c;
				}
			}
		}
		if (column != null) {
			return " ORDER BY " + column + (ascending ? " ASC" : " DESC") + ", o.objectid DESC"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (OSearchConstants.SEARCH_TYPE_TOP.equalsIgnoreCase(searchType)) {
			column = "d.rating"; //$NON-NLS-1$
		} else if (OSearchConstants.SEARCH_TYPE_POPULAR.equalsIgnoreCase(searchType)) {
			column = "d.hits"; //$NON-NLS-1$
		} else if (OSearchConstants.SEARCH_TYPE_DISCUSSED.equalsIgnoreCase(searchType)) {
			column = "d.numcomments"; //$NON-NLS-1$
		} else {
			column = "o.timestamp"; //$NON-NLS-1$
		}
		return " ORDER BY " + column + " DESC, o.objectid DESC"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The request parameters of a search that name entry attributes: those starting with
	 * "param_" (without the prefix).
	 */
	public static HashMap<String, Object> retrieveAdditionalSearchParameters(IFindContext context) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (context instanceof ParameterSource) {
			for (Map.Entry<String, String> p : ((ParameterSource) context).getParameters().entrySet()) {
				if (p.getKey().startsWith("param_")) { //$NON-NLS-1$
					params.put(p.getKey().substring(6), p.getValue());
				}
			}
		}
		return params;
	}

	/**
	 * A search context that hands on the request parameters.
	 */
	public interface ParameterSource {
		public Map<String, String> getParameters();
	}

	/**
	 * Runs the query on the request thread's connection; closing the result set closes the
	 * statement.
	 */
	public static ResultSet executePreparedStatement(SQL sql) {
		PreparedStatement ps = null;
		boolean done = false;
		try {
			Connection conn = DBHelper.getCurrentConnection();
			ps = conn.prepareStatement(DBHelper.injectSchema(sql.text()));
			sql.setParams(ps, 1);
			ps.closeOnCompletion();
			ResultSet rs = ps.executeQuery();
			done = true;
			return rs;
		} catch (SQLException e) {
			DBHelper.handleSQLException(e);
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			if (!done)
				DBHelper.closeStatement(ps);
		}
	}

	public static String getID(ResultSet rs) throws SQLException {
		return rs.getString("objectid"); //$NON-NLS-1$
	}

	public static String getCategory(ResultSet rs) throws SQLException {
		return rs.getString("category"); //$NON-NLS-1$
	}

	// ////// users and ACLs

	public static String getUser() {
		return UserManager.getUserLogin();
	}

	public static boolean isAuthenticated() {
		return UserManager.isAuthenticated();
	}

	public static boolean isAdmin() {
		return UserManager.isAdmin();
	}

	public static boolean canUserEditObject(String objectid) {
		return AclManager.getInstance().canUserEditObject(objectid, getUser());
	}

	/**
	 * @return -1 private, 1 public, 0 custom
	 */
	public static int getACLLevel(String objectid, String creator) {
		return new DocumentHelper(null).getACLLevel(objectid, creator);
	}

	public static void clearAclForObject(String objectid) throws CoreException {
		try {
			new AclsTable().deleteAllForObject(objectid);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void addUserAclForObject(String user, String objectid, boolean read, boolean edit) throws CoreException {
		try {
			AclManager.getInstance().addUserAcl(user, objectid, read, edit);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void setObjectAclToPublic(String objectid) throws CoreException {
		try {
			AclManager.getInstance().makeObjectPublic(objectid);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void setObjectAclToPrivate(String objectid) throws CoreException {
		try {
			AclManager.getInstance().makeObjectPrivate(objectid);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	// ////// objects, tags, categories, rating

	/**
	 * Adds an object and its statistics row.
	 * @return the new object id
	 */
	public static String createNewObject(String title, String description, String version, String user, String url,
			String concept, String implementation, boolean saved, String objectType, String pluginid) throws CoreException {
		try {
			String objectid = new ObjectTable().addObject(title, description, version, user, url, concept, implementation,
					saved, objectType, pluginid);
			new ObjectdataTable().insertNewData(objectid);
			return objectid;
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static IEntry getEntryById(String objectid) {
		return PluginHelper.getEntryById(objectid);
	}

	public static void updateObject(String objectid, String title, String description, String version, boolean pub)
			throws CoreException {
		try {
			new ObjectTable().updateObject(objectid, title, description, version, pub);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void updateObjectAuthor(String objectid, String author) throws CoreException {
		try {
			new ObjectTable().updateAuthor(objectid, author);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void updateObjectConcept(String objectid, String concept) throws CoreException {
		try {
			new ObjectTable().setConceptForObject(objectid, concept);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void updateSourceUrl(String objectid, String pluginid, String creator, String url) {
		HubHelper.updateFeedSourceUrl(objectid, pluginid, creator, url);
	}

	/**
	 * Records the user's rating of the object and its new average.
	 */
	public static void updatedObjectRating(String objectid, String rating, String user) throws CoreException {
		try {
			new RatingsTable().updateRatingForUser(objectid, user, Integer.parseInt(rating.trim()));
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void updateTagsForObject(String objectid, String user, List<String> tags) throws CoreException {
		try {
			new TagsTable().updateTagsForObject(objectid, user, tags);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void deleteAllTagsForObject(String objectid) throws CoreException {
		try {
			new TagsTable().deleteAllTagsForObject(objectid);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static List<Map<String, String>> getAllNamesIDs() {
		return new CategoryNamesTable().getAllNamesIDs();
	}

	public static String getCategoryIdByName(String name) {
		return new CategoryNamesTable().getIdByName(name);
	}

	public static void addCategoryForObject(String categoryid, String objectid, String user) throws CoreException {
		try {
			new CategoryTable().addCategoryForObject(categoryid, objectid, user);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public static void deleteAllCategoriesForObject(String objectid) throws CoreException {
		try {
			new CategoryTable().deleteAllCategoriesForObject(objectid);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	/**
	 * @return the text of a collection error code, or the code itself if it has none
	 */
	public static String getErrorMessageByCode(int code, Locale locale) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
			return MessageFormat.format(bundle.getString(String.valueOf(code)), code);
		} catch (MissingResourceException e) {
			return String.valueOf(code);
		}
	}
}
