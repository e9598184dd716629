/*
 * Stand-in for the active content filter library (com.ibm.trl.acf): no processor filters the
 * content type asked for.
 */
package com.ibm.trl.acf.api;

public class ContentTypeNotSupportedException extends ActiveContentProcessorException {

	private static final long serialVersionUID = 1L;

	public ContentTypeNotSupportedException(String contentType) {
		super("Content type not supported: " + contentType);
	}
}
