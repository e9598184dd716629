package com.ibm.mashuphub.core.service;

import java.util.Map;

/**
 * The named connections (user name, password, data) of the current entry.
 */
public interface IConnectionService extends IHubService {

	/**
	 * @param name the connection name.
	 * @return the connection (keys cname, username, password, data), or null if there is none.
	 */
	public Map<String, String> getConnectionByName(String name);
}
