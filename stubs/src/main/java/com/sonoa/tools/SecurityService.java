/*
 * Stand-in for the feed control module (FCM) client library: the admin password of a server.
 */
package com.sonoa.tools;

public class SecurityService {

	private final Server server;

	SecurityService(Server server) {
		this.server = server;
	}

	public void changePassword(String newPassword) throws SonoaClientException {
		if (newPassword == null || newPassword.length() == 0) {
			throw new SonoaClientException("The password must not be empty");
		}
		server.password = newPassword;
	}
}
