/*
 * Drives the REST service plug-in end to end, with a local JDK HttpServer acting as the outside
 * service: it serves service descriptions that point back at itself, and endpoints that echo what
 * they receive. The hub is called over HTTP as the test user. Each test makes an entry with
 * newEntry, walks the editor's ajax steps through step (register, select, describe), saves it with
 * save, and then fetches /client/plugin/generate without a login to check what the service got.
 * The hub extension and the service are static state shared by all tests, which run in @Order
 * sequence.
 */
package com.ibm.mashuphub.plugin.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The REST service plug-in driven through the hub's URLs as the browser does (one session): a
 * service description is registered, a service picked and described, the entry saved, and its
 * feed URL calls a local HTTP service. The entries are made one after the other in one hub.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestPluginTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * Namespace of the description XML, used both by the served files and by the descriptions
	 * written inline in the third and fifth tests.
	 */
	static final String NS = "http://www.ibm.com/rest/description/1.0";
	static HttpServer service;
	static String base;

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// Port 0 lets the system pick a free port; base is read from the bound address afterwards,
		// so every URL in the descriptions points at this server.
		service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		base = "http://localhost:" + service.getAddress().getPort();
		// a service description of two operations
		service.createContext("/services.xml", x -> reply(x, 200, "application/xml", "<services xmlns=\"" + NS + "\">"
				+ "<service><title>Weather</title><template httpMethod=\"GET\" url=\"" + base + "/weather/{city}\"/>"
				+ "<parameter name=\"city\" required=\"true\" defaultValue=\"Austin\" description=\"The city\"/>"
				+ "<parameter name=\"days\" defaultValue=\"1\" style=\"query\"/></service>"
				+ "<service><title>Order</title><template httpMethod=\"POST\" url=\"" + base + "/orders\"/>"
				+ "<parameter name=\"item\" required=\"true\"/></service></services>"));
		// One operation whose POST parameter is declared with query style; the hub refuses this
		// description in badDescriptionIsRefused.
		service.createContext("/bad.xml", x -> reply(x, 200, "application/xml", "<service xmlns=\"" + NS + "\"><title>Bad</title>"
				+ "<template httpMethod=\"POST\" url=\"" + base + "/orders\"/><parameter name=\"item\" style=\"query\"/></service>"));
		// Echoes the path after the context and the raw query as JSON: for /weather/Paris?days=3
		// the 9-character prefix "/weather/" is cut, giving {"city":"Paris","query":"days=3"}.
		service.createContext("/weather/", x -> reply(x, 200, "application/json",
				"{\"city\":\"" + x.getRequestURI().getPath().substring(9) + "\",\"query\":\"" + x.getRequestURI().getQuery() + "\"}"));
		// Echoes the request's Content-Type and body separated by a space, so the POST tests see
		// exactly what the hub sent; contexts match by path prefix, so this one also serves
		// /orders/chair in the last test.
		service.createContext("/orders", x -> reply(x, 201, "text/plain",
				x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		service.createContext("/private/", x -> {
			// Expected Authorization value is Basic with the base64 of user:password, the same
			// pair the description in basicLoginToTheService carries.
			String login = "Basic " + Base64.getEncoder().encodeToString("bob:s3cret".getBytes(StandardCharsets.UTF_8));
			if (!login.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				// Without a matching header the reply is a 401 with a Basic challenge, so the feed
				// only returns the notes text when the hub sends the login.
				x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"svc\"");
				reply(x, 401, "text/plain", "login");
			} else {
				reply(x, 200, "text/plain", "notes of bob");
			}
		});
		service.start();
	}

	@AfterAll
	static void tearDown() {
		// Delay 0 stops the server at once without waiting for open exchanges.
		service.stop(0);
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// Headers have to be added before sendResponseHeaders, which sends them; X-Service lets
		// the first test check that the hub passes the service's headers on.
		x.getResponseHeaders().add("Content-Type", type);
		x.getResponseHeaders().add("X-Service", "local");
		// The length is the UTF-8 byte count, not the string length; a body of length 0 would be
		// sent chunked by the JDK server.
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		// Closing the exchange ends the response; without it the hub's call would keep waiting.
		x.close();
	}

	/** @return /entryid/{id}/pluginid/{pid} of a new entry of the REST plug-in */
	private static String newEntry() throws Exception {
		// Lists the feed editors visible to the test user; the reply's payload holds categories,
		// each with a list of plugins carrying name and pluginid.
		List<?> categories = (List<?>) ((Map<?, ?>) ((Map<?, ?>) HubServer.json(hub.get("/client/plugin/editor?source=Feeds", "ann"))).get("payload")).get("categories");
		String pid = null;
		for (Object category : categories) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				// Every category is scanned and the last plug-in named "REST Service" wins; if
				// none is found pid stays null and the next assertion fails, showing the category
				// list.
				if ("REST Service".equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		assertNotNull(pid, categories.toString());
		// Creating the entry returns its id and the first editor page, which must carry an input
		// with value "editor".
		Map<?, ?> editor = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		assertTrue(editor.get("editor").toString().contains("value=\"editor\""), editor.toString());
		return "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
	}

	/** Calls an editor step (ajax method) with form fields; @return its JSON reply */
	private static Map<?, ?> step(String entry, String method, String... fields) throws Exception {
		// Posts the fields as name/value pairs in the order given; any status other than 200 fails
		// with the reply body shown.
		HttpResponse<String> r = hub.post("/client/plugin/ajax" + entry + "/method/" + method, "ann", fields);
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	/** The description in the describe step's editor. */
	private static String markup(Map<?, ?> reply) {
		String payload = (String) reply.get("payload");
		assertTrue(payload.contains("name=\"editorxml_output\""), reply.toString());
		// Takes the text between the end of the first <textarea tag and </textarea>, skipping the
		// tag's attributes by searching for its closing '>'.
		String text = payload.substring(payload.indexOf('>', payload.indexOf("<textarea")) + 1, payload.indexOf("</textarea>"));
		// Undoes HTML escaping with &amp; last, so an escaped entity such as &amp;lt; becomes the
		// text &lt; and not <.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	private static void save(String entry, String title) throws Exception {
		// The update reply's code is compared with -3L, a Long, whereas the ajax steps' codes are
		// compared as the string "-3"; public permissions and httpget let the later
		// unauthenticated feed requests through.
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", title,
				"permissions", "public", "httpget", "on"))).get("code"));
	}

	@Test
	@Order(1)
	void registeredServiceIsCalledThroughTheFeedUrl() throws Exception {
		String entry = newEntry();
		// Registration by URL: the hub fetches services.xml from the local server and answers with
		// method showEditor, listing both operations as choices.
		Map<?, ?> select = step(entry, "handleRegisterService", "transport", "xhr", "uploadOption", "url", "url", base + "/services.xml");
		assertEquals("showEditor", select.get("method"), select.toString());
		assertTrue(select.get("payload").toString().contains("value=\"Weather\"") && select.get("payload").toString().contains("value=\"Order\""));

		// Picking Weather yields a description in which city, a placeholder in the URL template,
		// gets style template.
		String description = markup(step(entry, "handleSelectService", "selected_service", "Weather"));
		assertTrue(description.contains("<title>Weather</title>") && description.contains("style=\"template\""), description);
		assertEquals("-3", step(entry, "handleDescription", "editorxml_output", description).get("code"));
		save(entry, "Weather");

		// A null user means the request is made without a login; the parameter page shows city's
		// default value from services.xml.
		assertTrue(hub.get("/client/plugin/params" + entry, null).body().contains("value=\"Austin\""));
		// city=Paris fills the {city} placeholder and days, declared with query style, goes into
		// the query string, which the /weather/ echo reports back as the feed body.
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry + "?city=Paris&days=3", null);
		assertEquals(200, feed.statusCode(), feed.body());
		assertEquals("{\"city\":\"Paris\",\"query\":\"days=3\"}", feed.body());
		assertEquals("local", feed.headers().firstValue("X-Service").orElse(""));
		// The generate URL with /description returns the stored description.
		assertTrue(hub.get("/client/plugin/generate" + entry + "/description", null).body().contains("<title>Weather</title>"));
	}

	/** A POST operation sends its form parameters as the request body. */
	@Test
	@Order(2)
	void postOperationSendsItsFormParameters() throws Exception {
		String entry = newEntry();
		step(entry, "handleRegisterService", "transport", "xhr", "uploadOption", "url", "url", base + "/services.xml");
		String description = markup(step(entry, "handleSelectService", "selected_service", "Order"));
		// Order's item has no style in services.xml and comes back with form style in the
		// generated description.
		assertTrue(description.contains("style=\"form\""), description);
		step(entry, "handleDescription", "editorxml_output", description);
		save(entry, "Order");

		// The query value two+chairs reaches the service as the form body item=two+chairs, sent
		// with the form content type.
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry + "?item=two+chairs", null);
		assertEquals(200, feed.statusCode(), feed.body());
		assertEquals("application/x-www-form-urlencoded item=two+chairs", feed.body());
	}

	/** The service's user and password go to the credential store with the saved entry and log in each call. */
	@Test
	@Order(3)
	void basicLoginToTheService() throws Exception {
		String entry = newEntry();
		// Registration from the editor with a sample URL; markup is used here only to assert that
		// the reply carries the description textarea, whose text is replaced by the hand-written
		// description below.
		markup(step(entry, "handleRegisterService", "transport", "xhr", "uploadOption", "editor", "sampleurl", base + "/private/{what}"));
		String description = "<service xmlns=\"" + NS + "\"><title>Private</title>"
				+ "<authentication type=\"BASIC\"><username>bob</username><password>s3cret</password></authentication>"
				+ "<template httpMethod=\"GET\" url=\"" + base + "/private/{what}\"/><parameter name=\"what\"/></service>";
		assertEquals("-3", step(entry, "handleDescription", "editorxml_output", description).get("code"));
		save(entry, "Private");

		// Getting this text proves the hub sent the Basic login that /private/ checks.
		assertEquals("notes of bob", hub.get("/client/plugin/generate" + entry + "?what=notes", null).body());
		String shown = hub.get("/client/plugin/generate" + entry + "/description", null).body();
		// The shown description must not contain the password.
		assertFalse(shown.contains("s3cret"), shown);
	}

	/**
	 * A description that breaks the rules is refused with the code of the rule (this third one
	 * fetched from a URL is kept beside the saved entries' resources).
	 */
	@Test
	@Order(4)
	void badDescriptionIsRefused() throws Exception {
		String entry = newEntry();
		Map<?, ?> refused = step(entry, "handleRegisterService", "transport", "xhr", "uploadOption", "url", "url", base + "/bad.xml");
		// The refusal comes back as code "15" with a message starting with a fixed message id,
		// checked by prefix only.
		assertEquals("15", refused.get("code"), refused.toString());
		assertTrue(refused.get("text").toString().startsWith("CDHFD1673E"), refused.toString());
		// Text that is not a service description is refused at the describe step with its own
		// message id.
		refused = step(entry, "handleDescription", "editorxml_output", "<notadescription/>");
		assertTrue(refused.get("text").toString().startsWith("CDHFD1661E"), refused.toString());
	}

	/** A POST operation with neither a body nor form parameters sends an empty body. */
	@Test
	@Order(5)
	void postOperationWithoutBodySendsAnEmptyOne() throws Exception {
		String entry = newEntry();
		// The item parameter lies only in the URL path, so the POST is left with no form parameter
		// and no body.
		markup(step(entry, "handleRegisterService", "transport", "xhr", "uploadOption", "editor", "sampleurl", base + "/orders/{item}"));
		String description = "<service xmlns=\"" + NS + "\"><title>Reorder</title>"
				+ "<template httpMethod=\"POST\" url=\"" + base + "/orders/{item}\"/><parameter name=\"item\"/></service>";
		assertEquals("-3", step(entry, "handleDescription", "editorxml_output", description).get("code"));
		save(entry, "Reorder");

		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry + "?item=chair", null);
		assertEquals(200, feed.statusCode(), feed.body());
		// The service still receives the form content type, followed by the space and an empty
		// body.
		assertEquals("application/x-www-form-urlencoded ", feed.body());
	}
}
