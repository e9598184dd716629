package com.ibm.mashuphub.plugin.sap.access;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The SAP access tool run from its command line: a function with an import structure, whose
 * structures and table rows come back as XML.
 */
class SAPConnectTest {

	@Test
	void commandLinePrintsImportsExportsAndTables() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			SAPConnect.main(new String[] { "localhost", "ann", "secret", "100", "00", "EN", "STFC_STRUCTURE",
					"IMPORTSTRUCT.RFCCHAR4=ABCD", "IMPORTSTRUCT.RFCINT4=42" });
		} finally {
			System.setOut(stdout);
		}
		String xml = out.toString(StandardCharsets.UTF_8);
		String fields = "<RFCCHAR1></RFCCHAR1><RFCCHAR4>ABCD</RFCCHAR4><RFCINT4>42</RFCINT4>";
		assertTrue(xml.contains("<IMPORTS><IMPORTSTRUCT>" + fields + "</IMPORTSTRUCT></IMPORTS>"), xml);
		assertTrue(xml.contains("<EXPORTS><ECHOSTRUCT>" + fields + "</ECHOSTRUCT>"), xml);
		assertTrue(xml.contains("<TABLES><RFCTABLE><RFCTABLE>" + fields + "</RFCTABLE></RFCTABLE></TABLES>"), xml);
	}
}
