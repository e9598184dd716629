package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.atom.CollectionDelegator;
import com.ibm.mashuphub.core.compatibility.CollectionAdapter;
import com.ibm.mashuphub.core.compatibility.PluginDescriptorAdapter;
import com.ibm.mashuphub.core.extension.ICollection;
import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.runtime.IExtension;
import com.ibm.mashuphub.core.runtime.IExtensionPoint;
import com.ibm.mashuphub.core.runtime.IExtensionRegistry;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.runtime.Platform;
import com.ibm.mashuphub.core.runtime.impl.PluginDescriptorImpl;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.util.EditorInfoComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class responsible for managing extensions.
 */
public final class ExtensionManager {
    /**
     * Extensions are read once, when the singleton is built. This class fills its maps only there,
     * so later registrations are not seen.
     */
    static final String copyright(){
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$
    }
    
	private static final Log log = LogFactory.getLog(ExtensionManager.class);
	
	public static final String EXTENSION_POINT_EDITOR = "com.ibm.mashuphub.core.extension.IEditor";
	public static final String EXTENSION_POINT_GENERATOR = "com.ibm.mashuphub.core.extension.IGenerator";
	public static final String EXTENSION_POINT_COLLECTION = "com.ibm.mashuphub.core.extension.ICollection";
	
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_POINT = "point";
	public static final String ATTR_CLASS = "class";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_DISPLAY = "display";
	public static final String ATTR_CATEGORY = "category";
	public static final String ATTR_ICON = "icon";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_COLLECTION_NAME = "collectionName";
	public static final String ATTR_SUBCOLLECTION = "subcollection";

	private static ExtensionManager instance;

	/**
	 * Keyed by declaring plugin id, so a plugin that declares several elements keeps only the last
	 * one.
	 */
	private Map<String,EditorInfo> editorExtensions = new HashMap<String,EditorInfo>();
	private Map<String,GeneratorInfo> generatorExtensions = new HashMap<String,GeneratorInfo>();
	private Map<String,CollectionInfo> collectionExtensions = new HashMap<String,CollectionInfo>();
	
	/**
	 * Keyed by the type attribute. When two plugins declare the same type, the one loaded later
	 * replaces the earlier; a missing type is stored under a null key.
	 */
	private Map<String,EditorInfo> editorTypes = new HashMap<String,EditorInfo>();
	private Map<String,GeneratorInfo> generatorTypes = new HashMap<String,GeneratorInfo>();
	private Map<String,CollectionInfo> collectionTypes = new HashMap<String,CollectionInfo>();

	/**
	 * Constructs a new instance.
	 */
	private ExtensionManager() {
		// Loading collections also registers them with PluginHelper and CollectionDelegator, so
		// building the manager has effects outside it.
		loadEditorExtensions();
		loadGeneratorExtensions();
		loadCollectionExtensions();
	}

	/**
	 * Returns an instance of a singleton.
	 * @return an extension manager. 
	 */
	public static synchronized ExtensionManager getInstance() {
		// Synchronized so that concurrent first calls build only one instance and load extensions
		// only once.
		if (instance == null) {
			instance = new ExtensionManager();
		}
		return instance;
	}
    
