/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a failed logon to a repository.
 */
package com.venetica.vbr.client;

public class LogonException extends VeniceBridgeException {

	private static final long serialVersionUID = 1L;

	public LogonException(String message) {
		super(message);
	}
}
