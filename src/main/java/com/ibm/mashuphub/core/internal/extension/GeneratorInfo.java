package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.runtime.IConfigurationElement;
import com.ibm.mashuphub.core.util.PluginInvocationHandler;

/**
 * This class defines generator info.
 * A generator is a factory method for creating combinations of entries
 * that can be returned as mashups.
 */
public final class GeneratorInfo {

	private static final String ATTR_CLASS = "class";
	private String id;
    private String type;
	private String pluginId;
	private IConfigurationElement config;
	private IGenerator generatorObj;
    
    /**
     * Constructs a new instance.
     * @param id - generator id.
     * @param type - generator type.
     * @param pluginId - plugin id.
     * @param config - configuration element.
     */
    public GeneratorInfo(String id, String type, String pluginId,IConfigurationElement config) {
        this.id = id;
        this.pluginId = pluginId;
        this.config = config;
        this.type = type;
    }
    
    /**
     * Returns generator id.
     * @return generator id.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Returns a plugin id associated with this generator.
     * @return plugin id.
     */
    public String getPluginId() {
        return pluginId;
    }
    
    /**
     * Returns a generator type.
     * @return generator type.
     */
    public String getType() {
        return type;
    }
        
    /**
     * Returns the configuration element.
     * @return configuration element.
     */
    public IConfigurationElement getConfig() {
        return config;
    }

    /**
	 * Creates a generator object using the fully qualified class name
	 * defined in the configuration extension. 
	 * @return a generator object matching the class name specified in the configuration.
	 * @throws CoreException if the extension cannot be created.
	 */
	public synchronized IGenerator getExtensionInstance() throws CoreException {
	    // Synchronized so concurrent callers share one instance. If the configured class is not an
	    // IGenerator, the field stays null and creation is retried on every call; without a config
	    // this always returns null.
	    if (generatorObj == null && config != null) {
	        Object extensionObj = config.createExecutableExtension(ATTR_CLASS);
	        if (extensionObj instanceof IGenerator) {
	            ClassLoader cl = config.getDeclaringExtension().getDeclaringPluginDescriptor().getPluginClassLoader();
	            // The object is wrapped in a proxy that exposes only IGenerator, with the
	            // declaring plugin's class loader. Calls go through PluginInvocationHandler, and
	            // the object cannot be cast back to its own class.
	            generatorObj = (IGenerator) PluginInvocationHandler.createPluginInvocationProxy(extensionObj, cl, new Class[] { IGenerator.class });
	        }
	    }
	    return generatorObj;
	}
	
	
}
