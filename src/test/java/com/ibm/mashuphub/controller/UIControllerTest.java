/*
 * Checks the JSON endpoints a client page reads at start-up, and the catalog read endpoints,
 * against one hub shared by both tests. The hub has an admin in AdminUsers and a plain user ann.
 * It is installed once before any test runs. Every read goes through json, which fails unless the
 * status is 200. catalogReads makes its own entry through the plug-in create and update calls
 * before reading it back.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;

/**
 * The calls the client page makes when it starts, through /client/hub.
 */
class UIControllerTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		// Installing once for the class means both tests see the same hub state, including the
		// entry catalogReads adds.
		hub.install();
	}

	private static Map<?, ?> json(String path, String user) throws Exception {
		HttpResponse<String> r = hub.get(path, user);
		// The body is the failure message, so a non-200 reply shows what the server answered.
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	@Test
	void uiBootstrap() throws Exception {
		Map<?, ?> ui = json("/client/hub/uiinit", "ann");
		// isDbDown comes back as the string "false", not a JSON boolean, so it is compared as a
		// string.
		assertEquals("false", ui.get("isDbDown"));
		assertEquals("ann", ((Map<?, ?>) ui.get("currentUser")).get("username"));
		assertTrue(ui.containsKey("home") && ui.containsKey("tags") && ui.containsKey("categories") && ui.containsKey("ajaxTimeout"), ui.toString());
		// a plug-in whose manifest names it by a key of its bundle is listed by that name
		assertTrue(ui.get("home").toString().contains("Message queue (HTTP bridge)") && !ui.get("home").toString().contains("%"), ui.toString());

		assertEquals("ann", json("/client/hub/currentuser", "ann").get("username"));
		assertNotNull(json("/client/hub/version", null).get("productName"));
		assertFalse(json("/client/hub/i18n", null).isEmpty());
		// Only the first and last search types are pinned: favorites first and byurl last.
		List<?> types = (List<?>) json("/client/hub/searchtypes", null).get("types");
		assertEquals("favorites", ((Map<?, ?>) types.get(0)).get("value"));
		assertEquals("byurl", ((Map<?, ?>) types.get(types.size() - 1)).get("value"));
		assertTrue(json("/client/hub/pingSession?dt=1", null).get("session").toString().startsWith("last accessed"));
		assertTrue(json("/client/hub/loginURL", null).containsKey("logoutURL"));
		// the palette URL given once is kept in the session
		json("/client/hub/home?serverUrl=http://localhost/palette", null);
		// The second call gives no serverUrl, yet answers the URL given by the earlier home call,
		// so that call must come first.
		assertEquals("http://localhost/palette", json("/client/hub/paletteurl", null).get("palette_url"));
		assertTrue(json("/client/hub/home", null).get("plugins") instanceof List);
		assertTrue(hub.get("/client/hub/doc", null).body().contains("MashupHub help"));
	}

	@Test
	void catalogReads() throws Exception {
		// an entry of the tests' plug-in, made as the client page makes one
		String pid = (String) json("/client/hub/pluginidbyname?pluginname=Note", null).get("pluginid");
		// The create call answers with JSON holding the new entry's id. The update then sets its
		// title, public permission, HTTP GET and the space-separated tags red and blue.
		String eid = (String) ((Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"))).get("entryid");
		hub.post("/client/plugin/update/entryid/" + eid + "/pluginid/" + pid, "ann", "title", "Read me", "permissions", "public",
				"httpget", "on", "tags", "red blue");

		Map<?, ?> details = json("/client/hub/details/entryid/" + eid, "ann");
		assertEquals("Read me", ((Map<?, ?>) details.get("object")).get("title"), details.toString());
		// An id that names no entry still comes back with status 200, because json requires it,
		// and carries code 10 in the body instead.
		assertEquals(10L, json("/client/hub/details/entryid/x", "ann").get("code"));
		assertTrue(json("/client/hub/tags?entryid=" + eid, null).toString().contains("blue"));
		// Each read only has to give a non-empty JSON object, and the path is the failure message.
		for (String read : new String[] { "comments?entryid=" + eid, "ratings?entryid=" + eid, "categories",
				"categorieslist?entryid=" + eid, "associationslist?entryid=" + eid, "acl?entryid=" + eid }) {
			assertFalse(json("/client/hub/" + read, "ann").isEmpty(), read);
		}
		assertTrue(json("/client/hub/searchusers?user=a", "ann").containsKey("users"));
		// The admin lists are read as the admin; the admin's own name must appear in adminlist.
		assertTrue(json("/client/hub/adminlist", "admin").toString().contains("admin"));
		assertNotNull(json("/client/hub/bannedlist", "admin"));
	}
}
