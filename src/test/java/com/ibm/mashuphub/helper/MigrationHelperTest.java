/*
 * Builds an old and a new embedded Derby hub database in a temp folder, fills the old one, copies
 * it into the new one and checks the copied rows, ids and identity counter. useDatabase repoints
 * the static configuration and default data source at a named database and creates its tables. For
 * that reason the DataSrc for the old database is built by hand before switching to the new one. A
 * second test checks that MigrationHelper20 refuses a database that holds a plug-in id of its own.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mmms.data.Migration;
import com.ibm.mmms.models.objects.VendorObj;
import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Moving the hub to another database (the admin page's migration): the tables of the new database
 * are made by DataInitHelper (and the metering store's by Database.init), then MigrationHelper
 * and the metering store's Migration copy the old one into them.
 */
class MigrationHelperTest {

	/**
	 * The field is not static, so each test gets a fresh folder with no old or new database in it.
	 */
	@TempDir
	Path dir;

	private void useDatabase(String name) throws Exception {
		// Points hubdb.name at a path under the temp folder, so the embedded database is made
		// there under the given name.
		String ini = new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("hubdb.name=hubdb", "hubdb.name=" + dir.resolve(name));
		ConfigFileHelper.loadConfigFile(new ByteArrayInputStream(ini.getBytes("UTF-8")));
		// Drops the current connection and the cached data source, so the next calls open the
		// database just named rather than the previous one.
		DBHelper.closeCurrentConnection();
		DataSrcFactory.reset();
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(new HashMap<String, String>(), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		// the metering store, installed as on a new hub
		Config.loadConfigFile(new FileInputStream("src/main/webapp/META-INF/config/mmms.config.ini"));
		Database.closeConnection();
		Database.init("HubAdmin", "secret", null);
	}

	/**
	 * Returns the key VendorObj gives for the HubAdmin name; the test compares it before and after
	 * the copy.
	 */
	private static String vendorKey() {
		VendorObj vendor = new VendorObj();
		vendor.setName("HubAdmin");
		return vendor.getKey();
	}

	@Test
	void copiesTheHubAndKeepsObjectIds() throws Exception {
		useDatabase("old");
		for (String title : new String[] {"a", "b", "c"})
			DBHelper.execute(new PlainSQL("INSERT INTO objects (title, pluginid) VALUES ('" + title + "', 1)"));
		// Deleting the second row leaves ids 1 and 3 with a gap at 2. The copy must keep those ids
		// rather than renumber them.
		DBHelper.execute(new PlainSQL("DELETE FROM objects WHERE title = 'b'"));
		// Attaches a value to object 3, which the LEFT JOIN below must still find under the same
		// id.
		DBHelper.execute(new PlainSQL("INSERT INTO plugindata (objectid, pluginid, name, value) VALUES (3, 1, 'url', 'http://localhost/c')"));
		String key = vendorKey();
		// Built from explicit settings because useDatabase is about to repoint the default data
		// source at the new database.
		DataSrc oldds = DataSrcFactory.getDataSource("hubdb", "DERBY_EMBEDDED", "", "", dir.resolve("old").toString(), "HUBADMIN", "", "HUBADMIN", null);

		useDatabase("new");
		DataSrc newds = DataSrcFactory.getDataSource();
		// The hub tables are copied first, then the metering store's tables.
		new MigrationHelper(oldds, newds).migrateDatabase();
		new Migration(oldds, newds).migrateTables();
		assertEquals(key, vendorKey());

		Connection conn = DataSrcFactory.getDataSource().getConnection();
		Statement s = conn.createStatement();
		ResultSet rs = s.executeQuery("SELECT o.objectid, o.title, p.value FROM objects o LEFT JOIN plugindata p ON p.objectid = o.objectid ORDER BY o.objectid");
		StringBuffer rows = new StringBuffer();
		while (rs.next())
			rows.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getString(3)).append(";");
		// Expected rows: id 1 "a" with no plugin value, and id 3 "c" with its url. There is no row
		// for the deleted id 2.
		assertEquals("1anull;3chttp://localhost/c;", rows.toString());
		s.executeUpdate("INSERT INTO objects (title, pluginid) VALUES ('d', 1)");
		rs = s.executeQuery("SELECT objectid FROM objects WHERE title = 'd'");
		rs.next();
		// After the copy the identity counter continues past the highest copied id, 3, so the next
		// insert gets 4.
		assertEquals(4, rs.getInt(1));
		conn.close();
	}

	/** The upgrade from a 1.1 hub by copy refuses a database with a plug-in of its own (ids from 4097 on). */
	@Test
	void customPluginStopsTheCopy() throws Exception {
		useDatabase("old");
		DBHelper.execute(new PlainSQL("INSERT INTO plugins (pluginid, name) VALUES (4097, 'own')"));
		DataSrc oldds = DataSrcFactory.getDataSource("hubdb", "DERBY_EMBEDDED", "", "", dir.resolve("old").toString(), "HUBADMIN", "", "HUBADMIN", null);
		useDatabase("new");
		MigrationHelper20 copy = new MigrationHelper20(oldds, DataSrcFactory.getDataSource());
		// assertThrows returns the exception, and its message must mention the custom plugin.
		assertTrue(assertThrows(IllegalStateException.class, copy::migrateDatabase).getMessage().contains("custom plugin"));
	}
}
