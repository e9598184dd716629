/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a repository name that no configured repository has.
 */
package com.venetica.vbr.client;

public class InvalidRepositoryException extends VeniceBridgeException {

	private static final long serialVersionUID = 1L;

	public InvalidRepositoryException(String message) {
		super(message);
	}
}
