/*
 * Fills an entry of the local Element tree from one database row describing an object. It adds
 * author, title, summary and updated elements, then a content element whose catalog child carries
 * the object's metadata. Permission, tags, categories, plugin data and parameters are looked up by
 * entry ID outside the result set, and the permission word comes from getACLLevel's reading of the
 * object's ACL rows. The request context supplies the date formatter and the context path for the
 * download URL.
 */
package com.ibm.mashuphub.core.atom.document;

import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.abdera.model.DateTime;
import org.apache.abdera.protocol.server.RequestContext;

public class DocumentHelper {

	private RequestContext rc;

	public DocumentHelper(RequestContext rc) {
		this.rc = rc;
	}

	/**
	 * Adds an author node to the specified entry with the specified valued for
	 * <name/>
	 * 
	 * @param entry
	 * @param name
	 */
	public void addAuthor(Element entry, String name) {
		Element author = entry.createElement(new QName("author"), null);
		author.createElement(new QName("name"), name, null);
	}

	public void addDefaultEntryElements(String entryID,
			Element entry, ResultSet rs) throws SQLException {
		// author
		addAuthor(entry, "InfoSphere MashupHub Search Feed");
		// title
		Attributes atts = new Attributes();
		// One Attributes object is shared by title and summary, so both carry type="text".
		atts.addAttribute("type", "text");
		// The title text is the row's name with "Entry " in front of it.
		entry.createElement(new QName("title"), "Entry "
				+ rs.getString("name"), atts);
		// summary
		entry.createElement(new QName("summary"), rs
				.getString("description"), atts);
		// updated
		DateTime dateFormatter = rc.getAbdera().getFactory().newUpdated();
		// The timestamp column is read as seconds and scaled to milliseconds for Date, so 90
		// becomes 90000 ms. rc must be non-null here because the formatter comes from its Abdera
		// factory.
		dateFormatter.setDate(new Date((1000 * rs.getLong("timestamp"))));
		entry.createElement(new QName("updated"), dateFormatter.getString(),
				null);
		// add content
		atts = new Attributes();
		atts.addAttribute("type", "application/xml");
		Element content = entry.createElement(new QName("content"), atts);
		// add the catalog stuff
		String cat_local_part = "catalog";
		// The catalog element's local name is taken from the term attribute of the first category
		// child already on the entry, so categories must be added before this call. Without one
		// the name stays "catalog".
		List<Element> cats = entry.getChild("category");
		if (cats != null && cats.size() > 0) {
			// get the first one
			Element cat = cats.get(0);
			String term = cat.getAttributes().getAttribute("term");
			if (term != null) {
				cat_local_part = term;
			}
		}
		// catalog child
		Element catalog = content.createElement(new QName(
				"http://www.ibm.com/xmlns/atom/opensearch/catalog/1.0/",
				cat_local_part, "catalog"), null);
		// version
		catalog.createElement(new QName("", "version", "catalog"), rs
				.getString("version"), null);
		// name - same as entry title
		catalog.createElement(new QName("", "name", "catalog"), rs
				.getString("name"), null);
		// author
		catalog.createElement(new QName("", "author", "catalog"), rs
				.getString("author"), null);
		// permission
		String permission = "";
		// Maps the ACL level to a permission word: -1 gives private, 1 gives public, and 0 or any
		// other value gives custom.
		int aclLevel = getACLLevel(entryID, ObjectHelper.getObjectAuthor(entryID, null));
		switch (aclLevel) {
		case -1:
			permission = "private";
			break;
		case 0:
			permission = "custom";
			break;
		case 1:
			permission = "public";
			break;
		default:
			permission = "custom";
			break;
		}
		catalog.createElement(new QName("", "permission", "catalog"),
				permission, null);
		// description
		catalog.createElement(new QName("", "description", "catalog"), rs
				.getString("description"), null);
		// rating
		catalog.createElement(new QName("", "rating", "catalog"), rs
				.getString("rating"), null);
		// usecount
		catalog.createElement(new QName("", "useCount", "catalog"), rs
				.getString("hits"), null);
		// dateModified
		catalog.createElement(new QName("", "dateModified", "catalog"), rs
				.getString("timestamp"), null);
		// numComments
		catalog.createElement(new QName("", "numComments", "catalog"), rs
				.getString("numcomments"), null);
		// tags
		Element tagEl = catalog.createElement(
				new QName("", "tags", "catalog"), null);
		// Adds one tag child per name, in the order returned. An empty array leaves an empty tags
		// element.
		String[] tags = getTags(entryID, "");
		for (int i = 0; i < tags.length; i++) {
			tagEl.createElement(new QName("", "tag", "catalog"), tags[i],
					null);
		}
		// categories
		Element catEl = catalog.createElement(new QName("", "categories",
				"catalog"), null);
		List<String> categories = getCategories(entryID, "");
		for (int i = 0; i < categories.size(); i++) {
			catEl.createElement(new QName("", "category", "catalog"),
					categories.get(i), null);
		}
		// documentationURL
		catalog.createElement(new QName("", "documentationURL", "catalog"),
				rs.getString("documentationURL"), null);

		// Only rows whose category is mashuppage get a definitionURL, and only when the plugin
		// data holds a definitionUrl key.
		String objectId = rs.getString("objectid");
		String category = rs.getString("category");
		Map<String, String> pluginData;
		if("mashuppage".equals(category)) {
			pluginData = new PlugindataTable().getAllAttributes(objectId);
			// mashup def url
			if(pluginData.containsKey("definitionUrl")) {
				catalog.createElement(
					new QName("", "definitionURL", "catalog"),
					pluginData.get("definitionUrl"),
					null);
			}
		}
		

		// downloadURL
		boolean isPublic = rs.getBoolean("isPublic");
		// The row's url column is the default. When a server name is known, it is replaced by a
		// generated external URL with the entry's stored parameters appended; the context path is
		// null if rc is null. A null result is written as an empty downloadURL.
		String serverName = Util.getServerName();
		String contextPath = null;
		String dUrl = rs.getString("url");
		if(rc != null)
			contextPath = rc.getContextPath();
		if(serverName != null)
			dUrl = ObjectHelper.appendParamsToURL(ObjectHelper.generateExtenalURLWithoutParams(serverName, contextPath, entryID, rs.getString("pluginid"), false, isPublic),
					new ParametersTable().getAllParameters(entryID));
		catalog
				.createElement(new QName("", "downloadURL", "catalog"),
						dUrl != null ? dUrl : "", null);
	}

