/*
 * Runs the admin's migrate-database action on a freshly installed hub. It checks the reply, the
 * rewritten server.config.ini and that an entry made before the move is still served from the new
 * database. It then shows a second migration is refused. The one test installs the hub itself, so
 * these steps run in this order.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;

/**
 * The admin's database migration: the catalog moves to a new Derby database and the settings
 * point at it.
 */
class UIControllerMigrationTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers");

	/**
	 * Posts the name/value pairs as the admin to the update endpoint and parses the JSON reply
	 * into a map.
	 */
	static Map<?, ?> update(String... fields) throws Exception {
		return (Map<?, ?>) HubServer.json(hub.post("/client/hub/update", HubServer.ADMIN, fields));
	}

	@Test
	void catalogMovesToTheNewDatabase() throws Exception {
		hub.install();
		String id = UIControllerActionsTest.entry("Weather");
		String newdb = hub.workDir().resolve("newdb").toString();
		assertTrue(update("name", "adminmigratedb", "db_driver", "DERBY_EMBEDDED", "db_name", newdb).get("result").toString()
				.startsWith("The catalog was migrated"));
		assertTrue(Files.readString(hub.workDir().resolve("META-INF/config/server.config.ini")).contains("hubdb.name=" + newdb));
		// The entry was made before the move, so finding its title here shows the catalog's rows
		// were carried over.
		assertTrue(hub.get("/client/hub/details/entryid/" + id, HubServer.ADMIN).body().contains("\"title\":\"Weather\""));
		// once is enough
		assertEquals("The catalog has already been migrated.", update("name", "adminmigratedb", "db_driver", "DERBY_EMBEDDED",
				"db_name", newdb + "2").get("result"));
	}
}
