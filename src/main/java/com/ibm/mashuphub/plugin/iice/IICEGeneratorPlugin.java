/*
 * Builds an Atom feed from documents in a content repository folder. generateFeed gets a
 * ContentManager for the entry and calls generateAtomDocument, and its finally block closes the
 * manager in every case. Any failure is logged, turned into error XML and returned as feed content
 * rather than thrown. generateAtomDocument reads the folder, the property list, the row limit,
 * filters, ordering and a JSON property mapping from entry attributes. It puts request parameter
 * values into the filters, asks the manager for an IICEDataModel and writes that model with
 * AtomFeedWriter.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.plugin.iice.model.ContentManager;
import com.ibm.mashuphub.plugin.iice.model.IICEDataModel;
import com.ibm.mashuphub.plugin.iice.model.IICERuntimeException;
import com.ibm.mashuphub.plugin.iice.model.RepositoryConfiguratorFactory;
import com.ibm.mashuphub.plugin.iice.utils.IICEConfigurationManager;
import com.ibm.mashuphub.plugin.iice.utils.IICEMessages;
import com.ibm.mashuphub.plugin.iice.utils.Util;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IICEGeneratorPlugin extends BaseGeneratorPlugin {
    
    private static final Log log = LogFactory.getLog(IICEGeneratorPlugin.class);
    /**
     * Read once when the class loads, so changing the log level at runtime does not switch the
     * timing logs on or off.
     */
    private static final boolean isDebug = log.isDebugEnabled();
    
    public FeedContent generateFeed(RequestData rdata, Entry entry) {
        // Passing no failure array means the caller cannot see the exception; errors still come
        // back as error feed content.
        return generateFeed(rdata, entry, (Throwable[])null);
    }
    
    /**
     * failed is an optional out-parameter: when it is non-null and non-empty, slot 0 receives the
     * caught exception, so the caller can detect failure even though a FeedContent is always
     * returned.
     */
    public FeedContent generateFeed(RequestData rdata, Entry entry, Throwable[] failed) {
        
        String errorXml = null;
        ContentManager contentManager = null;
        try {
        	contentManager = getContentManager(entry);
            return generateAtomDocument(rdata, entry, contentManager);
        } catch (IICERuntimeException e) {
        	// The error code is mapped to a message ID for the log, and the exception is wrapped
        	// in IICEMashupException so the error XML shows text localized for the request's
        	// locale.
        	String messageId = IICEMessages.getMessageId(e.getErrorCode());
            log.error(messageId + ": "+e.getMessage(), e);
            errorXml = MashupUtils.buildErrorXml(new IICEMashupException(e, rdata.getLocale()));
            if(failed != null && failed.length > 0){
            	failed[0] = e;
            }
        } catch (Throwable e) {
            // Any other Throwable, including Errors and the NumberFormatException from a bad
            // rowLimit, is rendered as generic error XML.
            log.error(e.getMessage(), e);
            errorXml = MashupUtils.buildErrorXml(e);
            if(failed != null && failed.length > 0){
            	failed[0] = e;
            }
        } finally{
        	// Runs on success too, after the feed has been built; close failures are only logged,
        	// so they cannot replace the returned feed or error.
        	if(contentManager!=null){
        		try {
        			contentManager.close();
        		} catch (Exception ignore) {
					log.error(ignore.getMessage(), ignore);
				} 
        		contentManager = null;
        	}
        }
        // Only reached after a caught failure; the error XML becomes the feed body, using the
        // entry's lifetime.
        byte[] content = MashupUtils.getBytesFromContent(errorXml);
        return new FeedContent(content, entry.getLifeTime());
    }
    
    protected FeedContent generateAtomDocument(RequestData rdata, Entry entry, ContentManager contentManager) throws Exception {
        
        String folderURN = Util.getStringSafe(entry,IICEPluginConstants.SELECTED_FOLDER);
        String propertiesToCollectString = Util.getStringSafe(entry, IICEPluginConstants.PROPERTIES_TO_COLLECT);
        if (isDebug){
        	log.debug("List of properties to collect:" + propertiesToCollectString);
        }
        
        // rowLimit must be present and numeric, otherwise parseInt throws and the caller gets
        // error XML.
        int maxResults = Integer.parseInt(entry.getAttribute(IICEPluginConstants.ROW_LIMIT));
        maxResults = getMaxRowsToRetrieve(rdata, maxResults);
        
        // A returned start index of -1 gives offset 0; any other value is treated as 1-based, so
        // start 1 gives offset 0 and start 11 gives offset 10.
        int startIndex = getStartIndexParameter(rdata);
		if (startIndex == -1) {
			startIndex = 0;
		} else {
			startIndex--;	
		}
		String filters = Util.getStringSafe(entry, IICEPluginConstants.FILTERS_ATTRIBUTE);
		String orderBy = Util.getStringSafe(entry, IICEPluginConstants.ORDER_BY_ATTRIBUTE);
		String sortOrder = Util.getStringSafe(entry, IICEPluginConstants.SORT_ORDER_ATTRIBUTE);
		
        //split
        List<String> propsToCollect = Util.convertToList(propertiesToCollectString);
        
		HashMap<String, String> parameters = rdata.getParameters();
		try {
			// Request parameter values are inserted into the filter expression; an
			// IllegalArgumentException here yields an empty feed with no columns and no rows, not
			// an error feed.
			filters = Util.insertParametersVaues(filters, parameters, rdata.getLocale());
		} catch (IllegalArgumentException e) {
			log.info("invalid arguments. Filters expression: " + filters
					+ ". And given parameters were: " + parameters.toString());
			AtomFeedWriter writer = new AtomFeedWriter();
			return writer.createFeed(entry, new String[] {}, new String[][] {});
		}
        
        String subFoldersNumber = entry.getAttribute(IICEPluginConstants.IICE_SUBFOLDERS_NUMBER); //optional param
        // Optional attribute, converted by Util.getInteger with Integer.MAX_VALUE given for both
        // of its numeric arguments.
        int subFoldersNumberInt = Util.getInteger(subFoldersNumber, IICEPluginConstants.IICE_SUBFOLDERS_NUMBER, Integer.MAX_VALUE, Integer.MAX_VALUE, log);
        
        String stringJsonMapping = entry.getAttribute(IICEPluginConstants.PROPERTY_MAPPING);
        
        JSONObject mapping;
        try {
        	// A malformed mapping becomes IICERuntimeException with error code 1508, which
        	// generateFeed turns into a localized error feed.
        	mapping = JSONObject.parse(stringJsonMapping);
        } catch (IOException e) {
        	String msg = Util.formatMessage("Error when parsing the json property mapping: {0}", stringJsonMapping) ;
        	throw new IICERuntimeException(msg, e, 1508) ;
        }
        
        //generate data model
        long time = System.currentTimeMillis();
        // Receives the zero-based offset and capped row count computed above, together with the
        // filters and sort settings.
        IICEDataModel dataModel = contentManager.getFolderContents(folderURN, propsToCollect, 
        			   mapping, startIndex, maxResults, subFoldersNumberInt, filters, orderBy, sortOrder);
        time = System.currentTimeMillis() - time;
        if (isDebug){
        	log.debug("Time taken to retrieve the IICEDataModel: " + time);
        }
        time = System.currentTimeMillis();
        String invalidCharsForTags = getInvalidCharsForTagProperty();
        // The characters to strip are read from the IICE property invalid_chars_for_tags; labels
        // are cleaned before the writer sees them.
        dataModel.removeInvalidXMLCharsFromLabels(invalidCharsForTags);
        
        //write feed
        AtomFeedWriter writer = new AtomFeedWriter();
        FeedContent result = writer.createFeed(entry, dataModel, new ClientBasedFormatService(rdata));
        time = System.currentTimeMillis() - time;
        if (isDebug){
        	log.debug("Time taken to write the feed: " + time);
        }
		return result;
    }
    
	private String getInvalidCharsForTagProperty() {
	    return IICEConfigurationManager.getInstance().getIICEProperties().get("invalid_chars_for_tags");
	}
    
    protected ContentManager getContentManager(Entry entry) throws Exception {
		RepositoryConfiguratorFactory repositoryConfiguratorFactory = new RepositoryConfiguratorFactory();
		return repositoryConfiguratorFactory.createContentManager(entry);
    }

	/**
	 * The request's max-entries value is capped by the entry's row limit only when that limit is
	 * non-negative. For example, a request max of 50 with row limit 20 gives 20, and row limit -1
	 * gives 50.
	 */
	public int getMaxRowsToRetrieve(RequestData rdata, int userSpecifiedLimit){
    	int	n = getMaxNumberOfEntriesParam(rdata);

    	if(userSpecifiedLimit >=0){
    		n = Math.min(userSpecifiedLimit, n);
    	}

		return n;			
		
	}
    
}
