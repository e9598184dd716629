package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.ICollection;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.util.PluginInvocationHandler;

/**
 * This class defines collection info: what the collection extension of a plug-in declares.
 */
public final class CollectionInfo {

	private static final String ATTR_CLASS = "class";
	private String id;
	private String type;
	private String collectionName;
	private String subcollection;
	private String pluginId;
	private IConfigurationElement config;
	private ICollection collectionObj;

	/**
	 * Constructs a new instance.
	 * @param id - collection id.
	 * @param type - collection type.
	 * @param collectionName - the collection it joins, such as <code>feeds</code>.
	 * @param subcollection - its own name within that collection.
	 * @param pluginId - plugin id.
	 * @param config - configuration element.
	 */
	public CollectionInfo(String id, String type, String collectionName, String subcollection, String pluginId,
			IConfigurationElement config) {
		this.id = id;
		this.type = type;
		this.collectionName = collectionName;
		this.subcollection = subcollection;
		this.pluginId = pluginId;
		this.config = config;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getSubCollection() {
		return subcollection;
	}

	public String getPluginId() {
		return pluginId;
	}

	public IConfigurationElement getConfig() {
		return config;
	}

	/**
	 * Creates a collection object using the fully qualified class name
	 * defined in the configuration extension.
	 * @return a collection object matching the class name specified in the configuration.
	 * @throws CoreException if the extension cannot be created.
	 */
	public synchronized ICollection getExtensionInstance() throws CoreException {
		if (collectionObj == null && config != null) {
			Object extensionObj = config.createExecutableExtension(ATTR_CLASS);
			if (extensionObj instanceof ICollection) {
				ClassLoader cl = config.getDeclaringExtension().getDeclaringPluginDescriptor().getPluginClassLoader();
				collectionObj = (ICollection) PluginInvocationHandler.createPluginInvocationProxy(extensionObj, cl, new Class[] { ICollection.class });
			}
		}
		return collectionObj;
	}
}
