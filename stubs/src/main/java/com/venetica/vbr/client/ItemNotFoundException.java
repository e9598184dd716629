/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * an item or folder that the repository does not hold.
 */
package com.venetica.vbr.client;

public class ItemNotFoundException extends VeniceBridgeException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}
}
