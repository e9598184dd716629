/*
 * Stand-in for the feed control module (FCM) client library: a connection to an FCM server. The
 * servers live in this JVM (see Server); a connection checks the admin password like the real one.
 */
package com.sonoa.tools;

public class FCMModule {

	private Server server;

	public void connect(String host, int port, String user, String password) throws SonoaClientException {
		Server s = Server.get(host, port);
		if (!"admin".equals(user) || password == null || !password.equals(s.password)) {
			throw new SonoaClientException("Authentication failed for user " + user);
		}
		if (!s.deployed) {
			throw new SonoaClientException("The FCM configuration is not deployed on " + host + ":" + port);
		}
		server = s;
	}

	public void init() throws SonoaClientException {
		connected().domain("Info20");
	}

	public ConfigurationService getConfigurationService() throws SonoaClientException {
		return new ConfigurationService(connected());
	}

	public SecurityService getSecurityService() throws SonoaClientException {
		return new SecurityService(connected());
	}

	public StatisticsService getMontitorinService() throws SonoaClientException {
		return new StatisticsService(connected());
	}

	/**
	 * @return RUNNING when a connection with these settings succeeds, else STOPPED.
	 */
	public static FCMStatus getFCMStatus(String host, int port, String user, String password) {
		try {
			new FCMModule().connect(host, port, user, password);
			return FCMStatus.RUNNING;
		} catch (SonoaClientException e) {
			return FCMStatus.STOPPED;
		}
	}

	private Server connected() throws SonoaClientException {
		if (server == null) {
			throw new SonoaClientException("Not connected");
		}
		return server;
	}
}
