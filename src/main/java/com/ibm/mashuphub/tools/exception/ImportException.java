package com.ibm.mashuphub.tools.exception;

/**
 * An import of an exported catalog entry failed; the message names the entry or the reason.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}
}
