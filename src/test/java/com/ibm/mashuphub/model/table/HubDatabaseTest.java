/*
 * Opens a Derby hub database in a static temp folder, then creates and fills its tables with an
 * admin user. It then drives the table classes against it: an object with tags, parameters and
 * ACLs, a paged query, feed dependencies, per-object connections and transactions. Every test
 * shares this one database, so each adds its own objects and checks only those, and the database
 * is closed after the last test.
 */
package com.ibm.mashuphub.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.helper.DataInitHelper;

/**
 * The hub database on Derby embedded in a temp folder, created and used as the hub does.
 */
class HubDatabaseTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void createDatabase() throws Exception {
		HubServer.loadConfig(dir);
		// openDatabase must report that the database opened, or nothing below can run.
		assertTrue(HubServer.openDatabase(dir, "hubdb"));

		Map<String, String> params = new HashMap<String, String>();
		params.put("admin_username", "admin");
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(params, errors);
		// fillTables runs after createTables with the same params, and the admin_username given
		// there is read back by getAdmins below.
		DataInitHelper.fillTables(params, errors);
		assertTrue(errors.isEmpty(), errors.toString());
		// Once filled, the hub no longer asks for bootstrap and counts as initialized.
		assertFalse(DBHelper.checkBootstrap());
		assertTrue(DBHelper.isInitialized());
	}

	@AfterAll
	static void closeDatabase() {
		DBHelper.close();
	}

	@Test
	void objectWithTagsParametersAndAcls() throws Exception {
		String id = new ObjectTable().addObject("Weather", "the weather", "1.0", "alice", null, null, null, true, "feed", "1");
		// "rain, sun rain" names rain twice; the object ends up with two tags, rain first.
		new TagsTable().updateTagsForObject(id, "alice", "rain, sun rain");
		new ParametersTable().setParameter(id, "city", "string", "Paris", "alice", "a city", "Y", 1, "N", "City");
		// Setting the same parameter name again replaces it, so one row remains with the default
		// Rome.
		new ParametersTable().setParameter(id, "city", "string", "Rome", "alice", "a city", "Y", 1, "N", "City");
		new AclsTable().addObjectUserAcl("alice", id, true, true);
		new AclsTable().addPublicAcl(id);

		assertEquals("Weather", new ObjectTable().getObjectById(id).get("title"));
		List<Map<String, String>> tags = new TagsTable().getTagNamesForObject(id, false);
		assertEquals(2, tags.size());
		assertEquals("rain", tags.get(0).get("tagname"));
		List<Map<String, String>> params = new ParametersTable().getAllParameters(id);
		assertEquals(1, params.size());
		assertEquals("Rome", params.get(0).get("defaultvalue"));
		// The user ACL and public ACL calls above leave three ACL rows for the object.
		assertEquals(3, new AclsTable().getObjectRows(id).size());
		// While the object is public, an anonymous reader gets 1; after addPrivateAcl the same
		// check gives 0.
		assertEquals(1, new AclsTable().canReadObject(null, "ANONYMOUS", id));
		new AclsTable().addPrivateAcl(id);
		assertEquals(0, new AclsTable().canReadObject(null, "ANONYMOUS", id));
		assertEquals("admin", new UserTable().getAdmins().get(0).get("username"));
	}

	@Test
	void pagedQueryCountsAllRows() throws Exception {
		ObjectTable objects = new ObjectTable();
		for (int i = 0; i < 5; i++)
			objects.addObject("paged" + i, "", "1.0", "bob", null, null, null, true, "feed", "1");
		PagedResultSet page = objects.getAllObjects(new String[] { "title" },
				new StringParamSQL("creatorid = ? ORDER BY title", "bob"), 1, 2);
		assertEquals(5, page.getTotal());
		assertEquals(2, page.getRows().size());
		assertEquals("paged1", page.getRows().get(0).get("title"));
	}

	@Test
	void indirectDependencyStaysWhileStillReached() throws Exception {
		ObjectTable objects = new ObjectTable();
		String x = objects.addObject("X", "", "1.0", "alice", null, null, null, true, "feed", "1");
		String a = objects.addObject("A", "", "1.0", "alice", null, null, null, true, "feed", "1");
		String c = objects.addObject("C", "", "1.0", "alice", null, null, null, true, "feed", "1");
		String p = objects.addObject("P", "", "1.0", "alice", null, null, null, true, "feed", "1");
		FeedDependenciesTable deps = new FeedDependenciesTable();
		deps.addDependency(c, p, "P", "alice");
		deps.addDependency(a, p, "P", "alice");
		deps.addDependency(a, c, "C", "alice");
		deps.addDependency(x, a, "A", "alice");
		// Removing A's direct link to C drops C from X's providers, but P stays because A still
		// depends on P directly.
		deps.deleteDependency(a, c);

		List<String> providers = new ArrayList<String>();
		for (Map<String, String> row : deps.getProviders(x))
			providers.add(row.get("objectid1"));
		assertTrue(providers.contains(p), providers.toString()); // X still reaches P through A
		assertFalse(providers.contains(c), providers.toString());
	}

	@Test
	void sameConnectionNameOnTwoObjects() throws Exception {
		ObjectTable objects = new ObjectTable();
		String a = objects.addObject("A", "", "1.0", "alice", null, null, null, true, "feed", "1");
		String b = objects.addObject("B", "", "1.0", "carol", null, null, null, true, "feed", "1");
		Map<String, String> conn = new HashMap<String, String>();
		conn.put("cname", "service");
		conn.put("username", "alice");
		conn.put("password", "alice's");
		// Both objects get a connection named "service", each with its own user name and password.
		new ConnectionHelper(false, a, "alice").createConnection(conn, null);
		conn.put("username", "carol");
		conn.put("password", "carol's");
		new ConnectionHelper(false, b, "carol").createConnection(conn, null);

		Map<String, String> read = new ConnectionHelper(false, b, "carol").getConnectionByName("service");
		// Reading by name through B's helper must give B's password, not the one stored for A.
		assertEquals("carol's", ConnectionHelper.getPassword(read));
	}

	@Test
	void transactionRollsBackAndCommits() throws Exception {
		SystemdataTable data = new SystemdataTable();
		DBHelper.beginTransaction();
		data.set("test.key", "undone");
		// The rollback undoes the set, so the key reads as null; endTransaction below commits, so
		// the second value stays.
		DBHelper.rollbackTransaction();
		assertNull(data.get("test.key"));

		DBHelper.beginTransaction();
		data.set("test.key", "kept");
		DBHelper.endTransaction();
		assertEquals("kept", data.get("test.key"));
	}
}
