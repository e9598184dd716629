/*
 * Stand-in for the IBMATOM procedures of a DB2 pureXML server (Atom feeds of the documents in an
 * XML column), as Java procedures of the Derby database behind the DB2 stand-in: PREPARE_ATOM_FEED
 * keeps a feed's definition in IBMATOM.ATOM_FEED (table, column, XPath condition, search words, what
 * the entries show) and returns its id; GET_ATOM_FEED makes the Atom feed of the documents that meet
 * the condition; GET_ATOM_CONTENT returns one document. The pureXML plug-in's sample script declares
 * them. The condition is the XPath 2 that the pureXML editor writes ($doc, *:name, exists,
 * lower-case, contains, xs:decimal, not), evaluated as XPath 1.
 */
package ibmatom;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AtomProcedures {

	private static final String FUNCTIONS = "urn:ibmatom:functions"; //$NON-NLS-1$

	/** IBMATOM.PREPARE_ATOM_FEED: stores the feed's definition; the result set holds its id. */
	public static void prepareAtomFeed(String schema, String table, String column, String xpath, String search,
			int orSearch, String feedUrl, String entryUrl, String docUrl, String title, String entryTitle,
			String entrySummary, String entryAuthor, String authorUrl, String authorEmail, int entryFormat,
			int entryCount, ResultSet[] result) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:default:connection"); //$NON-NLS-1$
		PreparedStatement ps = c.prepareStatement("INSERT INTO IBMATOM.ATOM_FEED (TITLE, \"SCHEMA\", TABNAME, COLNAME, XPATH, " //$NON-NLS-1$
				+ "SEARCH, ORSEARCH, FEEDURL, ENTRYURL, DOCURL, ENTRYTITLE, ENTRYSUMMARY, ENTRYAUTHOR, ENTRYFORMAT, ENTRYCOUNT) " //$NON-NLS-1$
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); //$NON-NLS-1$
		Object[] values = { title, schema, table, column, xpath, search, orSearch, feedUrl, entryUrl, docUrl, entryTitle,
				entrySummary, entryAuthor, entryFormat, entryCount };
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		ps.close();
		result[0] = c.prepareStatement("VALUES CAST(IDENTITY_VAL_LOCAL() AS INTEGER)").executeQuery(); //$NON-NLS-1$
	}

	/** IBMATOM.GET_ATOM_FEED: the Atom feed (one row, one column) of the feed of this id. */
	public static void getAtomFeed(int id, ResultSet[] result) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:default:connection"); //$NON-NLS-1$
		PreparedStatement ps = c.prepareStatement("SELECT * FROM IBMATOM.ATOM_FEED WHERE ID = ?"); //$NON-NLS-1$
		ps.setInt(1, id);
		ResultSet feed = ps.executeQuery();
		if (!feed.next()) {
			throw new SQLException("No Atom feed " + id, "02000"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String now = Instant.now().toString();
		String feedUrl = feed.getString("FEEDURL").replace(":::", String.valueOf(id)); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder atom = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>").append(escape(feedUrl)) //$NON-NLS-1$
				.append("</id><title>").append(escape(feed.getString("TITLE"))).append("</title><updated>").append(now) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("</updated><link rel=\"self\" href=\"").append(escape(feedUrl)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> docs = documents(c, feed.getString("SCHEMA"), feed.getString("TABNAME"), feed.getString("COLNAME")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		int count = feed.getInt("ENTRYCOUNT"); //$NON-NLS-1$
		for (int i = 0, n = 0; i < docs.size() && (count <= 0 || n < count); i++) {
			Document doc = parse(docs.get(i));
			if (doc == null || !matches(doc, feed.getString("XPATH"), feed.getString("SEARCH"), feed.getInt("ORSEARCH") == 1)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			}
			String ref = id + "-" + (i + 1); //$NON-NLS-1$
			atom.append("<entry><id>urn:ibmatom:").append(ref).append("</id><title>") //$NON-NLS-1$ //$NON-NLS-2$
					.append(escape(text(doc, feed.getString("ENTRYTITLE")))).append("</title><updated>").append(now) //$NON-NLS-1$ //$NON-NLS-2$
					.append("</updated><author><name>").append(escape(text(doc, feed.getString("ENTRYAUTHOR")))) //$NON-NLS-1$ //$NON-NLS-2$
					.append("</name></author><summary>").append(escape(text(doc, feed.getString("ENTRYSUMMARY")))).append("</summary>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (feed.getInt("ENTRYFORMAT") == 1) { //$NON-NLS-1$
				String link = escape(feed.getString("DOCURL").replace(":::", ref)); //$NON-NLS-1$ //$NON-NLS-2$
				atom.append("<link href=\"").append(link).append("\"/><content type=\"application/xml\" src=\"").append(link).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				atom.append("<content type=\"application/xml\">").append(serialize(doc)).append("</content>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			atom.append("</entry>"); //$NON-NLS-1$
			n++;
		}
		feed.close();
		ps.close();
		result[0] = text(c, atom.append("</feed>").toString()); //$NON-NLS-1$
	}

	/** IBMATOM.GET_ATOM_CONTENT: the document of an entry's reference ("feed id-row"). */
	public static void getAtomContent(String ref, ResultSet[] result) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:default:connection"); //$NON-NLS-1$
		String[] parts = ref.split("-"); //$NON-NLS-1$
		PreparedStatement ps = c.prepareStatement("SELECT \"SCHEMA\", TABNAME, COLNAME FROM IBMATOM.ATOM_FEED WHERE ID = ?"); //$NON-NLS-1$
		ps.setInt(1, Integer.parseInt(parts[0]));
		ResultSet feed = ps.executeQuery();
		int row = Integer.parseInt(parts[1]);
		List<String> docs = feed.next() ? documents(c, feed.getString(1), feed.getString(2), feed.getString(3)) : Collections.<String>emptyList();
		if (row < 1 || row > docs.size()) {
			throw new SQLException("No document " + ref, "02000"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ps.close();
		result[0] = text(c, docs.get(row - 1));
	}

	private static ResultSet text(Connection c, String text) throws SQLException {
		PreparedStatement ps = c.prepareStatement("VALUES CAST(? AS CLOB)"); //$NON-NLS-1$
		ps.setString(1, text);
		return ps.executeQuery();
	}

	/** The documents of the XML column, in the table's order. */
	private static List<String> documents(Connection c, String schema, String table, String column) throws SQLException {
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("SELECT " + quote(column) + " FROM " + quote(schema) + "." + quote(table)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> docs = new ArrayList<String>();
		while (rs.next()) {
			docs.add(rs.getString(1));
		}
		s.close();
		return docs;
	}

	private static String quote(String name) {
		return '"' + name.toUpperCase().replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return xml == null ? null : factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The document meets the XPath condition ("$doc[...]") and has the search words (all, or one). */
	private static boolean matches(Document doc, String xpath, String search, boolean any) throws SQLException {
		try {
			if (xpath != null && xpath.length() > 0 && ((NodeList) xpath(doc).evaluate(xpath1(xpath), doc, XPathConstants.NODESET)).getLength() == 0) {
				return false;
			}
		} catch (XPathExpressionException e) {
			throw new SQLException("XPath " + xpath + ": " + e.getMessage(), "10507"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (search == null || search.trim().length() == 0) {
			return true;
		}
		String content = doc.getDocumentElement().getTextContent().toLowerCase();
		for (String word : search.trim().toLowerCase().split("\\s+")) { //$NON-NLS-1$
			if (content.contains(word) == any) {
				return any;
			}
		}
		return !any;
	}

	/** The string value of an XPath of the document ($doc/*:a/*:b or /a/b), or else the text itself. */
	private static String text(Document doc, String expression) {
		try {
			if (expression == null || !(expression.startsWith("$") || expression.startsWith("/"))) { //$NON-NLS-1$ //$NON-NLS-2$
				return expression == null ? "" : expression; //$NON-NLS-1$
			}
			return xpath(doc).evaluate(xpath1(expression), doc);
		} catch (XPathExpressionException e) {
			return expression;
		}
	}

	/** The editor's XPath 2 as XPath 1: any-namespace steps, exists, xs:decimal, lower-case. */
	private static String xpath1(String xpath) {
		return xpath.replaceAll("\\*:([\\w.-]+)", "*[local-name()='$1']").replace("exists(", "boolean(") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("xs:decimal(", "number(").replace("lower-case(", "f:lower-case("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** An XPath with $doc (the document) and f:lower-case. */
	private static XPath xpath(final Document doc) {
		XPath xp = XPathFactory.newDefaultInstance().newXPath();
		xp.setXPathVariableResolver(name -> doc);
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return "f".equals(prefix) ? FUNCTIONS : XMLConstants.NULL_NS_URI; //$NON-NLS-1$
			}

			public String getPrefix(String uri) {
				return null;
			}

			public Iterator<String> getPrefixes(String uri) {
				return Collections.<String>emptyList().iterator();
			}
		});
		final XPathFunction lowerCase = args -> {
			Object a = args.get(0);
			if (a instanceof NodeList) {
				NodeList nodes = (NodeList) a;
				a = nodes.getLength() > 0 ? nodes.item(0).getTextContent() : ""; //$NON-NLS-1$
			}
			return String.valueOf(a).toLowerCase();
		};
		xp.setXPathFunctionResolver((name, arity) -> FUNCTIONS.equals(name.getNamespaceURI()) && "lower-case".equals(name.getLocalPart()) ? lowerCase : null); //$NON-NLS-1$
		return xp;
	}

	private static String serialize(Document doc) {
		try {
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return ""; //$NON-NLS-1$
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}
}
