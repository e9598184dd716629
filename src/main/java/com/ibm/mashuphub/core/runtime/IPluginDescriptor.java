package com.ibm.mashuphub.core.runtime;

import com.ibm.mashuphub.core.CoreException;

/**
 * Describes an installed plug-in: one folder <code>server/plugins/&lt;dir&gt;</code> of the web
 * application.
 */
public interface IPluginDescriptor {

	/**
	 * Returns the id of the plug-in: its row id in the PLUGINS table.
	 * @return the plug-in id.
	 */
	public String getId();

	public String getName();

	public String getVersion();

	/**
	 * Returns the folder name of the plug-in under <code>server/plugins</code>.
	 * @return the plug-in folder.
	 */
	public String getDir();

	/**
	 * Returns the class loader of the plug-in's classes.
	 * @return a class loader.
	 */
	public ClassLoader getPluginClassLoader();

	/**
	 * Returns the plug-in's runtime object, creating it on first use.
	 * @return the plug-in object.
	 * @throws CoreException if it cannot be created.
	 */
	public DefaultPlugin getPlugin() throws CoreException;

	/**
	 * Returns the extensions this plug-in declares.
	 * @return extensions.
	 */
	public IExtension[] getExtensions();
}
