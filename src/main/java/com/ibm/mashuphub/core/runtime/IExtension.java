package com.ibm.mashuphub.core.runtime;

/**
 * An extension a plug-in declares for an extension point.
 */
public interface IExtension {

	public String getId();

	public String getName();

	/**
	 * Returns the id of the extension point this extension extends.
	 * @return an extension point id.
	 */
	public String getExtensionPointUniqueIdentifier();

	/**
	 * Returns the configuration elements of this extension.
	 * @return configuration elements, never <code>null</code>.
	 */
	public IConfigurationElement[] getConfigurationElements();

	/**
	 * Returns the descriptor of the plug-in that declares this extension.
	 * @return a plug-in descriptor.
	 */
	public IPluginDescriptor getDeclaringPluginDescriptor();
}
