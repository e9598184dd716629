/*
 * Answers generator-specific questions on top of the base execution context, all drawn from the
 * wrapped request data. The generator type comes from the ExtensionManager singleton by plugin id.
 * The feed request chain joins the URLs from a request header with the current entry's URL. After
 * the no-argument constructor the request data is null, so the list methods return empty lists.
 */
package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.model.RequestData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an implementation of a generator context. 
 */
public class GeneratorContext extends BaseExecutionContext implements IGeneratorContext {

    /**
     * The header value holds feed URLs separated by semicolons.
     */
    private static final String FEED_REQUEST_CHAIN_HEADER = "MHUB_FEED_REQUEST_CHAIN";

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
        RequestData rdata = getRequestData();
        if (rdata != null) {
            return rdata.getMashupRequestors();
        }
        // A fresh empty list is returned on each call.
        return new ArrayList<String>();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.mashuphub.core.extension.IGeneratorContext#getType()
     */
    @Override
    public String getType() {
        String pluginId = getPluginId();
        ExtensionManager mgr = ExtensionManager.getInstance();
        // Unlike getGeneratorByPluginId, this lookup does not throw; an unregistered plugin id
        // gives null, and so does this method.
        GeneratorInfo info = mgr.getGeneratorInfoByPluginId(pluginId);
        if (info == null) {
            return null;
        }
        return info.getType();
    }

    /* (non-Javadoc)
     * @see com.ibm.mashuphub.core.extension.IGeneratorContext#getFeedRequestChain()
     */
    @Override
    public List<String> getFeedRequestChain() {
        List<String> chain = new ArrayList<String>();
        RequestData rdata = getRequestData();
        String header = rdata != null ? rdata.getRequestHeader(FEED_REQUEST_CHAIN_HEADER) : null;
        if (header != null) {
            // For example, "a;;b" splits into "a", "" and "b"; the empty piece is skipped, giving
            // [a, b].
            for (String url : header.split(";")) {
                if (url.length() > 0) {
                    chain.add(url);
                }
            }
        }
        // The entry's URL goes last, after the header URLs; currentEntry may load the entry lazily
        // by id.
        IEntry entry = rdata != null ? currentEntry() : null;
        if (entry != null && entry.getUrl() != null) {
            chain.add(entry.getUrl());
        }
        return chain;
    }
}
