/*
 * Loads the configuration from the shipped template, then checks that a hub database password set
 * in memory is written encrypted to an ini file and is read back as plain text when that file is
 * loaded again. The helper's state is static, so the password is reset at the end.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.mashuphub.data.DatabasesInfo;

class ConfigFileHelperTest {

	/** The shipped template loads; a saved password is stored encrypted and read back. */
	@Test
	void templateLoadsAndPasswordSurvivesSave(@TempDir Path dir) throws Exception {
		try (InputStream in = new FileInputStream("src/main/webapp/META-INF/config/server.config.template")) {
			ConfigFileHelper.loadConfigFile(in);
		}
		assertEquals("DERBY_EMBEDDED", ConfigFileHelper.getHubDbType());
		assertEquals("org.apache.derby.jdbc.EmbeddedDriver", DatabasesInfo.getDatabaseProperty("derby_embedded", "classname"));

		// The key file is then expected in the META-INF folder under this application path.
		ConfigFileHelper.setApplicationPath(dir.toString());
		ConfigFileHelper.setHubDbPassword("s3cret pw");
		Path ini = dir.resolve("server.config.ini");
		ConfigFileHelper.saveConfig(ini.toString());
		// The saved file must not hold the password's text, only its encrypted form.
		assertFalse(Files.readString(ini).contains("s3cret"));
		assertTrue(Files.exists(dir.resolve("META-INF/key.jck")));

		// Clearing the password first means the value checked below can only come from the saved
		// file.
		ConfigFileHelper.setHubDbPassword(null);
		try (InputStream in = new FileInputStream(ini.toFile())) {
			ConfigFileHelper.loadConfigFile(in);
		}
		assertEquals("s3cret pw", ConfigFileHelper.getHubDbPassword());
		// Resets the static password so that later tests in the same JVM do not see it.
		ConfigFileHelper.setHubDbPassword("");
	}
}
