package com.ibm.mashuphub.atom;

import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.helper.CollectionHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BasePlugin;
import com.ibm.mashuphub.security.AclManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Text;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * A catalog collection of the old plug-in generation over the hub database: the entries of the
 * plug-in's object type, one catalog search row each (see {@link CollectionHelper}), written as
 * Atom entries by {@link #fillEntry} and {@link #completeEntry}. A plug-in makes and changes its
 * entries in {@link #executeCreate} and {@link #executeUpdate}.
 */
public class SimpleSQLCollectionPlugin extends BasePlugin implements CollectionPlugin {

	private static final String CATALOG_NAMESPACE = "http://www.ibm.com/xmlns/atom/opensearch/catalog/1.0/"; //$NON-NLS-1$

	private final String[] searchTypes;

	/**
	 * @param searchTypes the search types the collection offers.
	 */
	public SimpleSQLCollectionPlugin(String... searchTypes) {
		this.searchTypes = searchTypes;
	}

	public String getPluginId() {
		return getId();
	}

	public ICollectionMetaInfo getMetaInfo() {
		return new CollectionMetaInfo(getCollectionName(), getName(), searchTypes);
	}

	/**
	 * Makes an entry from the request's Atom entry.
	 * @return the new object id, or null if none was made
	 */
	protected String executeCreate(Connection connection, String category, CreateContext context) {
		return null;
	}

	/**
	 * Changes the entry from the request's Atom entry.
	 * @return the number of entries changed
	 */
	protected int executeUpdate(Connection connection, String id, String category, Entry inputEntry, String namespaceURL)
			throws HubException {
		return 0;
	}

	/**
	 * @return the namespace of the collection's catalog elements
	 */
	protected String getNamespaceUrl() {
		return CATALOG_NAMESPACE;
	}

	/**
	 * Writes the catalog search row into the entry: title, summary and time of the last change.
	 */
	protected void fillEntry(AbderaContext context, Factory factory, ResultSet rs, Entry entry) throws SQLException {
		entry.setTitle("Entry " + rs.getString("name"), Text.Type.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
		entry.setSummary(rs.getString("description"), Text.Type.TEXT); //$NON-NLS-1$
		entry.setUpdated(new Date(1000L * rs.getLong("timestamp"))); //$NON-NLS-1$
	}

	/**
	 * Gives the entry its id and its link for the Atom Publishing Protocol.
	 */
	protected void completeEntry(AbderaContext context, Factory factory, String id, Entry entry, Connection connection,
			String namespaceURL) {
		RequestContext rc = context.getRequest();
		entry.setId("urn:id:" + id); //$NON-NLS-1$
		entry.addLink(Parameters.createEntryURI(rc, Parameters.parameters(rc).getCollection(), id), "edit"); //$NON-NLS-1$
	}

	/**
	 * @return -1 private, 1 public, 0 custom
	 */
	protected int getACLLevel(String id, String creator) {
		return CollectionHelper.getACLLevel(id, creator);
	}

	private SQL query(RequestContext rc, String id) {
		return CommonMetaInfoCollectionPlugin.query(rc, id, CollectionHelper.getObjectTypeSelect(Collections.singletonList(getObjectType())), null);
	}

	private Entry newEntry(AbderaContext context, Factory factory, ResultSet rs, Connection connection) throws SQLException {
		Entry entry = factory.newEntry();
		entry.setContentElement(factory.newContent(Content.Type.XML));
		fillEntry(context, factory, rs, entry);
		completeEntry(context, factory, CollectionHelper.getID(rs), entry, connection, getNamespaceUrl());
		return entry;
	}

	public String getFeed(AbderaContext context) throws HubException {
		RequestContext rc = context.getRequest();
		Factory factory = rc.getAbdera().getFactory();
		Feed feed = factory.newFeed();
		feed.setId("urn:collection:" + getCollectionName()); //$NON-NLS-1$
		feed.setTitle(getName());
		feed.setUpdated(new java.util.Date());
		int from = CommonMetaInfoCollectionPlugin.getFirst(rc);
		int count = CommonMetaInfoCollectionPlugin.getCount(rc);
		ResultSet rs = CollectionHelper.executePreparedStatement(query(rc, null));
		try {
			for (int i = 0; rs.next() && i < from + count; i++) {
				if (i >= from) {
					feed.addEntry(newEntry(context, factory, rs, DBHelper.getCurrentConnection()));
				}
			}
		} catch (SQLException e) {
			throw new HubException(CollectionHelper.getErrorMessageByCode(1001, null), e);
		} finally {
			CommonMetaInfoCollectionPlugin.close(rs);
		}
		return feed.toString();
	}

	public String getEntry(AbderaContext context, String id) throws HubException {
		RequestContext rc = context.getRequest();
		ResultSet rs = CollectionHelper.executePreparedStatement(query(rc, id));
		try {
			return rs.next() ? newEntry(context, rc.getAbdera().getFactory(), rs, DBHelper.getCurrentConnection()).toString() : null;
		} catch (SQLException e) {
			throw new HubException(CollectionHelper.getErrorMessageByCode(1001, null), e);
		} finally {
			CommonMetaInfoCollectionPlugin.close(rs);
		}
	}

	public String createEntry(CreateContext context) throws HubException {
		return executeCreate(DBHelper.getCurrentConnection(), getObjectType(), context);
	}

	public int updateEntry(AbderaContext context, String id, Entry entry) throws HubException {
		return executeUpdate(DBHelper.getCurrentConnection(), id, getObjectType(), entry, getNamespaceUrl());
	}

	public boolean deleteEntry(AbderaContext context, String id) throws HubException {
		if (!AclManager.getInstance().canUserEditObject(id, CollectionHelper.getUser())) {
			return false;
		}
		ObjectHelper.deleteObject(id);
		return true;
	}
}
