/*
 * Stand-in for the feed control module (FCM) client library: the configuration of a server.
 */
package com.sonoa.tools;

public class ConfigurationService {

	private final Server server;

	ConfigurationService(Server server) {
		this.server = server;
	}

	public Domain getDomain(String name) {
		return server.domain(name);
	}
}
