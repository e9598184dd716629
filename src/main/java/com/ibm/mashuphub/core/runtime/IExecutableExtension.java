package com.ibm.mashuphub.core.runtime;

import com.ibm.mashuphub.core.CoreException;

/**
 * An extension class that wants the configuration it was created from.
 */
public interface IExecutableExtension {

	/**
	 * Called once, right after the object is created from its configuration element.
	 * @param config the configuration element.
	 * @param propertyName the name of the attribute that named the class.
	 * @param data extra data, or <code>null</code>.
	 * @throws CoreException if the object cannot be initialized.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException;
}
