package com.ibm.mashuphub.core.runtime;

import com.ibm.mashuphub.core.runtime.impl.ExtensionRegistry;

/**
 * Entry point to the plug-in runtime. <code>PluginHelper.loadPlugins</code> registers the
 * <code>package.xml</code> plug-ins and then calls {@link #startup(String)}, which reads the
 * <code>plugin.xml</code> plug-ins of the web application.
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
	 * Adds a plug-in described other than by a <code>plugin.xml</code>.
	 * @param descriptor the plug-in descriptor.
	 */
	public static void addPluginDescriptor(IPluginDescriptor descriptor) {
		registry.addPluginDescriptor(descriptor);
	}

	/**
	 * Reads the <code>plugin.xml</code> plug-ins under <code>&lt;appPath&gt;/server/plugins</code>.
	 * @param appPath the web application folder.
	 */
	public static void startup(String appPath) {
		registry.load(appPath);
	}
}
