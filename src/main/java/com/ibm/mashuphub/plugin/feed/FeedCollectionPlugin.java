package com.ibm.mashuphub.plugin.feed;

import com.ibm.mashuphub.atom.AbderaContext;
import com.ibm.mashuphub.atom.SimpleSQLCollectionPlugin;
import com.ibm.mashuphub.core.extension.OSearchConstants;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.util.Util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Text;

/**
 * The catalog collection of feeds: one Atom entry per feed, whose content is a "catalog"-prefixed
 * <code>feed</code> element with the catalog fields of the feed in the opensearch feed namespace.
 */
public class FeedCollectionPlugin extends SimpleSQLCollectionPlugin {

	private static final String NS = "http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/"; //$NON-NLS-1$

	public FeedCollectionPlugin() {
		super("top", "tag", "discussed", "popular", "recent", "", "favorites", "category", "user"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	@Override
	protected String getNamespaceUrl() {
		return NS;
	}

	private static Element add(Factory factory, Element parent, String name, String text) {
		Element e = factory.newElement(new QName(NS, name), parent);
		if (text != null) {
			e.setText(text);
		}
		return e;
	}

	/**
	 * Writes the catalog search row into the entry: title, summary, time of the last change and
	 * the catalog element (version, name, author, rating, counts, download URL and source URL).
	 */
	@Override
	protected void fillEntry(AbderaContext context, Factory factory, ResultSet rs, Entry entry) throws SQLException {
		entry.addAuthor(OSearchConstants.ENTRY_AUTHOR_VAL);
		entry.setTitle("Entry " + rs.getString("name"), Text.Type.TEXT); //$NON-NLS-1$ //$NON-NLS-2$
		entry.setSummary(rs.getString("description"), Text.Type.TEXT); //$NON-NLS-1$
		entry.setUpdated(new Date(1000L * Long.parseLong(rs.getString("timestamp")))); //$NON-NLS-1$

		Element element = factory.newExtensionElement(new QName(NS, "feed", "catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "version", rs.getString("version")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "name", rs.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "author", rs.getString("author")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "permission", "custom"); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "description", rs.getString("description")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "rating", rs.getString("rating")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "useCount", rs.getString("hits")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "dateModified", rs.getString("timestamp")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "numComments", rs.getString("numcomments")); //$NON-NLS-1$ //$NON-NLS-2$
		add(factory, element, "tags", null); //$NON-NLS-1$
		add(factory, element, "categories", null); //$NON-NLS-1$
		add(factory, element, "documentationURL", rs.getString("documentationURL")); //$NON-NLS-1$ //$NON-NLS-2$

		String objectId = rs.getString("objectid"); //$NON-NLS-1$
		String dUrl = rs.getString("url"); //$NON-NLS-1$
		add(factory, element, "downloadURL", dUrl == null ? "" : HubHelper.addParamsToURL(dUrl, objectId)); //$NON-NLS-1$ //$NON-NLS-2$

		if (PluginHelper.isFeedSystemPlugin(rs.getString("pluginid"))) { //$NON-NLS-1$
			String srcUrl = HubHelper.getFeedSourceUrl(objectId);
			add(factory, element, "url", srcUrl == null ? "" : srcUrl); //$NON-NLS-1$ //$NON-NLS-2$
		}
		entry.getContentElement().setValueElement(element);
	}

	/**
	 * Gives the entry its id and edit link, and sets the download URL to the feed's URL on this
	 * server.
	 */
	@Override
	protected void completeEntry(AbderaContext context, Factory factory, String id, Entry entry, Connection connection,
			String namespaceURL) {
		super.completeEntry(context, factory, id, entry, connection, namespaceURL);
		Element catalog = entry.getContentElement().getFirstChild();
		Element downloadURL = catalog == null ? null : catalog.getFirstChild(new QName(NS, "downloadURL")); //$NON-NLS-1$
		String serverName = Util.getServerName();
		if (downloadURL != null && serverName != null) {
			String contextPath = context == null ? null : context.getRequest().getContextPath();
			downloadURL.setText(ObjectHelper.generateExtenalURL(serverName, contextPath, id, PluginHelper.getPluginIdByObjectId(id)));
		}
	}
}
