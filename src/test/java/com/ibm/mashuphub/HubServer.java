package com.ibm.mashuphub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Boots this project's webapp (a temp copy of src/main/webapp, the built classes) at
 * /mashuphub in Tomcat 9 embedded, with an HTTP and an HTTPS connector on free localhost ports and
 * the given users in its realm (realm MashupHub of web.xml). The copy is the hub's work dir, so
 * its config file and Derby database are made there. Register it per test class:
 * {@code @RegisterExtension static HubServer hub = new HubServer("admin:pw:AdminUsers", "ann:pw");}
 */
public class HubServer implements BeforeAllCallback, AfterAllCallback {

	public static final String ADMIN = "admin";
	public static final String PASSWORD = "secret";

	private final Map<String, String> passwords = new LinkedHashMap<String, String>();
	private final Map<String, String> roles = new LinkedHashMap<String, String>();
	private Path dir;
	private Tomcat tomcat;
	private Connector https;
	private HttpClient client;
	private boolean ownClasses;

	/** @param users "name:password" or "name:password:role" */
	public HubServer(String... users) {
		for (String user : users) {
			String[] p = user.split(":");
			passwords.put(p[0], p[1]);
			if (p.length > 2) {
				roles.put(p[0], p[2]);
			}
		}
	}

	/**
	 * Gives this hub its own copy of the project's classes (target/classes as WEB-INF/classes), so
	 * that it keeps its settings and database apart from another hub in the JVM. @return this
	 */
	public HubServer ownClasses() {
		ownClasses = true;
		return this;
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		dir = Files.createTempDirectory("hub");
		Path webapp = dir.resolve("webapp");
		copy(Paths.get("src/main/webapp"), webapp);
		System.setProperty("derby.system.home", dir.toString());

		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.resolve("tomcat").toString());
		tomcat.setHostname("localhost");
		tomcat.getService().addConnector(connector(false));
		https = connector(true);
		tomcat.getService().addConnector(https);
		for (Map.Entry<String, String> user : passwords.entrySet()) {
			tomcat.addUser(user.getKey(), user.getValue());
			if (roles.containsKey(user.getKey())) {
				tomcat.addRole(user.getKey(), roles.get(user.getKey()));
			}
		}
		Context ctx = tomcat.addWebapp("/mashuphub", webapp.toString());
		// the test's classes (target/classes on the class path) are the webapp's classes
		ctx.setParentClassLoader(HubServer.class.getClassLoader());
		WebappLoader loader = new WebappLoader();
		loader.setDelegate(true);
		ctx.setLoader(loader);
		if (ownClasses) {
			loader.setDelegate(false);
			WebResourceRoot resources = new StandardRoot(ctx);
			resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", Paths.get("target/classes").toAbsolutePath().toString(), "/"));
			ctx.setResources(resources);
		}
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		client = newClient();
	}

	@Override
	public void afterAll(ExtensionContext context) throws Exception {
		tomcat.stop();
		tomcat.destroy();
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private Connector connector(boolean secure) throws Exception {
		Connector c = new Connector();
		c.setPort(0);
		c.setProperty("address", "localhost");
		if (secure) {
			Path keystore = dir.resolve("hub.p12");
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "hub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
					.inheritIO().start().waitFor();
			c.setSecure(true);
			c.setScheme("https");
			c.setProperty("SSLEnabled", "true");
			SSLHostConfig ssl = new SSLHostConfig();
			SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
			cert.setCertificateKeystoreFile(keystore.toString());
			cert.setCertificateKeystorePassword("changeit");
			cert.setCertificateKeystoreType("PKCS12");
			ssl.addCertificate(cert);
			c.addSslHostConfig(ssl);
		}
		return c;
	}

	/** Loads the shipped config template, with dir as the application path and Derby's home (no server). */
	public static void loadConfig(Path dir) throws Exception {
		System.setProperty("derby.system.home", dir.toString());
		try (InputStream in = new FileInputStream("src/main/webapp/META-INF/config/server.config.template")) {
			ConfigFileHelper.loadConfigFile(in);
		}
		ConfigFileHelper.setApplicationPath(dir.toString());
	}

	/** Points the hub at the Derby database of the name in dir and opens it. @return whether it is new */
	public static boolean openDatabase(Path dir, String name) {
		DBHelper.close();
		ConfigFileHelper.setHubDbName(dir.resolve(name).toString());
		return DBHelper.checkBootstrap();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
	}

	/** Stops and starts the webapp again, as a restart of the hub does (destroy, then init of its servlets). */
	public void restart() {
		((Context) tomcat.getHost().findChild("/mashuphub")).reload();
	}

	/** The hub's work dir (the webapp copy). */
	public Path workDir() {
		return dir.resolve("webapp");
	}

	public int sslPort() {
		return https.getLocalPort();
	}

	/** http://localhost:port/mashuphub + path */
	public String url(String path) {
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + "/mashuphub" + path;
	}

	/** https://localhost:sslport/mashuphub + path */
	public String secureUrl(String path) {
		return "https://localhost:" + sslPort() + "/mashuphub" + path;
	}

	/** A client with its own cookies (its own session), that trusts the hub's certificate and follows no redirect. */
	public HttpClient newClient() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/** GET of an absolute URL or a path of the webapp, as user (null: no login), with the shared client. */
	public HttpResponse<String> get(String urlOrPath, String user) throws Exception {
		return send(client, request(urlOrPath, user).GET());
	}

	/** POST of form fields (name, value, name, value, ...) as user (null: no login), with the shared client. */
	public HttpResponse<String> post(String urlOrPath, String user, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return send(client, request(urlOrPath, user).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public HttpRequest.Builder request(String urlOrPath, String user) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(urlOrPath.startsWith("http") ? urlOrPath : url(urlOrPath)));
		if (user != null) {
			String basic = user + ":" + passwords.get(user);
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
		}
		return b;
	}

	public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The Location of a redirect, without the ;jsessionid= Tomcat adds for a new session. */
	public static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse("").replaceFirst(";jsessionid=[^?]*", "");
	}

	/** The JSON of a reply, without the "{}&&" prefix of the hub's replies. */
	public static Object json(HttpResponse<String> response) {
		return JSONValue.parse(response.body().replaceFirst("^\\{\\}&&", ""));
	}

	/**
	 * Runs the first-run setup as install.html does: Derby embedded in the work dir, the
	 * administrator ADMIN (add it with role AdminUsers), and the tests' plug-in "Note" (editor and
	 * generator of com.ibm.mashuphub.plugin.notetest) among the hub's plug-ins.
	 * @return the installer's reply
	 */
	public HttpResponse<String> install() throws Exception {
		Path plugin = Files.createDirectories(workDir().resolve("server/plugins/notetest"));
		Files.copy(Paths.get("src/test/resources/com/ibm/mashuphub/plugin/notetest/plugin.xml"), plugin.resolve("plugin.xml"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return post("/client/installer/install", null, "db_driver", "DERBY_EMBEDDED", "db_name", "hubdb",
				"admin_username", ADMIN, "admin_password", PASSWORD, "admin_email", "admin@localhost",
				"hostName", "localhost", "httpPort", String.valueOf(tomcat.getConnector().getLocalPort()),
				"sslPort", String.valueOf(sslPort()));
	}
}
