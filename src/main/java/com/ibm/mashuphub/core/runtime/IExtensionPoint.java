package com.ibm.mashuphub.core.runtime;

/**
 * A point the framework offers for plug-ins to extend.
 */
public interface IExtensionPoint {

	/**
	 * Returns the extensions that plug-ins declared for this point.
	 * @return extensions, never <code>null</code>.
	 */
	public IExtension[] getExtensions();
}
