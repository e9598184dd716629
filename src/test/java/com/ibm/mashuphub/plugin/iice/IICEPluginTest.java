/*
 * Drives the content repository plug-in through its editor's ajax methods, using a temporary
 * folder tree as the repository. setUp builds two items with property side files, creates one
 * entry and connects it; both tests then save different queries on that same shared entry and read
 * its generate URL anonymously. The first test also checks the errors for a wrong store, an empty
 * folder choice and a store that has vanished, and renames the store back afterwards.
 */
package com.ibm.mashuphub.plugin.iice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.PluginHelper;

/**
 * The shipped content repository plug-in, driven through /client/plugin as its editor does, on a
 * folder tree as the repository.
 */
class IICEPluginTest {

	/**
	 * One hub shared by both tests; the ajax and update calls log in as the user account.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * Created once for the class because the field is static, so both tests see the same
	 * repository tree.
	 */
	@TempDir
	static Path repo;

	/**
	 * Path suffix of the single entry created in setUp and reused by every call below.
	 */
	private static String entry;

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// Creates Store1/Reports/2024; the files are written through ../, so they sit in Reports
		// beside the 2024 subfolder.
		Path reports = Files.createDirectories(repo.resolve("Store1/Reports/2024"));
		Files.writeString(reports.resolve("../q1.txt"), "Quarterly numbers");
		// Each item's .properties side file supplies its Title, Author and Modified values, with a
		// type set for Modified.
		Files.writeString(reports.resolve("../q1.txt.properties"), "Title=First quarter\nAuthor=Ann\nModified=1704067200000\nModified.type=6\n");
		Files.writeString(reports.resolve("../plan.txt"), "Plan");
		// This item has no Modified property, which is why the feed later shows an empty Modified
		// element for it.
		Files.writeString(reports.resolve("../plan.txt.properties"), "Title=Plan for 2025\nAuthor=Bob\n");
		// The plug-in id is worked out from the plug-in's system folder and not looked up by a
		// display name.
		String pid = PluginHelper.getPluginId(HubConstants.IICE_SYSTEM_DIR);
		Map<?, ?> editor = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		entry = "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
		// Connecting here leaves the entry ready, so each test can go straight to saveQuery.
		connect("Store1");
	}

	private static Map<?, ?> ajax(String method, String... fields) throws Exception {
		// Fields are name and value pairs; a non-200 status fails with the body as the message.
		HttpResponse<String> r = hub.post("/client/plugin/ajax" + entry + "/method/" + method, "ann", fields);
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	private static Map<?, ?> connect(String store) throws Exception {
		// The store name is the only field that varies; the host URL is the temporary folder given
		// as a file URI.
		return ajax("connect", "repoTypeID", "1", "username", "ann", "password", "pw", "Filenet_hostURL", repo.toUri().toString(),
				"Filenet_objectStoreName", store, "Filenet_workplaceURL", "http://localhost/Workplace");
	}

	@Test
	void folderOfTwoItemsMakesAFeed() throws Exception {
		// a wrong repository name is reported, then the right one offers the folders
		Map<?, ?> wrong = connect("Store9");
		assertTrue(wrong.get("text").toString().startsWith("CDHFD1503E"), wrong.toString());
		// Folders are listed relative to the store, with subfolders given as paths.
		assertEquals(List.of("Reports", "Reports/2024"), connect("Store1").get("strings"));
		// no folder chosen is reported, then the chosen folder is kept
		assertTrue(ajax("saveQuery", "table", "", "columns", "Name,Title").get("text").toString().startsWith("CDHFD1508E"));
		// saveQuery gives code as the string "-3", unlike update, whose code parses as the number
		// -3L.
		assertEquals("-3", ajax("saveQuery", "table", "Reports", "columns", "Name,Title,Author,Modified", "orderby", "Title", "sort", "ASC").get("code"));
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", "Reports",
				"permissions", "public", "httpget", "on"))).get("code"));

		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		// Ordered by Title ascending, the First quarter item comes before Plan for 2025; (?s) lets
		// .* span line breaks in the feed.
		assertTrue(feed.matches("(?s).*<Name>q1.txt</Name><Title>First quarter</Title><Author>Ann</Author><Modified>[^<]*2024[^<]*</Modified>"
				+ ".*<Name>plan.txt</Name><Title>Plan for 2025</Title><Author>Bob</Author><Modified></Modified>.*"), feed);
		// The 2024 subfolder must not show up as an item of the folder.
		assertTrue(!feed.contains("2024</Name>"), feed);
		// a later page of a feed without a row limit
		feed = hub.get("/client/plugin/generate" + entry + "?startIndex=3", null).body();
		// The later page starting at index 3 holds only the second item.
		assertTrue(feed.contains("<Name>plan.txt</Name>") && !feed.contains("q1.txt"), feed);

		// the repository gone: the feed is its error, in the plug-in's words
		Files.move(repo.resolve("Store1"), repo.resolve("Gone"));
		try {
			feed = hub.get("/client/plugin/generate" + entry, null).body();
			assertTrue(feed.contains("<MSGID>CDHFD1503E</MSGID><TEXT>CDHFD1503E: Could not connect"), feed);
		} finally {
			Files.move(repo.resolve("Gone"), repo.resolve("Store1"));
		}
	}

	/** A filter of the query builder with a prompted parameter: the feed keeps the items it matches. */
	@Test
	void promptedFilterPicksItems() throws Exception {
		// The filter's comboBox names the URL parameter, who, whose value replaces the default
		// pvalue when the feed is fetched.
		String filters = "[{\"condition\":\"DONE\",\"filters\":[{\"column\":\"Author\",\"operator\":\"=\","
				+ "\"ptype\":\"IICE_BUILDER_PARAM_STRING\",\"comboBox\":\"who\",\"pvalue\":\"Ann\",\"condition\":\"DONE\"}]}]";
		assertEquals("-3", ajax("saveQuery", "table", "Reports", "columns", "Name,Author", "filterGroups", filters).get("code"));
		// The update result is not checked here; the fetch below shows whether the query was
		// saved.
		hub.post("/client/plugin/update" + entry, "ann", "title", "Reports by", "permissions", "public", "httpget", "on");

		// Passing who=Bob overrides the default Ann, so only the plan.txt item by Bob is left.
		String feed = hub.get("/client/plugin/generate" + entry + "?who=Bob", null).body();
		assertTrue(feed.contains("<Name>plan.txt</Name><Author>Bob</Author>") && !feed.contains("q1.txt"), feed);
	}
}
