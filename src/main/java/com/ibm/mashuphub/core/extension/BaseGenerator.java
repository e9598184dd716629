/*
 * Gives generator plugins shared defaults: cache keys built from an entry's identity and state, a
 * parameter form for the entry, and parsing of the "max" request parameter. getCacheKey starts
 * every key with getCacheKeyPrefix, so all keys for one entry share that prefix and can be found
 * by it. Subclasses must supply generateFeed.
 */
package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.model.IParameter;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.ui.FrameViewBean;
import com.ibm.mashuphub.core.ui.ParamsFormViewBean;

import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *         This is base class for all Generator implementations. It provides some
 *         basic common functionalities.
 */
public abstract class BaseGenerator implements IGenerator {
	
    /**
     * Logger for this class.
     */
    private static final Log log = LogFactory.getLog(BaseGenerator.class);
    
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_params.htm";
    
    private static final String CACHE_KEY_SEG_DELIMITER = "_";
    
    /**
     * {@inheritDoc}
     */
    public abstract IFeedContent generateFeed(IGeneratorContext context) throws GeneratorException;

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.mashuphub.core.extension.IGenerator#getCacheKeyPrefix(com.ibm
     * .mashuphub.core.model.IEntry)
     */
    public String getCacheKeyPrefix(IEntry entry) throws GeneratorException {

		// A subclass that overrides this also changes the start of every key that getCacheKey
		// builds.
		return entry.getObjectId() + CACHE_KEY_SEG_DELIMITER;
    	
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.mashuphub.core.extension.IGenerator#getCacheKey(com.ibm.mashuphub
     * .core.model.IEntry,java.util.Map)
     */
    public String getCacheKey(IEntry entry, Map<String, String> parameters) throws GeneratorException {

        // A null key tells the caller not to cache this feed at all.
        if (entry.getLifeTime() == 0) {
            //if cache life time is zero, do not allow caching.
            return null;
        }

        // Segments come in a fixed order: prefix, "a_" attributes, "ep_" entry parameters, "rp_"
        // request parameters, "r_" resources. For object id 7, attribute color=red, no entry
        // parameters, request max=10 and no resources, the key is "7_a_color:red_ep_rp_max:10_r_".
        // Within a segment, order follows map iteration order.
        StringBuffer key = new StringBuffer();
        key.append(getCacheKeyPrefix(entry)); //objectId_

        //Add attributes
        key.append("a_");
        Map<String, String> attributes = entry.getAttributes();
        for (String name : attributes.keySet())
            key.append(name).append(":").append(attributes.get(name)).append(CACHE_KEY_SEG_DELIMITER);
        
        //Add parameters
        key.append("ep_");
        Map<String, IParameter> params = entry.getParameters();
        // Entry parameters and resources contribute id:timestamp, so changing either one's
        // timestamp yields a new key and bypasses stale cached content.
        for (String name : params.keySet())
            key.append(params.get(name).getId()).append(":").append(params.get(name).getTimestamp())
                    .append(CACHE_KEY_SEG_DELIMITER);

        //Add request parameters
        key.append("rp_");
        // The request parameter map must not be null, or keySet throws a NullPointerException.
        for (String name : parameters.keySet()) {
            key.append(name).append(":").append(parameters.get(name)).append(CACHE_KEY_SEG_DELIMITER);
        }

        //Add resources
        key.append("r_");
        Map<String, IResource> resources = entry.getResources();
        for (String name : resources.keySet())
            key.append(resources.get(name).getId()).append(":").append(resources.get(name).getTimestamp())
                    .append(CACHE_KEY_SEG_DELIMITER);

        if(log.isDebugEnabled()) {
        	log.debug("Default cache key: "+key);
        }
        
        return key.toString();
    }

    /**
     * Returns null when the entry has no parameters, meaning there is nothing to edit; otherwise
     * the form submits to the entry's URL and is wrapped in a frame showing the plugin's name and
     * icon.
     */
    public Object renderEditor(IGeneratorContext context) throws GeneratorException {
        IRequestContext request = context.getRequestContext();
        IEntry entry = context.currentEntry();
        if (entry.getParameters().isEmpty()) {
            return null;
        }
        ParamsFormViewBean setParameters = new ParamsFormViewBean();
        ResourceBundle i18n = ResourceBundle.getBundle(setParameters.getI18NProperties(), context.getLocale());
        setParameters.setSuffix("paramform");
        setParameters.setAction(entry.getUrl());
        setParameters.setLabel(i18n.getString("params.submit.label"));
        setParameters.setEntry(entry);

        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(setParameters);
        frame.setLabel(context.getPluginDescriptor().getName());
        frame.setTitle(i18n.getString("params.generator.parameter.title"));
        // The descriptor must be an IInternalPluginDescriptor, or this cast throws
        // ClassCastException.
        frame.setIconPath(((IInternalPluginDescriptor) context.getPluginDescriptor()).getIcon32Path());
        frame.setPluginName(context.getPluginDescriptor().getName());
        frame.setBaseURL(request.getBaseUrl());
        frame.setEntry(entry);
        frame.setHelpPath(HELPPATH);
        
        return frame;
    }
    
    /**
     * Returns the maximum entries to fetch
     * @param context 
     *  
     * @return maximum entries to fetch
     */
    protected int getMaxEntriesParameter(IExecutionContext context) {
        // A missing, empty, non-numeric, zero or negative value all mean no limit: "25" gives 25,
        // while "-3" or "abc" give Integer.MAX_VALUE.
        IRequestContext request = context.getRequestContext();
        String max = request.getParameter(IGenerator.PARAM_MAX_ENTRIES);
        int maxEntries = Integer.MAX_VALUE;
        if (max != null && max.length() > 0) {
            try {
                maxEntries = Integer.parseInt(max);
            } catch (NumberFormatException e) {
                maxEntries = Integer.MAX_VALUE;
            }
        }
        if (maxEntries <= 0) {
            maxEntries = Integer.MAX_VALUE;
        }
        return maxEntries;
    }
    
}
