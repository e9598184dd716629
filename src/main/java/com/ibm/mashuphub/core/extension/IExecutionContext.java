package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.runtime.ILog;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.service.IHubService;

import java.util.Locale;
import java.util.Map;

/**
 * What the hub gives a plug-in extension for one call: the request, the entry, resources,
 * services and a log.
 */
public interface IExecutionContext {

	public IRequestContext getRequestContext();

	public void addError(Throwable t);

	public void clearErrors();

	public Throwable[] getErrors();

	/** Returns the entry the request is for, or <code>null</code>. */
	public IEntry currentEntry();

	public String getAction();

	public IPluginDescriptor getPluginDescriptor();

	public Locale getLocale();

	/** Returns a map that lives as long as this context. */
	public Map<String, Object> getContextMap();

	/** Returns the user the request is made for. */
	public String getRequestor();

	/** Returns the resource uploaded (or stored) under the given key. */
	public IResource getResource(String key);

	public Map<String, IResource> getResources();

	/**
	 * Returns a service of the hub.
	 * @param c the service interface, such as <code>ICredentialService.class</code>.
	 * @return the service.
	 * @throws CoreException if no such service exists.
	 */
	public IHubService getService(Class<?> c) throws CoreException;

	public ILog getLog();

	/** Returns an id unique to the entry, for use in the browser. */
	public String getClientId();

	/** Returns the script expression that reaches the entry's client object. */
	public String getClientMe();
}
