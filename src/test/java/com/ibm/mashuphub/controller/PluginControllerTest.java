/*
 * Runs plug-in entries through their lifecycle on one hub installed before all tests. Each entry
 * is created with create/pluginid and filled through the plug-in's ajax methods, including
 * multipart uploads built by upload. It is then saved with update and read back from generate by
 * anonymous requests. Every test begins with editorId or PluginHelper to find a plug-in id, and
 * reads JSON through json, which asserts a 200 first. Each test creates its own entry rather than
 * reusing one from another test. startCleansTmpTables restarts the shared hub mid-run.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.table.TmpObjectTable;

/**
 * An entry of the tests' plug-in made, edited, served and deleted through /client/plugin.
 */
class PluginControllerTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
	}

	/**
	 * Asserting 200 before the cast means a server error shows its body text instead of a
	 * ClassCastException.
	 */
	private static Map<?, ?> json(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	/** @return the plug-in id of the editor of this name that plugin/editor lists for feeds */
	private static String editorId(String name) throws Exception {
		// payload.categories is a list of maps, each with a plugins list of name/pluginid maps.
		// The scan keeps the last match, and the assert prints the whole list when no plug-in has
		// that name.
		List<?> categories = (List<?>) ((Map<?, ?>) json(hub.get("/client/plugin/editor?source=Feeds", "ann")).get("payload")).get("categories");
		String pid = null;
		for (Object category : categories) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				if (name.equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		assertNotNull(pid, categories.toString());
		return pid;
	}

	@Test
	void editorLifecycleAndFeed() throws Exception {
		String pid = editorId("Note");

		// without a login the editor's ajax asks for one (code 1), even for no entry
		assertEquals(1L, json(HubServer.send(hub.newClient(), hub.request("/client/plugin/ajax/pluginid/" + pid + "?method=prompt", null))).get("code"));

		// create hands out a fresh entry id along with the editor markup; the note input in that
		// markup ties the editor to this plug-in.
		Map<?, ?> editor = json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		String eid = (String) editor.get("entryid");
		assertTrue(editor.get("editor").toString().contains("name=\"note\""), editor.toString());
		// The suffix /entryid/<id>/pluginid/<id> addresses this entry in every later plugin
		// action.
		String entry = "/entryid/" + eid + "/pluginid/" + pid;
		// The prompt method echoes its text parameter. The same value later shows up on the params
		// page.
		assertTrue(hub.get("/client/plugin/ajax" + entry + "?method=prompt&text=who", "ann").body().contains("who"));

		// httpget lets generate serve the feed with no login. usecache with lifetime 60 asks for
		// the feed to be cached, which the identical second fetch below checks.
		Map<?, ?> saved = json(hub.post("/client/plugin/update" + entry, "ann", "title", "My note", "description", "d",
				"permissions", "public", "httpget", "on", "usecache", "on", "lifetime", "60"));
		assertEquals(-3L, saved.get("code"), saved.toString());

		// the feed, for anyone, the second time from the cache
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry, null);
		assertEquals(200, feed.statusCode(), feed.body());
		assertTrue(feed.body().contains("<title>My note</title>"), feed.body());
		// The cache is observed only through whole-body equality of the two anonymous fetches.
		assertEquals(feed.body(), hub.get("/client/plugin/generate" + entry, null).body());
		assertTrue(hub.get("/client/plugin/params" + entry, null).body().contains("who"));

		// edited, then the edit cancelled; then deleted
		json(hub.get("/client/plugin/editor" + entry, "ann"));
		// cancel ends the edit opened just before without saving. After delete, generate must no
		// longer answer 200.
		assertEquals(200, hub.get("/client/plugin/cancel" + entry, "ann").statusCode());
		assertEquals(200, hub.get("/client/plugin/delete" + entry, "ann").statusCode());
		assertNotEquals(200, hub.get("/client/plugin/generate" + entry, null).statusCode());
	}

	/** The XML and mashup plug-ins the webapp ships (old plug-in API): an upload, its feed, a mashup of it. */
	@Test
	void shippedXmlPluginMakesAFeed() throws Exception {
		String pid = editorId("XML Document");
		Map<?, ?> editor = json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		assertTrue(editor.get("editor").toString().contains("name=\"filedata\""), editor.toString());
		String entry = "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
		// the editor's help link, and the help of the generators' parameter form
		Matcher help = Pattern.compile("href=\"([^\"]*/doc/userhelp/[^\"]*)\"").matcher(editor.get("editor").toString());
		assertTrue(help.find(), editor.toString());
		assertEquals(200, hub.get(help.group(1), null).statusCode(), help.group(1));
		assertEquals(200, hub.get("/doc/userhelp/feedhelp/help_feeds_params.htm", null).statusCode());

		// A fresh client with an empty editupload is the form of an upload into an entry not yet
		// saved.
		upload(hub.newClient(), entry, "cds.xml", "<catalog><cd><title>Empire Burlesque</title></cd><cd><title>Hide your heart</title></cd></catalog>", "");
		assertEquals(-3L, json(hub.post("/client/plugin/update" + entry, "ann", "title", "CDs", "permissions", "public", "httpget", "on")).get("code"));

		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		// Both cd titles must appear, so the feed carries data from the uploaded catalog.
		assertTrue(feed.contains("Empire Burlesque") && feed.contains("Hide your heart"), feed);

		// a mashup of that feed, made with the shipped mashup plug-in: its model stored, then served
		String mid = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup");
		Map<?, ?> mashup = json(hub.get("/client/plugin/create/pluginid/" + mid, "ann"));
		assertTrue(mashup.get("editor").toString().contains("name=\"xml\""), mashup.toString());
		String mentry = "/entryid/" + mashup.get("entryid") + "/pluginid/" + mid;
		// The flow model has one source, the XML entry's generate URL on this same hub, merged and
		// published under the title param.
		String model = "<flow:flow xmlns:flow=\"http://ibm.com/mashuphub\" action=\"merge\"><flow:publish><flow:param name=\"title\">"
				+ "CD mashup</flow:param></flow:publish><flow:source><flow:url>" + hub.url("/client/plugin/generate" + entry)
				+ "</flow:url></flow:source></flow:flow>";
		// store answers with a RUNTIMEMODEL element. The entry is saved and generated only after
		// that.
		assertTrue(hub.post("/client/plugin/ajax" + mentry + "/method/store", "ann", "xml", model).body().contains("<RUNTIMEMODEL>"));
		assertEquals(-3L, json(hub.post("/client/plugin/update" + mentry, "ann", "title", "CD mashup", "permissions", "public", "httpget", "on")).get("code"));
		String merged = hub.get("/client/plugin/generate" + mentry, null).body();
		// The merged feed must hold its own title and an item of the source feed, so generate
		// fetched the XML entry through its URL.
		assertTrue(merged.contains("CD mashup") && merged.contains("Hide your heart"), merged);
	}

	/** An edit of an XML entry whose new upload is cancelled: the feed stays the saved document's. */
	@Test
	void cancelledXmlUploadIsDropped() throws Exception {
		String pid = editorId("XML Document");
		String eid = (String) json(hub.get("/client/plugin/create/pluginid/" + pid, "ann")).get("entryid");
		String entry = "/entryid/" + eid + "/pluginid/" + pid;
		upload(hub.newClient(), entry, "parks.xml", "<parks><park>Yosemite</park><park>Zion</park><park>Acadia</park></parks>", "");
		assertEquals(-3L, json(hub.post("/client/plugin/update" + entry, "ann", "title", "Parks", "permissions", "public", "httpget", "on")).get("code"));
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("Zion"), feed);
		// max=2 limits the feed to two of the three parks. Splitting on <entry gives one more
		// piece than there are entries: three pieces for two entries, hence the minus one.
		String two = hub.get("/client/plugin/generate" + entry + "?max=2", null).body();
		assertEquals(2, two.split("<entry").length - 1, two);

		// the edit in one browser session
		HttpClient browser = hub.newClient();
		json(HubServer.send(browser, hub.request("/client/plugin/editor" + entry, "ann")));
		// editupload set to edit marks an upload into an entry that is already saved.
		upload(browser, entry, "lakes.xml", "<lakes><lake>Tahoe</lake><lake>Crater</lake></lakes>", "edit");
		assertEquals(200, HubServer.send(browser, hub.request("/client/plugin/cancel" + entry, "ann")).statusCode());
		// After the cancel, the stored entry's resources must not include the cancelled file.
		assertFalse(PluginHelper.getEntryByID(eid).getResources().containsKey("lakes.xml"));
		feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("Zion") && !feed.contains("Tahoe"), feed);
		// max still applies to the kept document after the cancelled edit.
		two = hub.get("/client/plugin/generate" + entry + "?max=2", null).body();
		assertEquals(2, two.split("<entry").length - 1, two);

		// the same edit saved: the new document is the feed's
		json(HubServer.send(browser, hub.request("/client/plugin/editor" + entry, "ann")));
		upload(browser, entry, "lakes.xml", "<lakes><lake>Tahoe</lake><lake>Crater</lake></lakes>", "edit");
		// update goes through the same client as the upload, with a hand-built form body, so it
		// saves within the session that holds the pending upload.
		assertEquals(-3L, json(HubServer.send(browser, hub.request("/client/plugin/update" + entry, "ann").header("Content-Type",
				"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("title=Lakes&permissions=public&httpget=on")))).get("code"));
		feed = hub.get("/client/plugin/generate" + entry, null).body();
		// Tahoe present and Zion absent shows the saved upload replaced the earlier document
		// rather than adding to it.
		assertTrue(feed.contains("Tahoe") && !feed.contains("Zion"), feed);
	}

	/** An edit left open (its copy in the tmp tables) is cleaned up by the next start of the hub. */
	@Test
	void startCleansTmpTables() throws Exception {
		String pid = editorId("XML Document");
		String eid = (String) json(hub.get("/client/plugin/create/pluginid/" + pid, "ann")).get("entryid");
		String entry = "/entryid/" + eid + "/pluginid/" + pid;
		upload(hub.newClient(), entry, "rivers.xml", "<rivers><river>Snake</river></rivers>", "");
		assertEquals(-3L, json(hub.post("/client/plugin/update" + entry, "ann", "title", "Rivers", "permissions", "public", "httpget", "on")).get("code"));
		// Opening the editor on a saved entry is what leaves rows in the tmp object table, as the
		// non-empty query confirms.
		json(hub.get("/client/plugin/editor" + entry, "ann"));
		// The table name comes from TmpObjectTable, so the query follows that class's naming.
		String tmp = "SELECT objectid FROM " + new TmpObjectTable().getFullTableName();
		assertFalse(DBHelper.executeQuery(new PlainSQL(tmp)).isEmpty());

		// After the restart the tmp table must be empty, yet the saved entry still generates its
		// data.
		hub.restart();
		assertTrue(DBHelper.executeQuery(new PlainSQL(tmp)).isEmpty());
		assertTrue(hub.get("/client/plugin/generate" + entry, null).body().contains("Snake"));
	}

	/** Usage tracking turned on from the admin page right after setup: the feed's hits are tracked and reported. */
	@Test
	void trackedFeedHitsAreReported() throws Exception {
		String pid = editorId("XML Document");
		String eid = (String) json(hub.get("/client/plugin/create/pluginid/" + pid, "ann")).get("entryid");
		String entry = "/entryid/" + eid + "/pluginid/" + pid;
		upload(hub.newClient(), entry, "birds.xml", "<birds><bird>Heron</bird></birds>", "");
		assertEquals(-3L, json(hub.post("/client/plugin/update" + entry, "ann", "title", "Birds", "description", "herons", "permissions", "public", "httpget", "on")).get("code"));
		// the admin page, in the administrator's own session
		HttpClient admin = hub.newClient();
		// The posts run in order. The first turns tracking on globally; the second turns it on for
		// this entry through a track<entryid> field.
		for (String fields : new String[] { "name=admintrackingglobal&status=on", "name=admintrackingobject&track" + eid + "=on" }) {
			// Both posts share the admin client, so they run in one administrator session.
			assertEquals(-3L, json(HubServer.send(admin, hub.request("/client/hub/update", HubServer.ADMIN)
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(fields)))).get("code"));
		}

		// Two anonymous fetches, so the report must show exactly two generate actions.
		assertTrue(hub.get("/client/plugin/generate" + entry, null).body().contains("Heron"));
		assertTrue(hub.get("/client/plugin/generate" + entry, null).body().contains("Heron"));
		String report = HubServer.send(admin, hub.request("/client/tracking/generate/entryid/" + eid, HubServer.ADMIN)).body();
		// Two occurrences of >generate</action> split the report into three pieces, and minus one
		// gives two.
		assertEquals(2, report.split(">generate</action>").length - 1, report);
	}

	/** Posts an XML document to the entry's upload form as the browser does (editupload "edit" for a saved entry). */
	private static void upload(HttpClient browser, String entry, String name, String xml, String editupload) throws Exception {
		// Builds three parts in this order: uploadOption=upload, editupload (empty or edit), and
		// filedata with the given file name as text/xml. Parts are separated by --boundary and
		// CRLF, and the body closes with --boundary--.
		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadOption\"\r\n\r\nupload\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"editupload\"\r\n\r\n" + editupload + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"" + name + "\"\r\nContent-Type: text/xml\r\n\r\n"
				+ xml + "\r\n--" + boundary + "--\r\n";
		// The upload goes through the caller's client, so an edit upload lands in that client's
		// session.
		HttpResponse<String> upload = HubServer.send(browser, hub.request("/client/plugin/ajax" + entry + "/method/handleUpload", "ann")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)));
		// The code is matched in the raw text as a quoted string instead of being parsed.
		assertTrue(upload.body().contains("\"code\":\"-3\""), upload.body());
	}
}
