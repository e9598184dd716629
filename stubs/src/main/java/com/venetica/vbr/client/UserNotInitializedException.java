/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a user with no repositories configured.
 */
package com.venetica.vbr.client;

public class UserNotInitializedException extends VeniceBridgeException {

	private static final long serialVersionUID = 1L;

	public UserNotInitializedException(String message) {
		super(message);
	}
}
