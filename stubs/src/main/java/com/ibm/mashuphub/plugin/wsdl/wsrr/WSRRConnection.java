// Stand-in for the connection to a service registry (WSRR host) that a WSDL entry can be read
// from. No registry runs here, so no entry has a registry connection.
package com.ibm.mashuphub.plugin.wsdl.wsrr;

public class WSRRConnection {

	private String wsrrURL;
	private String wsrrUserName;
	private String wsrrPassword;

	/**
	 * @return the registry connection of the entry, or <code>null</code>: none is kept here
	 */
	public static WSRRConnection getWSRRConnection(String objectId) {
		return null;
	}

	public String getWsrrURL() {
		return wsrrURL;
	}

	public String getWsrrUserName() {
		return wsrrUserName;
	}

	public String getWsrrPassword() {
		return wsrrPassword;
	}
}
