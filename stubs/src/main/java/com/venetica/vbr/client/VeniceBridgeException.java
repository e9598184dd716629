/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the base of the client's checked exceptions.
 */
package com.venetica.vbr.client;

public class VeniceBridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	public VeniceBridgeException(String message) {
		super(message);
	}
}