	/**
	 * Returns the acl level of the specified entry: -1 private, 1 public,
	 * 0 custom or unknown
	 * 
	 * @param entryid
	 * @param creator
	 * @return
	 */
	public int getACLLevel(String entryid, String creator) {
		// Without a creator no row can be classified, so the level is custom.
		if (creator == null)
			return 0;

		List<Map<String, String>> rows = new AclsTable().getObjectRows(entryid);

		boolean creatorCanReadAndWrite = false;
		boolean registeredGroupCanReadButNotWrite = false;
		boolean anonymousGroupCanReadButNotWrite = false;
		boolean registeredGroupCannotReadAndWrite = false;
		boolean anonymousGroupCannotReadAndWrite = false;
		// Later rows of the same kind overwrite earlier flags. A row naming the creator counts as
		// the creator's row whatever its group.
		for (Map<String, String> row : rows) {
			boolean read = "1".equals(row.get("r"));
			boolean edit = "1".equals(row.get("e"));
			String groupName = row.get("groupname");
			String username = row.get("username");
			if (creator.equals(username)) {
				creatorCanReadAndWrite = (read && edit);
			} else if ("ANONYMOUS".equals(groupName)) {
				anonymousGroupCanReadButNotWrite = (read && !edit);
				anonymousGroupCannotReadAndWrite = (!read && !edit);
			} else if ("REGISTERED".equals(groupName)) {
				registeredGroupCanReadButNotWrite = (read && !edit);
				registeredGroupCannotReadAndWrite = (!read && !edit);
			} else {
				// some weird row?
				return 0;
			}
		}
		// an empty set also arrives here
		if (creatorCanReadAndWrite && registeredGroupCannotReadAndWrite
				&& anonymousGroupCannotReadAndWrite) {
			// Worked cases: a creator row with r=1 e=1, plus REGISTERED and ANONYMOUS rows both
			// with r=0 e=0, gives -1. The same creator with both groups at r=1 e=0 gives 1. Any
			// other mix, a missing group row, or no rows at all gives 0.
			return -1;
		} else if (creatorCanReadAndWrite
				&& registeredGroupCanReadButNotWrite
				&& anonymousGroupCanReadButNotWrite) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The indent argument is not used; the names come straight from ObjectHelper.
	 */
	protected static List<String> getCategories(String objectid, String indent) {
		return ObjectHelper.getObjectCategoryNames(objectid);
	}

	protected static String[] getTags(String objectid, String indent) {
		return ObjectHelper.getObjectTagNames(objectid);
	}
}
