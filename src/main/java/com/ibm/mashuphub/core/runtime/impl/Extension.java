package com.ibm.mashuphub.core.runtime.impl;

import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension read from a manifest, or made for a <code>package.xml</code> plug-in.
 */
public class Extension implements IExtension {

	private final String id;
	private final String name;
	private final String point;
	private final IPluginDescriptor descriptor;
	private final List<IConfigurationElement> elements = new ArrayList<IConfigurationElement>();

	public Extension(String point, String id, String name, IPluginDescriptor descriptor) {
		this.point = point;
		this.id = id;
		this.name = name;
		this.descriptor = descriptor;
	}

	/**
	 * Adds an element with the given attributes to this extension.
	 * @param elementName the element name.
	 * @return the new element, whose attributes the caller fills.
	 */
	public ConfigurationElement addElement(String elementName) {
		ConfigurationElement element = new ConfigurationElement(elementName, this);
		elements.add(element);
		return element;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getExtensionPointUniqueIdentifier() {
		return point;
	}

	public IConfigurationElement[] getConfigurationElements() {
		return elements.toArray(new IConfigurationElement[0]);
	}

	public IPluginDescriptor getDeclaringPluginDescriptor() {
		return descriptor;
	}
}
