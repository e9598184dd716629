package com.ibm.mashuphub.plugin;

import com.ibm.mashuphub.model.GeneratorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.ParamsFormViewBean;

import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseGeneratorPlugin extends BasePlugin implements GeneratorPlugin {

    private static final Log log = LogFactory.getLog(BaseGeneratorPlugin.class); 
    
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_params.htm";                
        
	/**
	 * Builds the default cache key from the entry's object id, attributes,
	 * parameters and resources together with the request parameters.
	 * 
	 * @param entry entry
	 * @param parameters request parameters
	 * @return the cache key, or null if the entry has a life time of 0
	 */		
	public String getCacheKey(Entry entry, Map<String, String> parameters) {		
    	if (entry.getLifeTime() == 0) {
    		return null;
    	}    	
    	
        StringBuffer key = new StringBuffer();
        
        // The object ID 
        key.append(entry.getObjectId()).append("_");
        
        // Entry attributes 
        key.append("a_");
        Map<String, String> attributes = entry.getAttributes();
        for (String name : attributes.keySet()) {
            key.append(name).append(":").append(attributes.get(name)).append("_");
        }        

        // Parameters 
        key.append("ep_");
        Map<String, Parameter> params = entry.getParameters();
        for (String name : params.keySet()) {            
            key.append(params.get(name).getId()).append(":").append(params.get(name).getTimestamp()).append("_");
        }               
        
        // AJAX request parameters
        key.append("rp_");
        for (String name : parameters.keySet()) {
            key.append(name).append(":").append(parameters.get(name)).append("_");
        }   
                
        // Resources
        key.append("r_");
        Map<String, Resource> resources = entry.getResources();
        for (String name : resources.keySet()) {
        	key.append(resources.get(name).getId()).append(":").
        	    append(resources.get(name).getTimestamp()).append("_");
        }
        
        if (log.isDebugEnabled()) {
        	log.debug("Default cache key: " + key);
        }
        
        return key.toString();								
	}            
    
    /**
     * The method is null, it is the responsibility of the plugin author to override 
     * this method in order to provide an implementation 
     */
    @SuppressWarnings("unchecked")
    public abstract FeedContent generateFeed(RequestData rdata, Entry entry);
    
    
    /**
     * Delegates to {@link #generateFeed(RequestData, Entry)}.
     * 
     * @see com.ibm.mashuphub.model.GeneratorPlugin#generateFeed(com.ibm.mashuphub.model.RequestData, 
     *           com.ibm.mashuphub.model.dataobject.Entry, java.lang.Throwable[])
     */
    public FeedContent generateFeed(RequestData rdata, Entry entry, Throwable[] failed) {
        return generateFeed(rdata, entry);
    }
    
    @SuppressWarnings("unchecked")
    public ViewBean renderEditor(RequestData rdata, Entry entry) {        
        
        // No parameters, no panel        
        if (entry.getParameters().isEmpty()) {
            return null;
        }

        // Prepare the content for the panel         
        ParamsFormViewBean setParameters = new ParamsFormViewBean();

        ResourceBundle i18n = ResourceBundle.getBundle(setParameters.getI18NProperties(), rdata.getLocale());

        
        setParameters.setSuffix("paramform");
        setParameters.setAction(entry.getUrl());        
        setParameters.setLabel(i18n.getString("params.submit.label"));
        setParameters.setEntry(entry);
        
        // place the content and required resources 
        // into the frame
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(setParameters);
        frame.setLabel(getName());
        frame.setTitle(i18n.getString("params.generator.parameter.title"));
        frame.setIcon32Path(getIcon32path());
        frame.setPluginName(getName());
        frame.setBaseURL(rdata.getBaseUrl());
        frame.setEntry(entry);
        frame.setHelpPath(BaseGeneratorPlugin.HELPPATH);
        
        
        return frame;
    } 
        
    
    protected static int getMaxNumberOfEntriesParam(RequestData rdata) {
        String max = rdata.getParameter("max");
        
        int maxEntries;
        try {
            maxEntries = (max != null && max.length() > 0? Integer.parseInt(max) : Integer.MAX_VALUE);
        } catch (NumberFormatException e) {
            maxEntries = Integer.MAX_VALUE;
        }
        
        if (maxEntries <= 0) {
            maxEntries = Integer.MAX_VALUE;
        }
        
        return maxEntries;
    }

    /**
     * Returns the request parameter <code>startIndex</code> (counting from 1, as OpenSearch
     * does), or -1 when it is absent.
     */
    protected static int getStartIndexParameter(RequestData rdata) {
        String start = rdata.getParameter("startIndex"); //$NON-NLS-1$
        try {
            return (start != null && start.length() > 0) ? Integer.parseInt(start) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}// end class
