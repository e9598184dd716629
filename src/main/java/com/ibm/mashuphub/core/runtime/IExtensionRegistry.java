package com.ibm.mashuphub.core.runtime;

/**
 * The registry of the extensions declared by the installed plug-ins.
 */
public interface IExtensionRegistry {

	/**
	 * Returns the extension point with the given id.
	 * @param extensionPointId a fully qualified extension point id, such as
	 *   <code>com.ibm.mashuphub.core.extension.IEditor</code>.
	 * @return the extension point, or <code>null</code> if no plug-in extends it.
	 */
	public IExtensionPoint getExtensionPoint(String extensionPointId);

	/**
	 * Returns the descriptor of the plug-in with the given id.
	 * @param pluginId a plug-in id (the PLUGINS row id).
	 * @return the descriptor, or <code>null</code>.
	 */
	public IPluginDescriptor getPluginDescriptor(String pluginId);
}
