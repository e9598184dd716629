/*
 * Keeps static registries of plugin instances and offers helpers that create, read, clone and
 * delete entries through the table classes. At startup, loadPlugins or loadPluginsStandalone finds
 * plugin directories. In the non-LWI case it first syncs the plugins table with the zip archives
 * under WEB-INF/plugins: new archives are unpacked, and missing ones are uninstalled and purged.
 * processPackageInfo then reads each package.xml, upserts the plugin row, instantiates the
 * declared editor, generator and collection classes by reflection and stores them in the static
 * maps and in the union and meta-info collections. The lookup methods only read those maps, so
 * they return nothing until a load has run.
 */
package com.ibm.mashuphub.helper;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.atom.CommonMetaInfoCollectionPlugin;
import com.ibm.mashuphub.atom.UnionCollectionPlugin;
import com.ibm.mashuphub.controller.PluginController;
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
import java.sql.Connection;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convenience methods for plugins.
 */
public class PluginHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n" + "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	}
	
    /**
     * The log level is read once when the class loads; the two load methods read it again into a
     * local of the same name, but every other method uses this cached value.
     */
    private static final Log log = LogFactory.getLog(PluginHelper.class);
	private static boolean isDebug=log.isDebugEnabled();

	/**
	 * The same directory name is used twice: under server/ for unpacked plugin folders and under
	 * WEB-INF/ for the zip archives.
	 */
	private static final String PLUGIN_DIR = "plugins";
	private static final String PLUGIN_EXT = ".zip";
	private static final String JAR_EXT = ".jar";
	private static final String CLASS_EXT = ".class";
	/**
	 * Lists every archive entry name, one per line, relative to the application root. It is
	 * written next to the extracted package.xml and later read back by removePluginFiles to delete
	 * what was unpacked.
	 */
	private static final String FILE_INSTALL_LOG = "install.log";
	private static final String FILE_PACKAGE = "package.xml";
	/**
	 * The classes and lib prefixes are cut off archive entry names in canPluginBeInstalled, so
	 * class and jar entries are expected to start with these paths.
	 */
	private static final String WEB_INF_LIB = "WEB-INF/lib/";
	private static final String WEB_INF_CLASSES = "WEB-INF/classes/";
	
	/**
	 * Every loaded plugin is added to the union collection of this name, and its object type to
	 * the meta-info collection of the same base name.
	 */
	public static final String COLLECTION_NAME_ALL = "all";
	/**
	 * Meta-info collection keys get this prefix, so "all" is stored as "ui.all" and does not
	 * overwrite the union collection "all" in the same map.
	 */
	public static final String COMMON_META_INFO_COLLECTION_PREFIX = "ui.";

	/**
	 * A classpath resource resolved next to this class; only its keys are read, each taken as a
	 * plugin directory name.
	 */
	private static final String LWI_PLUGINS_LIST_FILE = "lwi.plugins.properties";

	/*Local caches to support faster access to plugins*/
	private static HashMap<String,EditorPlugin> editorsInstances = new HashMap<String,EditorPlugin>();
	/**
	 * Keyed by the pluginid from the plugins table; only plugins whose package declares a
	 * generator get an entry.
	 */
	private static HashMap<String,GeneratorPlugin> generatorsInstances = new HashMap<String,GeneratorPlugin>();
	/**
	 * Keyed by pluginid; holds only the custom collection classes declared by plugins, not the
	 * union or meta-info collections.
	 */
	private static HashMap<String,CollectionPlugin> collectionsInstances = new HashMap<String,CollectionPlugin>();
	/**
	 * Keyed by collection name rather than plugin id, and holding union collections and
	 * "ui."-prefixed meta-info collections side by side.
	 */
	private static HashMap<String,CollectionPlugin> exportedCollectionsInstances = new HashMap<String,CollectionPlugin>();
	
	

	/**
	 * Get an instance of the editor plugin identified by <code>id</code>.
	 * @param id The plugin ID to get.
	 * @return The plugin instance.
	 */
	public static EditorPlugin getEditorPluginByID(String id){
		// Returns null for an unknown id or before any plugins have been loaded.
		return editorsInstances.get(id);
	}
	
	/**
	 * Get an instance of the generator plugin identified by <code>id</code>.
	 * @param id The plugin ID to get.
	 * @return The plugin instance.
	 */
	public static GeneratorPlugin getGeneratorPluginByID(String id){
		return generatorsInstances.get(id);
	}
	
	/**
	 * Checks if the <code>id</code> is a valid plugin ID, i.e. represents a plugin and not some other object type.
	 * @param id The id to check.
	 * @return <code>true</code> if <code>id</code> is a plugin id, <code>false</code> if not.
	 */
	public static boolean isValidPluginId(String id){
		// Exported union and meta-info collections are not consulted, so a collection name such as
		// "all" is not a valid id.
		return editorsInstances.containsKey(id) || generatorsInstances.containsKey(id) || collectionsInstances.containsKey(id);
	}
	/**
	 * Get an instance of the collection plugin identified by <code>id</code>.
	 * @param id The plugin ID to get.
	 * @return The plugin instance.
	 */
	public static CollectionPlugin getCollectionPluginByID(String id){
		return collectionsInstances.get(id);
	}
	
	/**
	 * Accepts both union names such as "all" and prefixed meta-info names such as "ui.all".
	 */
	public static CollectionPlugin getCollectionPluginByCollectionName(String collectionName){
		return exportedCollectionsInstances.get(collectionName);
	}
	
	public static Map<String, ? extends CollectionPlugin> getCollectionPlugins(){
		// A read-only view backed by the live map, so collections registered later show through
		// it.
		return Collections.unmodifiableMap(exportedCollectionsInstances);
	}
	
	public static Map<String,EditorPlugin> getEditorPlugins(){
		return Collections.unmodifiableMap(editorsInstances);
	}
	
	/**
	 * The list is a fresh copy of the cached editors, so sorting it or changing it leaves the
	 * registry untouched.
	 */
	public static List<EditorPlugin> getSortedEditorPlugins(Locale locale){
		Map<String,EditorPlugin> plugins = getEditorPlugins();
		List<EditorPlugin> list = new ArrayList<EditorPlugin>(plugins.values());
		Collections.sort(list,new PluginLocalizedNameComparator(locale));
		return list;
	}


	/**
	 * Scans the editors linearly and returns the id of the first one whose directory equals dir,
	 * or null. Iteration follows HashMap order, and an exception on one plugin, such as a null
	 * directory, skips that plugin.
	 */
	public static String getPluginId(String dir){
		String id = null;
		EditorPlugin tmpPlugin = null;
		for (Iterator<EditorPlugin> iterator = editorsInstances.values().iterator(); iterator.hasNext();) {
			tmpPlugin = iterator.next();
			try{
				if(tmpPlugin.getDir().equals(dir)){
					id = tmpPlugin.getId();
					break;
				}
			} catch(Exception e){
				// doesn't matter
			}
		}
		return id;
	}

	/**
	 * Same scan as getPluginId, but matching on the plugin's display name.
	 */
	public static String getPluginIdByName(String name){
		String id = null;
		EditorPlugin tmpPlugin = null;
		for (Iterator<EditorPlugin> iterator = editorsInstances.values().iterator(); iterator.hasNext();) {
			tmpPlugin = iterator.next();
			try{
				if(tmpPlugin.getName().equals(name)){
					id = tmpPlugin.getId();
					break;
				}
			} catch(Exception e){
				// doesn't matter
			}
		}
		return id;
	}
	
	/**
	 * Synchronized so that two loads cannot interleave their changes to the static maps and the
	 * plugins table. Every failure outside the per-plugin loop is rethrown wrapped in a
	 * HubException.
	 */
	public static synchronized void loadPlugins(String appPath, ServletContext ctx) throws HubException{
		boolean isDebug=log.isDebugEnabled();
		// appPath is concatenated without a separator, so it must end with one; for example
		// "/app/" gives "/app/server/plugins".
		String pluginsDir = appPath + "server/" + PLUGIN_DIR;
		String[] plugins = null;
		ArrayList<String> pluginList = new ArrayList<String>();
		List<String> pluginsInSystem = null;
		boolean runPluginsInstalls = false;
		
		try{
			if(ConfigFileHelper.isLWI()){
				if(isDebug)
            		log.debug("Load list of plugins from LWI property file: "+LWI_PLUGINS_LIST_FILE);
				// In the LWI case the list comes only from the property keys; no archive is
				// unpacked or purged. A missing resource gives a null stream, the constructor
				// fails, and the outer catch wraps the failure.
				PropertyResourceBundle lwiPluginsBundle = new PropertyResourceBundle(PluginHelper.class.getResourceAsStream(LWI_PLUGINS_LIST_FILE));
            	Enumeration pe = lwiPluginsBundle.getKeys();
            	while(pe.hasMoreElements()){
            		pluginList.add((String)pe.nextElement());
            	}
			} else {
            	if(isDebug){
            		log.debug("appPath: "+appPath);
            		log.debug("Search list of plugins from system directory: "+pluginsDir);
            	}
            	
				// get list of plugins files (zip archives) 
				pluginsInSystem = PluginHelper.getPluginsFiles(appPath);
				if(isDebug)
					log.debug("Plugins in system size: "+pluginsInSystem.size());
				// delete old plugin files and plugin dirs from DB  
				PluginsTable pluginTable = new PluginsTable();
				// Each row is a map read through the keys dir, creatorid, editor and pluginid.
				List<Map<String, String>> pluginsList = pluginTable.getAllPlugins();
				Map<String, String> tmpPlugin = null;
				for (Iterator<Map<String, String>> iterator = pluginsList.iterator(); iterator.hasNext();) {
					tmpPlugin = iterator.next();

					// Removing each matched directory leaves pluginsInSystem holding only archives
					// that have no plugin row yet, which are the new ones. The flag records that
					// at least one registered plugin is still present.
					if(pluginsInSystem.contains(tmpPlugin.get("dir"))){
						// already registered - no need to unpack it
						pluginsInSystem.remove(tmpPlugin.get("dir"));
						runPluginsInstalls = true;
					} else {
						// does not exist - clear DB
						if(!tmpPlugin.get("creatorid").equals("IBM")){
    						// Rows whose creatorid equals the literal in the condition above are
    						// never purged. For the others, uninstall runs first because it loads
    						// the editor class by reflection before its files are deleted; then
    						// the rows and the logged files are removed.
    						PluginHelper.invokePluginUninstall(tmpPlugin.get("dir")+'.'+tmpPlugin.get("editor"));
    						PluginHelper.clearDBRecords(tmpPlugin.get("pluginid"));
    						PluginHelper.removePluginFiles(appPath, tmpPlugin.get("dir"));
						}
					}
				}

				// unpack newly added plugin files
				for (Iterator<String> iterator = pluginsInSystem.iterator(); iterator.hasNext();) {
					String pluginToBeUnpacked = iterator.next();
					// Unpacking logs its own failures and never throws, so one bad archive does
					// not stop the rest.
					PluginHelper.unpackPluginFiles(appPath, pluginToBeUnpacked);
				}

				
				// Every subdirectory of server/plugins counts as a plugin, including ones with no
				// archive or row. If the directory is missing, listFiles returns null and the loop
				// throws, which the outer catch wraps.
				File dir = new File(pluginsDir);
            	for(File file : dir.listFiles()){
            		if(file.isDirectory()){
            			pluginList.add(file.getName());
            		}
            	}
			}

			
        	plugins = pluginList.toArray(new String[] {});
    		PackageInfo info = null;
            for(String plugin : plugins){
            	try{
            		// package.xml is read through the servlet context at a path relative to the
            		// web application root, not through appPath.
            		info = new PackageInfo(ctx.getResourceAsStream("/server/" + PLUGIN_DIR + "/" + plugin + "/" +  FILE_PACKAGE));
            		if(isDebug)
            			log.debug("PackageInfo loaded for plugin: "+plugin);
            		PluginHelper.processPackageInfo(plugin, info);
            	} catch(IOException e){
            		// Each plugin's failure is only logged, so the loop moves on. The Throwable
            		// catch also covers errors such as a class that cannot be linked during
            		// reflection.
            		log.warn("Failed to load plugin info from filesystem: " +plugin,e);
            	} catch(HubException e){
            		log.warn("\t  - failed to store plugin info in DB: " + plugin, e);
            	} catch(Exception ex){
            		log.warn("ProcessPackageInfo failed with exception: ",ex);
            	} catch(Throwable th){
            		log.warn("ProcessPackageInfo failed with throwable/error: ",th);
            	}
            }
            
            // if have been added any plugins then run plugin's installations 
			if(runPluginsInstalls && pluginsInSystem != null && pluginsInSystem.size() > 0){
				// Runs install only for editors whose directory came from a newly unpacked
				// archive, and only if at least one existing registration also matched above. With
				// an empty plugins table the flag stays false and nothing is installed here.
				for (Iterator<EditorPlugin> iterator = editorsInstances.values().iterator(); iterator.hasNext();) {
					EditorPlugin plugin = iterator.next();
					if(pluginsInSystem.contains(plugin.getDir())){
						plugin.install();
					}
				}
			}
            
            if(isDebug)
        		log.debug("Loading of the plugins completed.");
        } catch(Exception e){
        	throw new HubException(e);
        }

	}


	/**
	 * Works from the file system alone: it needs no ServletContext, does no archive sync and no
	 * purge, and reads package.xml by absolute path.
	 */
	public static synchronized void loadPluginsStandalone(String appPath) throws HubException{
		boolean isDebug=log.isDebugEnabled();
		String pluginsDir = appPath + "server/" + PLUGIN_DIR;
		
		if(isDebug)
			log.debug("Loading plugins from path: "+pluginsDir);
		 
		try{
        	File dir = new File(pluginsDir);
    		PackageInfo info = null;
    		String cp = null;
            for(File current : dir.listFiles()){
            	if(current.isDirectory()){
            		try{
                		cp = current.getCanonicalPath();
                		// getCanonicalPath never returns null, so in practice only the ".svn" test
                		// filters; it checks both separator styles.
                		if(cp == null || (!cp.endsWith("/.svn") && !cp.endsWith("\\.svn"))){
                    		info = new PackageInfo(cp + File.separator + FILE_PACKAGE);
                    		if(isDebug)
                    			log.debug("\t  - package info was loaded for " + info.getName());
                    		PluginHelper.processPackageInfo(current.getName(), info);
                		}
            		} catch(IOException e){
                		log.warn("\t  - failed to load plugin info from filesystem: " + e.getMessage());
                	} catch(HubException e){
                		log.warn("\t  - failed to store plugin info in DB: " + e.getMessage());
                	} catch(Exception ex){
                		log.warn("processPackageInfo failed with exception: ",ex);
                	} catch(Throwable th){
                		log.warn("processPackageInfo failed with throwable/error: ",th);
                	}
            	}
            }
        } catch(Exception e){
        	throw new HubException(e);
        }
		
	}

	/**
	 * Installs every editor except the one named "Mashup" in map order, then installs that one
	 * last so that its samples are set up after all the other plugins.
	 */
	public static void installPluginSamples(){
        EditorPlugin mashup = null;
        for (Iterator<EditorPlugin> iterator = editorsInstances.values().iterator(); iterator.hasNext();) {
			EditorPlugin plugin = iterator.next();
			if(!plugin.getName().equals("Mashup")){
				plugin.install();
			} else {
				mashup = plugin;
			}
		}

        // install sample mashups in last hand
        if(mashup != null){
        	mashup.install();
        }
	}


    /**
     * Returns the pluginid, or null if no row could be found or created. An existing row is reused
     * as is; the data map only matters for the insert, so changed package metadata does not update
     * the table.
     */
    private static String processPackageInfo(String dir, PackageInfo info) throws Exception {
        PluginsTable table = new PluginsTable();
        HashMap<String,String>data = new HashMap<String,String>();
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
        
        // The row is looked up again after the insert because the table assigns the pluginid.
        Map<String,String>withId = table.getPluginByDir(dir);
        String pluginId = null;
        if(withId != null){
            pluginId = withId.get("pluginid");
        } else {
            // no existing, add to table
            table.insertPlugin(data);
            withId = table.getPluginByDir(dir);
            pluginId = withId.get("pluginid");
        }
        
        // Without an id nothing is instantiated or registered for this directory.
        if(pluginId == null)
        	return null;
        
        // register editor
        String editorClassName = dir + "." + info.getEditor();
        // dir is a package name, so for dir "a.b" and editor "Ed" the class "a.b.Ed" is loaded.
        // The class needs a public no-argument constructor. A missing editor name yields
        // "a.b.null" and the exception reaches the caller.
        EditorPlugin editor = (EditorPlugin)Class.forName(editorClassName).newInstance();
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
        // A reload puts a fresh instance under the same id, replacing the old one. Every
        // registered id has an editor, because a failure here stops the generator and collection
        // steps.
        editorsInstances.put(pluginId, editor);
        
        if(info.getGenerator() != null){
            // Same class-name rule as the editor: the generator class is resolved inside the
            // plugin's directory package.
            String generatorClassName = dir + "." + info.getGenerator();
            GeneratorPlugin generator = (GeneratorPlugin)Class.forName(generatorClassName).newInstance();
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
        
        // default collections
        addToUnion(COLLECTION_NAME_ALL);
        // Called for every plugin, even one without a collection. The first call creates an empty
        // "all" union and an empty "ui.all" meta-info collection; later calls with no arguments
        // add nothing.
        addToCommonMetaInfoCollection(COLLECTION_NAME_ALL);
        
        // custom collection implementor
        if(info.getCollection() != null){
            // For example, collection "Coll" with collectionName "feeds" loads class dir + ".Coll"
            // and registers it under both "all" and "feeds".
            String collectionClassName = dir + "." + info.getCollection();
            String collectionName = info.getCollectionName();
            CollectionPlugin collection = (CollectionPlugin) Class.forName(collectionClassName).newInstance();

            // collections that are also plugins get the same metadata
            if(collection instanceof Plugin) {
            	Plugin plugin = (Plugin)collection;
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
            
            // The same instance joins two unions, the shared "all" one and the one named by the
            // package's collectionName.
            addToUnion(COLLECTION_NAME_ALL, collection);
            addToUnion(collectionName, collection);

            // The object type is recorded on "ui.all" and on "ui." plus the collectionName.
            addToCommonMetaInfoCollection(COLLECTION_NAME_ALL, info.getObjectType());
            addToCommonMetaInfoCollection(collectionName, info.getObjectType());
            
            // Stored only after the unions are updated; if the reflection above failed, the plugin
            // stays registered as an editor and generator but not as a collection.
            collectionsInstances.put(pluginId, collection);
        }
        
        return pluginId;
    }
    
    /**
     * The varargs let the default call pass no collection. The first call for a name creates the
     * union with the given list, possibly empty, titled with the capitalized name; later calls add
     * to it. The stored entry must be a UnionCollectionPlugin or the cast fails.
     */
    private static void addToUnion(String unionName, CollectionPlugin... collection) {
    	UnionCollectionPlugin unionCollection = (UnionCollectionPlugin) exportedCollectionsInstances.get(unionName);
    	if(unionCollection == null) {
    		unionCollection = new UnionCollectionPlugin(Arrays.asList(collection), unionName, capitalize(unionName));
    		exportedCollectionsInstances.put(unionName, unionCollection);
    	}
    	else
    		unionCollection.addPlugin(collection);
    }
    
    private static void addToCommonMetaInfoCollection(String collectionName, String ... objectType) {
    	// The title is taken before the prefix is applied, so "all" gets the title "All" and the
    	// key "ui.all".
    	String title = capitalize(collectionName);
    	collectionName = COMMON_META_INFO_COLLECTION_PREFIX + collectionName; 
    	CommonMetaInfoCollectionPlugin collection = (CommonMetaInfoCollectionPlugin) exportedCollectionsInstances.get(collectionName);
    	if(collection == null) {
    		collection = new CommonMetaInfoCollectionPlugin(collectionName, title);
    		// Object types are added the same way whether the collection is new or existing; an
    		// empty varargs array adds none.
    		collection.addObjectTypes(objectType);
    		exportedCollectionsInstances.put(collectionName, collection);
    	}
    	else
    		collection.addObjectTypes(objectType);
    }

    /**
     * Upper-cases the first character, because prev starts as a space, and every character that
     * follows whitespace; the rest are copied unchanged. For example "all items" becomes "All
     * Items", and "" gives "".
     */
    private static String capitalize(String s) {
        char prev = ' ';
	    StringBuilder sb = new StringBuilder(s.length());
	    for(int i = 0; i < s.length(); ++i) {
	    	char c = s.charAt(i);
	    	if(Character.isWhitespace(prev))
	    		sb.append(Character.toUpperCase(c));
	    	else
	    		sb.append(c);
	    	prev = c;
	    }
	    return sb.toString();
    }
    
	/**
	 * Get an <code>Entry</code> object from the object table and fill it with metadata (parameters in the parameters table).
	 * @param objectid The id of the entry.
	 * @return The entry or null if no object with that id was found.
	 */
	public static Entry getEntryByID(String objectid){
		// A null id or a missing object row yields null before any other table is queried.
		if(objectid == null)
			return null;
		ObjectTable ot = new ObjectTable();
		Map<String, String> row = ot.getObjectById(objectid);
		if(row == null)
			return null;
		
		Entry entry = new Entry();
        entry.setObjectId(objectid);
		entry.setTitle((String)row.get("title"));
		entry.setDescription((String)row.get("description"));
		entry.setUrl((String)row.get("url"));
		// Each flag is true only when the column holds "1"; null or any other value gives false.
		entry.setSaved("1".equalsIgnoreCase((String)row.get("saved")));
		entry.setTrackedpermission("1".equalsIgnoreCase((String)row.get("trackedpermission")));
		entry.setTrackable("1".equalsIgnoreCase((String)row.get("trackable")));
		entry.setPub("1".equalsIgnoreCase((String)row.get("pub")));
		entry.setConcept((String)row.get("concept"));
		entry.setCreatorId((String)row.get("creatorid"));
		entry.setTimestamp((String)row.get("timestamp"));
		entry.setVersion((String)row.get("version"));
		// lifetime must be a numeric string; a null or non-numeric value throws
		// NumberFormatException out of this method.
		entry.setLifeTime(Integer.parseInt((String)row.get("lifetime")));
		
		/*We set now the plugin data (attributes)*/
		try{
			// Failures loading attributes or parameters are only logged, and the entry is still
			// returned without them.
			entry.setAttributes(new PlugindataTable().getAllAttributes(entry.getObjectId()));
		} catch(Exception e){
			log.warn("Failed to get attributes for entry : " + entry.getObjectId(), e);
		}
		
				
        /*We set now the parameters*/
		try{
			HashMap<String, Parameter>parametersByName = new HashMap<String, Parameter>();
			ParametersTable pt = new ParametersTable();
			List<Map<String, String>> list = pt.getAllParameters(entry.getObjectId());
			Parameter param = null;
			for(Map<String, String> map : list){
				param = new Parameter();
				param.setName((String)map.get("parametername"));
				param.setDefaultValue((String)map.get("defaultvalue"));
				param.setType((String)map.get("parametertype"));
				param.setId((String)map.get("id"));
				param.setOptional((String)map.get("optional"));
				param.setHelpText((String)map.get("helptext"));
				param.setParameterOrder((String)map.get("parameterorder"));
				param.setPrompt((String)map.get("prompt"));
				param.setTimestamp((String)map.get("timestamp"));
				// Parameters are keyed by name, so when two rows share a name the later row
				// overwrites the earlier one.
				parametersByName.put(param.getName(), param);
			}
			entry.setParameters(parametersByName);
		} catch(Exception e){
			log.warn("Failed to get parameters for entry : " + entry.getObjectId(), e);
		}


        // The double cast only re-types the list returned by the resources table. Errors here are
        // not caught and reach the caller.
        List<Map<String, String>> resList = (List<Map<String, String>>) (List) new ResourcesTable().getResourcesByObjectId(objectid);
        for(Map<String, String> info : resList){
            Resource rsc = new Resource();
            rsc.setFilename(info.get("filename"));
            rsc.setMimetype(info.get("mimetype"));
            rsc.setId(info.get("id"));
            rsc.setTimestamp(info.get("timestamp"));
            rsc.setObjectid(objectid);
            entry.addResource(rsc.getFilename(), rsc);
        }
		
		return entry;
	}

	public static String createEntry(RequestData rdata, String login) throws HubException{
		
        // pluginid must name a loaded plugin: createObject resolves its object type and throws
        // IllegalArgumentException otherwise.
        String pluginid = rdata.getParameter("pluginid");
        
        boolean pub=false;
        String title = rdata.getParameter("title");
        if(title == null || title.equals("")){
            // A blank title falls back to the "form.title" text of the request's locale bundle,
            // and to "Untitled" only if that text is empty. A missing key throws
            // MissingResourceException instead.
            ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.ui.nls.form", rdata.getLocale());
            title = i18n.getString("form.title");
            if(title==null || title.equals("")){
                title = "Untitled";
            }
        } 
        String description = rdata.getParameter("description");
        String version = rdata.getParameter("version");
        String tags = rdata.getParameter("tags");
        
        //desc, version and tags can be null
        String objectid = createObject(login, title, description!=null?description:"", version!=null?version:"1.0", tags!=null?tags:"", pluginid, pub);
        
        {
            PluginsTable ptable = new PluginsTable();
            Map<String,String>row = ptable.getPluginById(pluginid);
            if(log.isDebugEnabled()){
                log.debug("Object id = "+objectid);
                if(row==null){
                    log.error("Plugin not found.");
                    throw new IllegalArgumentException("Unknown plugin.");
                }
                log.debug("Plugin name = "+row.get("name"));
            }
        }
        // createObject has already written an owner ACL and a public ACL; updateACL deletes them
        // and writes the set chosen by the request.
        updateACL(rdata, login, objectid);
        
		return objectid;
	}

	/**
	 * Clears all ACLs of the object and gives the author read and edit rights, then adds rows by
	 * the "permissions" parameter: public, private, custom, or a public fallback for any other or
	 * missing value.
	 */
	public static void updateACL(RequestData rdata, String author, String objectid) throws HubException {
		// permissions: public, private or custom; any other value falls back to public access
		String permissions = rdata.getParameter("permissions");
        AclsTable aclTable = new AclsTable();
		aclTable.deleteAllForObject(objectid);
        aclTable.addObjectUserAcl(author, objectid, true, true);
        // The comparisons ignore case, so "Public" and "PRIVATE" match as well.
        if("public".equalsIgnoreCase(permissions)){
            if(isDebug)
        	log.debug("Permissions were set to public.");    	
            aclTable.addPublicAcl(objectid);
        } else if("private".equalsIgnoreCase(permissions)){
            if(isDebug)
        	log.debug("Permissions were set to private.");    	
            aclTable.addPrivateAcl(objectid);
        } else if("custom".equalsIgnoreCase(permissions)){
            if(isDebug)
            	log.debug("Permissions were set to custom.");    	
            
    		// read parameter with custom group ACL format:
    		// String	- group login/id
    		// bool		- read ACL
    		// bool		- edit ACL
    		try{
        		// Expects a JSON object mapping a group id to JSON text with "read" and "edit"
        		// flags. For example {"g1":"{\"read\":\"1\"}"} adds a group ACL for g1 with read
        		// true and edit false.
        		JSONObject acl = JSONObject.parse(Util.unescapeHtmlString(rdata.getParameter("_acl_group_delta")));
        		Iterator<?> it = acl.keySet().iterator();
        		String key = null;
        		JSONObject aclEntry = null;
        		boolean read=false, edit=false;
        		Object aclValue = null, value = null;
        		while(it.hasNext()){
        			key = it.next().toString();
        			aclValue = acl.get(key);
        			if(aclValue != null){
        				// The value is turned to text and parsed again, so it may be a nested
        				// object or a string holding JSON.
        				aclEntry = JSONObject.parse(aclValue.toString());
        				value = aclEntry.get("read");
        				if(value != null){
        					// Only the string "1" grants a right; a missing key, "0" or any other
        					// value denies it.
        					read = "1".equals(value.toString());
        				} else {
        					read = false;
        				}
        				value = aclEntry.get("edit");
        				if(value != null){
        					edit = "1".equals(value.toString());
        				} else {
        					edit = false;
        				}
	            		// A parse failure stops the remaining group entries, but rows already
	            		// added stay and the user list below is still processed.
	            		aclTable.addObjectGroupAcl(key, objectid, read, edit);
        			}
        		}
    		} catch(Exception e){
                if(isDebug)
                	log.debug("Faild to parse custom group ACL: "+Util.unescapeHtmlString(rdata.getParameter("_acl_group_delta")),e);    	        			
    		}
    		
    		// read parameter with custom users ACL
    		try{
        		// Same format and rules as the group list, applied to user ids through
        		// addObjectUserAcl. An absent or unparsable parameter leaves only the owner's and
        		// groups' rows.
        		JSONObject acl = JSONObject.parse(Util.unescapeHtmlString(rdata.getParameter("_acl_user_delta")));
        		Iterator<?> it = acl.keySet().iterator();
        		String key = null;
        		JSONObject aclEntry = null;
        		boolean read=false, edit=false;
        		Object value = null, aclValue = null;
        		while(it.hasNext()){
        			key = it.next().toString();
        			aclValue = acl.get(key);
        			if(aclValue != null){
        				aclEntry = JSONObject.parse(aclValue.toString());
        				value = aclEntry.get("read");
        				if(value != null){
        					read = "1".equals(value.toString());
        				} else {
        					read = false;
        				}
        				value = aclEntry.get("edit");
        				if(value != null){
        					edit = "1".equals(value.toString());
        				} else {
        					edit = false;
        				}
	            		aclTable.addObjectUserAcl(key, objectid, read, edit);
        			}
        		}
    		} catch(Exception e){
                if(isDebug)
                	log.debug("Faild to parse custom user ACL: "+Util.unescapeHtmlString(rdata.getParameter("_acl_user_delta")),e);    	        			
    		}

            
        } else { 
        	// no or unknown permissions value
        	log.warn(" *** TEST *** ACLS was set to the default values.");
            (new AclsTable()).addPublicAcl(objectid);
        }
	}
    
    
	/**
	 * Create entry object.
	 * @param login The login of the owner
	 * @param title The title
	 * @param description The description
	 * @param version The version
	 * @param tags A space seperated list of tags.
	 * @param pluginid The id of the plugin in the DB
	 * @param pub Whether the object is public
	 * @return The id of the new object
	 * @throws HubException
	 */
	public static String createObject(String login,String title, String description, String version, String tags, String pluginid, boolean pub) throws HubException {
		// getPluginType runs before any insert, so an unknown pluginid throws
		// IllegalArgumentException before anything is written.
		ObjectTable ot = new ObjectTable();
		String objectid = ot.addObject(title, description, version, login, null, null, null,pub,getPluginType(pluginid), pluginid);
		ObjectdataTable odt = new ObjectdataTable();
        // Every new object also gets its object-data row; cloneEntry creates the same row for
        // clones.
        odt.insertNewData(objectid);
		
        // add tags
        TagsTable ttable = new TagsTable();
        // tags is the space-separated list described above, stored against the owner's login.
        ttable.updateTagsForObject(objectid, login, tags);
        
		/*Add ACLS, Owner has read and edit rights*/
        AclsTable aclTable = new AclsTable();
		aclTable.addObjectUserAcl(login, objectid, true, true);
		// The public ACL is added whatever pub says; pub only goes into the object row.
		aclTable.addPublicAcl(objectid);
		return objectid;
	}
	
	/**
	 * Build a client script ID for a plugin object.
	 * @param pluginId The plugin ID.
	 * @param objectId The object ID.
	 * @return The script ID.
	 */
	public static String getClientId(String pluginId,String objectId){
		// For example ("3","17") gives "hub_plugins_3_17"; getClientMe puts the
		// hub.managers.plugins namespace in front of the same id.
		return "hub_plugins_"+pluginId+"_"+objectId;
	}

	public static String getClientMe(String pluginId,String objectId){
		return "hub.managers.plugins.hub_plugins_"+pluginId+"_"+objectId;
	}
	
	/**
	 * Expects the object to exist; for an unknown id the row map is null and the get call throws
	 * NullPointerException.
	 */
	public static String getPluginIdByObjectId(String objectId) {
		ObjectTable ot = new ObjectTable();
		Map<String,String>result = ot.getObjectById(objectId);
		return result.get("pluginid");
	}

	/**
	 * Get info of a plugin.
	 * @param id ID of the plugin to be informed about.
	 * @return map with info about that plugin managed by HUB
	 */
	public static Map<String, String> getPluginInfo(String id) {
		// Reads the plugins table directly, so it also finds plugins whose classes were never
		// registered in memory.
		return (new PluginsTable()).getPluginById(id);
	}

	/**
	 * Get info about all plugins managed by HUB.
	 * @return list of map with info about that plugin
	 */
	public static List<Map<String, String>> getPluginInfo() {
		return (new PluginsTable()).getAllPlugins();
	}

	/**
	 * Get info about a plugin by the plugin name.
	 * @return map with info of about a plugin 
	 */
	public static Map<String, String> getPluginInfoByName(String name) {
		return (new PluginsTable()).getPluginByName(name);
	}


	/**
	 * Deletes in order: the object table rows, then the plugin data, then the rest through
	 * ObjectHelper.
	 */
	public static void deleteEntry(String entryid, String pluginid) throws HubException { 
        ObjectTable opt = new ObjectTable(); 
        opt.deleteAllForObject(entryid);
        PlugindataTable pdt = new PlugindataTable(); 
        pdt.deleteAllForObject(entryid);
        ObjectHelper.deleteObject(entryid);
	}

    /**
     * Same order as the other overload, run on the caller's connection so the caller controls the
     * transaction. It returns the sum of the three row counts.
     */
    public static int deleteEntry(String entryid, Connection connection) throws HubException { 
        int i = 0; 
        ObjectTable opt = new ObjectTable(); 
        i= opt.deleteAllForObject(entryid,connection);
        PlugindataTable pdt = new PlugindataTable(); 
        i+= pdt.deleteAllForObject(entryid,connection);
        i+= ObjectHelper.deleteObject(entryid,connection);
        return i;
    }
	
	/**
	 * Looks in the editor, generator and collection registries in that order. Since every
	 * registered id has an editor, the editor lookup normally answers. An id that is not loaded
	 * throws IllegalArgumentException.
	 */
	public static String getPluginType(String pluginId){
		Plugin p = null;
		if(p==null)
		    p = PluginHelper.getEditorPluginByID(pluginId);
        if(p==null)
        	p = PluginHelper.getGeneratorPluginByID(pluginId);
        if(p==null)
        	p = (Plugin) PluginHelper.getCollectionPluginByID(pluginId);
        if(p==null){
        	throw new IllegalArgumentException("there is not any plugin with id = " + pluginId);
        }
        return p.getObjectType();
	}

	/**
	 * Clone the existing entry.
	 * 
	 * @param entryId the id of the entry
	 * @param userName the user name which make cloning
	 * @return the id of the clone, or null if it was not created
	 */
	public static String cloneEntry(String entryId, String userName) throws HubException{
		return cloneEntry(entryId, userName, false);
	}

	/**
	 * Clone the existing entry.
	 * 
	 * @param entryId the id of the entry
	 * @param userName the user name which make cloning
	 * @return the id of the clone, or null if it was not created
	 */
	public static String cloneEntry(String entryId, String userName, boolean saved) throws HubException{
		// Returns null when the user cannot read the source or the table produces no clone.
		String cloneid = null;
        AclManager am = AclManager.getInstance();
        boolean canClone = am.canUserReadObject(entryId,userName);
        if(canClone){
            //clone object
            ObjectTable ot = new ObjectTable();
            // The clone belongs to userName; the steps below then copy the object's dependent rows
            // to the new id.
            cloneid = ot.cloneObject(entryId, userName);
    
            if(cloneid != null){
                //update url
            	String baseUrl = ConfigFileHelper.getBaseURL();
                // The URL embeds the object id, so the copied URL would still point to the source;
                // a new one is built for the clone.
                String pluginid = PluginHelper.getPluginIdByObjectId(cloneid);
                String url = PluginController.createGenerationURL(baseUrl, cloneid, pluginid);
                ot.updateUrl(cloneid, url);

                // saved is stored as 1 or 0; the two-argument overload always passes false.
                ot.setSaved(cloneid, saved ? 1 : 0);
                
                //clone plugin data
                PlugindataTable pdt = new PlugindataTable();
                // Plugin data, resources and parameters are copied one after another; a failure
                // stops the remaining copies and leaves the clone partly filled.
                pdt.cloneObject(entryId, cloneid, userName);
                
                //clone resources
                ResourcesTable rt = new ResourcesTable();
                rt.cloneObject(entryId, cloneid);
                
                //clone parameters
                ParametersTable pt = new ParametersTable();
                pt.cloneObject(entryId, cloneid, userName);

        		/*Create the object data record*/
                ObjectdataTable odt = new ObjectdataTable();
                odt.insertNewData(cloneid);
                
        		/*Add ACLS, Owner has read and edit rights*/
                AclsTable aclTable = new AclsTable();
        		// Like createObject, the clone gets owner read/edit rights and a public ACL, not
        		// the source's ACLs.
        		aclTable.addObjectUserAcl(userName, cloneid, true, true);
        		aclTable.addPublicAcl(cloneid);
            }
        }
        
        return cloneid;
	}

	/**
	 * Resolves the mashup plugin by its directory package name on each call. If that plugin is not
	 * loaded the lookup gives null and the result is false.
	 */
	public static boolean isMashupSystemPlugin(String pluginId){
        boolean isSysMashup = false;

        // check if system mashup
        String mashupPluginId = getPluginId("com.ibm.mashuphub.plugin.mashup");
        if(pluginId != null && pluginId.equals(mashupPluginId)){
        	isSysMashup = true;
        }

        return isSysMashup;
	}

	/**
	 * Same check as for the mashup plugin, against the feed plugin's directory.
	 */
	public static boolean isFeedSystemPlugin(String pluginId){
        boolean isSysFeed = false;

        // check if system feed
        String feedPluginId = getPluginId("com.ibm.mashuphub.plugin.feed");
        if(pluginId != null && pluginId.equals(feedPluginId)){
        	isSysFeed = true;
        }

        return isSysFeed;
	}

    /**
     * Deletes the files listed in the plugin's install.log, then the log itself. Failures are
     * logged, not thrown.
     */
    private static void removePluginFiles(String basePath, String pluginDir){
        // The log sits next to package.xml, so the archive must place package.xml at
        // server/plugins/<dir>/ for this path to match.
        String installLog = basePath + "server" + File.separator + PLUGIN_DIR + File.separator + pluginDir + File.separator + PluginHelper.FILE_INSTALL_LOG;
        if(isDebug)
        	log.debug("Remove files described in: "+installLog);
        try{
            BufferedReader reader = new BufferedReader(new FileReader(installLog));
            File fileTmp = null;
            String line = null;
            
            List<File> toBeRemoved = new ArrayList<File>();
            
            line = reader.readLine();
            while(line!=null){
                // Each logged line is a path relative to basePath, exactly as written while
                // unpacking.
                fileTmp = new File(basePath+line);
                // Directories are logged too, and deleting a non-empty directory fails, so failed
                // paths are kept for the retry passes below.
                if(!fileTmp.delete()){
                	toBeRemoved.add(fileTmp);
                }
                line = reader.readLine();
            }
            reader.close();
            
            // remove install log
            (new File(installLog)).delete();

            // retry the remaining files as long as some of them still get deleted
            File[] files = toBeRemoved.toArray(new File[toBeRemoved.size()]);
            boolean repeat = true;
            // Repeats passes until a pass deletes nothing, so nested directories go once their
            // contents are gone. For example, with "p/" and "p/a.class" both left, the first pass
            // removes the file, the second removes "p/", and the third deletes nothing and ends
            // the loop.
            while(repeat) {
        		repeat = false;
            	for(int i=0; i<files.length; ++i)
            		if(files[i] != null && files[i].delete()) {
            			repeat = true;
            			files[i] = null;
            		}
            }
        } catch(Exception e){
            log.error("Failed to remove files logged in " + installLog, e);
        }
    }
    
    /**
     * Extracts every .zip under WEB-INF/plugins and overwrites existing files. Unlike
     * unpackPluginFiles, it does no class check and does not skip files that already exist.
     */
    private static void processPluginsFiles(String basePath){
    	String dirPath = basePath + "WEB-INF" + File.separator + PLUGIN_DIR;
        
        if(isDebug)
        	log.debug("Process plugins archives from path: " + dirPath);

        try{
        	File dir = new File(dirPath);
            FilenameFilter filter = new FilenameFilter(){
                public boolean accept(File dir, String name){
                    return name.endsWith(PLUGIN_EXT);
                }
            };

            ZipFile zip = null;
            ZipEntry entry = null;
            InputStream input = null;
            FileOutputStream output = null;
            byte[] buffer = new byte[1024];
            int n=0;
            StringBuffer installLog = null;
            String packageXml = null;
            
            // A failure on one archive is logged and the next archive is processed.
            for(File pluginFile : dir.listFiles(filter)){
            	try{
            		if(isDebug)
            			log.debug("Found plugin: "+pluginFile);
            		zip = new ZipFile(pluginFile);
            		installLog = new StringBuffer();
            		
	            	for(Enumeration<?> entries = zip.entries(); entries.hasMoreElements();){
	            		entry = (ZipEntry)entries.nextElement();
	            		installLog.append(entry.getName());
	            		installLog.append("\r\n");
	            		
	            		if(isDebug)
	            			log.debug(entry.getName());
	            		
	            		if(entry.isDirectory()){
	            			(new File(basePath+entry.getName())).mkdirs();
	            		} else {
	            			if(entry.getName().endsWith(FILE_PACKAGE)){
	            				packageXml = entry.getName();
	            			}
	                		input = zip.getInputStream(entry);
	                		// Destinations come from the archive's own entry paths relative to
	                		// basePath, so the archive layout decides where files land.
	                		output = new FileOutputStream(new File(basePath + entry.getName()));
	                		while((n = input.read(buffer)) > 0){
	                			output.write(buffer,0,n);
	                		}
	            		} 	
	            	}

	            	// The install log is written into the directory of the last package.xml entry
	            	// seen.
	            	File logFile = new File((new File(basePath + packageXml)).getParent() + File.separatorChar + FILE_INSTALL_LOG);
        			if(isDebug)
        				log.debug("Log file: "+logFile);
	            	
	            	logFile.createNewFile();
	            	FileWriter logWriter = new FileWriter(logFile);
					logWriter.write(installLog.toString());
					logWriter.close();
					logWriter = null;
            	} catch(Exception e){
            		log.warn("Failed to process the " + pluginFile.getName() + " file.", e);
            	} finally{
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
        } catch(Exception e){
        	log.error("Failed to process plugin's archives. basePath = "+basePath, e);
        }
    }
    
    /**
     * Extracts WEB-INF/plugins/<pluginName>.zip into basePath and writes its install.log. All
     * errors are logged and none is thrown.
     */
    private static void unpackPluginFiles(String basePath, String pluginName){
        try{
	    	String dirPath = basePath + "WEB-INF" + File.separator + PLUGIN_DIR;
	        
	        if(isDebug)
	        	log.debug("Process plugins archives from path: " + dirPath);
	
            ZipFile zip = null;
            ZipEntry entry = null;
            InputStream input = null;
            FileOutputStream output = null;
            byte[] buffer = new byte[1024];
            int n=0;
            StringBuffer installLog = null;
            String packageXml = null;
            
            File pluginFile = null;
            if(isDebug)
        		log.debug("Unpack plugin: "+pluginName);
            
        	try{
        		// pluginName comes from getPluginsFiles without its extension, for example "feed"
        		// for feed.zip.
        		pluginFile = new File(dirPath + File.separator + pluginName + PLUGIN_EXT);
        		zip = new ZipFile(pluginFile);
        		installLog = new StringBuffer();
        		
        		// refuse plugins whose classes are already loaded
        		if(!PluginHelper.canPluginBeInstalled(zip)) {
        			// If any class in the archive is already reachable by the class loader,
        			// nothing is extracted and no log is written. The return still runs the
        			// finally block, which closes the zip.
        			log.warn("The "+pluginName+" plugin can't be installed.");
        			return;
            	}
        		
        		
        		File target = null;
            	for(Enumeration<?> entries = zip.entries(); entries.hasMoreElements();){
            		entry = (ZipEntry)entries.nextElement();
            		// Every entry is logged, including files skipped below because they already
            		// exist, so removePluginFiles later deletes them too.
            		installLog.append(entry.getName());
            		installLog.append("\r\n");
            		
            		if(isDebug)
            			log.debug(entry.getName());
            		
            		if(entry.isDirectory()){
            			(new File(basePath + entry.getName())).mkdirs();
            		} else {
            			if(entry.getName().endsWith(FILE_PACKAGE)){
            				packageXml = entry.getName();
            			}
            			
            			target = new File(basePath + entry.getName());
            			// Existing files are kept; only missing ones are written.
            			if(!target.exists()) {
            	    		input = zip.getInputStream(entry);
	                		output = new FileOutputStream(target);
	                		while((n = input.read(buffer)) > 0){
	                			output.write(buffer,0,n);
	                		}
	                		output.flush();
	                		output.close();
	                		input.close();
            			}
	                		
            			
            		} 	
            	}

            	// As in removePluginFiles, the log goes into the directory holding package.xml.
            	File logFile = new File((new File(basePath + packageXml)).getParent() + File.separatorChar + FILE_INSTALL_LOG);
    			if(isDebug)
    				log.debug("Log file: "+logFile);
            	
            	logFile.createNewFile();
            	FileWriter logWriter = new FileWriter(logFile);
				logWriter.write(installLog.toString());
				logWriter.close();
				logWriter = null;

        	} catch(Exception e){
        		log.warn("Failed to process the " + pluginFile + " file.", e);
        	} finally{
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
        } catch(Exception e){
        	log.error("Failed to unpackPluginFiles, base path = "+basePath+"; plugin name "+pluginName, e);
        }
    }


    private static List<String> getPluginsFiles(String baseDir){
        // Only the archive directory under WEB-INF is scanned; unpacked folders under
        // server/plugins are not.
        String dirPath = baseDir + "WEB-INF" + File.separator + PLUGIN_DIR;
        if(isDebug)
        	log.debug("Loading plugins from : " + dirPath);
        
        List<String> result = new ArrayList<String>(); 

        try{
        	File dir = new File(dirPath);
            FilenameFilter filter = new FilenameFilter(){
                public boolean accept(File dir, String name){
                    return name.endsWith(PLUGIN_EXT);
                }
            };

            // A missing directory yields an empty list instead of an error.
            if(dir != null && dir.exists() && dir.isDirectory())
	            for(File pluginFile : dir.listFiles(filter)){
	            	// Strips the last ".zip", so "feed.zip" gives "feed" and "a.zip.zip" gives
	            	// "a.zip".
	            	result.add(pluginFile.getName().substring(0,pluginFile.getName().lastIndexOf(PLUGIN_EXT)));
	            }
        } catch(Exception e){
        	log.error("Failed to getPluginsFiles, baseDir = "+baseDir, e);
        }
        
        return result;
    }


    private static void invokePluginUninstall(String editorClassName){
    	try{
            // Uses a new instance built from the class name, not the cached editor, so uninstall
            // runs even when the plugin was never registered. Errors are only logged.
            EditorPlugin editor = (EditorPlugin)Class.forName(editorClassName).newInstance();
            editor.uninstall();
        } catch(Exception e){
        	log.error("Failed to invokePluginUninstall, editorClassName = "+editorClassName, e);
        }
    }

    /**
     * Removes the plugin row, then every object of the plugin through deleteEntry. The first
     * exception stops the remaining deletions and is only logged.
     */
    private static void clearDBRecords(String pluginid){
    	try{
    		// remove plugin record
        	new PluginsTable().deletePluginById(pluginid);
        	
        	// remove objects of that plugin
        	ObjectTable objectTable = new ObjectTable();
        	List<Map<String, String>> objectIds = objectTable.getObjectsIdsByPluginId(pluginid);
        	Map<String, String> tmpObject = null;
        	String objectid = null;
        	for (Iterator<Map<String, String>> iterator = objectIds.iterator(); iterator.hasNext();) {
        		tmpObject = iterator.next();
        		objectid = tmpObject.get("objectid");
				if(objectid != null){
					deleteEntry(objectid, pluginid);
					objectid = null;
				}
			}
        } catch(Exception e){
        	log.error("Failed to clearDBRecords, pluginid = "+pluginid, e);
        }
    }
    
    /**
     * Returns false as soon as any class in the archive, loose or inside a bundled jar, can be
     * resolved by this class's loader. Otherwise it returns true.
     */
    private static boolean canPluginBeInstalled(ZipFile zip) {
		
		Enumeration<?> entries = zip.entries();
		ZipEntry entry = null;
		String name = null;
		Object obj = null;
		File jarFile = null;
		JarFile jar = null;
		
		while(entries.hasMoreElements()) {
			try {
				entry = (ZipEntry)entries.nextElement();
				name = entry.getName();
				
				if(entry.isDirectory()) {
					continue;
				}
				
				// For example "WEB-INF/classes/a/b/C.class" gives "a.b.C". The prefix length is
				// cut without checking, so a class elsewhere in the archive gives a wrong name or
				// an exception.
				if(name.endsWith(CLASS_EXT)) {
					// handle .class file
					name = name.substring(WEB_INF_CLASSES.length(), name.lastIndexOf(CLASS_EXT));
					name = name.replace('/', '.');
					// check if class was already loaded
					if(PluginHelper.isClassLoaded(name)) {
						log.info("\t" + name + " - has already been loaded. The PluginHelper.canPluginBeInstalled method will return FALSE.");
						return false;
					}
				} else if(name.endsWith(JAR_EXT)) {
					// handle JAR file
					name = name.substring(WEB_INF_LIB.length(), name.length() - JAR_EXT.length());
					// A jar inside the zip cannot be read in place, so it is copied to a temporary
					// file first and opened as a JarFile. Inside a jar the class paths have no
					// prefix to strip.
					jarFile = File.createTempFile(name, JAR_EXT);
					PluginHelper.unzipToFile(zip, entry, jarFile); // unzip to tmp
					// check classes from JAR
					jar = new JarFile(jarFile);
					for(Enumeration<JarEntry> jarEntries = jar.entries(); jarEntries.hasMoreElements();) {
						String entryName = jarEntries.nextElement().getName();
						if(entryName.endsWith(CLASS_EXT)) {
							// handle .class file
							entryName = entryName.substring(0, entryName.lastIndexOf(CLASS_EXT));
							entryName = entryName.replace('/', '.');
							// check if class was already loaded
							if(PluginHelper.isClassLoaded(entryName)) {
								// The jar is closed and its temporary copy deleted before
								// returning false.
								log.info("\t" + entryName + " - has already been loaded (" + name + JAR_EXT + "). The PluginHelper.canPluginBeInstalled method will return FALSE.");
								jar.close();
								jarFile.delete(); // remove tmp file
								return false;
							}
						}
					}
					jar.close();
					jarFile.delete(); // remove tmp file
				}
			} catch (Exception e) {
				// ignore it during the check
			}
		}
		
		// An exception on any entry is swallowed by the catch above, so that entry counts as
		// passing the check.
		return true;
	}
    
    /**
     * loadClass returns the class if this loader can find it, loading it if needed, so this
     * reports any reachable class and not only ones already loaded.
     */
    private static boolean isClassLoaded(String name) {
    	try {
    		// try to load class
        	return PluginHelper.class.getClassLoader().loadClass(name) != null;
		} catch (ClassNotFoundException e) {
			// handle CNFE
			return false;
		}
    }
    
    /**
     * Copies the entry in 1 KB chunks. Errors are logged and may leave a partial file. Each stream
     * is closed in its own try, so a failure closing one does not skip the other.
     */
    private static void unzipToFile(ZipFile zip, ZipEntry entry, File file) {
    	InputStream input = null;
		FileOutputStream output = null;
		byte[] buffer = new byte[1024];
		int n = 0;
		try {
			input = zip.getInputStream(entry);
			output = new FileOutputStream(file);
			while((n = input.read(buffer)) > 0){
				output.write(buffer,0,n);
			}
		} catch (FileNotFoundException e) {
			log.warn("Failed to unzip a file: zip file - " + zip.getName() + ", zep entry - " + entry.getName() + ", file - " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			log.warn("Failed to unzip a file: zip file - " + zip.getName() + ", zep entry - " + entry.getName() + ", file - " + file.getAbsolutePath(), e);
		} finally {
			try {
				if(input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
				// ignore
			}
			try {
				if(output != null) {
					output.close();
					output = null;
				}
			} catch (IOException e) {
				// ignore
			}
		}
    }

    /**
     * Get name of user for operations in the Hub, like install Hub plugins.
     * Method tries to find name of connnected user. If there is no connected user then the method tryies to
     * get name of a deffault administrator. 
     */
	public static String getUserNameForInstall(){
    	// Method tries to use connected user name. If there is no connected user then try to use some Admin
		String result = UserManager.getUserLogin();
		// With no logged-in user, the first administrator by name with a non-empty username is
		// used.
		if(result == null || result.length() == 0){
			List<Map<String, String>> admins = new UserTable().getAdminsOrderedByName();
			for(Map<String, String> user : admins){
				result = user.get("username");
				if(result != null && result.length() > 0){
					return result;
				}
			}
		}
		// If no administrator qualifies, this is the last value read, or the original null or
		// empty login when the admin list is empty.
		return result;
    }

}
