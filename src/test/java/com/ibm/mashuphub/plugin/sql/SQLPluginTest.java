package com.ibm.mashuphub.plugin.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.PluginHelper;

/**
 * The SQL feed plug-in the webapp ships, driven through its editor's URLs as the client page does:
 * a connection to the sample Derby database its install makes, a query with a parameter, the feed.
 */
class SQLPluginTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
		// the administrator's "create test data" runs the plug-ins' install(): the sample database
		assertTrue(hub.post("/client/hub/update?name=admintables", "admin", "createTestData", "on").body().contains("\"code\":-3"));
	}

	@Test
	void queryWithAParameterMakesAFeed() throws Exception {
		String pid = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.sql");
		Map<?, ?> editor = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		assertTrue(editor.get("editor").toString().contains("name=\"dbname\""), editor.toString());
		String entry = "/entryid/" + editor.get("entryid") + "/pluginid/" + pid;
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
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", "Home policies",
				"permissions", "public", "httpget", "on"))).get("code"));

		String feed = hub.get("/client/plugin/generate" + entry + "?coverage=Home", null).body();
		assertTrue(feed.contains("<title>Home policies</title>") && feed.contains("<customername>Ann Baker</customername>")
				&& feed.contains("<customername>Gus Holm</customername>") && !feed.contains("Carl Diaz"), feed);
	}
}
