package com.ibm.mashuphub.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONObject;

class TMX2JSONTest {

	private static final String TMX = "/com/ibm/mashuphub/tmx/en_US.tmx";

	@Test
	void shippedTmxGivesKeyToTextAndFallsBackToItsOnlyLanguage() throws Exception {
		JSONObject us = TMX2JSON.convertTMXResource2JSON(TMX, Locale.US);
		assertEquals("Log in", us.get("login"));
		// the reply is JSON text the client parses back
		assertEquals("Log out", JSONObject.parse(us.toString()).get("logout"));
		// a language the file lacks gets the variant it has
		assertEquals(us, TMX2JSON.convertTMXResource2JSON(TMX, Locale.GERMANY));
	}
}
