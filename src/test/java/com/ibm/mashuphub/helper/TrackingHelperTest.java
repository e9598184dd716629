/*
 * Sets up a temp hub folder with config files derived from the shipped ones and creates the hub
 * tables and the metering store in one embedded Derby database. It then turns external tracking on
 * for the HubAdmin vendor and adds one object. Tests record hits with trackData and poll getHits
 * until they appear, then check counts, mean time, CSV and XML export, pruning and the auto-clear
 * task. The folder and the object id oid are static and shared by every test.
 */
package com.ibm.mashuphub.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mmms.models.objects.VendorObj;
import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage tracking as the hub runs it: the metering store in the hub database (Derby embedded in a
 * temp hub folder), tracking on for the HubAdmin vendor that Database.init installs.
 */
class TrackingHelperTest {

	@TempDir
	static Path hub;
	static String oid;

	@BeforeAll
	static void hub() throws Exception {
		Path cfg = Files.createDirectories(hub.resolve("META-INF/config"));
		// Replaces the template's empty app.path line with the temp folder plus a slash, and
		// hubdb.name with a path inside it. If the template's lines differ, replace matches
		// nothing and the defaults stay.
		String ini = new String(Files.readAllBytes(Paths.get("src/main/webapp/META-INF/config/server.config.template")), "UTF-8")
				.replace("app.path=\n", "app.path=" + hub + "/\n").replace("hubdb.name=hubdb", "hubdb.name=" + hub.resolve("hubdb"));
		Files.write(cfg.resolve("server.config.ini"), ini.getBytes("UTF-8"));
		Files.copy(Paths.get("src/main/webapp/META-INF/config/mmms.config.ini"), cfg.resolve("mmms.config.ini"));
		ConfigFileHelper.loadConfigFile(new FileInputStream(cfg.resolve("server.config.ini").toFile()));
		DBHelper.closeCurrentConnection();
		DataSrcFactory.reset();
		Map<String, String> errors = new HashMap<String, String>();
		DataInitHelper.createTables(new HashMap<String, String>(), errors);
		assertTrue(errors.isEmpty(), errors.toString());

		// The metering store reads its configuration from this hub folder, where mmms.config.ini
		// was copied above.
		Config.init(hub.toString());
		Database.closeConnection();
		Database.init("HubAdmin", "secret", null);
		// Stops the setup early if the metering store did not install.
		assertTrue(Database.isInstalledSuccessfully());
		VendorObj vendor = new VendorObj();
		vendor.setName("HubAdmin");
		Map<String, String> config = new HashMap<String, String>();
		config.put(TrackingConfigTable.TYPE, TrackingConfigTable.EXTERNAL);
		config.put(TrackingConfigTable.HOST, "http://localhost/mashuphub/");
		config.put(TrackingConfigTable.VNAME, "HubAdmin");
		// The tracking config stores the vendor's key together with its name and the host.
		config.put(TrackingConfigTable.VPK, vendor.getKey());
		new TrackingConfigTable().updateConfig(config);
		// Besides the stored config, the helper's own tracking type is set here.
		TrackingHelper.setTrackingType(TrackingConfigTable.EXTERNAL);

		DBHelper.execute(new PlainSQL("INSERT INTO objects (title, description, pluginid) VALUES ('Weather', 'feed', 1)"));
		// Only one object exists at this point, so the first row holds its id.
		oid = DBHelper.executeQuery(new PlainSQL("SELECT objectid FROM objects")).get(0).get("objectid");
	}

