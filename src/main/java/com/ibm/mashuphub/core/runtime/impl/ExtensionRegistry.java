package com.ibm.mashuphub.core.runtime.impl;

import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IExtensionPoint;
import com.ibm.mashuphub.core.runtime.IExtensionRegistry;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extension registry: the plug-in descriptors of the web application and the extensions they
 * declare, grouped by extension point.
 */
public class ExtensionRegistry implements IExtensionRegistry {

	private final Map<String, IPluginDescriptor> descriptors = new LinkedHashMap<String, IPluginDescriptor>();
	private final Map<String, List<IExtension>> points = new HashMap<String, List<IExtension>>();

	// the extension points the hub's core declares, with or without extensions
	{
		for (String point : new String[] { "IEditor", "IGenerator", "ICollection" }) {
			points.put("com.ibm.mashuphub.core.extension." + point, new ArrayList<IExtension>());
		}
	}

	/**
	 * Adds a plug-in and its extensions. A plug-in of the same folder added before (as when the
	 * plug-ins are loaded again) is replaced, with its extensions.
	 * @param descriptor the plug-in descriptor.
	 */
	public synchronized void addPluginDescriptor(IPluginDescriptor descriptor) {
		for (Iterator<IPluginDescriptor> it = descriptors.values().iterator(); it.hasNext();) {
			IPluginDescriptor old = it.next();
			if (old.getDir() != null && old.getDir().equals(descriptor.getDir())) {
				it.remove();
				for (IExtension ext : old.getExtensions()) {
					points.get(ext.getExtensionPointUniqueIdentifier()).remove(ext);
				}
			}
		}
		descriptors.put(descriptor.getId(), descriptor);
		for (IExtension ext : descriptor.getExtensions()) {
			List<IExtension> list = points.get(ext.getExtensionPointUniqueIdentifier());
			if (list == null) {
				list = new ArrayList<IExtension>();
				points.put(ext.getExtensionPointUniqueIdentifier(), list);
			}
			list.add(ext);
		}
	}

	public synchronized IExtensionPoint getExtensionPoint(String extensionPointId) {
		final List<IExtension> list = points.get(extensionPointId);
		if (list == null) {
			return null;
		}
		final IExtension[] extensions = list.toArray(new IExtension[0]);
		return new IExtensionPoint() {
			public IExtension[] getExtensions() {
				return extensions;
			}
		};
	}

	public synchronized IPluginDescriptor getPluginDescriptor(String pluginId) {
		return descriptors.get(pluginId);
	}
}
