package com.ibm.mashuphub.security.acf;

import java.io.IOException;

/**
 * Removes active content (scripts and the like) from a feed or document.
 */
public interface IActiveContentProcessor {

	/**
	 * @param content the content, UTF-8 encoded.
	 * @return the content without its active parts.
	 */
	public byte[] process(byte[] content) throws IOException;
}
