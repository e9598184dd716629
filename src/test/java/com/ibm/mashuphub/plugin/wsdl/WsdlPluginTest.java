/*
 * Drives the web service plug-in's editor over HTTP as user ann, against a StockService on a free
 * port. Each test creates an entry and uploads a WSDL through a hand-built multipart form. It then
 * picks an operation, sets its parameters, which makes the hub call the service, saves the entry
 * as public, and reads the generated feed anonymously. All editor calls share one HttpClient,
 * because the hub keeps an edit's upload and steps in the session, so each entry's steps must run
 * in order within that client. Expected prices are computed with StockService.price rather than
 * written out.
 */
package com.ibm.mashuphub.plugin.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;

/**
 * The shipped web service plug-in driven through /client/plugin as the client page does, against
 * the local SOAP service: a WSDL uploaded, an operation picked, its parameters set, the entry saved
 * and its feed served; with a WS-Security username token (the hub's HTTPS still working after it);
 * signed with a key store; and the mistakes its editor reports.
 */
class WsdlPluginTest {

	/**
	 * The hub runs with two users: an administrator in AdminUsers, and ann.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * Shared by every test, and started once in setUp.
	 */
	static StockService service;
	static String pid;
	/** the editor's session: the edit's uploads and steps are kept per session */
	static HttpClient session;

	/**
	 * The hub is installed before anything else; the service gets a free port, and the plug-in id
	 * is looked up once for all tests.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		service = new StockService(0);
		session = hub.newClient();
		pid = pluginId("Web Service");
	}

	/** @return the id of the Feeds plug-in of that name */
	private static String pluginId(String name) throws Exception {
		// Walks payload.categories[].plugins[] of the Feeds editor listing and returns the
		// pluginid of the first plug-in whose name matches.
		List<?> categories = (List<?>) ((Map<?, ?>) json(hub.get("/client/plugin/editor?source=Feeds", "ann")).get("payload")).get("categories");
		for (Object category : categories) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				if (name.equals(((Map<?, ?>) plugin).get("name"))) {
					return (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		// The message lists the categories that were found, which helps when a plug-in name
		// changes.
		throw new AssertionError(name + " not in " + categories);
	}

	@AfterAll
	static void stopService() {
		// Only the SOAP service is stopped here; the hub belongs to its registered extension.
		service.stop();
	}

	private static Map<?, ?> json(HttpResponse<String> r) {
		// Fails with the response body as the message before any JSON is parsed, so an error page
		// shows up in the test report.
		assertEquals(200, r.statusCode(), r.body());
		return (Map<?, ?>) HubServer.json(r);
	}

	/** @return the entry path (/entryid/../pluginid/..) of a new entry of the plug-in */
	private static String newEntry() throws Exception {
		// The create call opens the entry in the shared session; the basicSecurityService field
		// confirms that the web service editor came back.
		Map<?, ?> editor = json(HubServer.send(session, hub.request("/client/plugin/create/pluginid/" + pid, "ann")));
		assertTrue(editor.get("editor").toString().contains("name=\"basicSecurityService\""), editor.toString());
		return "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
	}

	/**
	 * Posts the upload form (multipart, as the iframe transport does) with a file and fields; the
	 * field keyfiledata sends the file at its value as the key store.
	 */
	private static Map<?, ?> upload(String entry, String filename, String content, String... fields) throws Exception {
		// The fields come in name/value pairs; the file part and uploadOption=upload always come
		// last. A keyfiledata value is a path whose bytes are read as ISO-8859-1, and the body is
		// sent in the same charset, so every byte of a binary key store passes through unchanged.
		String b = "b0undary", body = "";
		for (int i = 0; i < fields.length; i += 2) {
			body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + ("keyfiledata".equals(fields[i])
					? "; filename=\"" + Paths.get(fields[i + 1]).getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + Files.readString(Paths.get(fields[i + 1]), StandardCharsets.ISO_8859_1)
					: "\r\n\r\n" + fields[i + 1]) + "\r\n";
		}
		body += "--" + b + "\r\nContent-Disposition: form-data; name=\"uploadOption\"\r\n\r\nupload\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"" + filename + "\"\r\nContent-Type: text/xml\r\n\r\n"
				+ content + "\r\n--" + b + "--\r\n";
		// The boundary in the header must match the one in the body, and it must not appear in any
		// field or file content.
		HttpResponse<String> r = HubServer.send(session, hub.request("/client/plugin/ajax" + entry + "/method/handleUpload", "ann")
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1)));
		return json(r);
	}

