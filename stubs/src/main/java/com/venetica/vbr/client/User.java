/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a user of the configured repositories. A repository's folder tree is the folder named by its
 * connector property objectStoreName under the folder of remoteServerUrl (a file: URL or a path).
 */
package com.venetica.vbr.client;

import java.io.File;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.venetica.vbr.configuration.BridgeConfig;

public class User {

	private final Map<String, BridgeConfig> configs = new LinkedHashMap<String, BridgeConfig>();

	public User(BridgeConfig... configs) {
		for (BridgeConfig config : configs) {
			this.configs.put(config.getName(), config);
		}
	}

	public Repository getRepositoryByID(String id) throws InvalidRepositoryException, UserNotInitializedException, RemoteException {
		if (configs.isEmpty()) {
			throw new UserNotInitializedException("No repository is configured"); //$NON-NLS-1$
		}
		BridgeConfig config = configs.get(id);
		if (config == null) {
			throw new InvalidRepositoryException("No repository " + id); //$NON-NLS-1$
		}
		String server = config.getProperties().getProperty("remoteServerUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		File base;
		try {
			base = server.startsWith("file:") ? new File(URI.create(server)) : new File(server); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new InvalidRepositoryException("Not a folder URL: " + server); //$NON-NLS-1$
		}
		File root = new File(base, config.getProperties().getProperty("objectStoreName", "")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!root.isDirectory()) {
			throw new InvalidRepositoryException("No repository folder " + root + " for " + id); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Repository(config, root);
	}
}
