package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Map;

import org.apache.derby.drda.NetworkServerControl;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;

/**
 * First-run setup through client/setup/install.html's URLs. The database test runs first: once the
 * hub is set up, it refuses "testdb".
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class InstallerControllerTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers");

	@Test
	void firstRunSetup() throws Exception {
		Path config = hub.workDir().resolve("META-INF/config/server.config.ini");
		assertTrue(HubServer.location(hub.get("/public/", null)).endsWith("/client/setup/install.html"));

		// a database the hub cannot reach is reported, and nothing is written
		Map<?, ?> wrong = (Map<?, ?>) HubServer.json(hub.post("/client/installer/install", null, "db_driver", "DB2",
				"db_host", "localhost", "db_port", "50000", "db_name", "HUBDB", "admin_username", "admin"));
		assertEquals(12L, wrong.get("code"));
		assertTrue(wrong.get("result").toString().contains("jdbc:db2://localhost:50000/HUBDB"), wrong.toString());
		assertFalse(Files.exists(config));

		Map<?, ?> done = (Map<?, ?>) HubServer.json(hub.install());
		assertEquals(-3L, done.get("code"), done.toString());
		assertTrue(Files.exists(config));
		// the hub runs on without a restart: landing leads to the layout, the admin logs in
		assertTrue(HubServer.location(hub.get("/public/", null)).endsWith("/client/layout/layout.html"));
		Map<?, ?> user = (Map<?, ?>) HubServer.json(hub.get("/client/hub/currentuser", "admin"));
		assertEquals("admin", user.get("username"));
		assertEquals("true", user.get("isAdmin"));
		// a second setup is refused
		assertEquals(12L, ((Map<?, ?>) HubServer.json(hub.install())).get("code"));
	}

	/** "Test the database" with Derby network, against a Derby network server on a free port. */
	@Test
	void derbyNetworkDatabaseTest() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
		server.start(null);
		try {
			for (int i = 0; i < 100; i++) {
				try {
					server.ping();
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			DriverManager.getConnection("jdbc:derby://localhost:" + port + "/nethubdb;create=true", "hub", "pw").close();
			Map<?, ?> tested = (Map<?, ?>) HubServer.json(hub.post("/client/installer/testdb", null, "db_driver", "DERBY",
					"db_host", "localhost", "db_port", String.valueOf(port), "db_name", "nethubdb", "db_username", "hub",
					"db_password", "pw"));
			assertEquals(-3L, tested.get("code"), tested.toString());
		} finally {
			server.shutdown();
		}
	}
}