	private static Map<?, ?> step(String entry, String method, String... fields) throws Exception {
		// Calls one editor method of the entry, such as handleSelectOperation or
		// handleSetParameters, and asserts HTTP 200.
		return json(post("/client/plugin/ajax" + entry + "/method/" + method, fields));
	}

	private static void save(String entry, String title) throws Exception {
		// Here the reply code is compared as the number -3, while the step replies below carry
		// their codes as strings.
		assertEquals(-3L, json(post("/client/plugin/update" + entry, "title", title, "permissions", "public", "httpget", "on")).get("code"));
	}

	/** POST of form fields (name, value, ...) as ann in the editor's session */
	private static HttpResponse<String> post(String path, String... fields) throws Exception {
		// Form-URL-encodes the name/value pairs; an odd number of fields throws on the missing
		// value.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return HubServer.send(session, hub.request(path, "ann").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	@Test
	void operationOfAWsdlMakesAFeed() throws Exception {
		// Upload answers code "-2" with a payload listing the operations, selecting GetQuotes
		// returns a form with its days field, and setting parameters calls the service and answers
		// "-3".
		String entry = newEntry();
		Map<?, ?> select = upload(entry, "stock.wsdl", service.wsdl("/stock"));
		assertEquals("-2", select.get("code"), select.toString());
		assertTrue(select.get("payload").toString().contains("GetQuotes"), select.toString());

		Map<?, ?> params = step(entry, "handleSelectOperation", "selected_operation", "GetQuotes");
		assertTrue(params.get("payload").toString().contains("name=\"days\""), params.toString());
		Map<?, ?> called = step(entry, "handleSetParameters", "symbol", "IBM", "days", "3");
		assertEquals("-3", called.get("code"), called.toString());
		save(entry, "IBM quotes");

		// The feed is fetched with no user, which works because save made the entry public.
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("IBM quotes</title>") && feed.contains(StockService.price("IBM", 2)), feed);
		// The count of "<entry" equals the number of split pieces minus one, since the tag never
		// ends the feed. The three days of GetQuotes give three entries, and day 2 of IBM is
		// priced 2.18.
		assertEquals(3, feed.split("<entry").length - 1, feed);
		// the feed's URL sets the operation's parameters
		feed = hub.get("/client/plugin/generate" + entry + "?symbol=ACME&days=2", null).body();
		assertTrue(feed.contains("<Symbol>ACME") && !feed.contains("<Symbol>IBM"), feed);
		assertEquals(2, feed.split("<entry").length - 1, feed);
	}

