/*
 * Exercises the Atom collections under /client/atom/ against one hub installed once for all three
 * tests. Entries are either written straight into the hub tables (ObjectTable, ObjectdataTable,
 * TagsTable, AclsTable) or made through the plug-in HTTP calls. Results are then read back as text
 * or parsed as a namespace-aware DOM. The tests share the catalog, so each search term must match
 * only the entries its own test made. child reads elements directly under the feed root, and the
 * ATOM and OS constants name the two namespaces it is asked for.
 */
package com.ibm.mashuphub.core.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.TagsTable;

/**
 * The catalog search at /client/atom/: entries made in the hub database come back as Atom entries.
 */
class CollectionServletTest {
	/**
	 * The admin is put in the AdminUsers group with the fixed password, so the admin requests
	 * below can log in.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer(HubServer.ADMIN + ":" + HubServer.PASSWORD + ":AdminUsers");

	@BeforeAll
	static void setUp() throws Exception {
		// Install runs once, so entries added by any test stay in the catalog for the others.
		assertEquals(200, hub.install().statusCode());
	}

	/** A saved entry of the admin's, of this type, made by the plug-in in this folder, with a tag. */
	private static String entry(String title, String type, String pluginDir, String tag) throws Exception {
		// The plug-in id is looked up by folder name, com.ibm.mashuphub.plugin.<pluginDir>. The
		// object is then given its data row and the single tag, all as the admin, without going
		// through HTTP.
		String id = new ObjectTable().addObject(title, "", "1.0", HubServer.ADMIN, null, null, null, true, type,
				new PluginsTable().getPluginByDir("com.ibm.mashuphub.plugin." + pluginDir).get("pluginid"));
		new ObjectdataTable().insertNewData(id);
		new TagsTable().updateTagsForObject(id, HubServer.ADMIN, tag);
		return id;
	}

