// Stand-in for the WebSphere administration API (host API): the server cannot be reached.
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}
}
