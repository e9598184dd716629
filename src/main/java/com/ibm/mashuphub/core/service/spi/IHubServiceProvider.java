package com.ibm.mashuphub.core.service.spi;

import com.ibm.mashuphub.core.service.HubServiceException;

import java.util.Map;

/**
 * The life cycle of a hub service implementation.
 */
public interface IHubServiceProvider {

	/**
	 * Prepares the service before its first use.
	 * @param config the service configuration.
	 */
	public void init(Map<String, ?> config) throws HubServiceException;

	/**
	 * Releases what the service holds; <code>init</code> has to run again before further use.
	 */
	public void destroy() throws HubServiceException;
}
