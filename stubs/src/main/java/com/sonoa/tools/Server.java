/*
 * Stand-in for the feed control module (FCM) server, which is not rebuilt: the servers of this JVM
 * by host and MBean port, each with its admin password, its deployment state and its domains.
 */
package com.sonoa.tools;

import java.util.HashMap;
import java.util.Map;

public class Server {

	private static final Map<String, Server> servers = new HashMap<String, Server>();

	String password = "secret";
	boolean deployed = true;
	final Map<String, Domain> domains = new HashMap<String, Domain>();

	static synchronized Server get(String host, int port) {
		String key = (host == null || host.length() == 0 ? "localhost" : host) + ":" + port;
		Server server = servers.get(key);
		if (server == null) {
			server = new Server();
			servers.put(key, server);
		}
		return server;
	}

	/** Deploys (or undeploys) the FCM configuration on the server at host:port. */
	public static void setDeployed(String host, int port, boolean deployed) {
		get(host, port).deployed = deployed;
	}

	synchronized Domain domain(String name) {
		Domain domain = domains.get(name);
		if (domain == null) {
			domain = new Domain(name);
			domains.put(name, domain);
		}
		return domain;
	}
}
