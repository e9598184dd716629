/*
 * Builds a hub config in a temp folder from the shipped template, loads it, then checks that
 * ChangeDatabasePassword.changeDatabasePassword saves the new database password in the file in a
 * form other than its plain text, and that the loaded settings give the plain text back.
 */
package com.ibm.mashuphub.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.security.PBEHelper;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeDatabasePasswordTest {

	@TempDir
	Path hub;

	@Test
	void storesTheNewPasswordEncryptedInTheConfigFile() throws Exception {
		Path ini = Files.createDirectories(hub.resolve("META-INF/config")).resolve("server.config.ini");
		// The template is rewritten so that app.path and the hub database both point into the temp
		// folder, which keeps the test off any real hub.
		String text = new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("app.path=\n", "app.path=" + hub + "/\n").replace("hubdb.name=hubdb", "hubdb.name=" + hub.resolve("hubdb"));
		Files.write(ini, text.getBytes("UTF-8"));
		ConfigFileHelper.loadConfigFile(new FileInputStream(ini.toFile()));
		// These two run after the config is loaded, so both are reset once this test's settings
		// are in place.
		PBEHelper.reinit();
		DataSrcFactory.reset();

		ChangeDatabasePassword.changeDatabasePassword("n3w-secret");

		Properties saved = new Properties();
		saved.load(new FileInputStream(ini.toFile()));
		String stored = saved.getProperty("hubdb.password");
		// The saved value must not be empty and must not contain the plain password; the value
		// itself is the failure message.
		assertFalse(stored.isEmpty() || stored.contains("n3w-secret"), stored);
		// Reloading the file and reading the password back through ConfigFileHelper shows that the
		// stored form turns back into "n3w-secret".
		ConfigFileHelper.loadConfigFile(new FileInputStream(ini.toFile()));
		assertEquals("n3w-secret", ConfigFileHelper.getHubDbPassword());
	}
}
