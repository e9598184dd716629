package com.ibm.mashuphub.atom;

import com.ibm.mashuphub.core.atom.document.Element;
import com.ibm.mashuphub.core.atom.document.FeedDocument;
import com.ibm.mashuphub.core.atom.document.XMLDocument;
import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.core.extension.OSearchConstants;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.helper.CollectionHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.AclManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.DateTime;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * The catalog over the common meta information of the entries of some object types (title,
 * description, author, rating, tags, ...), whatever plug-in made them; with no object type, over
 * all entries. It answers searches and entry requests; it makes, changes and deletes nothing.
 */
public class CommonMetaInfoCollectionPlugin implements CollectionPlugin {

	/** prefix of the OpenSearch elements of a feed (startIndex, itemsPerPage, ...) */
	public static final String OS_PREFIX = "os"; //$NON-NLS-1$

	private final ICollectionMetaInfo metaInfo;
	private final List<String> objectTypes = new ArrayList<String>();

	/**
	 * @param name the request name, e.g. ui.feeds.
	 * @param title the title, e.g. Feeds.
	 */
	public CommonMetaInfoCollectionPlugin(String name, String title) {
		metaInfo = new CollectionMetaInfo(name, title, CollectionMetaInfo.SEARCH_TYPES);
	}

	/**
	 * Adds the object types (null ones are left out).
	 */
	public void addObjectTypes(String... types) {
		if (types != null) {
			for (String type : types) {
				if (type != null && !objectTypes.contains(type)) {
					objectTypes.add(type);
				}
			}
		}
	}

	public ICollectionMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public String getFeed(AbderaContext context) throws HubException {
		FeedDocument feed = new FeedDocument(context.getRequest());
		feed.declareNS(OSearchConstants.NS_OS_URI, OS_PREFIX);
		search(feed, context.getRequest(), CollectionHelper.getObjectTypeSelect(objectTypes), null);
		return feed.serialize();
	}

	public String getEntry(AbderaContext context, String id) throws HubException {
		XMLDocument doc = new XMLDocument(context.getRequest());
		return findById(doc, id) ? doc.serialize() : null;
	}

	public String createEntry(CreateContext context) {
		return null;
	}

	public int updateEntry(AbderaContext context, String id, Entry entry) {
		return 0;
	}

	public boolean deleteEntry(AbderaContext context, String id) {
		return false;
	}

	/**
	 * @return the request's search term (parameter searchTerm, or searchTerms as OpenSearch spells it)
	 */
	private static String getSearchTerm(RequestContext rc) {
		String term = rc.getParameter(OSearchConstants.SEARCH_TERM);
		return term != null ? term : rc.getParameter("searchTerms"); //$NON-NLS-1$
	}

