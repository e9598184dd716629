/*
 * Drives the admin's tracking settings through the update and editor endpoints in one ordered
 * test. It installs the hub, rebuilds the tables with data cleared and makes an entry. It then
 * turns tracking on for the hub and for that entry. Last, it reads the tracking rows, the
 * tracked-data count, the generated report, and the clear and auto-maintenance settings. Each step
 * relies on the state the earlier ones left.
 */
package com.ibm.mashuphub.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;

/**
 * Usage tracking from the admin page: the tables made anew (with the metering store), tracking
 * turned on for the hub and an entry, the tracked-data report and the clearing of old data.
 */
class UIControllerTrackingTest {

	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers");

	static Map<?, ?> update(String... fields) throws Exception {
		return (Map<?, ?>) HubServer.json(hub.post("/client/hub/update", HubServer.ADMIN, fields));
	}

	static Map<?, ?> editor(String... fields) throws Exception {
		return (Map<?, ?>) HubServer.json(hub.post("/client/hub/editor", HubServer.ADMIN, fields));
	}

	@Test
	void trackingOfAnEntry() throws Exception {
		hub.install();
		// The tables are rebuilt before the entry is made, which is why the tracked-data total
		// checked below is 1.
		assertEquals(-3L, update("name", "admintables", "clearData", "on", "admin_username", HubServer.ADMIN).get("code"));
		String id = UIControllerActionsTest.entry("Weather");

		assertEquals(-3L, update("name", "admintrackingglobal", "status", "on").get("code"));
		// Per-entry switches are posted as fields named by prefix plus entry id: track<id> and
		// perm<id>.
		assertEquals(-3L, update("name", "admintrackingobject", "track" + id, "on", "perm" + id, "on").get("code"));
		Map<?, ?> row = (Map<?, ?>) ((List<?>) editor("name", "admintracking").get("rows")).get(0);
		assertEquals(true, row.get("isTrackable"));
		assertEquals(true, row.get("isPerm"));
		assertEquals(1L, editor("name", "admintrackeddata").get("total"));

		HttpResponse<String> report = hub.get("/client/tracking/generate/entryid/" + id, HubServer.ADMIN);
		// The report is only checked to start with '<', that is, to be markup.
		assertTrue(report.body().startsWith("<"), report.body());

		// a bad date clears nothing
		assertEquals("CDHUB0604E The date is not valid; use the form MM-dd-yyyy.", update("name", "trackingcleardata", "trackingDate", "13-45-2020").get("result"));
		assertEquals("The tracking data was cleared.", update("name", "trackingcleardata", "trackingDate", "12-01-2020").get("result"));
		// A persistDate of 30 comes back as autoClearDate 30. Then resetValue -1 turns
		// isAutoClearing off.
		assertEquals(-3L, update("name", "trackingautomaintenance", "persistDate", "30").get("code"));
		assertEquals(30L, editor("name", "admintrackeddataconfig").get("autoClearDate"));
		assertEquals(-3L, update("name", "trackingautomaintenance", "resetValue", "-1").get("code"));
		assertEquals(false, editor("name", "admintrackeddataconfig").get("isAutoClearing"));
	}
}
