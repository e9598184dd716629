/*
 * Builds feeds of four plug-ins through the hub's HTTP editor URLs, as the browser does. create
 * finds a plug-in by name and makes an entry, a test posts the editor's ajax step with the parm
 * fields, and saveAndGet saves the entry and fetches its feed without a login. setUp first starts
 * an in-memory LDAP directory holding one organizational unit of two people. It then starts the
 * server returned by MISServer.start on a free port, stores that port in the static
 * TDIHelper.port, and only then installs the hub. Each test makes and saves its own entry.
 */
package com.ibm.mashuphub.plugin.tdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.di.server.MISServer;
import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * The TDI, LDAP, Domino and SAP feeds made in the running hub as the browser makes them (editor,
 * save, feed), against the TDI server stand-in and an in-memory LDAP directory of two people.
 */
class TDIPluginsTest {

	@RegisterExtension
	static HubServer hub = new HubServer("ann:pw");

	/**
	 * The directory and the server are static, shared by all tests and stopped in tearDown.
	 */
	static InMemoryDirectoryServer ldap;
	static HttpServer mis;

	@BeforeAll
	static void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		ldap = new InMemoryDirectoryServer(config);
		// Entries are added parent first, since the directory refuses an entry whose parent is
		// missing.
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// Both people are inetOrgPerson entries with a cn and an sn; their sn values differ, which
		// the TDI test's filter relies on.
		ldap.add("dn: uid=larry,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Larry Fine", "sn: Fine");
		ldap.add("dn: uid=moe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Moe Howard", "sn: Howard");
		ldap.startListening();
		// Port 0 lets the system pick a free port; the bound port is then stored in
		// TDIHelper.port.
		mis = MISServer.start(0);
		TDIHelper.port = mis.getAddress().getPort();
		hub.install();
	}

	@AfterAll
	static void tearDown() {
		mis.stop(0);
		// true closes existing client connections as the directory shuts down.
		ldap.shutDown(true);
	}

	/** @return the entry path (/entryid/../pluginid/..) of a new entry of the feed editor of this name, and its editor's markup */
	private static String[] create(String name) throws Exception {
		// Same editor list as the REST test, with categories of plugins scanned for the given
		// name; the last match wins, and no match fails the assertion.
		Map<?, ?> editors = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/editor?source=Feeds", "ann"));
		String pid = null;
		for (Object category : (List<?>) ((Map<?, ?>) editors.get("payload")).get("categories")) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				if (name.equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		assertNotNull(pid, editors.toString());
		Map<?, ?> editor = (Map<?, ?>) HubServer.json(hub.get("/client/plugin/create/pluginid/" + pid, "ann"));
		// Element 0 is the entry path used in later URLs, element 1 the first editor page's
		// markup.
		return new String[] { "/entryid/" + editor.get("entryid") + "/pluginid/" + pid, editor.get("editor").toString() };
	}

	/** Saves the entry as the page does after its editor's step, and returns its feed. */
	private static String saveAndGet(String entry, String title) throws Exception {
		Map<?, ?> saved = (Map<?, ?>) HubServer.json(hub.post("/client/plugin/update" + entry, "ann", "title", title,
				"permissions", "public", "httpget", "on"));
		// The update reply's numeric code must equal -3L; public permissions and httpget allow the
		// anonymous generate request below.
		assertEquals(-3L, saved.get("code"), saved.toString());
		HttpResponse<String> feed = hub.get("/client/plugin/generate" + entry, null);
		assertEquals(200, feed.statusCode(), feed.body());
		return feed.body();
	}

	private String ldapUrl() {
		// Built from the port the directory listens on, so it is only valid after setUp.
		return "ldap://localhost:" + ldap.getListenPort();
	}

	@Test
	void ldapFeedListsTheDirectorysPeople() throws Exception {
		String[] entry = create("LDAP");
		// The LDAP editor's first page already holds the parm3 field.
		assertTrue(entry[1].contains("name=\"parm3\""), entry[1]);
		// All field values go in one post; the filter (objectClass=person) matches both people
		// because inetOrgPerson derives from person.
		String reply = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveTypeAndParams", "ann", "parm0", "5", "parm1",
				ldapUrl(), "parm2", "ou=people,dc=example,dc=com", "parm3", "(objectClass=person)", "prompt0", "on").body();
		assertTrue(reply.contains("The parameters were saved."), reply);
		String feed = saveAndGet(entry[0], "People");
		assertTrue(feed.contains("<title>People</title>") && feed.contains("Larry Fine") && feed.contains("Moe Howard"), feed);
	}

	@Test
	void ldapFeedWithAnEmptyRequiredParameterIsNotSaved() throws Exception {
		String[] entry = create("LDAP");
		String reply = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveTypeAndParams", "ann", "parm0", "5", "parm1",
				ldapUrl(), "parm2", "", "parm3", "").body();
		// An empty parm2 makes the step refuse with code "15" and a message naming the search
		// base, so the entry is left unsaved.
		assertTrue(reply.contains("\"code\":\"15\"") && reply.contains("Search base (ldapSearchBase) is required"), reply);
	}

	@Test
	void tdiFeedOfAChosenFeedType() throws Exception {
		String[] entry = create("TDI");
		assertTrue(entry[1].contains("name=\"feedtype\""), entry[1]);
		String form = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveType", "ann", "feedtype", "LDAP").body();
		// The form may come escaped inside a JSON string, so both the escaped and the plain
		// attribute are accepted.
		assertTrue(form.contains("name=\\\"parm2\\\"") || form.contains("name=\"parm2\""), form);
		// Searching from the domain root reaches the people unit, and (sn=Howard) matches only one
		// of the two people, so the feed must hold just that one.
		String reply = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveParam", "ann", "parm0", "1", "parm1", ldapUrl(),
				"parm2", "dc=example,dc=com", "parm3", "(sn=Howard)").body();
		assertTrue(reply.contains("The parameters were saved."), reply);
		String feed = saveAndGet(entry[0], "Howards");
		assertTrue(feed.contains("Moe Howard") && !feed.contains("Larry"), feed);
	}

	@Test
	void dominoFeed() throws Exception {
		String[] entry = create("Domino");
		String reply = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveTypeAndParams", "ann", "parm0", "10", "parm1",
				"localhost", "parm2", "names.nsf", "parm3", "People", "parm4", "ann", "parm5", "pw").body();
		assertTrue(reply.contains("The parameters were saved."), reply);
		// The feed must name the view, database and host given in parm3, parm2 and parm1.
		assertTrue(saveAndGet(entry[0], "Names").contains("People of names.nsf on localhost"));
	}

	@Test
	void sapFeedWithAnImportParameter() throws Exception {
		String[] entry = create("SAP");
		// sName6 and parm6 pair an import parameter's name and value; the feed must echo the user,
		// the client and that parameter.
		String reply = hub.post("/client/plugin/ajax" + entry[0] + "/method/saveTypeAndParams", "ann", "parm0", "10", "parm1",
				"localhost", "parm2", "100", "parm3", "ann", "parm4", "pw", "parm5", "STFC_CONNECTION", "sName6", "REQUTEXT",
				"parm6", "Hello").body();
		assertTrue(reply.contains("The parameters were saved."), reply);
		String feed = saveAndGet(entry[0], "Echo");
		assertTrue(feed.contains("STFC_CONNECTION called by ann in client 100") && feed.contains("REQUTEXT=Hello"), feed);
	}
}