	private static int getInt(RequestContext rc, String name, int defaultValue) {
		try {
			return Integer.parseInt(rc.getParameter(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The catalog query of a search, or of one entry (id): the search type's condition, what the
	 * user may read, saved objects, attribute values and object types.
	 */
	private static SQL query(String userName, String searchType, String searchTerm, String id, String sorting,
			boolean ascending, Map<String, Object> params, SQL objectTypes) {
		SQL query;
		if (id != null) {
			query = CollectionHelper.getIDSelect(id);
		} else if (OSearchConstants.SEARCH_TYPE_CATEGORY.equalsIgnoreCase(searchType)) {
			query = CollectionHelper.getCategorySelect(searchTerm);
		} else if (OSearchConstants.SEARCH_TYPE_TAG.equalsIgnoreCase(searchType)) {
			query = CollectionHelper.getTagSelect(searchTerm);
		} else if (OSearchConstants.SEARCH_TYPE_USER.equalsIgnoreCase(searchType)) {
			query = CollectionHelper.getUserSelect(searchTerm, userName);
		} else if (OSearchConstants.SEARCH_TYPE_FAVORITES.equalsIgnoreCase(searchType)) {
			query = CollectionHelper.getFavoritesSelect(searchTerm, userName);
		} else if (OSearchConstants.SEARCH_TYPE_BYURL.equalsIgnoreCase(searchType)) {
			query = CollectionHelper.getUrlSelect(searchTerm, userName, id, searchType, sorting, ascending, params);
		} else {
			query = CollectionHelper.getPredefinedSelect(searchTerm);
		}
		CompositeSQL condition = new CompositeSQL();
		for (SQL part : new SQL[] { query, CollectionHelper.getACLSelect(userName), CollectionHelper.getSavedSelect(),
				CollectionHelper.getWithParamsSelect(params), objectTypes }) {
			if (!part.isEmpty()) {
				condition.add(condition.isEmpty() ? "" : " AND "); //$NON-NLS-1$ //$NON-NLS-2$
				condition.add(part);
			}
		}
		CompositeSQL sql = new CompositeSQL();
		sql.add(CollectionHelper.getObjectSelectionSQL());
		if (!condition.isEmpty()) {
			sql.add("WHERE "); //$NON-NLS-1$
			sql.add(condition);
		}
		sql.add(CollectionHelper.getOrderBy(searchTerm, userName, searchType, sorting, ascending));
		return sql;
	}

	static String getUser() {
		return CollectionHelper.isAuthenticated() ? CollectionHelper.getUser() : null;
	}

	/**
	 * The catalog query of the request's search (parameters searchTerm, searchType, sortBy,
	 * sortOrder=ascending), or of the entry of the id if one is given.
	 */
	static SQL query(RequestContext rc, String id, SQL objectTypes, Map<String, Object> params) {
		if (id != null) {
			return query(getUser(), null, null, id, null, false, params, objectTypes);
		}
		return query(getUser(), rc.getParameter(OSearchConstants.SEARCH_TYPE), getSearchTerm(rc), null,
				rc.getParameter(OSearchConstants.SORTING), "ascending".equalsIgnoreCase(rc.getParameter(OSearchConstants.SORT_ORDER)), //$NON-NLS-1$
				params, objectTypes);
	}

	/**
	 * @return the offset of the first result row the request asks for (parameter startIndex, from 1)
	 */
	static int getFirst(RequestContext rc) {
		return Math.max(getInt(rc, "startIndex", 1), 1) - 1; //$NON-NLS-1$
	}

	/**
	 * @return the number of result rows the request asks for (parameter count, 20 if not given)
	 */
	static int getCount(RequestContext rc) {
		return getInt(rc, OSearchConstants.COUNT, 20);
	}

	/**
	 * Adds to the feed the entries of the objects of the types that the request searches for
	 * (see {@link #query(RequestContext, String, SQL, Map)}, {@link #getFirst(RequestContext)},
	 * {@link #getCount(RequestContext)}).
	 */
	public static void search(FeedDocument feed, RequestContext rc, SQL objectTypes, Map<String, Object> params)
			throws HubException {
		String user = getUser();
		int from = getFirst(rc);
		int count = getCount(rc);
		ResultSet rs = CollectionHelper.executePreparedStatement(query(rc, null, objectTypes, params));
		try {
			int total = 0;
			for (; rs.next(); total++) {
				if (total >= from && total < from + count) {
					String id = CollectionHelper.getID(rs);
					Element entry = feed.startMashuphubEntry(id, CollectionHelper.getCategory(rs),
							AclManager.getInstance().canUserEditObject(id, user));
					feed.getDocumentHelper().addDefaultEntryElements(id, entry, rs);
				}
			}
			describe(feed, rc, from, count, total);
		} catch (SQLException e) {
			throw new HubException(CollectionHelper.getErrorMessageByCode(1001, null), e);
		} finally {
			close(rs);
		}
	}

	/**
	 * Fills the feed's own elements from the search that was run: id (the request's URI), updated
	 * (now), title, and the OpenSearch startIndex, itemsPerPage, totalResults and request Query.
	 */
	private static void describe(FeedDocument feed, RequestContext rc, int from, int count, int total) {
		String term = getSearchTerm(rc);
		feed.setId(rc.getResolvedUri().toString());
		DateTime now = rc.getAbdera().getFactory().newUpdated();
		now.setDate(new Date());
		feed.getElement("updated").get(0).setText(now.getString()); //$NON-NLS-1$
		feed.getElement("title").get(0).setText(OSearchConstants.SHORT_NAME_VALUE + (term != null ? ": " + term : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		feed.getElement("startIndex").get(0).setText(String.valueOf(from + 1)); //$NON-NLS-1$
		feed.getElement("itemsPerPage").get(0).setText(String.valueOf(count)); //$NON-NLS-1$
		feed.getElement("totalResults").get(0).setText(String.valueOf(total)); //$NON-NLS-1$
		Element query = feed.getElement(OSearchConstants.QUERY_TAG).get(0);
		query.setAttribute(OSearchConstants.ROLE, "request"); //$NON-NLS-1$
		if (term != null) {
			query.setAttribute("searchTerms", term); //$NON-NLS-1$
		}
		query.setAttribute("startIndex", String.valueOf(from + 1)); //$NON-NLS-1$
		query.setAttribute(OSearchConstants.COUNT, String.valueOf(count));
	}

	/**
	 * Adds the entry of the object to the document.
	 * @return false if there is no such object the user may read
	 */
	public static boolean findById(XMLDocument doc, String id) throws HubException {
		String user = getUser();
		ResultSet rs = CollectionHelper.executePreparedStatement(query(null, id, new CompositeSQL(), null));
		try {
			if (!rs.next()) {
				return false;
			}
			Element entry = doc.startMashuphubEntry(id, CollectionHelper.getCategory(rs),
					AclManager.getInstance().canUserEditObject(id, user));
			doc.getDocumentHelper().addDefaultEntryElements(id, entry, rs);
			return true;
		} catch (SQLException e) {
			throw new HubException(CollectionHelper.getErrorMessageByCode(1001, null), e);
		} finally {
			close(rs);
		}
	}

	static void close(ResultSet rs) {
		try {
			rs.close();
		} catch (SQLException e) {
			// the statement goes with the request's connection
		}
	}
}
