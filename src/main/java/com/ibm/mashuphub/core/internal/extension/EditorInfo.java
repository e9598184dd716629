package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.util.PluginInvocationHandler;

import java.util.Locale;

/**
 * This class defines editor info: what the editor extension of a plug-in declares.
 */
public final class EditorInfo {

	private static final String ATTR_CLASS = "class";
	private String id;
	private String name;
	private String description;
	private String type;
	private String category;
	private String icon;
	private String pluginId;
	private boolean displayable;
	private IConfigurationElement config;
	private IEditor editorObj;

	/**
	 * Constructs a new instance.
	 * @param id - editor id.
	 * @param name - editor name, or <code>%key</code> of the plug-in's resource file.
	 * @param description - editor description, or <code>%key</code>.
	 * @param type - the object type the editor makes.
	 * @param category - enterprise, departmental, widget, service or space.
	 * @param icon - icon path.
	 * @param pluginId - plugin id.
	 * @param displayable - whether the editor is listed for users.
	 * @param config - configuration element.
	 */
	public EditorInfo(String id, String name, String description, String type, String category, String icon,
			String pluginId, boolean displayable, IConfigurationElement config) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.category = category;
		this.icon = icon;
		this.pluginId = pluginId;
		this.displayable = displayable;
		this.config = config;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public String getIcon() {
		return icon;
	}

	public String getPluginId() {
		return pluginId;
	}

	public boolean isDisplayable() {
		return displayable;
	}

	public IConfigurationElement getConfig() {
		return config;
	}

	/**
	 * Returns the name for the given locale.
	 * @param locale a locale.
	 * @return the name.
	 */
	public String getNameLabel(Locale locale) {
		return getLabel(name, locale);
	}

	/**
	 * Returns the description for the given locale.
	 * @param locale a locale.
	 * @return the description.
	 */
	public String getDescriptionLabel(Locale locale) {
		return getLabel(description, locale);
	}

	private String getLabel(String value, Locale locale) {
		if (config != null) {
			IPluginDescriptor descriptor = config.getDeclaringExtension().getDeclaringPluginDescriptor();
			if (descriptor instanceof IInternalPluginDescriptor) {
				return ((IInternalPluginDescriptor) descriptor).getResourceString(value, locale);
			}
		}
		return value;
	}

	/**
	 * Creates an editor object using the fully qualified class name
	 * defined in the configuration extension.
	 * @return an editor object matching the class name specified in the configuration.
	 * @throws CoreException if the extension cannot be created.
	 */
	public synchronized IEditor getExtensionInstance() throws CoreException {
		if (editorObj == null && config != null) {
			Object extensionObj = config.createExecutableExtension(ATTR_CLASS);
			if (extensionObj instanceof IEditor) {
				ClassLoader cl = config.getDeclaringExtension().getDeclaringPluginDescriptor().getPluginClassLoader();
				editorObj = (IEditor) PluginInvocationHandler.createPluginInvocationProxy(extensionObj, cl, new Class[] { IEditor.class });
			}
		}
		return editorObj;
	}
}
