package com.ibm.mashuphub.core.extension;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;

import java.util.Map;

/**
 *
 *         This is the super interface for all generator plugins.
 * 
 */
public interface IGenerator {

    /*
     * The parameter indicates the maximum entries to return.
     * The value is specified as:
     * {@code<pre><code>
     * <parameter type="integer">
     *   <name>max</name>
     *   <initial>30</initial>
     * </parameter> 
     * <code></pre> 
     */
    static final String PARAM_MAX_ENTRIES = "max";
    
    /**
     * Generate the feed at runtime.
     * 
     * @param context
     *            entry generator context instance
     * @return IFeedContent feed content
     * @throws GeneratorException
     *             any generator exception including configuration
     */
    IFeedContent generateFeed(IGeneratorContext context) throws GeneratorException;

    /**
     * Provides a cache key prefix which is used to clear/invalidate the caches when
     * a generator is deleted, parameters changed, or other changes occurs.
     * 
     * @param entry
     *            entry model snapshot
     * @return key prefix String
     * @throws GeneratorException
     *             any generator exception including configuration
     */
    String getCacheKeyPrefix(IEntry entry) throws GeneratorException;
    
    /**
     * Provides a cache key which is used for feed content caching.
     * If null is returned no caching is used.
     * 
     * @param entry
     *            entry model snapshot
     * @return key String
     * @throws GeneratorException
     *             any generator exception including configuration
     */
    String getCacheKey(IEntry entry, Map<String, String> parameters) throws GeneratorException;

    /**
     * Render UI objects for the feed parameters that user can change.
     * 
     * @param context
     *            entry generator context instance
     * @return Object UI components
     * @throws GeneratorException
     *             any generator exception including configuration
     */
    Object renderEditor(IGeneratorContext context) throws GeneratorException;
    
}
