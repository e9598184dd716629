/*
 * Opens a hub database in a temp folder without the hub's web server, and starts a small JDK
 * HttpServer whose endpoints check credentials. Each test makes a feed entry owned by ann and a
 * slot named auth:1:<entry id>, and stores ann with s3cret in it. It then asks
 * CredentialServiceProvider for a credential type whose connection must get past the local
 * server's check. /basic wants a matching Authorization header. /form wants the sid=ok cookie that
 * a successful post to /login or /realmlogin hands out.
 */
package com.ibm.mashuphub.credentialservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The credential vault of a feed entry (slots in the hub database): a user and password stored for
 * a slot are read back and log in to a local server that checks them, with HTTP Basic and with a
 * login form.
 */
class CredentialServiceProviderTest {
	/**
	 * The folder is static, so both tests share one database; their entries get different ids, and
	 * so different slot names.
	 */
	@TempDir
	static Path dir;
	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		// The config is loaded and the database opened before the tables are created and then
		// filled; the table calls need the open database.
		HubServer.loadConfig(dir);
		HubServer.openDatabase(dir, "hubdb");
		Map<String, String> params = new HashMap<String, String>();
		params.put("admin_username", "admin");
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(params, errors);
		DataInitHelper.fillTables(params, errors);

		// Port 0 takes a free port, which the tests read back through getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The expected header is built once: Basic plus the Base64 of ann:s3cret.
		String basic = "Basic " + Base64.getEncoder().encodeToString("ann:s3cret".getBytes(StandardCharsets.UTF_8));
		// /basic answers 200 only for that exact header and 401 for anything else.
		server.createContext("/basic", ex -> reply(ex, basic.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, "feed"));
		// /login always answers 200 and sets the cookie only when both user and password are in
		// the posted form, so a failed login shows only later, at /form.
		server.createContext("/login", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (form.contains("j_username=ann") && form.contains("j_password=s3cret")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=ok; Path=/");
			}
			reply(ex, 200, "");
		});
		// /realmlogin checks the user name and the extra form data joined after an &; it does not
		// look at the password.
		server.createContext("/realmlogin", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (form.contains("j_username=ann") && form.contains("&realm=hub&lang=en")) {
				ex.getResponseHeaders().add("Set-Cookie", "sid=ok; Path=/");
			}
			reply(ex, 200, "");
		});
		// /form answers feed only when the request carries sid=ok, so the credential's connection
		// has to send the cookie it got at login.
		server.createContext("/form", ex -> {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			reply(ex, 200, cookie != null && cookie.contains("sid=ok") ? "feed" : "login page");
		});
		server.start();
	}

	static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells the JDK server there is no body; 0 would mean a chunked body of
		// unknown length.
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		// Closing the response stream ends the exchange.
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		DBHelper.close();
	}

	static String read(HttpURLConnection conn) throws Exception {
		// The status is checked first because HttpURLConnection.getInputStream throws on an error
		// status such as the 401 from /basic.
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void storedCredentialLogsInWithBasicAndForm() throws Exception {
		String id = new ObjectTable().addObject("News", "news feed", "1.0", "ann", null, null, null, true, "feed", "1");
		RequestData rdata = new RequestData("ann");
		// Map.of is immutable, so its pair is copied into a HashMap for the request data.
		rdata.setParameters(new HashMap<String, String>(Map.of("entryid", id)));
		IRequestContext request = new HubRequestContext(rdata, PluginHelper.getEntryByID(id));
		String slot = "auth:1:" + id;
		String base = "http://localhost:" + server.getAddress().getPort();

		CredentialServiceProvider vault = new CredentialServiceProvider();
		// The slot must exist before a user and password can be stored in it.
		vault.createCredentialSlot(slot, "", true, request);
		vault.setCredentialSecretUserPassword(slot, "ann", "s3cret".toCharArray(), request);

		// A fresh provider reads the credential back, so the user and password must come from the
		// slot, not from the instance that stored them.
		IHttpBasicAuthCredential basic = (IHttpBasicAuthCredential) new CredentialServiceProvider().getCredential(slot,
				"HttpBasicAuth", new HashMap<String, Object>(), request);
		assertEquals("ann", basic.getUsername());
		assertEquals("feed", read(basic.getAuthenticatedConnection(base + "/basic")));

		Map<String, Object> config = new HashMap<String, Object>();
		// LOGIN_URL_KEY gives the form credential the address it posts the login to before opening
		// the target URL.
		config.put("LOGIN_URL_KEY", base + "/login");
		IHttpFormBasedAuthCredential form = (IHttpFormBasedAuthCredential) vault.getCredential(slot, "HttpFormBasedAuth",
				config, request);
		assertEquals("feed", read(form.getAuthenticatedConnection(base + "/form")));
	}

	@Test
	void formLoginPostsTheExtraFormData() throws Exception {
		String id = new ObjectTable().addObject("Team", "team feed", "1.0", "ann", null, null, null, true, "feed", "1");
		RequestData rdata = new RequestData("ann");
		rdata.setParameters(new HashMap<String, String>(Map.of("entryid", id)));
		IRequestContext request = new HubRequestContext(rdata, PluginHelper.getEntryByID(id));
		String slot = "auth:1:" + id;
		String base = "http://localhost:" + server.getAddress().getPort();

		CredentialServiceProvider vault = new CredentialServiceProvider();
		vault.createCredentialSlot(slot, "", true, request);
		vault.setCredentialSecretUserPassword(slot, "ann", "s3cret".toCharArray(), request);

		Map<String, Object> config = new HashMap<String, Object>();
		config.put("LOGIN_URL_KEY", base + "/realmlogin");
		// FORM_DATA_KEY is extra form data; /realmlogin sets the cookie only if it arrives after
		// an & following the user fields.
		config.put("FORM_DATA_KEY", "realm=hub&lang=en");
		IHttpFormBasedAuthCredential form = (IHttpFormBasedAuthCredential) vault.getCredential(slot, "HttpFormBasedAuth",
				config, request);
		assertEquals("feed", read(form.getAuthenticatedConnection(base + "/form")));
	}
}
