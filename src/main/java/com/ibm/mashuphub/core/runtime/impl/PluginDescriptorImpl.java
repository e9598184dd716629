package com.ibm.mashuphub.core.runtime.impl;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.runtime.DefaultPlugin;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IInstallable;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The descriptor of a plug-in folder described by <code>plugin.xml</code>:
 * <pre>
 * &lt;plugin id name version class manifestVersion&gt;
 *   &lt;extension point="com.ibm.mashuphub.core.extension.IEditor" id name&gt;
 *     &lt;editor id name="%editor.name" type category class .../&gt;
 *   &lt;/extension&gt;
 * &lt;/plugin&gt;
 * </pre>
 * Labels written <code>%key</code> come from <code>plugin[_locale].properties</code> in the
 * folder. Classes load from the folder's <code>classes</code> and <code>lib/*.jar</code>, else
 * from the web application. <code>PluginHelper</code> gives the plug-in the id of its PLUGINS row.
 */
public class PluginDescriptorImpl implements IInternalPluginDescriptor {

	private static final Log log = LogFactory.getLog(PluginDescriptorImpl.class);

	private static final String DEFAULT_MANIFEST_VERSION = "2.0"; //$NON-NLS-1$

	private String id;
	private String symbolicName;
	private String providerName;
	private String name;
	private String version;
	private String pluginClass;
	private String manifestVersion;
	private String icon32Path;
	private File folder;
	private ClassLoader classLoader;
	private ClassLoader resourceLoader;
	private DefaultPlugin plugin;
	private final List<IExtension> extensions = new ArrayList<IExtension>();

	/**
	 * Reads the manifest of a plug-in folder.
	 * @param folder the plug-in folder.
	 * @return the descriptor, without its id yet.
	 * @throws Exception if the manifest cannot be read.
	 */
	public static PluginDescriptorImpl load(File folder) throws Exception {
		PluginDescriptorImpl d = new PluginDescriptorImpl();
		d.folder = folder;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(folder, HubConstants.PLUGINS_MANIFEST_FILE));
		Element root = doc.getDocumentElement();
		d.symbolicName = attr(root, "id"); //$NON-NLS-1$
		d.providerName = attr(root, "provider-name"); //$NON-NLS-1$
		d.name = attr(root, "name"); //$NON-NLS-1$
		d.version = attr(root, "version"); //$NON-NLS-1$
		d.pluginClass = attr(root, "class"); //$NON-NLS-1$
		d.manifestVersion = attr(root, "manifestVersion"); //$NON-NLS-1$
		if (d.manifestVersion == null) {
			d.manifestVersion = DEFAULT_MANIFEST_VERSION;
		}

		NodeList exts = root.getElementsByTagName("extension"); //$NON-NLS-1$
		for (int i = 0; i < exts.getLength(); i++) {
			Element ext = (Element) exts.item(i);
			Extension extension = new Extension(attr(ext, "point"), attr(ext, "id"), attr(ext, "name"), d); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (Node n = ext.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				ConfigurationElement element = extension.addElement(n.getNodeName());
				NamedNodeMap attrs = n.getAttributes();
				for (int j = 0; j < attrs.getLength(); j++) {
					element.setAttribute(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				}
				if (d.icon32Path == null) {
					d.icon32Path = element.getAttribute("icon"); //$NON-NLS-1$
				}
			}
			d.extensions.add(extension);
		}
		return d;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Starts the plug-in's runtime object.
	 * @param install <code>true</code> for a plug-in seen for the first time, which is installed
	 *   first.
	 */
	public void start(boolean install) {
		try {
			DefaultPlugin p = getPlugin();
			if (install && p instanceof IInstallable) {
				((IInstallable) p).install();
			}
			p.startup();
		} catch (Exception e) {
			log.warn("Failed to start plugin " + getDir(), e); //$NON-NLS-1$
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the <code>id</code> the manifest gives the plug-in.
	 */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * Returns who provides the plug-in (<code>provider-name</code>), or <code>null</code>.
	 */
	public String getProviderName() {
		return providerName;
	}

	/**
	 * Returns the class of the plug-in's runtime object, or <code>null</code>.
	 */
	public String getPluginClassName() {
		return pluginClass;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDir() {
		return folder.getName();
	}

	public String getIcon32Path() {
		return icon32Path;
	}

	public String getManifestVersion() {
		return manifestVersion;
	}

	public IExtension[] getExtensions() {
		return extensions.toArray(new IExtension[0]);
	}

	public synchronized ClassLoader getPluginClassLoader() {
		if (classLoader == null) {
			List<URL> urls = new ArrayList<URL>();
			try {
				File classes = new File(folder, "classes"); //$NON-NLS-1$
				if (classes.isDirectory()) {
					urls.add(classes.toURI().toURL());
				}
				File[] jars = new File(folder, "lib").listFiles(); //$NON-NLS-1$
				if (jars != null) {
					for (File jar : jars) {
						if (jar.getName().endsWith(".jar")) { //$NON-NLS-1$
							urls.add(jar.toURI().toURL());
						}
					}
				}
			} catch (Exception e) {
				log.warn("Bad class path for plugin " + getDir(), e); //$NON-NLS-1$
			}
			ClassLoader parent = PluginDescriptorImpl.class.getClassLoader();
			classLoader = urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(new URL[0]), parent);
		}
		return classLoader;
	}

	public synchronized DefaultPlugin getPlugin() throws CoreException {
		if (plugin == null) {
			if (pluginClass == null || pluginClass.length() == 0) {
				plugin = new DefaultPlugin(this) {
				};
			} else {
				try {
					plugin = (DefaultPlugin) Class.forName(pluginClass, true, getPluginClassLoader())
							.getConstructor(IPluginDescriptor.class).newInstance(this);
				} catch (Exception e) {
					throw new CoreException("Cannot create plugin class " + pluginClass, e); //$NON-NLS-1$
				}
			}
		}
		return plugin;
	}

	public String getNameLabel(Locale locale) {
		return getResourceString(name, locale);
	}

	public String getResourceString(String value, Locale locale) {
		if (value == null || !value.startsWith("%")) { //$NON-NLS-1$
			return value;
		}
		String key = value.substring(1);
		try {
			return getResourceBundle(locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the bundle <code>plugin[_locale].properties</code> of the plug-in folder.
	 * @param locale a locale, or <code>null</code> for the default.
	 * @return the bundle.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		synchronized (this) {
			if (resourceLoader == null) {
				try {
					resourceLoader = new URLClassLoader(new URL[] { folder.toURI().toURL() }, null);
				} catch (Exception e) {
					throw new MissingResourceException(e.toString(), getDir(), HubConstants.PLUGINS_FILENAME);
				}
			}
		}
		return ResourceBundle.getBundle(HubConstants.PLUGINS_FILENAME, locale != null ? locale : Locale.getDefault(), resourceLoader);
	}
}
