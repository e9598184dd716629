/*
 * Registers feeds and message queues as hub entries against a local HTTP bridge that serves both
 * static feed files from a test resource folder and queues under /msg/queue. Each test creates or
 * posts an entry through the hub's client URLs as the user account, configures and saves it, then
 * fetches its generate URL with no user to check what the entry serves. The hub and the bridge
 * start once for the whole class. The bridge's port is stored in base, and every source URL below
 * is built from it.
 */
package com.ibm.mashuphub.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mq.http.HttpBridge;
import com.sun.net.httpserver.HttpServer;

/**
 * The feed plug-in (an RSS or Atom feed registered by its URL, one behind a Basic login) and the
 * message queue plug-in (a queue of the HTTP bridge made through the feeds.wmq collection), driven
 * through the hub's URLs against a local bridge that also serves the feeds.
 */
class FeedSourcePluginsTest {

	/**
	 * One hub shared by every test of the class, with an administrator account and the user
	 * account that all requests here log in as.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * The bridge serving feeds and queues; it is started in setUp and stopped in tearDown, so all
	 * tests reuse it.
	 */
	static HttpServer sources;
	static String base;

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// Port 0 lets the system pick a free port; the last argument is the Basic login that the
		// secured feed accepts later in the test.
		sources = HttpBridge.start(0, new File("src/test/resources/com/ibm/mashuphub/plugin/feed"), "reader:s3cret");
		// Read after start, because with port 0 the real port is only known once the server is
		// bound.
		base = "http://localhost:" + sources.getAddress().getPort();
	}

	@AfterAll
	static void tearDown() {
		sources.stop(0);
	}

	/**
	 * Checks the status first, passing the body as the failure message so a hub error shows its
	 * text, then returns the parsed JSON object.
	 */
	private static Map<?, ?> json(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	/** @return /entryid/{id}/pluginid/{pid} of a new entry of the feed plug-in */
	private static String newFeedEntry() throws Exception {
		// The editor listing for the Feeds source has the shape payload.categories[].plugins[],
		// each plug-in carrying a name and a pluginid.
		List<?> categories = (List<?>) ((Map<?, ?>) json(hub.get("/client/plugin/editor?source=Feeds", "ann")).get("payload")).get("categories");
		String pid = null;
		for (Object category : categories) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				// There is no break, so if several plug-ins are named Feed the last one wins; if
				// none is, pid stays null and the next assertion fails, showing the categories.
				if ("Feed".equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		assertNotNull(pid, categories.toString());
		// Each create call makes a fresh entry id, so each call gives the test an entry of its
		// own.
		Map<?, ?> editor = json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		// the form the editor's submit script names
		assertTrue(editor.get("editor").toString().contains("id=\"hub_plugins_" + pid + "_" + editor.get("entryid") + "_feed\""), editor.toString());
		// The returned suffix is appended to the ajax, update and generate URLs, which all address
		// an entry the same way.
		return "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
	}

	/** @return the feed URL of a new queue entry (all messages, not destructive) made through the feeds.wmq collection */
	private static String queueFeed(String queue) throws Exception {
		// Namespace of the catalog elements that the feeds.wmq collection reads from the posted
		// entry.
		String ns = "http://www.ibm.com/xmlns/atom/opensearch/wmq/1.0/";
		// The catalog url always points at the bridge's ORDERS queue while queueName comes from
		// the argument, so passing NOPE keeps the URL but names a queue the bridge lacks.
		String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>Orders</title><content type=\"application/xml\">"
				+ "<catalog:wmq xmlns:catalog=\"" + ns + "\"><catalog:title>Orders</catalog:title><catalog:description>The orders queue</catalog:description>"
				+ "<catalog:version>1.0</catalog:version><catalog:permission>public</catalog:permission><catalog:url>" + base + "/msg/queue/ORDERS</catalog:url>"
				+ "<catalog:queueName>" + queue + "</catalog:queueName><catalog:destructiveReads>false</catalog:destructiveReads>"
				+ "<catalog:readAll>true</catalog:readAll></catalog:wmq></content></entry>";
		// Posted as an Atom entry to the collection, so the hub makes the entry itself; no create
		// or update step is needed.
		HttpResponse<String> created = HubServer.send(hub.newClient(), hub.request("/client/atom/feeds.wmq", "ann")
				.header("Content-Type", "application/atom+xml").POST(HttpRequest.BodyPublishers.ofString(entry)));
		assertEquals(201, created.statusCode(), created.body());
		// The generate URL is taken from the first match in the reply body; a reply without one
		// fails the next assertion.
		Matcher url = Pattern.compile("/client/plugin/generate/entryid/\\w+/pluginid/\\w+").matcher(created.body());
		assertTrue(url.find(), created.body());
		return url.group();
	}

	@Test
	void feedPluginServesRegisteredFeeds() throws Exception {
		String rss = newFeedEntry();
		// saveURL answers JSON in which code is the string "-3" on success, whereas update below
		// returns it as a number.
		String saved = hub.post("/client/plugin/ajax" + rss + "/method/saveURL", "ann", "transport", "xhr", "url", base + "/feeds/news.rss").body();
		assertTrue(saved.contains("\"code\":\"-3\""), saved);
		// The JSON parser yields whole numbers as Long, so the expected value must be -3L; a plain
		// -3 would be an Integer and never equal.
		assertEquals(-3L, json(hub.post("/client/plugin/update" + rss, "ann", "title", "News", "permissions", "public", "httpget", "on")).get("code"));
		// No user is passed: the entry is public with HTTP GET enabled, so an anonymous fetch is
		// served.
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + rss, null);
		// orElse("") makes a missing Content-Type fail the assertion instead of throwing.
		assertTrue(feed.headers().firstValue("Content-Type").orElse("").startsWith("application/rss+xml"), feed.headers().toString());
		assertTrue(feed.body().contains("Bridge reopens") && feed.body().contains("Market day moved"), feed.body());

		// behind a Basic login: a wrong password is refused by the source, the right one is kept for the feed
		String atom = newFeedEntry();
		// The hub checks the login against the source when saving; the wrong password brings back
		// a reply with this message id.
		String refused = hub.post("/client/plugin/ajax" + atom + "/method/saveURL", "ann", "transport", "xhr", "url", base + "/secure/team.atom",
				"authfeed", "on", "authmethod", "Basic", "authname", "reader", "authpwd", "wrong").body();
		assertTrue(refused.contains("CDHFD1708E"), refused);
		saved = hub.post("/client/plugin/ajax" + atom + "/method/saveURL", "ann", "transport", "xhr", "url", base + "/secure/team.atom",
				"authfeed", "on", "authmethod", "Basic", "authname", "reader", "authpwd", "s3cret").body();
		assertTrue(saved.contains("\"code\":\"-3\""), saved);
		assertEquals(-3L, json(hub.post("/client/plugin/update" + atom, "ann", "title", "Team", "permissions", "public", "httpget", "on")).get("code"));
		// Fetched anonymously: the feed is served with the login saved on the entry, not with the
		// caller's.
		String team = hub.get("/client/plugin/generate" + atom, null).body();
		assertTrue(team.contains("Release planned") && team.contains("Review done"), team);
	}

	@Test
	void queuePluginServesTheMessagesOfAQueue() throws Exception {
		// Both messages are posted straight to the bridge, with no hub login, so the queue already
		// holds them before the entry is made.
		for (String message : new String[] { "order 1: 3 chairs", "order 2: 1 table" }) {
			assertEquals(201, HubServer.send(hub.newClient(), hub.request(base + "/msg/queue/ORDERS", null)
					.POST(HttpRequest.BodyPublishers.ofString(message))).statusCode());
		}
		// The entry reads all messages without removing them, so both texts appear in one fetch.
		String messages = hub.get(queueFeed("ORDERS"), null).body();
		assertTrue(messages.contains("order 1: 3 chairs") && messages.contains("order 2: 1 table"), messages);
		// a queue the bridge does not know: no feed
		assertEquals(500, hub.get(queueFeed("NOPE"), null).statusCode());
	}

	/** A queue entry is updated with the catalog format that made it. */
	@Test
	void queueEntryIsUpdated() throws Exception {
		// Takes only the entry id out of the generate URL, via the capture between /entryid/ and
		// the next slash.
		String id = queueFeed("ORDERS").replaceFirst(".*/entryid/(\\w+)/.*", "$1");
		// The update carries author, title, description and version in the same catalog namespace,
		// and none of the queue fields.
		String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>Orders</title><content type=\"application/xml\">"
				+ "<catalog:wmq xmlns:catalog=\"http://www.ibm.com/xmlns/atom/opensearch/wmq/1.0/\"><catalog:author>ann</catalog:author>"
				+ "<catalog:title>Open orders</catalog:title><catalog:description>The orders queue</catalog:description>"
				+ "<catalog:version>1.1</catalog:version></catalog:wmq></content></entry>";
		HttpResponse<String> updated = HubServer.send(hub.newClient(), hub.request("/client/atom/feeds.wmq/" + id, "ann")
				.header("Content-Type", "application/atom+xml").PUT(HttpRequest.BodyPublishers.ofString(entry)));
		// A PUT to the collection with the id answers 200, not 201, and the reply shows the new
		// title.
		assertEquals(200, updated.statusCode(), updated.body());
		assertTrue(updated.body().contains("Open orders"), updated.body());
	}
}
