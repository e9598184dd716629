package com.ibm.mashuphub.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.apache.derby.tools.ij;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.table.ObjectTable;

/**
 * The database feed plug-ins the webapp ships, driven through their editors' URLs as the client
 * page does: a connection, a query, the saved entry's feed.
 */
class DatabaseFeedsTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// the administrator's "create test data" runs the plug-ins' install(): the sample database
		assertTrue(hub.post("/client/hub/update?name=admintables", "admin", "createTestData", "on").body().contains("\"code\":-3"));
	}

	/** @return "/entryid/<id>/pluginid/<id>" of a new entry of the plug-in in that folder */
	private static String create(String dir, String expected) throws Exception {
		String pid = PluginHelper.getPluginId(dir);
		Map<?, ?> editor = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		assertTrue(editor.get("editor").toString().contains(expected), editor.toString());
		return "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
	}

	private static String save(String entry, String title) throws Exception {
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", title,
				"permissions", "public", "httpget", "on"))).get("code"));
		return "/client/plugin/generate" + entry;
	}

	/** "create test data" also makes the XML plug-in's samples and the sample mashups over them. */
	@Test
	void xmlSampleAndItsSampleMashupListTheCds() throws Exception {
		for (String title : new String[] { "CD Catalog", "CD Catalog Mashup" }) {
			String feed = hub.get(new ObjectTable().getObjectByTitle(title).get("url"), null).body();
			assertTrue(feed.contains(title + "</title>") && feed.contains("<TITLE>Blue Harbor</TITLE>")
					&& feed.contains("<TITLE>Open Roads</TITLE>"), feed);
		}
	}

	/** The query editor's script holds tabs: the reply escapes them, so that a browser's JSON.parse reads it. */
	@Test
	void sqlQueryEditorReplyEscapesTabs() throws Exception {
		String entry = create("com.ibm.mashuphub.plugin.sql", "name=\"dbname\"");
		String builder = hub.post("/client/plugin/ajax" + entry + "/method/saveSource", "ann", "dbtype", "derby_embedded", "name", "Tabs",
				"dbname", hub.workDir().resolve("hubsample").toString(), "dbhost", "", "dbport", "", "dbusr", "", "dbpwd", "", "dbsrv", "", "dbjndi", "").body();
		assertTrue(builder.contains("showEditor") && builder.contains("\\u0009") && !builder.contains("\t"), builder);
	}

	@Test
	void sqlQueryWithAParameterMakesAFeed() throws Exception {
		String entry = create("com.ibm.mashuphub.plugin.sql", "name=\"dbname\"");
		String ajax = "/client/plugin/ajax" + entry + "/method/";

		// a database that is not there is reported; the sample database lists its tables
		String[] source = { "dbtype", "derby_embedded", "name", "Sample", "dbname", "", "dbhost", "", "dbport", "",
				"dbusr", "", "dbpwd", "", "dbsrv", "", "dbjndi", "" };
		source[5] = hub.workDir().resolve("nosuchdb").toString();
		assertTrue(hub.post(ajax + "saveSource", "ann", source).body().contains("CDHFD0809E"));
		source[5] = hub.workDir().resolve("hubsample").toString();
		String builder = hub.post(ajax + "saveSource", "ann", source).body();
		assertTrue(builder.contains("showEditor") && builder.contains("SAMPLES.POLICYHOLDERS"), builder);

		// a column the table lacks is reported; a query with a text parameter asks for its default
		String json = "{\"limit\":\"\",\"filterGroups\":[]}";
		assertTrue(hub.post(ajax + "saveSQL", "ann", "sql", "SELECT NOSUCH FROM SAMPLES.POLICYHOLDERS", "json", json)
				.body().contains("CDHFD0812E"));
		String params = hub.post(ajax + "saveSQL", "ann", "sql",
				"SELECT CUSTOMERNAME, CITY FROM SAMPLES.POLICYHOLDERS WHERE COVERAGE = ':coverage'", "json", json).body();
		assertTrue(params.contains("name=\\\"coverage\\\""), params);
		assertTrue(hub.post(ajax + "handleSetParameters", "ann", "coverage", "Home").body().contains("\"code\":\"-3\""));

		String feed = hub.get(save(entry, "Home policies") + "?coverage=Home", null).body();
		assertTrue(feed.contains("<title>Home policies</title>") && feed.contains("<customername>Ann Baker</customername>")
				&& feed.contains("<customername>Gus Holm</customername>") && !feed.contains("Carl Diaz"), feed);
	}

	/** An integer parameter compared with a BIGINT column takes a value beyond the int range. */
	@Test
	void sqlQueryTakesABigintParameter() throws Exception {
		String db = hub.workDir().resolve("hubsample").toString();
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE SAMPLES.ACCOUNTS (ID BIGINT NOT NULL, OWNER VARCHAR(20))");
			s.execute("INSERT INTO SAMPLES.ACCOUNTS VALUES (3000000000, 'Ann Baker'), (7, 'Gus Holm')");
		}
		String entry = create("com.ibm.mashuphub.plugin.sql", "name=\"dbname\"");
		String ajax = "/client/plugin/ajax" + entry + "/method/";
		assertTrue(hub.post(ajax + "saveSource", "ann", "dbtype", "derby_embedded", "name", "Accounts", "dbname", db, "dbhost", "",
				"dbport", "", "dbusr", "", "dbpwd", "", "dbsrv", "", "dbjndi", "").body().contains("SAMPLES.ACCOUNTS"));
		assertTrue(hub.post(ajax + "saveSQL", "ann", "sql", "SELECT OWNER FROM SAMPLES.ACCOUNTS WHERE ID = :id",
				"json", "{\"limit\":\"\",\"filterGroups\":[]}").body().contains("name=\\\"id\\\""));
		String set = hub.post(ajax + "handleSetParameters", "ann", "id", "3000000000").body();
		assertTrue(set.contains("\"code\":\"-3\""), set);

		String feed = hub.get(save(entry, "Account") + "?id=3000000000", null).body();
		assertTrue(feed.contains("<owner>Ann Baker</owner>") && !feed.contains("Gus Holm"), feed);
	}

	/** The Optim data server stand-in opens the sample database as the data source. */
	@Test
	void optimQueryMakesAFeed() throws Exception {
		String entry = create("com.ibm.mashuphub.plugin.optim", "<option value=\"optim\">");
		String ajax = "/client/plugin/ajax" + entry + "/method/";

		// the data server's host is required
		String[] source = { "dbtype", "optim", "name", "Orders", "dbname", hub.workDir().resolve("hubsample").toString(),
				"dbhost", "", "dbport", "", "dbusr", "", "dbpwd", "", "dbsrv", "", "dbjndi", "" };
		assertTrue(hub.post(ajax + "saveSource", "ann", source).body().contains("CDHFD0802E"));
		source[7] = "localhost";
		assertTrue(hub.post(ajax + "saveSource", "ann", source).body().contains("SAMPLES.ORDERHEADER"));

		assertTrue(hub.post(ajax + "saveSQL", "ann", "sql", "SELECT ORDERID, STATUS FROM SAMPLES.ORDERHEADER ORDER BY ORDERID",
				"json", "{\"limit\":\"2\",\"filterGroups\":[]}").body().contains("\"code\":\"-3\""));
		String feed = hub.get(save(entry, "Orders"), null).body();
		assertTrue(feed.contains("<orderid>O-0001</orderid>") && feed.contains("<orderid>O-0002</orderid>")
				&& !feed.contains("O-0003"), feed);
	}

	/** pureXML on the DB2 stand-in: the plug-in's sample script makes the database and its IBMATOM procedures. */
	@Test
	void pureXmlColumnMakesAFeed() throws Exception {
		String db = hub.workDir().resolve("purexmlsample").toString();
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true");
				InputStream script = new FileInputStream("src/main/webapp/server/plugins/com.ibm.mashuphub.plugin.purexml/sample/purexml.sql")) {
			assertEquals(0, ij.runScript(c, script, "UTF-8", OutputStream.nullOutputStream(), "UTF-8"));
		}
		String entry = create("com.ibm.mashuphub.plugin.purexml", "<option value=\"db2\">");
		String ajax = "/client/plugin/ajax" + entry + "/method/";

		String[] source = { "name", "Customers", "dbname", hub.workDir().resolve("nosuchdb").toString(), "dbhost", "localhost",
				"dbport", "50000", "dbusr", "db2inst1", "dbpwd", "pw", "dbsrv", "", "dbjndi", "" };
		assertTrue(hub.post(ajax + "saveSource", "ann", source).body().contains("CDHFD0608E"));
		source[3] = db;
		assertTrue(hub.post(ajax + "saveSource", "ann", source).body().contains("showEditor"));
		assertTrue(hub.post(ajax + "getTables", "ann").body().contains("settable('PUREXML.CUSTOMER','INFO')"));
		// a sample document that names its DTD is shown without the DTD
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db)) {
			c.createStatement().execute("CREATE TABLE PUREXML.NOTE (DOC VARCHAR(200))");
			c.createStatement().execute("INSERT INTO PUREXML.NOTE VALUES ('<!DOCTYPE note SYSTEM \"note.dtd\"><note>hi</note>')");
		}
		String sample = hub.post(ajax + "getData", "ann", "table", "PUREXML.NOTE", "column", "DOC").body();
		assertTrue(sample.contains("*:note"), sample);

		// a column the table lacks fails in the database; customers of one city make the feed
		String[] query = { "table", "PUREXML.CUSTOMER", "column", "NOSUCH", "xpath", "$doc/*:customerinfo/*:addr/*:city",
				"relation", "equals", "value", "san jose", "operator", "=", "negation", "does", "searchstring", "",
				"or_searchString", "and", "entryTitle", "$doc/*:customerinfo/*:name", "entrySummary", "$doc/*:customerinfo/*:phone",
				"entryAuthor", "Sales", "entryFormat", "inline", "entryCount", "10" };
		assertTrue(hub.post(ajax + "savePureXML", "ann", query).body().contains("CDHFD0604E"));
		query[3] = "INFO";
		assertTrue(hub.post(ajax + "savePureXML", "ann", query).body().contains("\"code\":\"-3\""));

		String feed = hub.get(save(entry, "San Jose customers"), null).body();
		assertTrue(feed.contains("<title>San Jose customers</title>") && feed.contains("<title>Ann Baker</title>")
				&& feed.contains("<title>Gus Holm</title>") && !feed.contains("Carl Diaz"), feed);
	}
}
