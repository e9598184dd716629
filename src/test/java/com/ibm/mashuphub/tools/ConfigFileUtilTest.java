/*
 * Builds a hub folder with a config and a database holding one feed row, then runs
 * ConfigFileUtil.main twice from that folder by changing user.dir. The first call passes a port
 * that is not a number. The second moves the SSL port from 8443 to 9443. The test then checks the
 * saved config and the stored feed URL.
 */
package com.ibm.mashuphub.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DataInitHelper;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * hubconfig: run from a hub folder, it changes one setting of META-INF/config/server.config.ini and,
 * for the host and ports, the feed URLs in the hub database.
 */
class ConfigFileUtilTest {

	@TempDir
	Path hub;

	@Test
	void newSslPortGoesToTheConfigAndTheFeedUrls() throws Exception {
		Path ini = Files.createDirectories(hub.resolve("META-INF/config")).resolve("server.config.ini");
		// base.url starts as the https URL on localhost:8443, the same prefix as the feed row
		// below, so a change of the SSL port has to show up in both.
		Files.write(ini, new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("app.path=\n", "app.path=" + hub + "/\n").replace("hubdb.name=hubdb", "hubdb.name=" + hub.resolve("hubdb"))
				.replace("base.url=http://localhost:8080/mashuphub", "base.url=https://localhost:8443/mashuphub/client").getBytes("UTF-8"));
		ConfigFileHelper.loadConfigFile(new FileInputStream(ini.toFile()));
		// The connection is closed and the factory reset before the tables are created, so they
		// are made after this test's config is loaded.
		DBHelper.closeCurrentConnection();
		DataSrcFactory.reset();
		DataInitHelper.createTables(new HashMap<String, String>(), new HashMap<String, String>());
		DBHelper.execute(new PlainSQL("INSERT INTO objects (title, pluginid, url) VALUES ('feed', 1, 'https://localhost:8443/mashuphub/client/plugin/generate/entryid/1')"));

		String cwd = System.getProperty("user.dir");
		// main works on the folder named by user.dir, so user.dir is pointed at the hub. The
		// finally block restores it even when main throws.
		System.setProperty("user.dir", hub.toString());
		try {
			ConfigFileUtil.main(new String[] {"-httpPort", "x"});
			ConfigFileUtil.main(new String[] {"-sslPort", "9443"});
		} finally {
			System.setProperty("user.dir", cwd);
		}

		Properties saved = new Properties();
		saved.load(new FileInputStream(ini.toFile()));
		assertEquals("8080", saved.getProperty("app.server.http.port"));
		assertEquals("9443", saved.getProperty("app.server.ssl.port"));
		assertEquals("https://localhost:9443/mashuphub/client", saved.getProperty("base.url"));
		assertEquals("https://localhost:9443/mashuphub/client/plugin/generate/entryid/1",
				DBHelper.executeQuery(new PlainSQL("SELECT url FROM objects")).get(0).get("url"));
	}
}
