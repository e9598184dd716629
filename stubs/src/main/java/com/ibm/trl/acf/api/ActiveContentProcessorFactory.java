/*
 * Stand-in for the active content filter library (com.ibm.trl.acf): hands out the processor of a
 * content type. HTML is filtered by the OWASP Java HTML Sanitizer, keeping formatting, blocks,
 * links, images, tables and styles and dropping everything active.
 */
package com.ibm.trl.acf.api;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

public class ActiveContentProcessorFactory {

	private static final PolicyFactory POLICY = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS).and(Sanitizers.LINKS)
			.and(Sanitizers.IMAGES).and(Sanitizers.TABLES).and(Sanitizers.STYLES);

	/**
	 * @param contentType the MIME type of the content (text/html).
	 */
	public ActiveContentProcessor getActiveContentProcessor(String contentType)
			throws ContentTypeNotSupportedException, ActiveContentProcessorException {
		if (contentType == null || !contentType.toLowerCase().contains("html")) {
			throw new ContentTypeNotSupportedException(contentType);
		}
		return new ActiveContentProcessor() {
			public String process(String text, String encoding) {
				// text without a tag carries nothing active; it is handed back as it is, not escaped
				if (text == null || text.indexOf('<') < 0) {
					return text;
				}
				return POLICY.sanitize(text);
			}
		};
	}
}
