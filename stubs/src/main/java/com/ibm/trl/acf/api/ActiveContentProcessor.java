/*
 * Stand-in for the active content filter library (com.ibm.trl.acf): removes active content
 * (scripts, event handlers, script URLs, embedded objects) from text.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;

public interface ActiveContentProcessor {

	/**
	 * @param text the content.
	 * @param encoding the character encoding of the content.
	 * @return the content without its active parts.
	 */
	public String process(String text, String encoding) throws ActiveContentProcessorException, IOException;
}
