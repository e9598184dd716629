/*
 * Holds one named element of an extension with its string attributes, and builds objects from a
 * class name stored in an attribute. createExecutableExtension looks the class up through the
 * declaring plug-in's class loader, or through this class's own loader when that is null. It then
 * creates an instance through the no-argument constructor and passes this element to the result
 * when it is an IExecutableExtension.
 */
package com.ibm.mashuphub.core.runtime.impl;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExecutableExtension;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One configuration element of an extension.
 */
public class ConfigurationElement implements IConfigurationElement {

	private final String name;
	private final IExtension extension;
	/**
	 * Keeps attributes in the order they were first set, so getAttributeNames lists them that way;
	 * setting a key again replaces its value in place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public ConfigurationElement(String name, IExtension extension) {
		this.name = name;
		this.extension = extension;
	}

	/**
	 * Sets an attribute; a <code>null</code> value is not stored.
	 */
	public void setAttribute(String key, String value) {
		// A null value is skipped, so it leaves any earlier value for the key in place.
		if (value != null) {
			attributes.put(key, value);
		}
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public IExtension getDeclaringExtension() {
		return extension;
	}

	public Object createExecutableExtension(String attribute) throws CoreException {
		String className = getAttribute(attribute);
		if (className == null || className.length() == 0) {
			throw new CoreException("No class in attribute " + attribute + " of " + extension.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IPluginDescriptor descriptor = extension.getDeclaringPluginDescriptor();
		ClassLoader cl = descriptor.getPluginClassLoader();
		if (cl == null) {
			cl = getClass().getClassLoader();
		}
		Object obj;
		try {
			obj = Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new CoreException("Cannot create " + className + " for plugin " + descriptor.getId(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (LinkageError e) {
			throw new CoreException("Cannot create " + className + " for plugin " + descriptor.getId(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (obj instanceof IExecutableExtension) {
			((IExecutableExtension) obj).setInitializationData(this, attribute, null);
		}
		return obj;
	}
}
