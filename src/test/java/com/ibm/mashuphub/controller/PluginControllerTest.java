package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
 * An entry of the tests' plug-in made, edited, served and deleted through /client/plugin.
 */
class PluginControllerTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
	}

	private static Map<?, ?> json(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	@Test
	void editorLifecycleAndFeed() throws Exception {
		List<?> categories = (List<?>) ((Map<?, ?>) json(hub.get("/client/plugin/editor?source=Feeds", "ann")).get("payload")).get("categories");
		String pid = null;
		for (Object category : categories) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				if ("Note".equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		assertNotNull(pid, categories.toString());

		// without a login the editor's ajax asks for one (code 1), even for no entry
		assertEquals(1L, json(HubServer.send(hub.newClient(), hub.request("/client/plugin/ajax/pluginid/" + pid + "?method=prompt", null))).get("code"));

		Map<?, ?> editor = json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		String eid = (String) editor.get("entryid");
		assertTrue(editor.get("editor").toString().contains("name=\"note\""), editor.toString());
		String entry = "/entryid/" + eid + "/pluginid/" + pid;
		assertTrue(hub.get("/client/plugin/ajax" + entry + "?method=prompt&text=who", "ann").body().contains("who"));

		Map<?, ?> saved = json(hub.post("/client/plugin/update" + entry, "ann", "title", "My note", "description", "d",
				"permissions", "public", "httpget", "on", "usecache", "on", "lifetime", "60"));
		assertEquals(-3L, saved.get("code"), saved.toString());

		// the feed, for anyone, the second time from the cache
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry, null);
		assertEquals(200, feed.statusCode(), feed.body());
		assertTrue(feed.body().contains("<title>My note</title>"), feed.body());
		assertEquals(feed.body(), hub.get("/client/plugin/generate" + entry, null).body());
		assertTrue(hub.get("/client/plugin/params" + entry, null).body().contains("who"));

		// edited, then the edit cancelled; then deleted
		json(hub.get("/client/plugin/editor" + entry, "ann"));
		assertEquals(200, hub.get("/client/plugin/cancel" + entry, "ann").statusCode());
		assertEquals(200, hub.get("/client/plugin/delete" + entry, "ann").statusCode());
		assertNotEquals(200, hub.get("/client/plugin/generate" + entry, null).statusCode());
	}
}
