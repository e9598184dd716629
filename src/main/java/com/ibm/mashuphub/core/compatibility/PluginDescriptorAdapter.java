package com.ibm.mashuphub.core.compatibility;

import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.core.runtime.DefaultPlugin;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.impl.ConfigurationElement;
import com.ibm.mashuphub.core.runtime.impl.Extension;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.dataobject.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The descriptor of a plug-in described by <code>package.xml</code> (manifest version 1.0). Its
 * editor, generator and collection become extensions of the three points; the editor and
 * generator are reached through {@link EditorPluginAdapter} and {@link GeneratorPluginAdapter}.
 */
public class PluginDescriptorAdapter implements IInternalPluginDescriptor {

	private final String id;
	private final String dir;
	private final PackageInfo info;
	private final List<IExtension> extensions = new ArrayList<IExtension>();
	private DefaultPlugin plugin;

	/**
	 * @param id the PLUGINS row id.
	 * @param dir the plug-in folder, also the package of its classes.
	 * @param info the plug-in's <code>package.xml</code>.
	 */
	public PluginDescriptorAdapter(String id, String dir, PackageInfo info) {
		this.id = id;
		this.dir = dir;
		this.info = info;
		if (info.getEditor() != null) {
			Extension ext = new Extension(ExtensionManager.EXTENSION_POINT_EDITOR, dir + ".editor", info.getName(), this); //$NON-NLS-1$
			ConfigurationElement e = ext.addElement("editor"); //$NON-NLS-1$
			e.setAttribute(ExtensionManager.ATTR_ID, ext.getId());
			e.setAttribute(ExtensionManager.ATTR_NAME, info.getName());
			e.setAttribute(ExtensionManager.ATTR_DESCRIPTION, info.getDescription());
			e.setAttribute(ExtensionManager.ATTR_TYPE, info.getObjectType());
			e.setAttribute(ExtensionManager.ATTR_CATEGORY, info.getCategory());
			e.setAttribute(ExtensionManager.ATTR_ICON, info.getIcon32Path());
			e.setAttribute(ExtensionManager.ATTR_DISPLAY, "true"); //$NON-NLS-1$
			e.setAttribute(ExtensionManager.ATTR_CLASS, EditorPluginAdapter.class.getName());
			extensions.add(ext);
		}
		if (info.getGenerator() != null) {
			Extension ext = new Extension(ExtensionManager.EXTENSION_POINT_GENERATOR, dir + ".generator", info.getName(), this); //$NON-NLS-1$
			ConfigurationElement e = ext.addElement("generator"); //$NON-NLS-1$
			e.setAttribute(ExtensionManager.ATTR_ID, ext.getId());
			e.setAttribute(ExtensionManager.ATTR_TYPE, info.getObjectType());
			e.setAttribute(ExtensionManager.ATTR_CLASS, GeneratorPluginAdapter.class.getName());
			extensions.add(ext);
		}
		if (info.getCollection() != null) {
			Extension ext = new Extension(ExtensionManager.EXTENSION_POINT_COLLECTION, dir + ".collection", info.getName(), this); //$NON-NLS-1$
			ConfigurationElement e = ext.addElement("collection"); //$NON-NLS-1$
			e.setAttribute(ExtensionManager.ATTR_ID, ext.getId());
			e.setAttribute(ExtensionManager.ATTR_TYPE, info.getObjectType());
			e.setAttribute(ExtensionManager.ATTR_COLLECTION_NAME, info.getCollectionName());
			e.setAttribute(ExtensionManager.ATTR_SUBCOLLECTION, info.getObjectType());
			extensions.add(ext);
		}
	}

	/**
	 * Returns the plug-in's old-generation collection, or <code>null</code>.
	 */
	public CollectionPlugin getCollectionPlugin() {
		return PluginHelper.getCollectionPluginByID(id);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return info.getName();
	}

	public String getVersion() {
		return info.getVersion();
	}

	public String getDir() {
		return dir;
	}

	public String getIcon32Path() {
		return info.getIcon32Path();
	}

	public String getManifestVersion() {
		return LEGACY_MANIFEST_VERSION;
	}

	/**
	 * Returns the name; <code>package.xml</code> names are not localized.
	 */
	public String getNameLabel(Locale locale) {
		return info.getName();
	}

	public String getResourceString(String value, Locale locale) {
		return value;
	}

	/**
	 * Returns the loader of the hub's classes, which loads the old plug-ins.
	 */
	public ClassLoader getPluginClassLoader() {
		return PluginDescriptorAdapter.class.getClassLoader();
	}

	public synchronized DefaultPlugin getPlugin() {
		if (plugin == null) {
			plugin = new DefaultPlugin(this) {
			};
		}
		return plugin;
	}

	public IExtension[] getExtensions() {
		return extensions.toArray(new IExtension[0]);
	}
}
