/*
 * Walks one user through landing, permalinks, a login over HTTPS and logout on a hub that the
 * registered HubServer extension starts and installs once. Anonymous requests to /public are
 * redirected to the layout page. After that, a single client carries the secured login into
 * currentuser and out again at logout. The location helper asserts a 302 before reading the
 * redirect, so any other status fails with the body as its message.
 */
package com.ibm.mashuphub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Landing, login over HTTPS, permalinks and logout through /public and /secured.
 */
class StartupTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
	}

	private static String location(HttpResponse<String> r) {
		assertEquals(302, r.statusCode(), r.body());
		return HubServer.location(r);
	}

	@Test
	void landingLoginPermalinkLogout() throws Exception {
		assertEquals(hub.url("/client/layout/layout.html"), location(hub.get("/public/", null)));
		// The public permalink's entryid comes back on the layout URL as permalinkid.
		assertEquals(hub.url("/client/layout/layout.html?permalinkid=7"), location(hub.get("/public/permalink?entryid=7", null)));

		// /secured over http goes to https, keeping the permalink
		String secured = location(hub.get("/secured/permalink?landing=newfeed", "ann"));
		assertEquals(hub.secureUrl("/secured/permalink?landing=newfeed"), secured);

		// One client is used from here on, so currentuser, sent with no user, answers for whatever
		// login this client's session holds.
		HttpClient browser = hub.newClient();
		assertEquals(hub.secureUrl("/client/layout/layout.html?permalink=newfeed"),
				location(HubServer.send(browser, hub.request(secured, "ann"))));
		Map<?, ?> user = (Map<?, ?>) HubServer.json(HubServer.send(browser, hub.request(hub.secureUrl("/client/hub/currentuser"), null)));
		assertEquals("ann", user.get("username"));
		assertEquals("false", user.get("isAdmin"));

		assertEquals(hub.secureUrl("/client/layout/layout.html"),
				location(HubServer.send(browser, hub.request(hub.secureUrl("/secured/logout"), "ann"))));
		user = (Map<?, ?>) HubServer.json(HubServer.send(browser, hub.request(hub.secureUrl("/client/hub/currentuser"), null)));
		// After logout, the same session's currentuser reports an empty username.
		assertEquals("", user.get("username"));
	}
}