    /**
     * Returns an array of <code>IExtension</code>s
     * matching the extension point names.
     * 
     * @param extensionPointId - the name of the extension point.
     * @return an array of extensions, or <code>null</code>. 
     */
    private IExtension[] getExtensions(String extensionPointId) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint xpt = registry.getExtensionPoint(extensionPointId);
        // An unregistered extension point gives null, and each loader then registers nothing for
        // it.
        if(xpt == null)
            return null;
        return xpt.getExtensions();
    }

	/**
	 * Loads editor extensions and populates editorExtensions map.
	 */
	private void loadEditorExtensions() {
		IExtension[] extensions = getExtensions(EXTENSION_POINT_EDITOR);

		if(extensions == null)
			return;		

		for(int i=0;i<extensions.length;i++) {
			IConfigurationElement[] configs = extensions[i].getConfigurationElements();				

            String pluginId = extensions[i].getDeclaringPluginDescriptor().getId();
			for(int j=0;j<configs.length;j++) {
                                
				String id = configs[j].getAttribute(ATTR_ID);
				String name = configs[j].getAttribute(ATTR_NAME);
				String description = configs[j].getAttribute(ATTR_DESCRIPTION);
				String type = configs[j].getAttribute(ATTR_TYPE);
				String icon = configs[j].getAttribute(ATTR_ICON);
				String category = configs[j].getAttribute(ATTR_CATEGORY);
				String display= configs[j].getAttribute(ATTR_DISPLAY);
				boolean isDisplayable=true;
				// Displayable defaults to true when the attribute is absent. parseBoolean does not
				// throw: any value other than "true" in any case, such as "yes", gives false.
				if(display!=null){
					try {
						isDisplayable=Boolean.parseBoolean(display);
					} catch (Exception ex) {						
					}
				}
				EditorInfo editorInfo = new EditorInfo(id, name, description, type, category, icon, pluginId, isDisplayable, configs[j]);
				
				editorExtensions.put(pluginId, editorInfo);
				editorTypes.put(type, editorInfo);
            }
		}
	}

	/**
	 * Loads generator extensions and populates generatorExtensions map.
	 */
	private void loadGeneratorExtensions() {
		IExtension[] extensions = getExtensions(EXTENSION_POINT_GENERATOR);

		if(extensions == null)
			return;		
		
		for(int i=0;i<extensions.length;i++) {
			IConfigurationElement[] configs = extensions[i].getConfigurationElements();				
			
			String pluginId = extensions[i].getDeclaringPluginDescriptor().getId();
			for(int j=0;j<configs.length;j++) {
				String id = configs[j].getAttribute(ATTR_ID);
				String type = configs[j].getAttribute(ATTR_TYPE);

				GeneratorInfo generatorInfo = new GeneratorInfo(
						id,type, pluginId, configs[j]);
				generatorExtensions.put(pluginId, generatorInfo);
				generatorTypes.put(type, generatorInfo);
			}			
		}																
	}
	
	/**
	 * Loads collection extensions and populates collectionExtensions map.
	 */
	private void loadCollectionExtensions() {
		IExtension[] extensions = getExtensions(EXTENSION_POINT_COLLECTION);

		if(extensions == null)
			return;		
		
		for(int i=0;i<extensions.length;i++) {
			IConfigurationElement[] configs = extensions[i].getConfigurationElements();				
			
			String pluginId = extensions[i].getDeclaringPluginDescriptor().getId();
			for(int j=0;j<configs.length;j++) {
				String id = configs[j].getAttribute(ATTR_ID);
				String type = configs[j].getAttribute(ATTR_TYPE);
				String collectionName = configs[j].getAttribute(ATTR_COLLECTION_NAME);
				String subcollection = configs[j].getAttribute(ATTR_SUBCOLLECTION);

				CollectionInfo collectionInfo = new CollectionInfo(
						id,type,collectionName,subcollection, pluginId, configs[j]);

				// A collection enters the maps only if delegation setup did not throw. Failures
				// are logged with the plugin id and cause, and skipped.
				try {
					setupCollectionDelegation(extensions[i].getDeclaringPluginDescriptor(),collectionInfo);
					collectionExtensions.put(pluginId, collectionInfo);
					collectionTypes.put(type, collectionInfo);
				}
				catch (Exception ex) {
					log.error("Error setting up collection extension for plugin id: " + pluginId, ex);
				}
			}			
		}																
	}

	/**
	 * Setup collection delegation for the collection plugin implementation.
	 * @param descriptor plugin descriptor wrapping a collection instance.
	 * @param info collection info providing details on the collection.
	 */
	private void setupCollectionDelegation(IPluginDescriptor descriptor, CollectionInfo info) throws CoreException {
		String collectionName = info.getCollectionName();
		String subcollection = info.getSubCollection();

		CollectionAdapter wrappedCollection = null;
		
		// An unknown descriptor type, or a null collection, throws nothing. The info is still
		// registered, just without delegation.
		if (descriptor instanceof PluginDescriptorAdapter) {
			// get the collection object from the adapter.
			PluginDescriptorAdapter descAdapter = (PluginDescriptorAdapter)descriptor;
			CollectionPlugin collection = descAdapter.getCollectionPlugin();
			if (collection != null) {
				wrappedCollection = new CollectionAdapter(collection, descriptor.getId());
			}
		}
		else if (descriptor instanceof PluginDescriptorImpl) {
			// get the collection extension instance by creating it.
			ICollection collection = info.getExtensionInstance();
			if (collection != null) {
				wrappedCollection = new CollectionAdapter(collection);
			}
		}
		else {
			// this is a serious error. the descriptor is unknown.
			log.error("Unknown descriptor implementation");
		}
			
		
		if (wrappedCollection != null) {
			// add the subcollection type using the collection name ("all" takes no type: it holds every entry).
			PluginHelper.addToCommonMetaInfoCollection("all");
			PluginHelper.addToCommonMetaInfoCollection(collectionName, subcollection);
			
			// finally set up a delegation handler to use the collection plugin 
			// targeted for the subcollection.
			CollectionDelegator.getInstance().addCollectionPlugin(collectionName,subcollection, wrappedCollection);
		}
	}

	/**
	 * Returns a list of editor types available.
	 * @return a list of editor types.
	 */
	public Collection<String> getEditorTypes() {
		// These are live key views of the maps, not copies.
		return editorTypes.keySet();
	}

	/**
	 * Returns a list of generator types available.
	 * @return a list of generator types.
	 */
	public Collection<String> getGeneratorTypes() {
		return generatorTypes.keySet();
	}

	/**
	 * Returns a list of collection types available.
	 * @return a list of collection types.
	 */
	public Collection<String> getCollectionTypes() {
		return collectionTypes.keySet();
	}
		
	/**
	 * Returns an editor info given a plugin id.
	 * @param pluginId - a plugin id to return the editor info for.
	 * @return an editor info.	 */
	public EditorInfo getEditorInfoByPluginId(String pluginId) {
		return editorExtensions.get(pluginId);
	}

	/**
	 * Returns a generator info given a plugin id.
	 * @param pluginId - a plugin id to return the generator info for.
	 * @return a generator info.	 */
	public GeneratorInfo getGeneratorInfoByPluginId(String pluginId) {
		return generatorExtensions.get(pluginId);
	}
	
	/**
	 * Returns a collection info given a plugin id.
	 * @param pluginId - a plugin id to return the collection info for.
	 * @return a collection info.	 */
	public CollectionInfo getCollectionInfoByPluginId(String pluginId) {
		return collectionExtensions.get(pluginId);
	}

	/**
	 * Returns an editor extension implementation class given a plugin id.
	 * @param pluginId a plugin id.
	 * @return an editor extension implementation class or <code>null</code>.
	 * @throws CoreException if the editor extension is not found.
	 */
	public IEditor getEditorByPluginId(String pluginId) throws CoreException {
		// Throws when the plugin has no editor. getEditorInfoByPluginId returns null instead.
		EditorInfo info = editorExtensions.get(pluginId);
		if (info == null) {
			throw new CoreException("Editor extension not found.");
		}
		return info.getExtensionInstance();
	}
	
	/**
	 * Returns a generator extension implementation class given a plugin id.
	 * @param pluginId a plugin id.
	 * @return a generator extension implementation class or <code>null</code>.
	 * @throws CoreException if the generator extension is not found.
	 */
	public IGenerator getGeneratorByPluginId(String pluginId) throws CoreException {
		GeneratorInfo info = generatorExtensions.get(pluginId);
		if (info == null) {
			throw new CoreException("Generator extension not found.");
		}
		return info.getExtensionInstance();
	}
	
	/**
	 * Returns a collection extension implementation class given a plugin id.
	 * @param pluginId a plugin id.
	 * @return a collection extension implementation class or <code>null</code>.
	 * @throws CoreException if the collection extension is not found.
	 */
	public ICollection getCollectionByPluginId(String pluginId) throws CoreException {
		CollectionInfo info = collectionExtensions.get(pluginId);
		if (info == null) {
			throw new CoreException("Collection extension not found.");
		}
		return info.getExtensionInstance();
	}
	
	/**
	 * Returns a list of registered editors.
	 * @return a list of editor info objects.
	 */
	public Collection<EditorInfo> getEditors() {
		return editorExtensions.values();
	}

	/**
	 * Returns a list of registered generators.
	 * @return a list of generator info objects.
	 */
	public Collection<GeneratorInfo> getGenerators() {
		return generatorExtensions.values();
	}

	/**
	 * Returns a list of registered collections.
	 * @return a list of collection info objects.
	 */
	public Collection<CollectionInfo> getCollections() {
		return collectionExtensions.values();
	}
	
	/**
	 * Returns the list of editors that can be displayed to 
	 * the user.
	 * @param locale a locale.
	 * @return a list of editors.
	 */
	public List<EditorInfo> getSortedDisplayableEditors(Locale locale) {
		// A new list is built on each call: only displayable editors, ordered by a comparator for
		// the given locale.
		List<EditorInfo> list = new ArrayList<EditorInfo>();
		Collection<EditorInfo> editors = getEditors();
		for (EditorInfo info : editors) {
			if (info.isDisplayable()) {
				list.add(info);
			}
		}
		
		Collections.sort(list, new EditorInfoComparator(locale));
		
		return list;
	}
}
