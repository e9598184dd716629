/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a selection criteria expression that cannot be read.
 */
package com.venetica.vbr.client;

public class QueryExpressionException extends VeniceBridgeException {

	private static final long serialVersionUID = 1L;

	public QueryExpressionException(String message) {
		super(message);
	}
}
