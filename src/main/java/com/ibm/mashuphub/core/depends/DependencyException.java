package com.ibm.mashuphub.core.depends;

/**
 * Thrown when a dependency between two entries cannot be read or written.
 */
public class DependencyException extends Exception {

	private static final long serialVersionUID = 1L;

	public DependencyException(String message) {
		super(message);
	}

	public DependencyException(String message, Throwable cause) {
		super(message, cause);
	}
}
