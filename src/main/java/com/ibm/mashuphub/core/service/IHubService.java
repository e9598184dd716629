package com.ibm.mashuphub.core.service;

/**
 * A service the hub hands to a plug-in through
 * <code>IExecutionContext.getService(Class)</code>.
 */
public interface IHubService {

	/**
	 * Returns the name of this service.
	 * @return the service name.
	 */
	public String getName();
}
