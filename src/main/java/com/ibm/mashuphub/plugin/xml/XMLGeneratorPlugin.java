package com.ibm.mashuphub.plugin.xml;

import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Generator plugin for XML feeds.
 */
public class XMLGeneratorPlugin extends BaseGeneratorPlugin {
    static final String copyright(){return "\n\nLicensed Materials - Property of IBM\n"+
                                               "Package: com.ibm.mashuphub\n"+
                                               "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n"+
                                               "US Government Users Restricted Rights - Use, duplication or\n"+
                                               "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}

    private static final Log log = LogFactory.getLog(XMLGeneratorPlugin.class);
    private static final boolean isDebug=XMLGeneratorPlugin.log.isDebugEnabled();
    private static final boolean isTrace=XMLGeneratorPlugin.log.isTraceEnabled();
    

    /**
     * Generate the XML feed
     * @param rdata request data
     * @param entry entry object
     * @return FeedContent object
     */
    @Override
    public FeedContent generateFeed(RequestData rdata, Entry entry) {
        if (isTrace){
            log.trace("XMLGeneratorPlugin: Entering generateFeed()");
        }
        Resource res = null;
        // Any "max" parameter bypasses the cached feed, prevents caching and sets the returned
        // time-to-live to -1.
        boolean isMaxSpecified = rdata.getParameters().containsKey("max");
        try{
            // The first resource in the entry's map other than the cached feed is the source data.
            for (String key : entry.getResources().keySet()) {
                if (!"__mhub_generated_feed".equals(key)) { //$NON-NLS-1$
                    res = entry.getResource(key);
                    if (res != null) break;
                }
            }
            if (res == null){
                log.error("No resource associated with the entry:  "+entry.getObjectId()+"\n");
                if (isTrace){
                    log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
                }
                return null;
            } 
            HashMap<String, String>attributes = entry.getAttributes();
             
            // The cached feed's timestamp, or null when there is no cache, is passed to the URL
            // fetch so that an unchanged source comes back as null.
            Resource prepared = entry.getResource("__mhub_generated_feed");  // grab the cached resource
            String timestamp = null;                
            if (prepared != null) 
                timestamp = prepared.getTimestamp();
               
            String upload = attributes.get("uploadOption");
            // A missing uploadOption is treated as an uploaded file.
            if (upload==null) upload = ""; 
            
            byte content[] = null;
            boolean urlNewPrepare = false;
            if (upload.equals("url")){
                if (isDebug) log.debug("Generate feed from URL source.");
            
                try {
                    if (isDebug) log.debug("Checking external source for updates to data.");
                            
                    // attempt to download content from external source.  We'll get a null back if the external source is 
                    // older than the local copy.
                    content = PluginHelper.retrieveDataFromUrl(attributes.get("url"),timestamp);             

                    if (content == null) {  //external source is not newer than cached one.
                        if (isDebug) log.debug("External source has not been updated, using cached local copy.");
                        // The cached feed is served only when no "max" was given; otherwise the
                        // stored source bytes are converted again.
                        if (!isMaxSpecified && prepared != null){
                            if(isTrace){
                                log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
                            }
                            return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                        } else {      // resource may have been deleted.  pull from local cache
                            content = res.loadResource();
                        }
                    } else {  // content is newer than local copy
                        if (isDebug) log.debug("External source was newer than our local cached copy.  Updating local cache.");
                        // Newer downloaded bytes replace the stored source, so later fallbacks use
                        // them.
                        res.uploadResource(content);
                    }
                } catch (Exception e) {
                    if (isDebug) log.debug("Failed to connect to external source to check for updated resources.  Feed generation will use the local copy of the data.");
                    // Any fetch failure falls back to the cache or the stored source, just as an
                    // unchanged source does.
                    if (!isMaxSpecified && prepared != null){
                        if(isTrace){
                            log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
                        }
                        return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                    } else {      // resource may have been delete.  pull from local cache
                        content = res.loadResource();
                    }
                }
                // a URL source always gets a new prepared copy unless the max number of entries was specified
                urlNewPrepare = true;
            } else {
                if (isDebug) log.debug("Generate feed from uploaded resource.");
                if (!isMaxSpecified && prepared != null){
                    if(isTrace){
                        log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
                    }
                    return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                } else {      // resource may have been delete.  pull from local cache
                    content = res.loadResource();
                }
            }
            Document xmlDoc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            xmlDoc = db.parse(new ByteArrayInputStream(content));
            FeedContent fc = AtomGen.createAtomDoc(xmlDoc,entry.getCreatorId(), entry.getTitle(), entry.getDescription(), 
                    entry.getUrl(), getMaxNumberOfEntriesParam(rdata), entry.getLifeTime());
            content = null;  // make sure to release the memory
            if ( fc ==null || fc.getFeed() == null){
                log.error("Failed to generate feed.");
            }
            
            // attempt to cache the generated feed, as long as we aren't specifying max # of entries
            // and the feed has not been cached yet or comes from a URL
            if (!isMaxSpecified && (prepared == null || urlNewPrepare)){ 
                if (isDebug) log.debug("Caching prepared feed for reuse.");
                try {
                    prepared = new Resource();
                    prepared.setObjectid(entry.getObjectId());
                    prepared.setMimetype(res.getMimetype());
                    prepared.setFilename("__mhub_generated_feed");
                    prepared.uploadResource(fc.getFeed());                 
                } catch (HubException e) {
                    log.error(e);
                }
            } 
            
            fc.setTimeToLive(entry.getLifeTime()); 
            
            if (isMaxSpecified) {
                // Results built for a "max" request get a time-to-live of -1 instead of the entry
                // lifetime set just above.
                fc.setTimeToLive(-1);
            }
            
            if (isTrace){
                log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
            }
            return fc;
            
        }catch(Exception e){log.error(e);
        }
        // Any exception during fetching, parsing or conversion ends here, and null is returned.
        if (isTrace){
            log.trace("XMLGeneratorPlugin: Exiting generateFeed()");
        }
        
        return null;    
    }
}
