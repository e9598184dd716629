package com.ibm.mashuphub.helper;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.atom.CommonMetaInfoCollectionPlugin;
import com.ibm.mashuphub.atom.UnionCollectionPlugin;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.compatibility.PluginDescriptorAdapter;
import com.ibm.mashuphub.core.internal.extension.EditorInfo;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.impl.EntryImpl;
import com.ibm.mashuphub.core.model.impl.ParameterImpl;
import com.ibm.mashuphub.core.model.impl.ResourceImpl;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.runtime.Platform;
import com.ibm.mashuphub.core.runtime.impl.PluginDescriptorImpl;
import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.GeneratorPlugin;
import com.ibm.mashuphub.model.Plugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.PackageInfo;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TmpParametersTable;
import com.ibm.mashuphub.model.table.TmpPlugindataTable;
import com.ibm.mashuphub.model.table.TmpResourcesTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.PluginLocalizedNameComparator;
import com.ibm.mashuphub.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Utility functions for mashup plugin
 *  
 *
 */
public class PluginHelper {
    private static final String CLASS_EXT = ".class";

    private static final String JAR_EXT = ".jar";

    private static final String WEB_INF_LIB = "WEB-INF/lib/";

    private static final String WEB_INF_CLASSES = "WEB-INF/classes/";

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor\n\n";
    }

    private static final Log log = LogFactory.getLog(PluginHelper.class);

    private static boolean isDebug = log.isDebugEnabled();
    
    /**
	 * String constant having the directory where the mashup plugins are
	 * stored
	 */
	private static final String PLUGIN_DIR = "plugins";
	
	private static final String PLUGIN_EXT = ".zip";
	
	private static final String FILE_INSTALL_LOG = "install.log";
	
	private static final String FILE_PACKAGE = "package.xml";
	
	public static final String COLLECTION_NAME_ALL = "all";
	
	public static final String COMMON_META_INFO_COLLECTION_PREFIX = "ui.";
	
	/**
	 * Property file which contains list of plugins for LWI
	 */
	private static final String LWI_PLUGINS_LIST_FILE = "lwi.plugins.properties";
    	
	/**
	 * Maps used to store instance of editor, generator and collection plugin. It will use
	 * pluginid to retrieve the plugin instance.
	 */
	private static HashMap<String, EditorPlugin> editorsInstances = new HashMap<String, EditorPlugin>();
	private static HashMap<String, GeneratorPlugin> generatorsInstances = new HashMap<String, GeneratorPlugin>();
	private static HashMap<String, CollectionPlugin> collectionsInstances = new HashMap<String, CollectionPlugin>();
	/**
	 * Keyed by collection name, not plugin id. Plain names hold UnionCollectionPlugin instances
	 * and "ui."-prefixed names hold CommonMetaInfoCollectionPlugin instances; the casts in
	 * addToUnion and addToCommonMetaInfoCollection rely on that split.
	 */
	private static HashMap<String, CollectionPlugin> exportedCollectionsInstances = new HashMap<String, CollectionPlugin>();
	
	/**
	 * Get the requested editor plugin based on the input plugin id
	 */
	public static EditorPlugin getEditorPluginByID(String id) {
		return editorsInstances.get(id);
	}
	
	/**
	 * Get the requested generator plugin based on the input plugin id
	 */
	public static GeneratorPlugin getGeneratorPluginByID(String id) {
		return generatorsInstances.get(id);
	}
	
	/**
	 * 
	 * @param id
	 * @return true if the id is the id of a plugin, returns false otherwise 
	 */
	public static boolean isValidPluginId(String id) {
	    // Union and common meta info names in exportedCollectionsInstances are not plugin ids, so
	    // they are not checked here.
	    return editorsInstances.containsKey(id) || 
	        generatorsInstances.containsKey(id) ||
	        collectionsInstances.containsKey(id) ||
	        (id != null && Platform.getExtensionRegistry().getPluginDescriptor(id) != null);
	}
	
	public static CollectionPlugin getCollectionPluginByID(String id) {
	    return collectionsInstances.get(id);
	  }
	
	/**
	 * Get the requested collection plugin based on the input collection name
	 */
	public static CollectionPlugin getCollectionPluginByCollectionName(String collectionName) {
		return exportedCollectionsInstances.get(collectionName);
	}
	
	/**
	 * Get all the collection plugins.  No particular collection is returned by this
	 * method.
	 * 
	 * @return A map with all the collection plugins
	 */
	public static Map<String, ? extends CollectionPlugin> getCollectionPlugins() {
		// A read-only view over the live map, so collections registered later still show up
		// through it.
		return Collections.unmodifiableMap(exportedCollectionsInstances);
	}

	public static Map<String, EditorPlugin> getEditorPlugins() {
		return Collections.unmodifiableMap(editorsInstances);	
	}
	
	/**
	 * Sorts a fresh copy, so the registered map is left unchanged.
	 */
	public static List<EditorPlugin> getSortedEditorPlugins(Locale locale) {
		Map<String, EditorPlugin> plugins = getEditorPlugins();
		List<EditorPlugin> list = new ArrayList<EditorPlugin>(plugins.values());
		Collections.sort(list, new PluginLocalizedNameComparator(locale));
		return list;
	}
	
	/**
	 * Look through the map to find the plugin id based on the dir name
	 */
	public static String getPluginId(String dir) {
		// Linear scan over all editors. A plugin whose getDir() throws is skipped rather than
		// failing the lookup. Returns null when no editor has that dir.
		for (EditorPlugin tmpPlugin : editorsInstances.values()) {
			try {
				if (!tmpPlugin.getDir().equals(dir)) {
					continue;
				}
				return tmpPlugin.getId();
			} catch (Exception e) {
				continue;
			}
		}
		return null;
	}
	
	public static String getPluginIdByName(String name) {
	    for (EditorPlugin tmpPlugin : editorsInstances.values()) {
	      try {
	        if (!tmpPlugin.getName().equals(name)) {
	          continue;
	        }
	        return tmpPlugin.getId();
	      } catch (Exception e) {
	        continue;
	      }
	    }
	    return null;
	  }
	
	/**
	 * Lists all the files in the plugin directory and treats them as available plugins. Then 
	 * it stores the minimal data about each plugin in the DB and calls the install method
	 * of the plugins that have just been unpacked. 
	 * 
	 * Upon startup the server knows of the existing but not installed editor and generator plugins
	 * via the plugins table in the DB.
	 * 
	 * @param appPath
	 * @throws HubException
	 */
	public synchronized static void loadPlugins(String appPath, ServletContext ctx) throws HubException {
	    // Re-read here so a log level changed after class loading still takes effect for this run.
	    boolean isDebug = log.isDebugEnabled();
		String pluginsDir = appPath + "server/" + PLUGIN_DIR;
		String[] plugins = null;
		ArrayList<String> pluginList = new ArrayList<String>();
		List<String> pluginsInSystem = null;
		boolean flag_runPluginsInstalls = false;
		
		try {
		    // In LWI mode the plugin names come only from the bundle keys. pluginsInSystem stays
		    // null, so nothing is unpacked, uninstalled or installed below.
		    if (ConfigFileHelper.isLWI()) {
		        if (isDebug) {
		            log.debug("Load list of plugins from LWI property file: " + LWI_PLUGINS_LIST_FILE);
		        }
		        
		        PropertyResourceBundle lwiPluginsBundle = new PropertyResourceBundle(
	                    PluginHelper.class.getResourceAsStream(LWI_PLUGINS_LIST_FILE));
		        Enumeration en = lwiPluginsBundle.getKeys();
		        while (en.hasMoreElements()) {
		            pluginList.add((String) en.nextElement());
		        }
	        
		    } else {
				if (isDebug) {
					log.debug("appPath: " + appPath);
					log.debug("Search list of plugins from system directory: " + pluginsDir);
				}
	
	        	// Archive base names from WEB-INF/plugins, e.g. "FeedsPlugin.zip" ->
	        	// "FeedsPlugin". These are compared with the DB "dir" column, so an archive must
	        	// be named after its plugin dir.
	        	pluginsInSystem = getPluginsFiles(appPath);
	        	if (isDebug) {
	        		log.debug("Plugins in system size: " + pluginsInSystem.size());
	        	}
	        	PluginsTable pluginTable = new PluginsTable();
				List<Map<String, String>> pluginsList = pluginTable.getAllPlugins();
				for (Map<String, String> tmp_plugin : pluginsList) {
					// A DB plugin with no matching archive is uninstalled, its DB rows are cleared
					// and its files are removed, unless its creator id is the fixed one checked
					// below. In that case it is only skipped.
					if (!pluginsInSystem.contains(tmp_plugin.get("dir"))) {
					    // skip uninstalling IBM plugins
					    if (!tmp_plugin.get("creatorid").equals("IBM")) {
					        /*
		                     * Will try to call the uninstall methods on plugin's editor and clear
		                     * the DB records.
		                     */
		                    invokePluginUninstall(tmp_plugin.get("dir") + '.' + tmp_plugin.get("editor"));
		                    clearDBRecords(tmp_plugin.get("pluginid"));
		                    
		                    /*
		                     * Remove plugin files from the file system.
		                     */
		                    removePluginFiles(appPath, tmp_plugin.get("dir"));
					    }
	                    
						continue;
					}
					// A known plugin is dropped from the list, so after this loop pluginsInSystem
					// holds only archives with no DB row: the newly added plugins.
					pluginsInSystem.remove(tmp_plugin.get("dir"));
					// Set as soon as one DB plugin still has its archive. The install step at the
					// end needs this flag and a non-empty list of new plugins.
					flag_runPluginsInstalls = true;
				}	
	        	/*
	        	 * unpack rest of the plugins that are not in system.
	        	 */
	        	for (String pluginToBeUnpacked : pluginsInSystem) {
	        		unpackPluginFiles(appPath, pluginToBeUnpacked);
	        	}
	        	// The plugin list is every directory under server/plugins, including ones just
	        	// unpacked, not just the archive names.
	        	File dir = new File(pluginsDir);
	            for (File file : dir.listFiles()) {
	                if (file.isDirectory()) {
	                    pluginList.add(file.getName());
	                }
	            }    	
	        }
			plugins = pluginList.toArray(new String[0]);
			
			PackageInfo info = null;
			// Each plugin is handled on its own. Any failure, including Errors such as a missing
			// editor class, is logged and the loop moves on to the next plugin.
			for (String plugin : plugins) {
			    try {
			        // A folder with plugin.xml holds a plugin of the new generation.
			        File manifest = new File(pluginsDir, plugin + File.separator + HubConstants.PLUGINS_MANIFEST_FILE);
			        if (manifest.isFile()) {
			            processManifest(manifest.getParentFile());
			            continue;
			        }
			        info = new PackageInfo(ctx.getResourceAsStream("/server/plugins" + "/" + 
			                plugin + "/" + FILE_PACKAGE));
			        
			        if (isDebug) {
			            log.debug("PackageInfo loaded for plugin: " + plugin);
			        }
			        
			        processPackageInfo(plugin, info);
				} catch (IOException e) {
					log.warn("Failed to load plugin info from filesystem: " + plugin, e);					
				} catch (HubException e) {
					log.warn("	  - failed to store plugin info in DB: " + plugin, e);					
				} catch (Exception e) {
				    log.warn("ProcessPackageInfo failed with exception: ", e);
				} 
				catch (Throwable t) {
				    log.warn("ProcessPackageInfo failed with throwable/error: ", t);
				}
			}
			
			/*
	         * Call editor installs methods only for plugins that have just been unpacked.  
	         */
			if (flag_runPluginsInstalls) {
				// Only editors whose dir was unpacked in this run get install(). Editors already
				// known from the DB are not installed again.
				if (pluginsInSystem != null && pluginsInSystem.size() > 0) {
					for (EditorPlugin plugin : editorsInstances.values()) {
						if (pluginsInSystem.contains(plugin.getDir())) {
							plugin.install();
						}
					}
				}
			}
			if (isDebug) {
				log.debug("Loading of the plugins completed.");
			}
		} catch (Exception e) {
			throw new HubException(e);
		}
	}
	
	/**
     * Lists all the directories in the plugin directory and treats them as available plugins. Then 
     * it stores the minimal data about each plugin in the DB. This method will not unpack the plugins.
     * 
     * Upon startup the server knows of the existing but not installed editor and generator plugins
     * via the plugins table in the DB.
     * 
     * @param appPath
     * @throws HubException
     */
    public synchronized static void loadPluginsStandalone(String appPath) throws HubException {
        boolean isDebug = log.isDebugEnabled();
        String pluginsDir = appPath + "server/" + PLUGIN_DIR;
        if (isDebug) {
            log.debug("Loading plugins from path: " + pluginsDir);
        }

        try {
            File dir = new File(pluginsDir);
            PackageInfo info = null;
            String cp = null;
            // A missing plugins directory makes listFiles return null. The resulting exception is
            // rethrown as HubException.
            for (File current : dir.listFiles()) {
                if (current.isDirectory()) {
                    try {
                    	cp = current.getCanonicalPath();
                        // Version-control metadata directories hold no package.xml and are skipped
                        // on both path separator styles.
                        if (cp != null && (cp.endsWith("/.svn") || cp.endsWith("\\.svn"))) {
                        	// Don't proceed processing for '.svn' directory. 
                        } else if (new File(current, HubConstants.PLUGINS_MANIFEST_FILE).isFile()) {
                        	processManifest(current);
                        } else {
                        	info = new PackageInfo(cp + File.separator + FILE_PACKAGE);
                            if (isDebug) {
                                log.debug("	  - package info was loaded for " + info.getName());
                            }
                            processPackageInfo(current.getName(), info);
                        }
                    } catch (IOException e) {
                        log.warn("	  - failed to load plugin info from filesystem: " + e.getMessage());
                    } catch (HubException e) {
                        log.warn("	  - failed to store plugin info in DB: " + e.getMessage());
                    } catch (Exception e) {
                    	log.warn("processPackageInfo failed with exception: ", e);
                    } catch (Throwable t) {
                    	log.warn("processPackageInfo failed with throwable/error: ", t);
					}
                }
            }
        } catch (Exception e) {
            throw new HubException(e);
        }
    }
    
	/**
	 * Calls the install function of all the available editor plugins,
	 * the Mashup plugin last, to create the preset mashups and other
	 * plugin-specific data.
	 */
	public static void installPluginSamples(){
		EditorPlugin mashup = null;
		// The plugin named "Mashup" is held back and installed after every other editor.
		for (EditorPlugin plugin : editorsInstances.values()) {
			if (!plugin.getName().equals("Mashup")) {
				plugin.install();
			} else {
				mashup = plugin;
			}
		}
		if (mashup != null) {
			mashup.install();
		}
	}
	
	
	/** 
	 * Loads the plugin's info into the DB and registers the plugin instances
	 */
	private static String processPackageInfo(String dir, PackageInfo info)throws Exception{
		// Order matters: the DB row must exist before any instance is built, because the pluginid
		// read back from it becomes the registry key and the id set on every instance.
		PluginsTable table = new PluginsTable();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("name", info.getName());
		data.put("creatorid", info.getAuthor());
		data.put("version", info.getVersion());
		data.put("dir", dir);
		data.put("category", info.getCategory());
		data.put("description", info.getDescription());
		data.put("icon16path", info.getIcon16Path());
		data.put("icon32path", info.getIcon32Path());
		data.put("icon64path", info.getIcon64Path());
		data.put("editor", info.getEditor());
		data.put("generator", info.getGenerator());
		data.put("collection", info.getCollection());
		data.put("collectionName", info.getCollectionName());
		data.put("objectType", info.getObjectType());
				
		Map<String, String> withId = table.getPluginByDir(dir);
		String pluginId = null;
		
		// An existing row for this dir is reused as-is. Its stored metadata is not refreshed from
		// the new package.xml.
		if (withId != null) {
			pluginId = withId.get("pluginid");
		} else {
			table.insertPlugin(data);
			withId = table.getPluginByDir(dir);
			pluginId = withId.get("pluginid");
		}
		
		// Without an id nothing is registered for this dir.
		if (pluginId == null) {
			return null;
		}
		
		// Class names are "<dir>.<className>", so the plugin dir doubles as the Java package name.
		String editorClassName = dir + "." + info.getEditor();
		EditorPlugin editor = (EditorPlugin)
			Class.forName(editorClassName).newInstance();
		
		editor.setName(info.getName());
		editor.setId(pluginId);
		editor.setAuthor(info.getAuthor());
		editor.setVersion(info.getVersion());
		editor.setCategory(info.getCategory());
		editor.setDescription(info.getDescription());
		editor.setDir(dir);
		editor.setIcon16path(info.getIcon16Path());
		editor.setIcon32path(info.getIcon32Path());
		editor.setIcon64path(info.getIcon64Path());
		editor.setEditor(info.getEditor());
		editor.setGenerator(info.getGenerator());
		editor.setCollection(info.getCollection());
		editor.setCollectionName(info.getCollectionName());
		editor.setObjectType(info.getObjectType());

		editorsInstances.put(pluginId, editor);
		
		// A generator is optional. No generator class means no entry in generatorsInstances.
		if (info.getGenerator() != null) {
			String generatorClassName = dir + "." + info.getGenerator();
			GeneratorPlugin generator = (GeneratorPlugin) Class.forName(generatorClassName).newInstance();
			
			generator.setName(info.getName());
			generator.setId(pluginId);
			generator.setAuthor(info.getAuthor());
			generator.setVersion(info.getVersion());
			generator.setCategory(info.getCategory());
			generator.setDescription(info.getDescription());
			generator.setDir(dir);
			generator.setIcon16path(info.getIcon16Path());
			generator.setIcon32path(info.getIcon32Path());
			generator.setIcon64path(info.getIcon64Path());
			generator.setEditor(info.getEditor());
			generator.setGenerator(info.getGenerator());
			generator.setCollectionName(info.getCollectionName());
			generator.setCollection(info.getCollection());
			generator.setObjectType(info.getObjectType());
			
			generatorsInstances.put(pluginId, generator);
		}
		
		// Make sure the "all" union collections exist even if the plugin has no collection
		addToUnion(COLLECTION_NAME_ALL);
		addToCommonMetaInfoCollection(COLLECTION_NAME_ALL);
		
		// A collection is registered under the "all" union and under its own union name, and its
		// object type in its "ui." meta info collection ("ui.all" takes no type: it holds every entry).
		if (info.getCollection() != null) {
			String collectionClassName = dir + "." + info.getCollection();
			String collectionName = info.getCollectionName();
			
			CollectionPlugin collection = (CollectionPlugin) Class.forName(collectionClassName).newInstance();
			// Plugin metadata is copied only when the collection class also implements Plugin.
			if (collection instanceof Plugin) {
				Plugin plugin = (Plugin) collection;
				plugin.setName(info.getName());
				plugin.setId(pluginId);
				plugin.setAuthor(info.getAuthor());
				plugin.setVersion(info.getVersion());
				plugin.setCategory(info.getCategory());
				plugin.setDescription(info.getDescription());
				plugin.setDir(dir);
				plugin.setIcon16path(info.getIcon16Path());
				plugin.setIcon32path(info.getIcon32Path());
				plugin.setIcon64path(info.getIcon64Path());
				plugin.setEditor(info.getEditor());
				plugin.setGenerator(info.getGenerator());
				plugin.setCollectionName(info.getCollectionName());
				plugin.setCollection(info.getCollection());
				plugin.setObjectType(info.getObjectType());
			}
			
			addToUnion(COLLECTION_NAME_ALL, collection);
			addToUnion(collectionName, collection);
			addToCommonMetaInfoCollection(collectionName, info.getObjectType());
			
			collectionsInstances.put(pluginId, collection);
		}
		
		Platform.addPluginDescriptor(new PluginDescriptorAdapter(pluginId, dir, info));
		return pluginId;
	}
	
	/**
	 * Registers a plugin of the new generation (a folder with plugin.xml): its PLUGINS row is
	 * looked up by folder, or made on first load, when the plugin is also installed.
	 */
	private static String processManifest(File folder) throws Exception {
		PluginDescriptorImpl descriptor = PluginDescriptorImpl.load(folder);
		String dir = folder.getName();
		PluginsTable table = new PluginsTable();
		Map<String, String> row = table.getPluginByDir(dir);
		boolean isNew = row == null;
		if (isNew) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name", descriptor.getName() != null ? descriptor.getNameLabel(null) : descriptor.getSymbolicName());
			data.put("creatorid", descriptor.getProviderName() != null ? descriptor.getProviderName() : "IBM");
			data.put("version", descriptor.getVersion());
			data.put("dir", dir);
			data.put("icon32path", descriptor.getIcon32Path());
			data.put("classname", descriptor.getPluginClassName());
			data.put("manifestVersion", descriptor.getManifestVersion());
			table.insertPlugin(data);
			row = table.getPluginByDir(dir);
		}
		descriptor.setId(row.get("pluginid"));
		Platform.addPluginDescriptor(descriptor);
		descriptor.start(isNew);
		return descriptor.getId();
	}
	
	/**
	 * Adds a collection plugin to the union of collections with the given 
	 * name. If the given union doesn't exist it is created and then
	 * the collection plugin is added to it (or an already existing union). 
	 * 
	 * The capitalized union name is used as the title of a new union collection.
	 * 
	 * @param unionName The name of the union collection
	 * @param collection The collection plugin to add
	 */
	private static void addToUnion(String unionName, CollectionPlugin... collection) {
		UnionCollectionPlugin unionCollection = (UnionCollectionPlugin) exportedCollectionsInstances.get(unionName);
		if (unionCollection == null) {
			// First use of a name creates the union, titled with the capitalized name, e.g. "all"
			// -> "All". Later calls add to the existing union.
			unionCollection = new UnionCollectionPlugin(Arrays.asList(collection), 
					unionName, capitalize(unionName));
			exportedCollectionsInstances.put(unionName, unionCollection);
		} else {
			unionCollection.addPlugin(collection);
		}
	}

	/**
	 * Add object types to common meta info union.  If the common meta info union doesn't 
	 * exist create a new one.
	 * 
	 * @param collectionName An existing collection name.  All objects types for that 
	 * collection will be added.  
	 * 
	 * @param objectType An optional list of object types to add
	 */
	public static void addToCommonMetaInfoCollection(String collectionName, String... objectType) {
		// The title comes from the name before the "ui." prefix is added, e.g. "all" is stored
		// under "ui.all" with title "All".
		String title = capitalize(collectionName);
		collectionName = COMMON_META_INFO_COLLECTION_PREFIX + collectionName;

		CommonMetaInfoCollectionPlugin collection = (CommonMetaInfoCollectionPlugin) exportedCollectionsInstances
				.get(collectionName);
		
		if (collection == null) {
			collection = new CommonMetaInfoCollectionPlugin(collectionName, title);
			collection.addObjectTypes(objectType);
			exportedCollectionsInstances.put(collectionName, collection);
		} else {
			collection.addObjectTypes(objectType);
		}
	}
	
	/**
	 * Simple capitalize a string, e.g. feeds -> Feeds
	 */
	private static String capitalize(String s) {
		// Starting with a space makes the first character count as following whitespace. Example:
		// "my feeds" -> "My Feeds", "" -> "". Other characters keep their case.
		char prev = ' ';
		
		StringBuilder sb = new StringBuilder(s.length());
		
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (Character.isWhitespace(prev)) {
				sb.append(Character.toUpperCase(c));
			} else {
				sb.append(c);
			}
			prev = c;
		}
	
		return sb.toString();
	}
	
	/**
	 * Retrieves and returns an entry from the DB by the entry's id
	 */
	public static Entry getEntryByID(String id) {
		if (id == null) {
			return null;
		}
		Map<String, String> row = new ObjectTable().getObjectById(id);
		if (row == null) {
			return null;
		}
		Entry entry = new Entry();
		entry.setObjectId(id);
		entry.setTitle(row.get("title"));
		entry.setDescription(row.get("description"));
		entry.setUrl(row.get("url"));
		// Only "1" (any case) maps to true. Null or any other value maps to false.
		entry.setSaved("1".equalsIgnoreCase(row.get("saved")));
		entry.setTrackedpermission("1".equalsIgnoreCase(row.get("trackedpermission")));
		entry.setTrackable("1".equalsIgnoreCase(row.get("trackable")));
		entry.setPub("1".equalsIgnoreCase(row.get("pub")));
		entry.setConcept(row.get("concept"));
		entry.setCreatorId(row.get("creatorid"));
		entry.setTimestamp(row.get("timestamp"));
		entry.setVersion(row.get("version"));
		entry.setPluginId(row.get("pluginid"));
		entry.setMimetype(row.get("mimetype"));
		entry.setCreationTime(row.get("creationtime"));
		// Throws NumberFormatException on a missing or non-numeric lifetime. This is not caught.
		entry.setLifeTime(Integer.parseInt(row.get("lifetime")));
		
		// A failure in attributes or parameters is logged, and the entry is returned without them.
		try {
			entry.setAttributes(new PlugindataTable().getAllAttributes(entry.getObjectId()));
		} catch (Exception e) {
			log.warn("Failed to get attributes for entry : " + entry.getObjectId(), e);
		}

		try {
			entry.setParameters(toParameters(new ParametersTable().getAllParameters(entry.getObjectId())));
		} catch (Exception e) {
			log.warn("Failed to get parameters for entry : " + entry.getObjectId(), e);
		}
		// Unlike the two lookups above, a failure here is not caught.
		List<Map<String, String>> res = new ResourcesTable().getResourcesByObjectId(id);
		addResources(entry, res);
		
		return entry;
	}
	
	/**
	 * Makes parameters of PARAMETERS rows, keyed by name.
	 */
	private static HashMap<String, Parameter> toParameters(List<Map<String, String>> list) {
			HashMap<String, Parameter> tmp = new HashMap<String, Parameter>();
			Parameter param = null;
			for (Map<String, String> map : list) {
				param = new ParameterImpl();
				param.setName(map.get("parametername"));
				param.setDefaultValue(map.get("defaultvalue"));
				param.setType(map.get("parametertype"));
				param.setId(map.get("id"));
				param.setOptional(map.get("optional"));
				param.setHelpText(map.get("helptext"));
				param.setParameterOrder(map.get("parameterorder"));
				param.setPrompt(map.get("prompt"));
				param.setTimestamp(map.get("timestamp"));
				// Keyed by parameter name, so a later row with the same name replaces an earlier
				// one.
				tmp.put(param.getName(), param);
			}
			return tmp;
	}
	
	/**
	 * Adds the resources of RESOURCES rows to an entry.
	 */
	private static void addResources(Entry entry, List<Map<String, String>> res) {
		for (Map<String, String> info : res) {
			Resource resource = new ResourceImpl(entry.isUseTmpTable());
			resource.setFilename(info.get("filename"));
			resource.setMimetype(info.get("mimetype"));
			resource.setId(info.get("id"));
			resource.setTimestamp(info.get("timestamp"));
			resource.setObjectid(entry.getObjectId());
			entry.addResource(resource.getFilename(), resource);
		}
	}
	
	/**
	 * Returns an entry as the plug-in API sees it, or <code>null</code> if there is none.
	 */
	public static IEntry getEntryById(String id) {
		Entry entry = getEntryByID(id);
		if (entry == null) {
			return null;
		}
		EntryImpl entryImpl = new EntryImpl(entry);
		Map<String, String> row = new ObjectTable().getObjectById(id);
		entryImpl.setACFEnabled(ObjectTable.ENABLED.equals(row.get(ObjectTable.ACF_COLUMN)));
		try {
			entryImpl.setAllowedHttpMethod(Integer.parseInt(row.get(ObjectTable.HTTPMETHOD_COLUMN)));
		} catch (NumberFormatException e) {
			log.warn("No HTTP methods for entry : " + id);
		}
		return entryImpl;
	}
	
	/**
	 * Returns an entry whose attributes, parameters and resources are the edit session's copy in
	 * the tmp tables, which its changes also go to; without such a copy, the stored entry.
	 */
	public static IEntry getShadowedEntryById(String id) {
		IEntry entryImpl = getEntryById(id);
		if (entryImpl == null || !ObjectHelper.checkIfObjectHasTmpData(id)) {
			return entryImpl;
		}
		Entry entry = ((EntryImpl) entryImpl).getEntry();
		String editor = ObjectHelper.getEditorKeyForTmpTables();
		entry.setUseTmpTable(true);
		entry.setAttributes(new TmpPlugindataTable().getAllAttributes(id, editor));
		entry.setParameters(toParameters(new TmpParametersTable().getAllParameters(id, editor)));
		entry.getResources().clear();
		addResources(entry, new TmpResourcesTable().getResourcesByObjectId(id, editor));
		return entryImpl;
	}
	
	/**
	 * Returns the descriptor of the plugin with the given id, or <code>null</code>.
	 */
	public static IPluginDescriptor getPluginDescriptorById(String pluginId) {
		return Platform.getExtensionRegistry().getPluginDescriptor(pluginId);
	}
	
	/**
	 * Counts one more access to an entry's feed.
	 */
	public static void registerHit(String objectid) throws HubException {
		new ObjectdataTable().registerHit(objectid);
	}
	
	/**
	 * Reads the document at a URL unless it is no newer than the given time.
	 * 
	 * @param url the document's URL
	 * @param timestamp the time of the copy at hand (a database timestamp), or null
	 * @return the document, or null when the copy at hand is current
	 */
	public static byte[] retrieveDataFromUrl(String url, String timestamp) throws IOException {
		URLConnection conn = Util.getURLConnectionByProxy(new URL(url));
		// A stored resource's timestamp is in seconds since 1970 (HubTable.getTimestamp), others
		// are java.sql.Timestamp strings.
		long since = timestamp == null ? 0 : timestamp.matches("\\d+") ? Long.parseLong(timestamp) * 1000
				: Timestamp.valueOf(timestamp).getTime();
		if (since > 0) {
			conn.setIfModifiedSince(since);
		}
		conn.connect();
		if (conn instanceof HttpURLConnection
				&& ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			return null;
		}
		if (since > 0 && conn.getLastModified() != 0 && conn.getLastModified() <= since) {
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * A new entry that still has the default title gets a title of its own: the plugin's name
	 * and the entry id.
	 */
	public static void setDefaultEntryTitle(String eid, String title, Locale locale, String pluginid) throws HubException {
		String defaultTitle = ResourceBundle.getBundle("com.ibm.mashuphub.ui.nls.form", locale).getString("form.title");
		if (title == null || !(title.equals(defaultTitle) || title.equals("Untitled"))) {
			return;
		}
		IPluginDescriptor descriptor = getPluginDescriptorById(pluginid);
		String name = descriptor instanceof IInternalPluginDescriptor
				? ((IInternalPluginDescriptor) descriptor).getNameLabel(locale) : title;
		new ObjectTable().updateTitle(eid, name + " " + eid);
	}
	
	public static String createEntry(RequestData rdata, String login) 
		throws HubException {
		String pluginid = rdata.getParameter("pluginid");
		boolean pub = false;
		String title = rdata.getParameter("title");
		String description = rdata.getParameter("description");
		String version = rdata.getParameter("version");
		String tags = rdata.getParameter("tags");
		
		// An empty or missing title falls back to the localized "form.title" text, then to
		// "Untitled".
		if (title == null || title.equals("")) {
			ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.ui.nls.form", rdata.getLocale());
			title = i18n.getString("form.title");
			if (title == null || title.equals("")) {
				title = "Untitled";
			}
		}
		
		// Missing fields default to "" for description and tags, and "1.0" for version. New
		// objects always start with pub=false.
		String objectid = createObject(
			login,
			title,
			description != null ? description : "",
			version != null ? version : "1.0",
			tags != null ? tags : "",
			pluginid,
			pub);


		PluginsTable ptable = new PluginsTable();
		Map<String, String> row = ptable.getPluginById(pluginid);
		
		if (log.isDebugEnabled()) {
			log.debug("Object id = " + objectid);
			
			if (row == null) {
				log.error("Plugin not found.");
				throw new IllegalArgumentException("Unknown plugin.");
			}
			
			log.debug("Plugin name = " + row.get("name"));
		}
		
		// Runs after createObject: updateACL deletes the ACLs createObject added and rebuilds them
		// from the request's permissions.
		updateACL(rdata, login, objectid);
		
		return objectid;
	}
	
	public static int updateACL(RequestData rdata, String author, String objectid) throws HubException {
	    String permissions = rdata.getParameter("permissions");
	    
	    AclsTable aclTable = new AclsTable();
	    // All existing ACLs go first, then the author always gets read and edit, whatever the
	    // permission mode.
	    aclTable.deleteAllForObject(objectid);
	    aclTable.addObjectUserAcl(author, objectid, true, true);
	    
	    // Mode matching ignores case. A missing or unknown mode falls through to the last branch
	    // and makes the object public.
	    if ("public".equalsIgnoreCase(permissions)) {
	        if (isDebug) {
	          log.debug("Permissions were set to public.");
	        }
	        aclTable.addPublicAcl(objectid);

	    } else if ("private".equalsIgnoreCase(permissions)) {
	        if (isDebug) {
	          log.debug("Permissions were set to private.");
	        }
	        aclTable.addPrivateAcl(objectid);
	    } else if ("custom".equalsIgnoreCase(permissions)) {
	        
	        if (isDebug) {
	          log.debug("Permissions were set to custom.");
	        }
	        /**
	         * _acl_group_delta={"mhgroup-user":{"read":1,"edit":1},"admin":{"read":1,"edit":0}}
	         * and
	         * _acl_user_delta={"<user login>":{"read":1,"edit":0}}
	         * 
	         */
	        
	        try {
	          // Expected shape, e.g. {"admin":{"read":1,"edit":0}}. Only the value 1 grants a
	          // right, and a missing flag means no right.
	          JSONObject acl = JSONObject.parse(
	              Util.unescapeHtmlString(rdata.getParameter("_acl_group_delta")));
	          
	          Iterator<Object> it = acl.keySet().iterator();
	          String tmp_key = null;
	          JSONObject tmp_obj = null;
	          boolean read = false;
	          boolean edit = false;
	          Object checkIfNull = null;
	          Object tmp_value = null;
	          
	          while(it.hasNext()) {
	            tmp_key = it.next().toString();
	            checkIfNull = acl.get(tmp_key); 
	            
	            if (checkIfNull != null) {
	              // Each group's value is parsed again from its string form to get a JSONObject.
	              // Null values are skipped.
	              tmp_obj = JSONObject.parse(checkIfNull.toString());
	              
	              tmp_value = tmp_obj.get("read");
	              if (tmp_value != null) {
	                read = "1".equals(tmp_value.toString());
	              } else {
	                read = false;
	              }
	              
	              tmp_value = tmp_obj.get("edit");
	              if (tmp_value != null) {
	                edit = "1".equals(tmp_value.toString());
	              } else {
	                edit = false;
	              }
	              
	              aclTable.addObjectGroupAcl(tmp_key, objectid, read, edit);
	            }
	          }
	        } catch (Exception e) {
	          // A parse failure stops the remaining groups, but groups already added keep their
	          // ACLs. The user section below still runs.
	          if (isDebug) {
	            log.debug("Faild to parse custom group ACL: " + 
	                Util.unescapeHtmlString(rdata.getParameter("_acl_group_delta")), e);
	          }
	        }
	        
	        try {
	          // Same rules as the group section, applied to user logins.
	          JSONObject acl = JSONObject.parse(
	              Util.unescapeHtmlString(rdata.getParameter("_acl_user_delta")));
	          
	          Iterator<Object> it = acl.keySet().iterator();
	          String tmp_key = null;
	          JSONObject tmp_obj = null;
	          boolean read = false;
	          boolean edit = false;
	          Object tmp_value = null;
	          Object checkIfNull = null;

	          while(it.hasNext()) {
	            tmp_key = it.next().toString();
	            checkIfNull = acl.get(tmp_key); 
	            
	            if (checkIfNull != null) {
	              tmp_obj = JSONObject.parse(checkIfNull.toString());
	              
	              tmp_value = tmp_obj.get("read");
	              if (tmp_value != null) {
	                read = "1".equals(tmp_value.toString());
	              } else {
	                read = false;
	              }
	              
	              tmp_value = tmp_obj.get("edit");
	              if (tmp_value != null) {
	                edit = "1".equals(tmp_value.toString());
	              } else {
	                edit = false;
	              }
	              
	              aclTable.addObjectUserAcl(tmp_key, objectid, read, edit); 
	            }
	          }
	          
	        } catch (Exception e) {
	          if (isDebug) {
	            log.debug("Faild to parse custom user ACL: " + 
	                Util.unescapeHtmlString(rdata.getParameter("_acl_user_delta")), e);
	          }
	        }
	        
	    } else {
	        log.warn(" *** TEST *** ACLS was set to the default values.");
	        new AclsTable().addPublicAcl(objectid);
	        return 1;
	    }
	    return "public".equalsIgnoreCase(permissions) ? 1 : 0;
	}
	
	public static String createObject(
		String login,
		String title,
		String description,
		String version,
		String tags,
		String pluginid,
		boolean pub
		) throws HubException {
		return createObject(login, title, description, version, tags, pluginid, pub, null);
	}
	
	/**
	 * Creates an object as {@link #createObject(String, String, String, String, String, String, boolean)}
	 * under the given UUID, so samples keep theirs; null makes a new one.
	 */
	public static String createObject(String login, String title, String description, String version,
			String tags, String pluginid, boolean pub, String uuid) throws HubException {
		ObjectTable ot = new ObjectTable();
		// getPluginType is evaluated before the insert, so an unknown plugin id throws
		// IllegalArgumentException before any row is written.
		String objectid = ot.addObject(
			title,
			description,
			version,
			login,
			null,
			null,
			null,
			pub,
			getPluginType(pluginid),
			pluginid
			);
		if (uuid != null) {
			ot.updateUUID(objectid, uuid);
		}
		ObjectdataTable odt = new ObjectdataTable();
		odt.insertNewData(objectid);
		
		TagsTable ttable = new TagsTable();
	    ttable.updateTagsForObject(objectid, login, tags);
		
	    AclsTable aclTable = new AclsTable();
	    // New objects always start with the creator as full owner, plus a public ACL.
	    aclTable.addObjectUserAcl(login, objectid, true, true);
	    aclTable.addPublicAcl(objectid);
	    
	    return objectid;
	}
	
	public static String getClientId(String pluginId, String objectId){
		// Example: pluginId "3", objectId "42" -> "hub_plugins_3_42". getClientMe prefixes this
		// with "hub.managers.plugins.".
		return "hub_plugins_" 
			+ pluginId 
			+ "_" 
			+ objectId;
	}
	
	public static String getClientMe(String pluginId, String objectId){
		return "hub.managers.plugins." + 
			getClientId(pluginId, objectId);
	}
	
	public static String getPluginIdByObjectId(String objectId){
		// objectId must name an existing object, since the row is used without a null check.
		Map<String, String> result = new ObjectTable().getObjectById(objectId);
		return result.get("pluginid");
	}
	
	
	/**
	 * Method to get information for specified plugin id
	 */
	public static Map<String, String> getPluginInfo(String id) {
	    return new PluginsTable().getPluginById(id);
	}
	
	/**
	 * Method to get information of all plugins
	 */
	public static List<Map<String, String>> getPluginInfo() {	
	    return new PluginsTable().getAllPlugins();
	}
	
	public static Map<String, String> getPluginInfoByName(String name) {
	    return new PluginsTable().getPluginByName(name);
	}
	
	/**
	 * Calls the delete method of both the PlugindataTable and ObjectTable 
	 * to delete all for the objects specified by objectid.
	 * 
	 * @param entryid object id
	 * @throws HubException
	 */
	public static void deleteEntry(String entryid, String pluginid)throws HubException{
		new ObjectTable().deleteAllForObject(entryid);
		new PlugindataTable().deleteAllForObject(entryid);
		ObjectHelper.deleteObject(entryid);
	}
	
	/**
	 * Calls the delete method of both the PlugindataTable and ObjectTable 
	 * to delete all for the objects specified by objectid. 
	 * 
	 * This method will have a sql transaction associated and will execute all sql statements in 
	 * the context of the connection given in input to this method.
	 * 
	 * @param entryid object id
	 * @throws HubException
	 *
	 */
	public static int deleteEntry(String entryid, Connection connection)throws HubException{
		// Returns the total rows affected across the three deletes. All three run on the caller's
		// connection, so the caller owns commit and rollback.
		int i = 0;
		i = new ObjectTable().deleteAllForObject(entryid, connection);
		i += new PlugindataTable().deleteAllForObject(entryid, connection);
		i += ObjectHelper.deleteObject(entryid, connection);
		return i;
	}
	
	/**
	 * Get the plugin type based on the plugin id
	 */
	public static String getPluginType(String pluginId) {
		Plugin p = null;
		// Editors are checked first, then generators, then collections. The first match supplies
		// the object type.
		if (p == null) {
			p = (Plugin) getEditorPluginByID(pluginId);
		}
		if (p == null) {
			p = (Plugin) getGeneratorPluginByID(pluginId);
		}
		if (p == null) {
			p = (Plugin) getCollectionPluginByID(pluginId);
		}
		
		if (p == null) {
			EditorInfo info = ExtensionManager.getInstance().getEditorInfoByPluginId(pluginId);
			if (info != null) {
				return info.getType();
			}
			throw new IllegalArgumentException("there is not any plugin with id = " + pluginId);
		}
		
		return p.getObjectType();
	}
	
	/**
	 * Clones an entry together with its plugin data, resources and parameters
	 */
	public static String cloneEntry(String entryid, String username)throws HubException{
		return cloneEntry(entryid, username, false);
	}
	
	public static String cloneEntry(String entryid, String username, boolean saved)throws HubException{
		
		String cloneid = null;
		AclManager am = AclManager.getInstance();
		
		// The caller only needs read access to clone. Without it, null is returned and nothing is
		// copied.
		boolean canClone = am.canUserReadObject(entryid, username);

		
		if(canClone){
			ObjectTable ot = new ObjectTable();
			cloneid = ot.cloneObject(entryid, username);
				
			if(cloneid != null){
			        String baseUrl = ConfigFileHelper.getBaseURL();
		                String pluginid = getPluginIdByObjectId(cloneid);
                                // The generation URL contains the object id, so the clone gets a
                                // URL built for its own id rather than the copied one.
                                String url = PluginController.createGenerationURL(baseUrl, cloneid, pluginid);
                                ot.updateUrl(cloneid, url);
                                ot.setSaved(cloneid, (saved) ? 1 : 0);
  
                                PlugindataTable pdt = new PlugindataTable();
				pdt.cloneObject(entryid, cloneid, username);
				
				ResourcesTable rt = new ResourcesTable();
				rt.cloneObject(entryid, cloneid);
				
				ParametersTable pt = new ParametersTable();
				pt.cloneObject(entryid, cloneid, username);
				
				ObjectdataTable odt = new ObjectdataTable();
				// The clone gets a fresh object data row instead of a copy. Its ACLs are reset to
				// the cloning user as owner, plus public.
				odt.insertNewData(cloneid);
				
				AclsTable aclTable = new AclsTable();
				aclTable.addObjectUserAcl(username, cloneid, true, true);
				aclTable.addPublicAcl(cloneid);
			}
		}
		
		return cloneid;
	}
	
	public static boolean isMashupSystemPlugin(String pluginId){
		boolean isSysMashup = false;
		
		// Relies on the plugin dir being this package name. A null id, or no such plugin loaded,
		// gives false.
		String mashupPluginId = getPluginId("com.ibm.mashuphub.plugin.mashup");
		
		if(pluginId != null && pluginId.equals(mashupPluginId)){
			isSysMashup = true;
		}
		
		return isSysMashup;
	}
	
	public static boolean isFeedSystemPlugin(String pluginId){
		boolean isSysFeed = false;
		
		String feedPluginId = getPluginId("com.ibm.mashuphub.plugin.feed");
		
		if(pluginId != null && pluginId.equals(feedPluginId)){
			isSysFeed = true;
		}
		
		return isSysFeed;
	}
	
	/**
	 * Method to process plugins archive files from the WEB-INF/plugins directory.
	 * The scope of this method is to unpack those archives under the application path.
	 */
	@SuppressWarnings("unchecked")
	private static void processPluginsFiles(String basePath){
		String dirPath = basePath + 
		"WEB-INF" +
		File.separator + PLUGIN_DIR;
		if(isDebug) {
			log.debug("Process plugins archives from path: " + dirPath);
		}
		
		try{
			File dir = new File(dirPath);
			
			FilenameFilter filter = new FilenameFilter() {  
				public boolean accept(File dir, String name) {  
					return name.endsWith(PLUGIN_EXT);  
				}  
			};  
			
			ZipFile zip = null;
			ZipEntry entry = null;
			InputStream input = null;
			FileOutputStream output = null;
			byte[] buffer = new byte[1024];
			int n = 0;
			StringBuffer installLog = null;
			String package_xml = null;
			
			// Unlike unpackPluginFiles, existing files are overwritten and no class conflict check
			// is made.
			for (File pluginFile : dir.listFiles(filter)){
	        	try{
	        		if(isDebug){
	        			log.debug("Found plugin: " + pluginFile);
	        		}
	        		zip = new ZipFile(pluginFile);
	        		installLog = new StringBuffer();
	        		
	        		for (Enumeration entries = zip.entries();entries.hasMoreElements();){
	        			entry = (ZipEntry) entries.nextElement();
	        			installLog.append(entry.getName());
	        			installLog.append("\r\n");
	        			if(isDebug){
	        				log.debug(entry.getName());
	        			}
	        			if(entry.isDirectory()) {
	        				// Every entry path is resolved against basePath and must stay inside
	        				// it. An escaping entry throws and stops the rest of that archive.
	        				resolveEntryFile(basePath, entry.getName()).mkdirs();
	        				continue;
	        			}else{
	        				File entryFile = resolveEntryFile(basePath, entry.getName());
	        				if(entry.getName().endsWith(FILE_PACKAGE)){
	        					package_xml = entry.getName();
	        				}
	        				input = zip.getInputStream(entry);
	        				output = new FileOutputStream(entryFile);
	        				//write contents of 'input' to 'output'
	        				while ((n = input.read(buffer)) > 0) {
	        					output.write(buffer, 0, n);
	        				}
	        			}
	        		}
	        		// install.log goes next to the archive's package.xml and lists every entry
	        		// name, directories included, one per line with CRLF endings.
	        		File logFile = new File(new File(basePath + package_xml).getParent() 
	        				+ File.separatorChar + FILE_INSTALL_LOG);
	        		if(isDebug){
	        			log.debug("Log file: " + logFile);
	        		}
	        		
	        		logFile.createNewFile();
	        		FileWriter logWriter = new FileWriter(logFile);
	        		logWriter.write(installLog.toString());
	        		logWriter.close();
	        		logWriter = null;
	        		
	    		} catch (Exception e){
	    			log.warn("Failed to process the "+pluginFile.getName()+" file.", e);	    			
	    		}
	    		finally{
	    			installLog = null;
	    			if(input != null){
	    				input.close();
	    				input = null;
	    			}
	    			if(output != null){
	    				output.close();
	    				output = null;
	    			}	            		
	    			if(zip != null){
	    				zip.close();
	    				zip = null;
	    			}
	            }
			}
		} catch (Exception e) {
			log.error("Failed to process plugin's archives. basePath = " + basePath, e);
		}
	}
	
	/**
	 * Method to unpack a single plugin.  The plugin should be found in the ${basePath}/WEB-INF/plugins directory. 
	 * Its entries are unpacked under ${basePath}; files that already exist are not overwritten. 
	 * 
	 *  @param basePath The application path (e.g. <tomcat home>/webapps/hub). This method will use the WEB-INF 
	 *  				directory of this general hub path.
	 *  
	 *  @param pluginName The name of the plugin to unpack. The name shouldn't contain file extension. E.g
	 *  					FeedsPlugin.zip -> FeedsPlugin
	 */
	@SuppressWarnings("unchecked")
	private static void unpackPluginFiles(String basePath, String pluginName){
		try{
			String dirPath = basePath + 
			"WEB-INF" +
			File.separator + PLUGIN_DIR;
			if(isDebug) {
				log.debug("Process plugins archives from path: " + dirPath);
			}
			
			ZipFile zip = null;
			ZipEntry entry = null;
			InputStream input = null;
			FileOutputStream output = null;
			byte[] buffer = new byte[1024];
			int n = 0;
			StringBuffer installLog = null;
			String package_xml = null;
			File file2write = null;
			File pluginFile = null;
			if (isDebug) {
				log.debug("Unpack plugin: " + pluginName);
			}
			try{
				pluginFile = new File(dirPath+File.separator+pluginName+PLUGIN_EXT);
				zip = new ZipFile(pluginFile);
				installLog = new StringBuffer();
				// A plugin that ships a class this class loader can already resolve is not
				// unpacked at all.
				if (!canPluginBeInstalled(zip)) {
					log.warn("The " + pluginName + " plugin can't be installed.");
					return;
				}
				
				for (Enumeration entries = zip.entries();entries.hasMoreElements();){
					entry = (ZipEntry) entries.nextElement();
					installLog.append(entry.getName());
					installLog.append("\r\n");
					if(isDebug){
						log.debug(entry.getName());
					}
					if(entry.isDirectory()) {
						resolveEntryFile(basePath, entry.getName()).mkdirs();
						continue;
					}else{
						file2write = resolveEntryFile(basePath, entry.getName());
						// Archive paths are relative to basePath. removePluginFiles looks for the
						// log at server/plugins/<dir>/install.log, so package.xml must sit in that
						// folder in the archive.
						if(entry.getName().endsWith(FILE_PACKAGE)){
							package_xml = entry.getName();
						}
						// Files already present are kept. They are still listed in install.log, so
						// uninstall will delete them.
						if(!file2write.exists()){
							input = zip.getInputStream(entry);
							output = new FileOutputStream(file2write);
							//write contents of 'input' to 'output'
							while ((n = input.read(buffer)) > 0) {
								output.write(buffer, 0, n);
							}
							output.flush();
							output.close();
							input.close();
						}
					}
				}
				File logFile = new File(new File(basePath + package_xml).getParent() 
						+ File.separatorChar + FILE_INSTALL_LOG);
				if(isDebug){
					log.debug("Log file: " + logFile);
				}
				
				logFile.createNewFile();
				FileWriter logWriter = new FileWriter(logFile);
				logWriter.write(installLog.toString());
				logWriter.close();
				logWriter = null;
			} catch (Exception e){
				log.warn("Failed to process the "+pluginFile+" file.", e);	    			
			}
			finally{
				installLog = null;
				if(input != null){
					input.close();
					input = null;
				}
				if(output != null){
					output.close();
					output = null;
				}	            		
				if(zip != null){
					zip.close();
					zip = null;
				}
			}
		} catch (Exception e) {
			log.error("Failed to unpackPluginFiles, base path = " + basePath + "; plugin name " + pluginName, e);
		}
	}
	
	/**
	 * Resolves a plugin archive entry under the base path and makes sure
	 * the resulting file stays inside the base path.
	 */
	private static File resolveEntryFile(String basePath, String entryName) throws IOException {
		// Both paths are canonical, so ".." segments and symlinks are resolved before the check.
		// An empty basePath means the working directory.
		File base = new File(basePath.length() == 0 ? "." : basePath).getCanonicalFile();
		File target = new File(basePath + entryName).getCanonicalFile();
		// The trailing separator keeps a sibling such as "/apps/hub2" from passing as inside
		// "/apps/hub".
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * @param baseDir The application path (e.g. <tomcat home>/webapps/hub). This method will use the WEB-INF 
	 * 
	 * @return list of plugin files (still compressed as zip files)
	 */
	private static List<String> getPluginsFiles(String baseDir) {
		String dirPath = baseDir + 
			"WEB-INF" +
			File.separator + PLUGIN_DIR;
			
		if(isDebug) {
			log.debug("Loading plugins from : " + dirPath);
		}
		
		List<String> result = new ArrayList<String>();
		try {
			File dir = new File(dirPath);
			
			FilenameFilter filter = new FilenameFilter() {  
				public boolean accept(File dir, String name) {  
					return name.endsWith(PLUGIN_EXT);  
				}  
			};  
		
			 // A missing plugins directory gives an empty list instead of an error.
			 if (dir != null && dir.exists() && dir.isDirectory()){
			     for (File pluginFile : dir.listFiles(filter)){
			            // Cuts at the last ".zip", e.g. "a.zip.zip" -> "a.zip".
			            result.add(pluginFile.getName().substring(0, pluginFile.getName().lastIndexOf(PLUGIN_EXT)));
			        }
			 }
			
		} catch (Exception e) {
			log.error("Failed to getPluginsFiles, baseDir = " + baseDir, e);
		}
		return result;
	}
		
	/**
	 * Method to call the plugin's uninstall
	 * 
	 * @param editorClassName The name of the editor class which is used to retrieve 
	 * 						   the appropriate editor instance.
	 */
	private static void invokePluginUninstall(String editorClassName){
		try{
			// Uses a new instance loaded by class name, not the registered one. Failures are
			// logged only, so cleanup still continues.
			EditorPlugin editor = (EditorPlugin) Class.forName(editorClassName).newInstance();
			editor.uninstall();
		}catch (Exception e) {
			log.error("Failed to invokePluginUninstall, editorClassName = " + editorClassName, e);
		}
	}
	
	/**
	 * Helper method to cleanup DB from records associated with a single plugin.  
	 * 
	 * @param pluginid The id of plugin to be removed.  
	 */
	private static void clearDBRecords(String pluginid){
		// The plugin row goes first, then every object created with that plugin. Any failure stops
		// the rest and is only logged.
		try{
			// 1st attempt to remove records from PLUGIN table.
			new PluginsTable().deletePluginById(pluginid);
			// 2nd attempt to remove all the other info linked to the pluginid.
			// retrieve a list of objects identifier. This list can be passed to the 
			// helper method that deletes all the object associated with an entry.  
            ObjectTable objectTable = new ObjectTable();
            List<Map<String, String>> objectIds = objectTable.getObjectsIdsByPluginId(pluginid);
            String objectid = null;
            for (Map<String, String> tmp_object : objectIds) {
               objectid = tmp_object.get("objectid");
               if (objectid != null) {
                   deleteEntry(objectid, pluginid);
                   objectid = null;
               }
            }
		} catch (Exception e){
			log.error("Failed to clearDBRecords, pluginid = " + pluginid , e);
		}
	}

	/**
	 * Helper method to remove files that have been added to the system by a specific plugin during its installation.
	 * The method should use the install.log file to retrieve the list of files that have to be deleted. 
	 * 
	 * @param basePath The application path (e.g. <tomcat home>/webapps/hub). This method will use the server directories  
	 * 				   of this general hub path.
	 * 
	 * @param pluginDir The plugin folder name. This folder should be inside server/plugins.
	 *    
	 */
	private static void removePluginFiles(String basePath, String pluginDir) {
    	String installLog = basePath + 
		    "server" +
		    File.separator + PLUGIN_DIR + 
		    File.separator + pluginDir + 
		    File.separator + FILE_INSTALL_LOG;
    	if(isDebug){
    		log.debug("Remove files described in: " + installLog);
    	}
    	try{
        	BufferedReader reader = new BufferedReader(new FileReader(installLog));
        	File file_tmp = null;
        	String tmp = reader.readLine();
        	List<File> toBeRemoved = new ArrayList<File>();
        	while (tmp != null){
        		// Log lines are paths relative to basePath, exactly as written at unpack time.
        		file_tmp = new File(basePath + tmp);
        		// A directory logged before its files cannot be deleted while still non-empty, so
        		// it is kept for the retry passes below.
        		if(!file_tmp.delete()){
        			toBeRemoved.add(file_tmp);
        		}
        		tmp = reader.readLine();
        	}
        	reader.close();
        	
        	// Delete the installation log file.
        	new File(installLog).delete();
        	
        	// see if there are files that can be deleted now.
        	File[] arr_files = toBeRemoved.toArray(new File[toBeRemoved.size()]);
        	boolean oneMoreTimePlz = true;
        	
        	// Repeats while a pass deletes something. Example: dir "a/" fails, "a/b.txt" is
        	// deleted, then the next pass removes "a/". This ends because each repeating pass
        	// clears at least one slot.
        	while(oneMoreTimePlz){
        		oneMoreTimePlz = false;
	        	for(int i=0; i<arr_files.length; i++){
	        		if(arr_files[i] != null && arr_files[i].delete()){
	        			oneMoreTimePlz = true;
	        			arr_files[i] = null;
	        		}
	        	}
        	}
		} catch (Exception e){
			log.error("Failed to remove files logged in " + installLog, e);
		}
    }
	/**
	 * Helper method that check the content of the plugin zip. The method will 
	 * scan all the class in WEB-INF/classes and jar enclosed in WEB-INF/lib and if 
	 * it found any class that is already in system the returned value is FALSE.
	 * 
	 * @param zip the zip file representing the plugin. 
	 */
	@SuppressWarnings("unchecked")
	private static boolean canPluginBeInstalled(ZipFile zip){
	    for (Enumeration entries = zip.entries();entries.hasMoreElements();) {
			
	    	ZipEntry entry = null;
	        String name = null; 
	        
	        Object obj = null;
	        File jar_file = null;
	        JarFile jar = null;

	        try {
				// extract the name by replacing "/" with "."
			    entry = (ZipEntry) entries.nextElement();
				name = entry.getName();
			    
				if (!entry.isDirectory()) {
					if (name.endsWith(CLASS_EXT)) {
		                // Assumes class entries sit under WEB-INF/classes/, e.g.
		                // "WEB-INF/classes/a/b/C.class" -> "a.b.C".
		                name = name.substring(WEB_INF_CLASSES.length(), name.lastIndexOf(CLASS_EXT));
		                name = name.replace('/', '.');
		                
		                if (isClassLoaded(name)) {
		                	log.info("\t" + name + 
		                			" - has already been loaded. The PluginHelper.canPluginBeInstalled method will return FALSE.");
		                	return false;
		                }
					// unzip to a file and check its contents.
		            } else if (name.endsWith(JAR_EXT)) {
		            	// Assumes jars sit under WEB-INF/lib/. The jar base name becomes the temp
		            	// file prefix, and File.createTempFile rejects prefixes shorter than three
		            	// characters.
		            	name = name.substring(WEB_INF_LIB.length(), name.length() - JAR_EXT.length());
		                jar_file = File.createTempFile(name, JAR_EXT);
		                unzipToFile(zip, entry, jar_file);
		                jar = new JarFile(jar_file);
		                Enumeration<JarEntry> en = jar.entries();
						while (en.hasMoreElements()) {
							String ename = en.nextElement().getName();
							if (ename.endsWith(CLASS_EXT)) {
								ename = ename.substring(0, ename.lastIndexOf(CLASS_EXT));
								ename = ename.replace('/', '.');
								if (isClassLoaded(ename)) {
									log.info("\t" + ename + " - has already been loaded (" + name + JAR_EXT + 
		                			"). The PluginHelper.canPluginBeInstalled method will return FALSE.");
			                		return false;
								}
							}
						}
		                jar.close();
		                // delete the jar..
		                jar_file.delete();
		            }
				}
			} catch (Exception e) {
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (IOException e) {
					}
				}
				if (jar_file != null) {
					jar_file.delete();
				}
			}
		}
	    // Any exception while checking an entry is swallowed, and that entry counts as having no
	    // conflict.
	    return true;
	}

	/**
	 * Helper method that check if the class is loaded or not
	 * 
	 * @param name The fully qualified class name
	 */
	private static boolean isClassLoaded(String name) {
		try {
			// loadClass finds and loads any class this loader can see, so "loaded" here means
			// resolvable, not already in memory.
			return PluginHelper.class.getClassLoader().loadClass(name) != null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Helper method to unzip an entry from a zip
	 * 
	 * @param zip The ZipFile object pointing to the zip from which the entry should be extracted
	 * @param entry The ZipEntry object
	 * @param file The destination of the entry (a file)
	 */
	private static void unzipToFile(ZipFile zip, ZipEntry entry, File file) {
		InputStream input = null;
		FileOutputStream output = null;
		byte[] buffer = new byte[1024];
		int n = 0;
		try {
			input = zip.getInputStream(entry);
			output = new FileOutputStream(file);
			//write contents of 'input' to 'output'
			while ((n = input.read(buffer)) > 0) {
				output.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			log.warn("Failed to unzip a file: zip file - " + zip.getName() + ", zep entry - " + entry.getName() + ", file - " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			log.warn("Failed to unzip a file: zip file - " + zip.getName() + ", zep entry - " + entry.getName() + ", file - " + file.getAbsolutePath(), e);
		} finally {
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
			}
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (IOException e) {
			}
		}
				
	}
	
	
/**
* Returns the login of the current user or, if there is none,
* the name of the first admin user ordered by name
*/
	public static String getUserNameForInstall() {
		
        String result = UserManager.getUserLogin();
        // Falls back to the first admin, ordered by name, with a non-empty username. With no such
        // admin, the result may still be null or empty.
        if (result == null || result.length() == 0) {
            List<Map<String, String>> admins = new UserTable().getAdminsOrderedByName();
            for (Map<String, String> user : admins) {
                result = user.get("username");
                if (result != null && result.length() > 0) {
                    return result;
                }
            }
        }
        return result;
		
	}
   
}
