/*
 * Prepares a hub folder with a config, a saved hub database password and one feed row, then runs
 * FeedControlUtil in a child JVM whose working folder is the hub. The first run uses "config" with
 * a host and ports; the second uses "remove". After each run, the test reads the config file again
 * through load and the stored URL through feedUrl. Each database access is followed by
 * DBHelper.close, so this JVM keeps no connection open while a child runs.
 */
package com.ibm.mashuphub.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.security.PBEHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * fcmConfig, run in the hub folder (its own JVM, as the script does): config points the hub at the
 * feed control module, remove points it back.
 */
class FeedControlUtilTest {

	@TempDir
	Path hub;

	@Test
	void configThenRemove() throws Exception {
		Path ini = Files.createDirectories(hub.resolve("META-INF/config")).resolve("server.config.ini");
		Files.write(ini, new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("app.path=\n", "app.path=" + hub + "/\n").replace("hubdb.name=hubdb", "hubdb.name=" + hub.resolve("hubdb"))
				.replace("base.url=http://localhost:8080/mashuphub", "base.url=https://localhost:8443/mashuphub/client").getBytes("UTF-8"));
		ConfigFileHelper.loadConfigFile(new FileInputStream(ini.toFile()));
		PBEHelper.reinit();
		// The password is set and saved to the file before any child runs, because the child JVM
		// has only the file to read it from.
		ConfigFileHelper.setHubDbPassword("hubpw");
		ConfigFileHelper.saveConfigFile(ini.toString());
		DBHelper.closeCurrentConnection();
		DataSrcFactory.reset();
		DataInitHelper.createTables(new HashMap<String, String>(), new HashMap<String, String>());
		DBHelper.execute(new PlainSQL("INSERT INTO objects (title, pluginid, url) VALUES ('feed', 1, 'https://localhost:8443/mashuphub/client/plugin/generate/entryid/1')"));
		// Closed here so the child process is not met by a connection held open by this JVM.
		DBHelper.close();

		// Arguments are the action, the host, three ports and "none". The checks below cover the
		// host and 8553, which replaces 8443 as the SSL port, both in base.url and in the feed
		// URL.
		fcmConfig("config", "fcm.example", "8090", "8553", "9999", "none");
		Properties p = load(ini);
		assertEquals("https://fcm.example:8553/mashuphub/client", p.getProperty("base.url"));
		assertEquals("8553", p.getProperty("app.server.ssl.port"));
		assertEquals("fcm.example", p.getProperty("fcm.host"));
		assertEquals("https://fcm.example:8553/mashuphub/client/plugin/generate/entryid/1", feedUrl());

		// remove must bring back localhost and 8443 in the config and in the feed row, and leave
		// fcm.host empty rather than absent.
		fcmConfig("remove");
		p = load(ini);
		assertEquals("https://localhost:8443/mashuphub/client", p.getProperty("base.url"));
		assertEquals("8443", p.getProperty("app.server.ssl.port"));
		assertEquals("", p.getProperty("fcm.host"));
		assertEquals("https://localhost:8443/mashuphub/client/plugin/generate/entryid/1", feedUrl());
		// the settings load again after remove emptied the fcm ports
		ConfigFileHelper.loadConfigFile(new FileInputStream(ini.toFile()));
		assertEquals("8443", String.valueOf(ConfigFileHelper.getSslPort()));
	}

	private void fcmConfig(String... args) throws Exception {
		// Layout of the command: the java binary of this JVM, -cp, this JVM's class path, the main
		// class, and then the given arguments copied from index 4 on.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = FeedControlUtil.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// The child runs in the hub folder and shares this process's console. waitFor blocks until
		// it ends, and any exit code other than 0 fails the test.
		assertEquals(0, new ProcessBuilder(cmd).directory(hub.toFile()).inheritIO().start().waitFor());
	}

	private static Properties load(Path ini) throws Exception {
		Properties p = new Properties();
		p.load(new FileInputStream(ini.toFile()));
		return p;
	}

	private static String feedUrl() {
		// Reads the url of the first row; the objects table holds only the one row inserted in
		// configThenRemove.
		String url = DBHelper.executeQuery(new PlainSQL("SELECT url FROM objects")).get(0).get("url");
		// Closed again so the next fcmConfig run does not meet an open connection.
		DBHelper.close();
		return url;
	}
}
