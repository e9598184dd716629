/*
 * Pushes an XML feed and a mashup of it from one hub to a second and checks that they serve there.
 * Both hubs are registered extensions and are installed inside the test. target has its own user
 * bob and is built with ownClasses. The XML entry is made from an uploaded catalog, and the
 * mashup's source names that entry by catalogid and by its generate URL. Each is pushed as ann
 * with bob's credentials, first with a wrong password. The original is then deleted and every
 * downloadURL from the target's atom search is fetched.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.PluginHelper;

/**
 * An XML feed and a mashup of it pushed from one hub (client/hub/pushentry) to another
 * (client/hub/importentry), where they serve the same feed.
 */
class PushEntryTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@RegisterExtension
	static HubServer target = new HubServer("admin:secret:AdminUsers", "bob:pw2").ownClasses();

	private static Map<?, ?> json(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	/**
	 * The push posts to the source hub's pushentry with the target's importentry URL and bob as
	 * user. The password is a parameter so a wrong one can be tried.
	 */
	private static Map<?, ?> push(String id, String password) throws Exception {
		return json(hub.post("/client/hub/pushentry", "ann", "entryid", id, "server_url", target.url("/client/hub/importentry"),
				"user_id", "bob", "password", password));
	}

	@Test
	void pushedFeedAndMashupWorkOnTheOtherHub() throws Exception {
		hub.install();
		target.install();
		String pid = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.xml");
		String id = (String) json(hub.get("/client/plugin/create/pluginid/" + pid, "ann")).get("entryid");
		String entry = "/entryid/" + id + "/pluginid/" + pid;
		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadOption\"\r\n\r\nupload\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"cds.xml\"\r\nContent-Type: text/xml\r\n\r\n"
				+ "<catalog><cd><title>Empire Burlesque</title></cd><cd><title>Hide your heart</title></cd></catalog>\r\n--"
				+ boundary + "--\r\n";
		HubServer.send(hub.newClient(), hub.request("/client/plugin/ajax" + entry + "/method/handleUpload", "ann")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)));
		hub.post("/client/plugin/update" + entry, "ann", "title", "CDs", "permissions", "public", "httpget", "on");

		String mid = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup");
		String mashupId = (String) json(hub.get("/client/plugin/create/pluginid/" + mid, "ann")).get("entryid");
		String mentry = "/entryid/" + mashupId + "/pluginid/" + mid;
		// This model uses the default namespace instead of a flow prefix and adds a catalogid
		// attribute to its source URL.
		hub.post("/client/plugin/ajax" + mentry + "/method/store", "ann", "xml", "<flow xmlns=\"http://ibm.com/mashuphub\" "
				+ "action=\"merge\"><publish><param name=\"title\">CD mashup</param></publish><source><url catalogid=\"" + id + "\">"
				+ hub.url("/client/plugin/generate" + entry) + "</url></source></flow>");
		hub.post("/client/plugin/update" + mentry, "ann", "title", "CD mashup", "permissions", "public", "httpget", "on");

		// The wrong password is told apart from success by the result's message prefix, not by the
		// code alone.
		Map<?, ?> wrong = push(id, "wrong");
		assertEquals(-3L, wrong.get("code"), wrong.toString());
		assertTrue(wrong.get("result").toString().startsWith("CDHUB1602E"), wrong.toString());

		Map<?, ?> feed = push(id, "pw2");
		assertEquals(-5L, feed.get("code"), feed.toString());
		assertTrue(feed.get("result").toString().startsWith("CDHUB1600I"), feed.toString());
		// The mashup is pushed after the feed it sources, with the same credentials.
		assertEquals(-5L, push(mashupId, "pw2").get("code"));

		// on the other hub both are bob's, and both feeds serve the document's elements, without the first hub's feed
		assertEquals(200, hub.get("/client/plugin/delete" + entry, "ann").statusCode());
		String found = target.get("/client/atom/all?searchTerm=CD", "bob").body();
		// Each downloadURL in the target's search result must start with the target's own URL and
		// serve both titles. Exactly two must be found, one each for the feed and the mashup.
		Matcher urls = Pattern.compile("<catalog:downloadURL>([^<]*)</catalog:downloadURL>").matcher(found);
		int served = 0;
		for (; urls.find(); served++) {
			assertTrue(urls.group(1).startsWith(target.url("/")), found);
			String items = target.get(urls.group(1), null).body();
			assertTrue(items.contains("Empire Burlesque") && items.contains("Hide your heart"), items);
		}
		assertEquals(2, served, found);
		// The imported entries are authored by bob, the user the push logged in as.
		assertTrue(found.contains("<catalog:author>bob</catalog:author>"), found);
	}
}
