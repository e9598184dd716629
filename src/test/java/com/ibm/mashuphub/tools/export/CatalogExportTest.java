/*
 * Both tests share one static temp folder, whose config is loaded once before them. openCatalog
 * switches the current database to a named catalog, creating and filling it on first use. The
 * first test builds a full entry in hubA, exports it to XML, switches to hubB and imports it there
 * as another user, then checks each part of the copy. The second test builds a two-level mashup
 * graph in hubA and checks what MashupDependants finds from the top mashup.
 */
package com.ibm.mashuphub.tools.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.tools.imports.ImportHelper;

/**
 * Export of a catalog entry and its import into a second catalog (each a Derby database in a temp
 * folder), and the sources of a mashup.
 */
class CatalogExportTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void config() throws Exception {
		HubServer.loadConfig(dir);
	}

	/** Opens the catalog of the name, created with the XML plug-in the first time. @return that plug-in's id */
	static String openCatalog(String name) throws Exception {
		// The setup runs only when openDatabase returns true. Otherwise the catalog is reused as
		// an earlier test left it, since the folder is shared by both tests.
		if (HubServer.openDatabase(dir, name)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("admin_username", "admin");
			Map<String, String> errors = new HashMap<String, String>();
			DataInitHelper.createTables(params, errors);
			DataInitHelper.fillTables(params, errors);
			// createTables and fillTables report problems into the errors map, so an empty map
			// means success; the map doubles as the failure message.
			assertTrue(errors.isEmpty(), errors.toString());
			Map<String, String> plugin = new HashMap<String, String>();
			plugin.put(PluginsTable.NAME_COLUMN, "XML");
			plugin.put(PluginsTable.DIR_COLUMN, "com.ibm.mashuphub.plugin.xml");
			new PluginsTable().insertPlugin(plugin);
		}
		// The id is looked up by name on every call, so it is always the id in the catalog that
		// was just opened.
		return new PluginsTable().getPluginByName("XML").get(PluginsTable.PLUGINID_COLUMN);
	}

	@AfterAll
	static void close() {
		// Runs once after all tests, closing the connection to whichever catalog was opened last.
		DBHelper.close();
	}

	@Test
	void exportedEntryImportsIntoSecondCatalog() throws Exception {
		String pid = openCatalog("hubA");
		String id = new ObjectTable().addObject("Parks", "national parks", "1.0", "alice", null, null, null, true, "feed", pid);
		new TagsTable().updateTagsForObject(id, "alice", "parks");
		new ParametersTable().setParameter(id, "state", "string", "CA", "alice", "a state", "Y", 1, "N", "State");
		new PlugindataTable().setAttribute(id, pid, "alice", "uploadOption", "upload");
		Resource file = new Resource();
		file.setObjectid(id);
		file.setFilename("parks.xml");
		file.setMimetype("text/xml");
		file.uploadResource("<parks/>".getBytes("UTF-8"));
		new AclsTable().addObjectUserAcl("alice", id, true, true);
		new AclsTable().addPublicAcl(id);
		// The export runs while hubA is the current catalog; the XML string is the only thing
		// carried over to hubB.
		String xml = new ExportHelper().exportCatalogEntry(id);

		// This switches the current database, so the import and every read below go to hubB, and
		// pid is now hubB's id of the XML plug-in.
		pid = openCatalog("hubB");
		Map<?, ?> result = new ImportHelper().importCatalogEntry(xml, "bob");
		// The test expects the key "1" in the result map, and prints the whole map when it is
		// missing.
		assertTrue(result.containsKey("1"), String.valueOf(result));
		Map<String, String> entry = new ObjectTable().getObjectByTitle("Parks");
		String newId = entry.get("objectid");
		// The copy is owned by the importing user, bob, not by alice, who made the original.
		assertEquals("bob", entry.get("creatorid"));
		assertEquals("CA", new ParametersTable().getAllParameters(newId).get(0).get("defaultvalue"));
		assertEquals("parks", new TagsTable().getTagNamesForObject(newId, false).get(0).get("tagname"));
		assertEquals("upload", new PlugindataTable().getAttribute(newId, pid, "uploadOption"));
		assertArrayEquals("<parks/>".getBytes("UTF-8"),
				(byte[]) new ResourcesTable().getResourceById(newId, "parks.xml").get(ResourcesTable.CONTENT_COLUMN));
	}

	@Test
	void dependantsOfMashupAreItsSourcesAndTheirs() throws Exception {
		// hubA may already hold the first test's entry, so this test uses titles of its own and
		// looks entries up only by the ids returned here.
		String pid = openCatalog("hubA");
		ObjectTable objects = new ObjectTable();
		String feedA = objects.addObject("A", "", "1.0", "alice", null, null, null, true, "feed", pid);
		String feedB = objects.addObject("B", "", "1.0", "alice", null, null, null, true, "feed", pid);
		String inner = objects.addObject("Inner", "", "1.0", "alice", null, null, null, true, "mashup", pid);
		String outer = objects.addObject("Outer", "", "1.0", "alice", null, null, null, true, "mashup", pid);
		FeedDependenciesTable deps = new FeedDependenciesTable();
		// Graph: Outer reads A and Inner, and Inner reads B and A, so feed A is reached by two
		// paths.
		deps.addDependency(outer, feedA, "A", "alice");
		deps.addDependency(outer, inner, "Inner", "alice");
		deps.addDependency(inner, feedB, "B", "alice");
		deps.addDependency(inner, feedA, "A", "alice");

		MashupDependants dependants = new MashupDependants(outer);
		// The walk starts at outer itself, the same id the object was built with.
		dependants.recMashupEntryDependsOn(outer);
		// A appears once despite its two paths, since the result is a set. The stack holds only
		// the nested mashup Inner, not Outer, where the walk began.
		assertEquals(new HashSet<String>(Arrays.asList(feedA, feedB)), dependants.getAtomicFeeds());
		assertEquals(Arrays.asList(inner), dependants.getMashupStack());
	}
}