	@Test
	void catalogSearchReturnsEntriesOfTheDatabase() throws Exception {
		String weather = new ObjectTable().addObject("Weather", "rain and sun", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(weather);
		// Only Weather gets ACL rows, an owner one and a public one; that public ACL is what the
		// catalog:permission check below finds.
		new AclsTable().addObjectUserAcl(HubServer.ADMIN, weather, true, true);
		new AclsTable().addPublicAcl(weather);
		String traffic = new ObjectTable().addObject("Traffic", "jams", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(traffic);

		// The lower-case term finds the title Weather, so the match ignores case.
		HttpResponse<String> found = hub.get("/client/atom/all?searchTerm=weather", HubServer.ADMIN);
		assertEquals(200, found.statusCode(), found.body());
		assertTrue(found.body().contains("Entry Weather"), found.body());
		assertTrue(found.body().contains("<catalog:permission>public</catalog:permission>"), found.body());
		assertFalse(found.body().contains("Traffic"), found.body());
		DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the DOM gives no namespace URIs or local names, and both
		// getElementsByTagNameNS and child would find nothing.
		xml.setNamespaceAware(true);
		Document feed = xml.newDocumentBuilder().parse(new ByteArrayInputStream(found.body().getBytes("UTF-8")));
		assertEquals(1, feed.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength());
		// the feed's own elements tell of the search that was run
		Element root = feed.getDocumentElement();
		assertEquals(hub.url("/client/atom/all?searchTerm=weather"), child(root, ATOM, "id").getTextContent());
		assertFalse(child(root, ATOM, "updated").getTextContent().isEmpty());
		assertTrue(child(root, ATOM, "title").getTextContent().contains("weather"));
		// The query gives no startIndex or count, so these values are the defaults: start 1 and 20
		// per page. totalResults is 1 because only Weather matches.
		assertEquals("1", child(root, OS, "startIndex").getTextContent());
		assertEquals("20", child(root, OS, "itemsPerPage").getTextContent());
		assertEquals("1", child(root, OS, "totalResults").getTextContent());
		assertEquals("weather", child(root, OS, "Query").getAttribute("searchTerms"));
		// a page of the results: the second of two from startIndex 2
		feed = xml.newDocumentBuilder().parse(new ByteArrayInputStream(hub.get("/client/atom/all?startIndex=2&count=1", HubServer.ADMIN)
				.body().getBytes("UTF-8")));
		assertEquals(1, feed.getElementsByTagNameNS(ATOM, "entry").getLength());
		assertEquals("2", child(feed.getDocumentElement(), OS, "startIndex").getTextContent());
		assertEquals("1", child(feed.getDocumentElement(), OS, "itemsPerPage").getTextContent());

		// Appending an entry id to the collection path gives that single entry, whose id is
		// urn:id:<entry id>.
		HttpResponse<String> entry = hub.get("/client/atom/all/" + weather, HubServer.ADMIN);
		assertTrue(entry.body().contains("urn:id:" + weather), entry.body());
		// A collection name the servlet does not know is answered with 404.
		assertEquals(404, hub.get("/client/atom/nosuchcollection", HubServer.ADMIN).statusCode());
	}

	/** The page's search (ui.all) finds an entry of each kind by a word of its title or its tag, and only that one. */
	@Test
	void pageSearchFindsEveryKind() throws Exception {
		// Each row holds title, type, plug-in folder and tag. The terms tried are the title's
		// first word and the tag, for example Music and records for the first row.
		String[][] kinds = { { "Music albums", "feed", "xml", "records" }, { "Jukebox mashup", "mashup", "mashup", "blend" },
				{ "City populations", "csv", "csv", "census" }, { "Clock widget", "iwidget", "iwidgets", "timepiece" },
				{ "Team space", "spacetemplate", "spacetemplate", "teamwork" } };
		for (String[] kind : kinds) {
			entry(kind[0], kind[1], kind[2], kind[3]);
		}
		for (String[] kind : kinds) {
			for (String term : new String[] { kind[0].substring(0, kind[0].indexOf(' ')), kind[3] }) {
				String found = hub.get("/client/atom/ui.all?searchType=ui.all&searchTerms=" + term, HubServer.ADMIN).body();
				// totalResults>1< matches only a count of exactly 1, so each term must hit its own
				// entry and nothing else in the shared catalog.
				assertTrue(found.contains("Entry " + kind[0]) && found.contains("totalResults>1<"), term + ": " + found);
			}
		}
	}

	/**
	 * The REST plug-in's collection serves the catalog's feeds, each with its service description link,
	 * which answers the description without the login.
	 */
	@Test
	void restCollectionServesFeeds() throws Exception {
		String pid = new PluginsTable().getPluginByDir("com.ibm.mashuphub.plugin.rest").get("pluginid");
		// The REST entry is built the way the page builds one. create gives the entry id.
		// handleRegisterService and handleDescription store the sample URL and the service
		// description. update makes the entry public with HTTP GET on.
		String rest = "/entryid/" + ((Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, HubServer.ADMIN))).get("entryid")
				+ "/pluginid/" + pid;
		hub.post("/client/plugin/ajax" + rest + "/method/handleRegisterService", HubServer.ADMIN, "uploadOption", "editor", "sampleurl", "http://localhost/quotes");
		hub.post("/client/plugin/ajax" + rest + "/method/handleDescription", HubServer.ADMIN, "editorxml_output",
				"<service xmlns=\"http://www.ibm.com/rest/description/1.0\"><title>Quotes</title><template httpMethod=\"GET\" url=\"http://localhost/quotes\"/></service>");
		hub.post("/client/plugin/update" + rest, HubServer.ADMIN, "title", "Stock quotes", "permissions", "public", "httpget", "on");
		// A mashup entry is added that the feeds collection is expected to leave out.
		entry("Quote ticker", "mashup", "mashup", "finance");
		HttpResponse<String> feeds = hub.get("/client/atom/feeds", HubServer.ADMIN);
		assertEquals(200, feeds.statusCode(), feeds.body());
		assertFalse(feeds.body().contains("Quote ticker"), feeds.body());
		// The group captures the text of a servicedescription element whose URL holds this entry's
		// /entryid/…/pluginid/… path, so other entries' links do not match.
		Matcher link = Pattern.compile("servicedescription>([^<]*" + rest + "[^<]*)<").matcher(feeds.body());
		assertTrue(feeds.body().contains("Entry Stock quotes") && link.find(), feeds.body());
		// A new client with no user sends the request, so the description is fetched with no
		// login.
		String description = HubServer.send(hub.newClient(), hub.request(link.group(1), null).GET()).body();
		assertTrue(description.contains("<title>Quotes</title>"), link.group(1) + ": " + description);
	}

	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String OS = "http://a9.com/-/spec/opensearch/1.1/";

	/** The first child element of the feed (not of its entries) of this name. */
	private static Element child(Element parent, String ns, String name) {
		// Only the root's direct children are walked, so the id, title or updated elements inside
		// entries are never picked.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		// Throwing AssertionError makes a missing element fail the test and name the element.
		throw new AssertionError("no " + name);
	}
}
