/*
 * Stand-in for the active content filter library (com.ibm.trl.acf), which no registry serves: the
 * filtering is handed to the OWASP Java HTML Sanitizer. A processing failure.
 */
package com.ibm.trl.acf.api;

public class ActiveContentProcessorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveContentProcessorException(String message) {
		super(message);
	}
}