	@Test
	void trackedHitsAreCountedAndExported() throws Exception {
		TrackingHelper.trackData(oid, "127.0.0.1", "alice", "Mon Jan 05 10:00:00 UTC 2026", "12", System.currentTimeMillis(), null, "generate");
		TrackingHelper.trackData(oid, "127.0.0.1", "bob", "Mon Jan 05 10:01:00 UTC 2026", "30", System.currentTimeMillis(), "[{\"acl\":1}]", "update");
		// Hits are polled every 100 ms for up to 50 tries, about 5 seconds, until both are
		// counted.
		for (int i = 0; i < 50 && TrackingHelper.getHits(oid) < 2; i++)
			Thread.sleep(100);
		assertEquals(2, TrackingHelper.getHits(oid));
		// 21.0 is the mean of the two execution times: (12 + 30) / 2.
		assertEquals(21.0, TrackingHelper.getAverageExecTime(oid), 0.001);
		String csv = TrackingHelper.getTrackedData(oid, "csv");
		// CSV fields are quoted and inner quotes doubled, so [{"acl":1}] is exported as
		// "[{""acl"":1}]".
		assertTrue(csv.contains("\"alice\"") && csv.contains("\"update\"") && csv.contains("\"[{\"\"acl\"\":1}]\""), csv);
		String feed = TrackingHelper.getTrackedData(oid, "xml");
		// The XML export gives entries urn:uuid ids, and the second hit, recorded for bob, has id
		// 2.
		assertTrue(feed.contains("<id>urn:uuid:2</id>") && feed.contains(">bob</username>"), feed);

		assertFalse(TrackingHelper.validateDateString("13-01-2026"));
		// A cut-off later than every record prunes them all, leaving zero hits.
		assertTrue(TrackingHelper.prune("01-01-2100"));
		assertEquals(0, TrackingHelper.getHits(oid));
	}

	@Test
	void markupInTitlesAndTrackedTextIsExported() throws Exception {
		// The title holds & and < so that the XML export has markup to escape.
		DBHelper.execute(new PlainSQL("INSERT INTO objects (title, description, pluginid) VALUES ('Parts & <tools>', 'feed', 1)"));
		// Sorting by objectid descending puts the object just added in row 0.
		String id = DBHelper.executeQuery(new PlainSQL("SELECT objectid FROM objects WHERE description = 'feed' ORDER BY objectid DESC")).get(0).get("objectid");
		TrackingHelper.trackData(id, "127.0.0.1", "dave", "Mon Jan 05 10:02:00 UTC 2026", "7", System.currentTimeMillis(), "a < b & c", "update");
		for (int i = 0; i < 50 && TrackingHelper.getHits(id) < 1; i++)
			Thread.sleep(100);
		assertEquals(1, TrackingHelper.getHits(id));
		String feed = TrackingHelper.getTrackedData(id, "xml");
		// The tracked text must appear with < and & written as entities.
		assertTrue(feed.contains("a &lt; b &amp; c"), feed);
	}

	@Test
	void autoClearDropsDataOlderThanTheDaysKept() throws Exception {
		// One day in milliseconds: 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		// The hit's timestamp is three days back, older than the two-day limit set below.
		TrackingHelper.trackData(oid, "127.0.0.1", "carol", "then", "5", System.currentTimeMillis() - 3 * day, null, "generate");
		for (int i = 0; i < 50 && TrackingHelper.getHits(oid) < 1; i++)
			Thread.sleep(100);
		TrackingHelper.startAutoClear();
		try {
			TrackingHelper.setAutoClear(2);
			// Two days are stored as milliseconds: 2 × 86,400,000 = 172,800,000.
			assertEquals(String.valueOf(2 * day), TrackingHelper.getAutoClearValue());
			// The running auto-clear task should remove the old hit, which is polled for as above.
			for (int i = 0; i < 50 && TrackingHelper.getHits(oid) > 0; i++)
				Thread.sleep(100);
			assertEquals(0, TrackingHelper.getHits(oid));
		} finally {
			TrackingHelper.stopAutoClear();
			// -1 turns auto-clear off, after which getAutoClearValue returns null.
			TrackingHelper.setAutoClear(-1);
		}
		assertNull(TrackingHelper.getAutoClearValue());
	}
}
