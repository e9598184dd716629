package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.model.RequestData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an implementation of a generator context. 
 */
public class GeneratorContext extends BaseExecutionContext implements IGeneratorContext {
    

    /**
     * Constructs a new instance.
     */
    public GeneratorContext() {
    }

    /**
     * Constructs a new instance given a request data.
     * @param rdata a request data.
     */
    public GeneratorContext(RequestData rdata) {
        super(rdata);
    }

    /* (non-Javadoc)
     * @see com.ibm.mashuphub.core.extension.IGeneratorContext#getMashupRequestors()
     */
    @Override
    public List<String> getMashupRequestors() {
        // With the no-arg constructor there is no request data, and a new empty list is returned.
        RequestData rdata = getRequestData();
        if (rdata != null) {
            return rdata.getMashupRequestors();
        }
        return new ArrayList<String>();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.mashuphub.core.extension.IGeneratorContext#getType()
     */
    @Override
    public String getType() {
        // Null when the plugin has no generator registered. The first call builds the
        // ExtensionManager singleton and loads all extensions.
        String pluginId = getPluginId();
        ExtensionManager mgr = ExtensionManager.getInstance();
        GeneratorInfo info = mgr.getGeneratorInfoByPluginId(pluginId);
        if (info == null) {
            return null;
        }
        return info.getType();
    }
    
}
