package com.ibm.mashuphub.plugin.iwidgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.stubs.MashupServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The widget and page plug-ins the webapp ships, driven through /client/plugin as the client page does.
 */
class WidgetPluginsTest {

	/**
	 * One hub shared by every test of the class; editor calls log in as the user account.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	/**
	 * Mashup server stub with a form login, started in setUp and stopped in tearDown, whose
	 * received list the deploy tests inspect.
	 */
	static MashupServer mashups;

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// Port 0 lets the stub take a free port, read back later through getPort.
		mashups = new MashupServer(0, "mm", "mmpw");
	}

	@AfterAll
	static void tearDown() throws Exception {
		mashups.stop();
	}

	/**
	 * Returns the parsed reply so callers can compare its code with -3L, the Long the JSON parser
	 * yields.
	 */
	private static Map<?, ?> save(String entry, String title) throws Exception {
		return (Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", title, "permissions", "public", "httpget", "on"));
	}

	/** @return the create reply of the editor of the plug-in in this folder: entryid, pluginid, editor (its markup) */
	private static Map<?, ?> create(String pluginDir) throws Exception {
		// The plug-in id is worked out from the plug-in's folder name.
		return (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + PluginHelper.getPluginId(pluginDir), "ann"));
	}

	private static String path(Map<?, ?> created) {
		return "/entryid/" + created.get("entryid") + "/pluginid/" + created.get("pluginid");
	}

	/** Posts one file to the editor's handleUpload as the editor's form does (iframe transport). */
	private static String upload(String entry, String fileName, byte[] content) throws Exception {
		// A fixed boundary; it works only while the uploaded bytes do not contain it.
		String boundary = "b0undary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The iframe transport is given in the URL path, and the body holds only the file part
		// under the name filedata.
		return HubServer.send(hub.newClient(), hub.request("/client/plugin/ajax" + entry + "/method/handleUpload/transport/iframe", "ann")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
	}

	/**
	 * Names and texts come in pairs; an odd count reads past the end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The archive is closed before the bytes are taken, so its central directory has been
		// written and the result is a complete ZIP file.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * A catalog with two widgets in one category, so a listing can show both a title and a
	 * description.
	 */
	static final String CATALOG = "<catalog><category name=\"c\">"
			+ "<entry><title><nls-string lang=\"en\">Clock</nls-string></title><description><nls-string lang=\"en\">Tells the time</nls-string></description></entry>"
			+ "<entry><title><nls-string lang=\"en\">Map</nls-string></title><description><nls-string lang=\"en\">Shows a place</nls-string></description></entry>"
			+ "</category></catalog>";

	/** An iWidget package uploaded, saved, its widgets listed and the package served; a package without catalog.xml refused. */
	@Test
	void iWidgetPackage() throws Exception {
		Map<?, ?> created = create("com.ibm.mashuphub.plugin.iwidgets");
		// The create reply includes the editor's markup, which must contain the upload field.
		assertTrue(created.get("editor").toString().contains("_upload_file"), created.toString());
		String entry = path(created);
		// A package without a catalog.xml is refused with code "15" and a text that says so.
		String refused = upload(entry, "nocatalog.war", zip("index.html", "<p/>"));
		assertTrue(refused.contains("\"code\":\"15\"") && refused.contains("no catalog.xml"), refused);
		byte[] war = zip("WEB-INF/catalog.xml", CATALOG, "clock.xml", "<iw:iwidget name=\"Clock\"/>");
		assertTrue(upload(entry, "widgets.war", war).contains("\"code\":\"-3\""));
		assertEquals(-3L, save(entry, "Widgets").get("code"));

		String list = hub.get("/client/plugin/generate" + entry + "?action=list_widgets", null).body();
		assertTrue(list.contains("Clock") && list.contains("Shows a place"), list);
		// Read as bytes so the served package can be compared by length with the uploaded one.
		HttpResponse<byte[]> pkg = hub.newClient().send(hub.request("/client/plugin/generate" + entry, null).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertTrue(pkg.headers().firstValue("Content-Disposition").orElse("").contains("widgets.war"));
		assertEquals(war.length, pkg.body().length);

		// deployed to the mashup server after a form login there; a wrong password is refused
		String deploy = "/client/plugin/generate" + entry + "?deploy_service_url=http://localhost:" + mashups.getPort() + "/mum/deploy&category=Tools&username=mm&password=";
		// The stub refuses the form login, and the hub passes the 403 status on in its reply.
		assertTrue(hub.get(deploy + "wrong", null).body().contains("403"));
		String deployed = hub.get(deploy + "mmpw", null).body();
		assertTrue(deployed.contains("\"status\":200") && deployed.contains("widgets"), deployed);
		// The stub must have received the category given in the deploy URL.
		assertTrue(mashups.getReceived().toString().contains("category=Tools"), mashups.getReceived().toString());
	}

	/** A definition URL refused after a package upload: the saved entry still serves the package. */
	@Test
	void refusedDefinitionUrlKeepsThePackage() throws Exception {
		String entry = path(create("com.ibm.mashuphub.plugin.iwidgets"));
		byte[] war = zip("WEB-INF/catalog.xml", CATALOG);
		assertTrue(upload(entry, "widgets.war", war).contains("\"code\":\"-3\""));
		// A URL that is not valid is refused, yet the package uploaded before it must still be the
		// one saved.
		String refused = hub.post("/client/plugin/ajax" + entry + "/method/handleUploadByUrl", "ann", "url", "nourl").body();
		assertTrue(refused.contains("\"code\":\"15\""), refused);
		assertEquals(-3L, save(entry, "Widgets").get("code"));
		HttpResponse<byte[]> pkg = hub.newClient().send(hub.request("/client/plugin/generate" + entry, null).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// Checked byte for byte, which shows the failed URL step did not change the stored
		// package.
		assertArrayEquals(war, pkg.body());
	}

	/**
	 * An iWidget given by the URL of its definition: saved, its feed leads there; a URL that answers 404 refused.
	 * The definitions are on another host than the hub's (127.0.0.1, not localhost): the hub's session cookie stays home.
	 */
	@Test
	void iWidgetURL() throws Exception {
		// A thread-safe list, because the handler runs on the server's threads while the test
		// reads the list.
		List<String> cookies = new CopyOnWriteArrayList<String>();
		HttpServer definitions = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		definitions.createContext("/", ex -> {
			cookies.addAll(ex.getRequestHeaders().getOrDefault("Cookie", List.of()));
			byte[] xml = "<iw:iwidget xmlns:iw=\"http://www.ibm.com/xmlns/prod/iWidget\" name=\"Clock\"/>".getBytes(StandardCharsets.UTF_8);
			// Any path but /clock.xml answers 404, still with the same body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/clock.xml") ? 200 : 404, xml.length);
			ex.getResponseBody().write(xml);
			ex.close();
		});
		definitions.start();
		try {
			String url = "http://127.0.0.1:" + definitions.getAddress().getPort();
			Map<?, ?> created = create("com.ibm.mashuphub.plugin.iwidgeturl");
			assertTrue(created.get("editor").toString().contains("name=\"url\""), created.toString());
			String entry = path(created);
			String missing = hub.post("/client/plugin/ajax" + entry + "/method/handleUploadByUrl", "ann", "url", url + "/gone.xml").body();
			assertTrue(missing.contains("\"code\":\"15\"") && missing.contains("other than 200"), missing);
			String added = hub.post("/client/plugin/ajax" + entry + "/method/handleUploadByUrl", "ann", "url", url + "/clock.xml").body();
			assertTrue(added.contains("\"code\":\"-3\""), added);
			// The definition server received no cookie header at any point.
			assertEquals(List.of(), cookies);
			assertEquals(-3L, save(entry, "Clock").get("code"));
			String feed = hub.get("/client/plugin/generate" + entry, null).body();
			// The saved entry's feed points to the definition URL and contains REFRESH.
			assertTrue(feed.contains("REFRESH") && feed.contains(url + "/clock.xml"), feed);
		} finally {
			definitions.stop(0);
		}
	}

	/** A mashup page uploaded, saved and deployed to the mashup server with a new title; a bare http:// URL refused. */
	@Test
	void mashupPage() throws Exception {
		// A URL that is only the scheme is refused with a validity message.
		String bare = hub.post("/client/plugin/ajax" + path(create("com.ibm.mashuphub.plugin.mashuppage")) + "/method/handleUploadByUrl",
				"ann", "url", "http://").body();
		assertTrue(bare.contains("\"code\":\"15\"") && bare.contains("URL is not valid"), bare);
		// The page carries an in-reply-to reference to an old space; deploying with target space2
		// must turn it into resource:space:space2.
		String page = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:thr=\"http://purl.org/syndication/thread/1.0\"><entry><id>resource:page1</id>"
				+ "<thr:in-reply-to ref=\"resource:space:old\"/><content type=\"application/xml\">"
				+ "<model:navigation-node xmlns:model=\"http://www.ibm.com/xmlns/prod/lotus/mashups/v1.0/model-elements\" "
				+ "xmlns:base=\"http://www.ibm.com/xmlns/prod/lotus/mashups/v1.0/base\"><model:title><base:nls-string>Old</base:nls-string>"
				+ "</model:title></model:navigation-node></content></entry></feed>";
		String entry = path(create("com.ibm.mashuphub.plugin.mashuppage"));
		assertTrue(upload(entry, "page.xml", page.getBytes(StandardCharsets.UTF_8)).contains("\"code\":\"-3\""));
		assertEquals(-3L, save(entry, "Page").get("code"));
		// The title and target query parameters are what the deployed page must show in the stub's
		// reply.
		String deployed = hub.get("/client/plugin/generate" + entry + "?deploy_service_url=http://localhost:" + mashups.getPort()
				+ "/mum/pages&title=Sales&target=space2&username=mm&password=mmpw", null).body();
		assertTrue(deployed.contains("\"status\":201") && deployed.contains("Sales") && deployed.contains("resource:space:space2"), deployed);
	}

	/** An iWidget package deployed step by step: asked, deployed and put on the palette; then, deployed already, only put on the palette. */
	@Test
	void iWidgetPackageDeploy() throws Exception {
		String entry = path(create("com.ibm.mashuphub.plugin.iwidgetpackage"));
		assertTrue(upload(entry, "my tools.war", zip("WEB-INF/catalog.xml", CATALOG)).contains("\"code\":\"-3\""));
		assertEquals(-3L, save(entry, "Tools").get("code"));
		// Every flag is left empty; appending true to the URL sets only the last one,
		// useComponentName, for the second call.
		String deploy = "/client/plugin/generate" + entry + "?deploy_service_url=http://localhost:" + mashups.getPort()
				+ "/mum/deploy&authType=Form&username=mm&password=mmpw&category=Tools&onlyDeploy=&forceDeploy=&useComponentName=";
		// Clears what the stub has recorded so far, so the pattern below only sees these two
		// calls.
		mashups.getReceived().clear();
		String first = hub.get(deploy, null).body();
		assertTrue(first.contains("\"status\":200"), first);
		String second = hub.get(deploy + "true", null).body();
		// The package was uploaded under a name with a space, and the reply shows it as my_tools.
		assertTrue(second.contains("palette") && second.contains("my_tools"), second);
		String received = mashups.getReceived().toString();
		// The stub's record must show, in this order, a deploy of the uploaded file and then a
		// palette call with the component name and category.
		assertTrue(received.matches(".*onlyDeploy=true.*widget=file:my_tools.war.*onlyDeploy=true.*componentName=my_tools, category=Tools.*"), received);
	}

	/** A space template published through the spaces collection, downloaded, then imported into the mashup server after a form login. */
	@Test
	void spaceTemplate() throws Exception {
		// The space archive travels inside the Atom entry as Base64 text in the archive element.
		byte[] zip = zip("space.xml", "<space/>");
		String ns = "http://www.ibm.com/xmlns/atom/opensearch/spacetemplate/1.0/";
		String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>Team space</title><content type=\"application/xml\">"
				+ "<t:spacetemplate xmlns:t=\"" + ns + "\"><t:name>Team space</t:name><t:description>A space for a team</t:description>"
				+ "<t:version>1.0</t:version><t:documentationURL>http://localhost/doc</t:documentationURL><t:permission>public</t:permission>"
				+ "<t:archive mimetype=\"application/zip\" filename=\"team.zip\">" + Base64.getEncoder().encodeToString(zip) + "</t:archive>"
				+ "</t:spacetemplate></content></entry>";
		// A POST to the spaces collection makes the entry directly, with no editor step, and
		// answers 201.
		HttpResponse<String> created = HubServer.send(hub.newClient(), hub.request("/client/atom/spaces", "ann")
				.header("Content-Type", "application/atom+xml").POST(HttpRequest.BodyPublishers.ofString(entry)));
		assertEquals(201, created.statusCode(), created.body());
		// Matches the element by its local name whatever the prefix; group 1 is the URL text.
		Matcher download = Pattern.compile("<[^>]*downloadURL>([^<]*)<").matcher(created.body());
		Matcher importService = Pattern.compile("<[^>]*importServiceURL>([^<]*)<").matcher(created.body());
		assertTrue(download.find() && importService.find(), created.body());
		HttpResponse<byte[]> pkg = hub.newClient().send(hub.request(download.group(1), null).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(zip.length, pkg.body().length);

		// The URL comes from XML text, so &amp; must be turned back into & before it is requested.
		String imported = hub.post(importService.group(1).replace("&amp;", "&"), "ann", "import_service_url", "http://localhost:" + mashups.getPort()
				+ "/mum/spaces", "authType", "Form", "username", "mm", "password", "mmpw", "title", "Team A").body();
		assertTrue(imported.contains("Created") && imported.contains("urn:space:"), imported);
		// The stub records the title percent-encoded, so the space appears as %20.
		assertTrue(mashups.getReceived().toString().contains("title=Team%20A"), mashups.getReceived().toString());
	}

	/**
	 * A space template uploaded through its editor (an upload without a file refused), replaced by the package at a URL
	 * on another host than the hub's (which gets no hub cookie), saved and downloaded.
	 */
	@Test
	void spaceTemplateEditor() throws Exception {
		Map<?, ?> created = create("com.ibm.mashuphub.plugin.spacetemplate");
		assertTrue(created.get("editor").toString().contains("Space Template"), created.toString());
		String entry = path(created);
		// A post to handleUpload with no file part, only a url field, is refused with Add failed.
		String refused = hub.post("/client/plugin/ajax" + entry + "/method/handleUpload/transport/iframe", "ann", "url", "http://").body();
		assertTrue(refused.contains("\"code\":\"15\"") && refused.contains("Add failed"), refused);
		// This editor answers success as text and not as a code, so the check is on Add success.
		assertTrue(upload(entry, "team.zip", zip("space.xml", "<space/>")).contains("Add success."));
		byte[] zip = zip("space.xml", "<space name=\"team\"/>");
		List<String> cookies = new CopyOnWriteArrayList<String>();
		HttpServer packages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		packages.createContext("/", ex -> {
			cookies.addAll(ex.getRequestHeaders().getOrDefault("Cookie", List.of()));
			ex.sendResponseHeaders(200, zip.length);
			ex.getResponseBody().write(zip);
			ex.close();
		});
		packages.start();
		try {
			String added = hub.post("/client/plugin/ajax" + entry + "/method/handleUploadByUrl", "ann", "url",
					"http://127.0.0.1:" + packages.getAddress().getPort() + "/team.zip").body();
			assertTrue(added.contains("Add success."), added);
			// The package server received no cookie header.
			assertEquals(List.of(), cookies);
		} finally {
			packages.stop(0);
		}
		assertEquals(-3L, save(entry, "Team space").get("code"));
		HttpResponse<byte[]> pkg = hub.newClient().send(hub.request("/client/plugin/generate" + entry, null).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// The download equals the package fetched by URL, not the first upload, so the URL step
		// replaced it.
		assertArrayEquals(zip, pkg.body());
	}
}
