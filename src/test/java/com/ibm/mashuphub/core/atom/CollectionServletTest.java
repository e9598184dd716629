package com.ibm.mashuphub.core.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;

/**
 * The catalog search at /client/atom/: entries made in the hub database come back as Atom entries.
 */
class CollectionServletTest {
	@RegisterExtension
	static HubServer hub = new HubServer(HubServer.ADMIN + ":" + HubServer.PASSWORD + ":AdminUsers");

	@Test
	void catalogSearchReturnsEntriesOfTheDatabase() throws Exception {
		assertEquals(200, hub.install().statusCode());
		String weather = new ObjectTable().addObject("Weather", "rain and sun", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(weather);
		new AclsTable().addObjectUserAcl(HubServer.ADMIN, weather, true, true);
		new AclsTable().addPublicAcl(weather);
		String traffic = new ObjectTable().addObject("Traffic", "jams", "1.0", HubServer.ADMIN, null, null, null, true, "feed", "1");
		new ObjectdataTable().insertNewData(traffic);

		HttpResponse<String> found = hub.get("/client/atom/all?searchTerm=weather", HubServer.ADMIN);
		assertEquals(200, found.statusCode(), found.body());
		assertTrue(found.body().contains("Entry Weather"), found.body());
		assertTrue(found.body().contains("<catalog:permission>public</catalog:permission>"), found.body());
		assertFalse(found.body().contains("Traffic"), found.body());
		DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
		xml.setNamespaceAware(true);
		assertEquals(1, xml.newDocumentBuilder().parse(new ByteArrayInputStream(found.body().getBytes("UTF-8")))
				.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength());

		HttpResponse<String> entry = hub.get("/client/atom/all/" + weather, HubServer.ADMIN);
		assertTrue(entry.body().contains("urn:id:" + weather), entry.body());
		assertEquals(404, hub.get("/client/atom/nosuchcollection", HubServer.ADMIN).statusCode());
	}
}
