/*
 * Runs the active content processor chosen for the Atom media type over a feed's bytes and checks
 * its output. Text is kept, while a script in escaped HTML content and an event handler attribute
 * in XHTML summary markup are both removed. Input and output are UTF-8 bytes.
 */
package com.ibm.mashuphub.security.acf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Active content filtering of a generated feed, as the plug-in controller applies it.
 */
class ActiveContentProcessorFactoryTest {

	@Test
	void filterStripsScriptFromEntryHtml() throws Exception {
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Weather report</title>"
				+ "<content type=\"html\">&lt;p&gt;Sunny all day long&lt;script&gt;alert(1)&lt;/script&gt;&lt;/p&gt;</content>"
				+ "<summary type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><b onclick=\"steal()\">Rain later</b></div></summary>"
				+ "</entry></feed>";
		String out = new String(ActiveContentProcessorFactory.getActiveContentProcessor("application/atom+xml")
				.process(feed.getBytes("UTF-8")), "UTF-8");
		assertTrue(out.contains("Sunny all day long"), out);
		assertTrue(out.contains("Rain later"), out);
		assertFalse(out.contains("script"), out);
		assertFalse(out.contains("alert"), out);
		assertFalse(out.contains("onclick"), out);
	}
}
