package com.ibm.mashuphub.core.runtime;

import com.ibm.mashuphub.core.runtime.impl.ExtensionRegistry;

/**
 * Entry point to the plug-in runtime. <code>PluginHelper.loadPlugins</code> adds the plug-in
 * folders of the web application to the registry, with their PLUGINS row ids.
 */
public final class Platform {

	private static final ExtensionRegistry registry = new ExtensionRegistry();

	private Platform() {
	}

	/**
	 * Returns the extension registry.
	 * @return the registry.
	 */
	public static IExtensionRegistry getExtensionRegistry() {
		return registry;
	}

	/**
	 * Adds a plug-in and its extensions, replacing a plug-in of the same folder.
	 * @param descriptor the plug-in descriptor.
	 */
	public static void addPluginDescriptor(IPluginDescriptor descriptor) {
		registry.addPluginDescriptor(descriptor);
	}
}
