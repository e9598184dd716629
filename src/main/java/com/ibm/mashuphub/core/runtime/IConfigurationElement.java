package com.ibm.mashuphub.core.runtime;

import com.ibm.mashuphub.core.CoreException;

/**
 * One element of an extension's configuration, with its attributes.
 */
public interface IConfigurationElement {

	/**
	 * Returns the element name, such as <code>editor</code>.
	 * @return the element name.
	 */
	public String getName();

	/**
	 * Returns the value of an attribute. A value of the form <code>%key</code> is
	 * returned as written; labels are resolved through the plug-in's resource file.
	 * @param name an attribute name.
	 * @return the value, or <code>null</code> if the attribute is absent.
	 */
	public String getAttribute(String name);

	/**
	 * Returns the names of the attributes of this element.
	 * @return attribute names.
	 */
	public String[] getAttributeNames();

	/**
	 * Creates an instance of the class the given attribute names, loaded with the
	 * declaring plug-in's class loader. An instance that implements
	 * {@link IExecutableExtension} gets <code>setInitializationData(this, attribute, null)</code>.
	 * @param attribute the name of the attribute that holds the class name.
	 * @return the new object.
	 * @throws CoreException if the class is missing or cannot be created.
	 */
	public Object createExecutableExtension(String attribute) throws CoreException;

	/**
	 * Returns the extension this element belongs to.
	 * @return the declaring extension.
	 */
	public IExtension getDeclaringExtension();
}
