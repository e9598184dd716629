/*
 * Listens for cache change events and acts only on the entry whose id equals SERVER_CONFIG_INI.
 * Its value becomes a string map, either used directly when it is a HashMap or deserialized from a
 * byte array by getObject. From that map the listener updates the AJAX and upload timeouts in
 * ConfigFileHelper, then writes the server configuration file under the working directory.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.HubConstants;
import com.ibm.websphere.cache.ChangeEvent;
import com.ibm.websphere.cache.ChangeListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for listen the dyna cache configuration change events and 
 * reacts accordingly.
 *
 */
public class ConfigurationListener implements ChangeListener
{
	public static final String SERVER_CONFIG_INI = "SAVE_SERVER_CONFIG_INI_FILE";
	private static final Log log = LogFactory.getLog(ConfigurationListener.class);
	/**
	 * Read once when the class loads, so a later change of log level does not change the debug
	 * guards.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	
    /**
     * Responds to configuration change events.
     *
     * @param event the event to which we respond.
     */
    public void cacheEntryChanged( ChangeEvent event )
    {
    	if(event.getId() != null && event.getId().equals(SERVER_CONFIG_INI))
    	{
    		log.info("Dyna cache change listener ");
        	log.info("ID => " + event.getId() + " Source => " + event.getSource()  + " value => " + event.getValue());
        	
        	Map<String, String> configMap = null;
        	if(event.getValue() instanceof HashMap)
        	{
        		configMap = (HashMap<String, String>)event.getValue();
        	}
        	else
        	{
        		// the value arrives serialized when it is replicated across the cluster
        		configMap = getObject((byte[])event.getValue());
        	}
        	
        	// A null map means deserialization failed, and then nothing is updated or saved.
        	if(configMap != null)
        	{
        		String hostname = ConfigFileHelper.getHostNameFromBaseUrl();
    			String sslPort = configMap.get("app.server.ssl.port");
    	
    			String baseURL = "https://" + hostname + ":" + sslPort + "/mashuphub/client";
    			
    			// A missing or non-numeric value makes parseInt throw outside the try, so the
    			// exception leaves the listener and the file is not saved; if only the upload
    			// value is bad, the AJAX timeout has already changed.
    			ConfigFileHelper.setAjaxTimeout(Integer.parseInt(configMap.get("app.server.ajax.timeout")));
    			ConfigFileHelper.setUploadTimeout(Integer.parseInt(configMap.get("app.server.upload.timeout")));
    			if(isDebug) log.debug("Attempts to save the server config file in WAS cluster");
    			String serverConfigFile = ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE;
        		
    			try
    			{
    				ConfigFileHelper.saveConfig(serverConfigFile);
    				if(isDebug) log.debug("Server configuration saved successfully in WAS cluster ");
    			}
    			catch(Exception e)
    			{
    				// A failed save is logged at error level.
    				log.error("Server configuration not saved in WAS cluster: " + e.getMessage(), e);
    			}
        	}
    	}
    	
    }
    
    /**
     * Returns null for any failure, including a null array, a truncated stream or a class the
     * filter rejects.
     */
    private HashMap<String, String> getObject(byte[] bytes) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream oin = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Only HashMap and String may be resolved, so a map holding, say, Integer
                    // values is rejected with InvalidClassException before that class is loaded.
                    if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in configuration map");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (HashMap<String, String>)oin.readObject();
        } catch (Exception e) {
        	return null;
        }
}
}
