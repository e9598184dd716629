package com.ibm.mashuphub.core.runtime;

import java.util.Locale;

/**
 * What the hub's controllers read of a plug-in descriptor beyond {@link IPluginDescriptor}.
 */
public interface IInternalPluginDescriptor extends IPluginDescriptor {

	/** The manifest version of the plug-ins described by <code>package.xml</code>. */
	public static final String LEGACY_MANIFEST_VERSION = "1.0";

	public String getIcon32Path();

	/**
	 * Returns the manifest version: "1.0" for a <code>package.xml</code> plug-in.
	 * @return the manifest version.
	 */
	public String getManifestVersion();

	/**
	 * Returns the plug-in name for the given locale.
	 * @param locale a locale.
	 * @return the localized name.
	 */
	public String getNameLabel(Locale locale);

	/**
	 * Resolves a <code>%key</code> value through the plug-in's resource file; other values are
	 * returned as given.
	 * @param value a value from the manifest.
	 * @param locale a locale.
	 * @return the label.
	 */
	public String getResourceString(String value, Locale locale);
}