	@Test
	void usernameTokenGoesWithTheCall() throws Exception {
		String entry = newEntry();
		String wsdl = service.wsdl("/secure");
		// With the wrong password the service answers a FailedAuthentication fault, which
		// handleSetParameters reports as code "15".
		Map<?, ?> wrong = upload(entry, "secure.wsdl", wsdl, "basicSecurityService", "on", "basicUsername", StockService.USER, "basicPassword", "guess");
		step(entry, "handleSelectOperation", "selected_operation", "GetQuote");
		Map<?, ?> refused = step(entry, "handleSetParameters", "symbol", "IBM");
		assertEquals("15", refused.get("code"), wrong + " " + refused);

		// The same entry is uploaded again with the right password, and the operation has to be
		// selected again afterwards.
		upload(entry, "secure.wsdl", wsdl, "basicSecurityService", "on", "basicUsername", StockService.USER, "basicPassword", StockService.PASSWORD);
		step(entry, "handleSelectOperation", "selected_operation", "GetQuote");
		Map<?, ?> called = step(entry, "handleSetParameters", "symbol", "IBM");
		assertEquals("-3", called.get("code"), called.toString());
		save(entry, "Secure quote");
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains(StockService.price("IBM", 0)), feed);
		// the hub's own HTTPS still takes a login after the WS-Security calls
		assertEquals(302, HubServer.send(hub.newClient(), hub.request(hub.secureUrl("/secured/"), "ann")).statusCode());
	}

	/** A call signed with the key of a key store given with the upload, beside a username token. */
	@Test
	void signatureGoesWithTheCall() throws Exception {
		// keytool from the running JDK writes an RSA key pair into a PKCS12 store, and its exit
		// code must be 0; inheritIO sends its output to the test console.
		Path store = Files.createTempDirectory("keys").resolve("signer.p12");
		assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "signer",
				"-keyalg", "RSA", "-dname", "CN=signer", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "storepw")
				.inheritIO().start().waitFor());
		String entry = newEntry();
		// The username token fields go together with the key store settings; keyfiledata makes
		// upload attach the store file.
		upload(entry, "secure.wsdl", service.wsdl("/secure"), "basicSecurityService", "on", "basicUsername", StockService.USER, "basicPassword",
				StockService.PASSWORD, "binarySecurityService", "on", "storetype", "PKCS12", "storepassword", "storepw", "keyalias", "signer",
				"keypass", "storepw", "keyfiledata", store.toString());
		Map<?, ?> params = step(entry, "handleSelectOperation", "selected_operation", "GetQuote");
		assertTrue(params.get("payload").toString().contains("name=\"symbol\""), params.toString());
		Map<?, ?> called = step(entry, "handleSetParameters", "symbol", "IBM");
		assertEquals("-3", called.get("code"), called.toString());
		// The service checks only the username token, so the signature is confirmed by looking for
		// its elements in the raw request.
		assertTrue(service.lastRequest.contains("BinarySecurityToken") && service.lastRequest.contains("SignatureValue"), service.lastRequest);
		save(entry, "Signed quote");
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains(StockService.price("IBM", 0)), feed);
	}

	/**
	 * A REST entry (its parameter and login stored as the editor goes) and then a web service entry
	 * (kept in the edit's copy until it is saved) keep their parameters and logins.
	 */
	@Test
	void entriesSavedOneAfterTheOtherKeepTheirParametersAndLogins() throws Exception {
		// The REST entry is created and saved first in the same session, so the web service entry
		// below runs after it.
		String rest = pluginId("REST Service");
		Map<?, ?> editor = json(HubServer.send(session, hub.request("/client/plugin/create/pluginid/" + rest, "ann")));
		String restEntry = "/entryid/" + editor.get("entryid") + "/pluginid/" + rest;
		// The sample URL template has a {what} placeholder, which the description then declares as
		// a parameter with a default value.
		step(restEntry, "handleRegisterService", "transport", "xhr", "uploadOption", "editor", "sampleurl", "http://localhost:1/{what}");
		Map<?, ?> described = step(restEntry, "handleDescription", "editorxml_output", "<service xmlns=\"http://www.ibm.com/rest/description/1.0\">"
				+ "<title>Notes</title><authentication type=\"BASIC\"><username>bob</username><password>pw</password></authentication>"
				+ "<template httpMethod=\"GET\" url=\"http://localhost:1/{what}\"/><parameter name=\"what\" defaultValue=\"notes\"/></service>");
		assertEquals("-3", described.get("code"), described.toString());
		save(restEntry, "Notes");

		String entry = newEntry();
		upload(entry, "secure.wsdl", service.wsdl("/secure"), "basicSecurityService", "on", "basicUsername", StockService.USER, "basicPassword", StockService.PASSWORD);
		step(entry, "handleSelectOperation", "selected_operation", "GetQuote");
		assertEquals("-3", step(entry, "handleSetParameters", "symbol", "ACME").get("code"));
		save(entry, "ACME quote");

		// The params page of each entry shows its own stored value, "notes" for the REST entry and
		// "ACME" for the web service entry.
		assertTrue(hub.get("/client/plugin/params" + restEntry, null).body().contains("value=\"notes\""));
		assertTrue(hub.get("/client/plugin/params" + entry, null).body().contains("value=\"ACME\""));
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains(StockService.price("ACME", 0)), feed);
	}

	/** A request type that holds an element of its own type: the elements after that one are in the request too. */
	@Test
	void elementsAfterASelfReferenceAreInTheRequest() throws Exception {
		String ns = StockService.NS;
		// Filter holds symbol, an optional filter of type Filter, and then pageSize. Find wraps
		// one Filter, and the address points at the stock service, though only the upload is
		// exercised.
		String wsdl = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"" + ns
				+ "\" targetNamespace=\"" + ns + "\"><wsdl:types><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\" targetNamespace=\"" + ns + "\">"
				+ "<complexType name=\"Filter\"><sequence><element name=\"symbol\" type=\"string\"/><element name=\"filter\" type=\"tns:Filter\" minOccurs=\"0\"/>"
				+ "<element name=\"pageSize\" type=\"int\"/></sequence></complexType>"
				+ "<element name=\"Find\"><complexType><sequence><element name=\"filter\" type=\"tns:Filter\"/></sequence></complexType></element>"
				+ "<element name=\"FindResponse\"><complexType><sequence><element name=\"symbol\" type=\"string\"/></sequence></complexType></element></schema></wsdl:types>"
				+ "<wsdl:message name=\"FindIn\"><wsdl:part name=\"parameters\" element=\"tns:Find\"/></wsdl:message>"
				+ "<wsdl:message name=\"FindOut\"><wsdl:part name=\"parameters\" element=\"tns:FindResponse\"/></wsdl:message>"
				+ "<wsdl:portType name=\"FindPort\"><wsdl:operation name=\"Find\"><wsdl:input message=\"tns:FindIn\"/><wsdl:output message=\"tns:FindOut\"/></wsdl:operation></wsdl:portType>"
				+ "<wsdl:binding name=\"FindBinding\" type=\"tns:FindPort\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/><wsdl:operation name=\"Find\">"
				+ "<soap:operation soapAction=\"" + ns + "/Find\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output>"
				+ "</wsdl:operation></wsdl:binding><wsdl:service name=\"FindService\"><wsdl:port name=\"FindPort\" binding=\"tns:FindBinding\">"
				+ "<soap:address location=\"http://localhost:" + service.port() + "/stock\"/></wsdl:port></wsdl:service></wsdl:definitions>";
		Map<?, ?> source = upload(newEntry(), "find.wsdl", wsdl);
		// pageSize comes after the self-referencing element, so finding it in the payload shows
		// that the walk of the type continued past the recursion.
		assertTrue(source.get("payload").toString().contains("pageSize"), source.toString());
	}

	@Test
	void mistakesAreReported() throws Exception {
		String entry = newEntry();
		// Well-formed XML that is not a WSDL is refused at upload with code "15".
		Map<?, ?> notWsdl = upload(entry, "notes.wsdl", "<notes><note>not a service</note></notes>");
		assertEquals("15", notWsdl.get("code"), notWsdl.toString());

		upload(entry, "stock.wsdl", service.wsdl("/stock"));
		step(entry, "handleSelectOperation", "selected_operation", "GetQuote");
		// An empty symbol reaches the service, whose "parameter symbol is missing" fault comes
		// back as code "15" with that text.
		Map<?, ?> missing = step(entry, "handleSetParameters", "symbol", "");
		assertEquals("15", missing.get("code"), missing.toString());
		assertTrue(missing.get("text").toString().contains("symbol is missing"), missing.toString());
	}
}
