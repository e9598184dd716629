/*
 * Exercises the update and editor actions of the client page as the administrator and as ann, on
 * one hub installed once after its SMTP port is pointed at a free local port. call turns
 * name/value pairs into an urlencoded body and sends it through a per-user client kept in
 * sessions; update and editor only fix the path. entry writes a public feed entry directly through
 * the table classes, with no plug-in involved. Users, sessions, categories, bans and other
 * settings made by one test stay in the shared hub for the tests after it.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The community, administration and feed-control actions of /client/hub/update and
 * /client/hub/editor, as the client page calls them, by the administrator and by a plain user.
 */
class UIControllerActionsTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * One HttpClient per user name, created by call on first use and kept across tests.
	 * uploadAnnotators reads the admin's client from here, so an admin call must come before it.
	 */
	static final Map<String, HttpClient> sessions = new HashMap<String, HttpClient>();
	/**
	 * Chosen in setUp, written into the settings template, and bound later by GreenMail in the
	 * report test.
	 */
	static int smtpPort;

	@BeforeAll
	static void setUp() throws Exception {
		// Opening a ServerSocket on port 0 and closing it yields a port that was free at that
		// moment; it is released before anything else binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		// the report mail goes to a local SMTP server: set in the settings before the setup
		Path template = hub.workDir().resolve("META-INF/config/server.config.template");
		// The replace matches only the literal text smtp.port=25, so a template holding any other
		// port value is left unchanged.
		Files.writeString(template, Files.readString(template).replace("smtp.port=25", "smtp.port=" + smtpPort));
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(hub.install())).get("code"));
	}

	/** POSTs the form fields to the path as the user (each user in a session of its own). */
	static Map<?, ?> call(String user, String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// fields are flat pairs, with the name at an even index and the value after it, each
		// URL-encoded. For example, "name","tags","tags","rain sun" gives name=tags&tags=rain+sun,
		// and an odd count would index past the array's end.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		if (!sessions.containsKey(user)) {
			sessions.put(user, hub.newClient());
		}
		HttpResponse<String> r = HubServer.send(sessions.get(user), hub.request(path, user)
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		// An empty response body yields null instead of a JSON parse.
		return r.body().isEmpty() ? null : (Map<?, ?>) HubServer.json(r);
	}

	static Map<?, ?> update(String user, String... fields) throws Exception {
		return call(user, "/client/hub/update", fields);
	}

	static Map<?, ?> editor(String user, String... fields) throws Exception {
		return call(user, "/client/hub/editor", fields);
	}

	/** The annotators form of the client page: its name field and a file, as the admin. */
	static String uploadAnnotators(String filename, String rules) throws Exception {
		String boundary = "b0undary";
		// The name part is fixed to adminaddannotators and the file part carries no content type.
		// The raw response text is returned for the caller to search.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nadminaddannotators\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n\r\n" + rules + "\r\n--" + boundary + "--\r\n";
		return HubServer.send(sessions.get("admin"), hub.request("/client/hub/update", "admin")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body))).body();
	}

	static String entry(String title) throws Exception {
		// The entry is owned by HubServer.ADMIN and gets its data row, an owner ACL and a public
		// ACL; the new object id is returned.
		String id = new ObjectTable().addObject(title, "rain and sun", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(id);
		new AclsTable().addObjectUserAcl(HubServer.ADMIN, id, true, true);
		new AclsTable().addPublicAcl(id);
		return id;
	}

	@Test
	void communityUpdates() throws Exception {
		String id = entry("Weather");
		assertEquals(-3L, update("ann", "name", "comment", "entryid", id, "commentTitle", "Nice", "commentText", "Fresh data").get("code"));
		assertEquals(-3L, update("ann", "name", "tags", "entryid", id, "tags", "rain sun").get("code"));
		assertEquals(-3L, update("ann", "name", "rating", "entryid", id, "value", "5").get("code"));
		// Ann rates 5 and the admin rates 2, so the details below show (5 + 2) / 2 = 3.5 over 2
		// ratings.
		assertEquals(-3L, update("admin", "name", "rating", "entryid", id, "value", "2").get("code"));
		// stuff reports the favorites label for ann. It flips after the favorites action, so the
		// toggle is read back through it.
		assertEquals("Remove from favorites", update("ann", "name", "stuff", "entryid", id).get("result"));
		assertEquals(-1L, update("ann", "name", "favorites", "entryid", id).get("code"));
		assertEquals("Add to favorites", update("ann", "name", "stuff", "entryid", id).get("result"));
		assertEquals(-3L, update("admin", "name", "documentation", "entryid", id, "format", "url", "docurl", "http://localhost/doc").get("code"));
		String other = entry("Traffic");
		// related takes the other entry's id as a field name with the value on.
		assertEquals(-3L, update("admin", "name", "related", "entryid", id, other, "on").get("code"));
		// a plain user may not edit the entry: ensureEditable answers, the update adds nothing
		assertEquals(18L, update("ann", "name", "related", "entryid", id, other, "on").get("code"));
		assertEquals(18L, update("ann", "name", "categories", "entryid", id, "1", "on").get("code"));

		Map<?, ?> details = call("ann", "/client/hub/details/entryid/" + id);
		Map<?, ?> rating = (Map<?, ?>) details.get("rating");
		assertEquals("3.5", rating.get("totalValue"));
		assertEquals("2", rating.get("totalCount"));
		// Tags posted as rain sun come back comma-joined as rain,sun.
		assertEquals("rain,sun", details.get("mytags"));
		assertEquals(other, ((Map<?, ?>) ((List<?>) details.get("related")).get(0)).get("id"));
		assertTrue(call("ann", "/client/hub/comments?entryid=" + id).toString().contains("Fresh data"));

		// viewsoap needs no entry. Its result is envelope text that must contain a soapenv:Body
		// and the given city.
		Object soap = update("ann", "name", "viewsoap", "soapBody", "<getWeather><city>Paris</city></getWeather>", "soapHeader", "",
				"unwrapped", "false").get("result");
		assertTrue(soap.toString().contains("soapenv:Body") && soap.toString().contains("Paris"), soap.toString());

		// an empty comment is taken as it is
		assertEquals(-3L, update("ann", "name", "comment", "entryid", id, "commentTitle", "", "commentText", "").get("code"));
		// Two comments are counted: the earlier one and this empty one.
		assertEquals(2, ((List<?>) call("ann", "/client/hub/comments?entryid=" + id).get("result")).size());
	}

	@Test
	void reportGoesByMailToTheReportReceivers() throws Exception {
		// GreenMail binds the port written into the template in setUp, on 127.0.0.1. It is stopped
		// in finally so that a failed assertion does not leave it bound.
		GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// adminreports names the administrator as the report receiver. Ann's report then
			// yields exactly one message, addressed to the admin's address.
			assertEquals(-3L, update("admin", "name", "adminreports", "reportadmin", HubServer.ADMIN).get("code"));
			assertEquals("The e-mail was sent.", update("ann", "name", "report", "reportSubject", "Broken feed", "reportBody", "Weather fails").get("result"));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("Broken feed", got[0].getSubject());
			assertEquals("admin@localhost", got[0].getAllRecipients()[0].toString());
		} finally {
			smtp.stop();
		}
	}

	@Test
	void administration() throws Exception {
		String id = entry("Stocks");
		// a plain user is refused every admin name
		assertEquals(18L, editor("ann", "name", "adminusers").get("code"));
		assertEquals(18L, update("ann", "name", "adminusers", "banann", "ann").get("code"));
		update("ann", "name", "tags", "entryid", id, "tags", "x"); // ann is a known user now

		// The user form's field names join a prefix to a user id, such as banann here and adminann
		// or adminadmin in the permissions form. currentuser then reports ann as banned.
		assertEquals(-3L, update("admin", "name", "adminusers", "banann", "ann").get("code"));
		assertEquals("true", call("ann", "/client/hub/currentuser").get("isBanned"));
		assertEquals(-3L, update("admin", "name", "adminusers").get("code"));
		assertEquals(-3L, update("admin", "name", "adminpermissions", "adminann", "ann", "adminadmin", HubServer.ADMIN).get("code"));
		assertTrue(((List<?>) editor("admin", "name", "adminpermissions").get("users")).stream()
				.anyMatch(u -> "ann".equals(((Map<?, ?>) u).get("id")) && Boolean.TRUE.equals(((Map<?, ?>) u).get("isAdmin"))));
		assertEquals(-3L, update("admin", "name", "adminpermissions", "adminadmin", HubServer.ADMIN).get("code"));

		assertEquals(-3L, update("admin", "name", "admincategory", "categoryName", "Finance").get("code"));
		// Adding a category whose name already exists is refused.
		assertEquals(12L, update("admin", "name", "admincategory", "categoryName", "Finance").get("code"));
		// The category just added is taken as the first in the list and renamed through an
		// edit<id> field.
		Object cat = ((Map<?, ?>) ((List<?>) editor("admin", "name", "admincategory").get("categories")).get(0)).get("id");
		assertEquals(-3L, update("admin", "name", "admincategory", "edit" + cat, "Markets").get("code"));
		assertTrue(editor("admin", "name", "admincategory").toString().contains("Markets"));

		// a bad port is refused, the settings stay
		assertEquals(12L, update("admin", "name", "adminconfig", "httpPort", "abc").get("code"));
		// The timeout is posted in seconds and written to server.config.ini in milliseconds, so 40
		// becomes app.server.ajax.timeout=40000.
		assertEquals(-3L, update("admin", "name", "adminconfig", "ajaxTimeout", "40", "mashupBuilderUrl", "http://localhost/builder").get("code"));
		Map<?, ?> config = editor("admin", "name", "adminconfig");
		assertEquals(40L, config.get("ajaxTimeout"));
		assertEquals("http://localhost/builder", config.get("mashupBuilderUrl"));
		assertTrue(Files.readString(hub.workDir().resolve("META-INF/config/server.config.ini")).contains("app.server.ajax.timeout=40000"));

		// A non-numeric proxy port is refused, as the HTTP port is.
		assertEquals(12L, update("admin", "name", "adminproxy", "proxySet", "on", "proxyHost", "localhost", "proxyPort", "x").get("code"));
		assertEquals(-3L, update("admin", "name", "adminproxy", "proxySet", "on", "proxyHost", "localhost", "proxyPort", "3128",
				"noProxyFor", "localhost").get("code"));
		assertEquals(3128L, editor("admin", "name", "adminproxy").get("proxyPort"));

		// annotator rules go to the mashup plug-in; a file without rules is refused
		assertTrue(uploadAnnotators("rules.aog", "rules").contains("\"code\":-3"));
		assertTrue(uploadAnnotators("empty.aog", "").contains("\"code\":26"));

		// the TDI server: a process that answers on its port, started and stopped by the hub
		try (ServerSocket free = new ServerSocket(0)) {
			// TDIHelper.port and command are static fields set directly. The process the hub
			// starts is therefore a Python HTTP server on a free local port.
			TDIHelper.port = free.getLocalPort();
		}
		TDIHelper.command = "python3 -m http.server --bind localhost " + TDIHelper.port;
		assertEquals("Stop", editor("admin", "name", "admintdi").get("initialStatus"));
		assertEquals("Start", update("admin", "name", "admintdi", "admin", "admin_tdiStart").get("result"));
		assertEquals("Start", editor("admin", "name", "admintdi").get("initialStatus"));
		assertEquals("Stop", update("admin", "name", "admintdi", "admin", "admin_tdiStop").get("result"));
		assertEquals("Stop", update("admin", "name", "admintdi", "admin", "status").get("result"));

		// The entry has no dependents, and a deletion<id> field then removes it from the objects
		// list.
		assertEquals(false, update("admin", "name", "adminobjectsdependency", "entryid", id).get("isDepending"));
		assertEquals(-3L, update("admin", "name", "adminobjects", "deletion" + id, "on").get("code"));
		assertTrue(!editor("admin", "name", "adminobjects").toString().contains("Stocks"));

		// diagnostics lists extension points for the admin and answers 403 to ann in a fresh
		// client.
		HttpResponse<String> diagnostics = hub.get("/diagnostics", HubServer.ADMIN);
		assertEquals(200, diagnostics.statusCode());
		assertTrue(diagnostics.body().contains("Extension point: com.ibm.mashuphub.core.extension.ICollection"), diagnostics.body());
		assertEquals(403, HubServer.send(hub.newClient(), hub.request("/diagnostics", "ann").GET()).statusCode());
	}

	@Test
	void feedControl() throws Exception {
		// A policy filter row is added, then updated by naming its previous target in target_old,
		// read back, and deleted by target, leaving a total of 0.
		assertEquals(-3L, editor("admin", "name", "policyfilter", "action", "add", "typeid", "0", "ftypeid", "1", "mask", "***",
				"target", "password").get("code"));
		assertEquals(-3L, editor("admin", "name", "policyfilter", "action", "update", "typeid", "0", "ftypeid", "1", "mask", "###",
				"target", "pw", "target_old", "password").get("code"));
		Map<?, ?> filter = (Map<?, ?>) ((List<?>) editor("admin", "name", "policyfilter").get("rows")).get(0);
		assertEquals("pw", filter.get("target"));
		assertEquals("###", filter.get("mask"));
		assertEquals(-3L, editor("admin", "name", "policyfilter", "action", "delete", "typeid", "0", "ftypeid", "1", "target", "pw").get("code"));
		assertEquals(0L, editor("admin", "name", "policyfilter").get("total"));

		// IP filter rows are deleted by their ipaddr alone.
		assertEquals(-3L, editor("admin", "name", "ipfilter", "action", "addip", "ipaddr", "10.0.0.1", "subnet", "255.255.255.0", "auth", "0").get("code"));
		Map<?, ?> ip = (Map<?, ?>) ((List<?>) editor("admin", "name", "ipfilter").get("rows")).get(0);
		assertEquals("10.0.0.1", ip.get("ipaddr"));
		assertEquals("0", ip.get("authid"));
		assertEquals(-3L, editor("admin", "name", "ipfilter", "action", "deleteip", "ipaddr", "10.0.0.1").get("code"));

		assertEquals(-3L, editor("admin", "name", "feedattack", "feedAttack", "true").get("code"));
		// After feedattack is set, feedprotected lists a single true.
		assertEquals(List.of(true), editor("admin", "name", "feedprotected").get("objects"));

		assertEquals(23L, editor("admin", "name", "policystatistics").get("code")); // feed control is off
		assertEquals(18L, update("ann", "name", "editpolicystatus", "status", "on").get("code")); // admins only
		assertEquals(-3L, update("admin", "name", "editpolicystatus", "status", "on").get("code"));
		assertEquals(true, editor("admin", "name", "policystatus").get("isOn"));
		assertEquals(-5L, editor("admin", "name", "policystatistics").get("code"));
		// a per-feed rate limit, set where the entry is saved
		String pid = ((Map<?, ?>) ((List<?>) call("admin", "/client/hub/home").get("plugins")).stream()
				.filter(p -> "Note".equals(((Map<?, ?>) p).get("name"))).findFirst().get()).get("id").toString();
		String entry = "/entryid/" + call("admin", "/client/plugin/create/pluginid/" + pid).get("entryid") + "/pluginid/" + pid;
		assertEquals(-3L, call("admin", "/client/plugin/update" + entry, "title", "Limited", "permissions", "public", "httpget", "on",
				"rateLimiting", "on", "allowedAccesses", "5").get("code"));
		// details is addressed by /entryid/<id> only, so the path is cut before /pluginid.
		Map<?, ?> limited = (Map<?, ?>) call("admin", "/client/hub/details" + entry.substring(0, entry.indexOf("/pluginid"))).get("object");
		assertEquals("5", limited.get("allowedAccesses"));
		// Feed control is switched off again, and policystatus confirms it at the end of the test.
		assertEquals(-3L, update("admin", "name", "editpolicystatus", "status", "off").get("code"));
		assertEquals(false, editor("admin", "name", "policystatus").get("isOn"));
	}
}
