/*
 * Builds a temp hub folder with both config files and the mashup plug-in's annotator data. It then
 * creates a hub database and fills it from hub11.sql, installs the metering store and runs
 * UpgradeHelper.main on the folder. The checks afterwards cover the stored version, the objects
 * columns, db_conns, plugin 15 and two tables the upgrade adds.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line upgrade on a hub database in the 1.1 shape (Derby embedded in a temp hub folder).
 */
class UpgradeHelperTest {

	/**
	 * Not static, so the single test gets its own fresh folder.
	 */
	@TempDir
	Path hub;

	@Test
	void upgradesA11DatabaseTo20() throws Exception {
		Path cfg = Files.createDirectories(hub.resolve("META-INF/config"));
		Files.write(cfg.resolve("server.config.ini"), new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("app.path=\n", "app.path=" + hub + "/\n").replace("hubdb.name=hubdb", "hubdb.name=" + hub.resolve("hubdb")).getBytes("UTF-8"));
		Files.copy(Paths.get("src/main/webapp/META-INF/config/mmms.config.ini"), cfg.resolve("mmms.config.ini"));
		// The annotator files are copied under the same relative path they have in the webapp.
		Path annotators = Files.createDirectories(hub.resolve("server/plugins/com.ibm.mashuphub.plugin.mashup/systemt-data"));
		for (String name : new String[] {"builtin-annotators.aog", "builtin-annotators.properties"})
			Files.copy(Paths.get("src/main/webapp/server/plugins/com.ibm.mashuphub.plugin.mashup/systemt-data", name), annotators.resolve(name));
		ConfigFileHelper.loadConfigFile(new FileInputStream(cfg.resolve("server.config.ini").toFile()));
		DBHelper.closeCurrentConnection();
		DataSrcFactory.reset();
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(new HashMap<String, String>(), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		// hub11.sql is a class-path resource beside this class. Each non-empty line not starting
		// with -- runs as one statement, so a statement cannot span lines.
		BufferedReader sql = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("hub11.sql"), "UTF-8"));
		for (String line; (line = sql.readLine()) != null;)
			if (line.length() > 0 && !line.startsWith("--"))
				DBHelper.execute(new PlainSQL(line));
		Config.init(hub.toString()); // the metering store of the 1.1 hub
		Database.closeConnection();
		Database.init("HubAdmin", "secret", null);

		// This system property is set before main runs.
		System.setProperty("was.or.eclipse.install", "ECLIPSE");
		// The only argument is the hub folder, whose META-INF/config holds both ini files written
		// above.
		UpgradeHelper.main(new String[] {hub.toString()});

		// After the upgrade, the version stored in systemdata matches the product's short version
		// string.
		assertEquals(ProductInfo.getInstance().getShortVersionString(), new SystemdataTable().get("version"));
		Map<String, String> object = DBHelper.executeQuery(new PlainSQL("SELECT * FROM objects")).get(0);
		assertEquals("application/xml", object.get("mimetype"));
		// The upgrade leaves objects without a format column, so a row's map has no such key.
		assertTrue(!object.containsKey("format"), object.toString());
		// db_conns must hold a row linked to object 1 after the upgrade.
		assertEquals("1", DBHelper.executeQuery(new PlainSQL("SELECT objectid FROM db_conns")).get(0).get("objectid"));
		assertEquals("SQL", DBHelper.executeQuery(new PlainSQL("SELECT name FROM plugins WHERE pluginid = 15")).get(0).get("name"));
		assertTrue(DBHelper.checkIfTableExists("feeddependencies") && DBHelper.checkIfTableExists("pluginresources"));
	}
}
