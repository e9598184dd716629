package com.ibm.mashuphub.plugin.msaccess;

import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Builds an Atom feed from an XML document held in the entry's first resource. The built feed is
 * kept as a second resource so later requests can skip the parse.
 */
public class msAccessGenerator extends BaseGeneratorPlugin {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }
    
    private static final Log log = LogFactory.getLog(msAccessGenerator.class);
    private static final boolean isDebug = log.isDebugEnabled();
    private static final boolean isTrace = log.isTraceEnabled();
    
    /*
     * The source document comes either from an external URL or from the uploaded resource.
     * A prepared Atom feed is cached as the resource "__mhub_generated_feed" and reused unless
     * a "max" parameter is given; URL sources are checked for updates first.
     */
    @Override
    public FeedContent generateFeed (RequestData rdata, Entry entry) {
        if (isTrace)
            log.trace("msAccessGenerator: Entering generateFeed()");
        // Only the presence of "max" counts, not its value. Any max request bypasses the prepared
        // feed and forces a fresh build.
        boolean isMaxSpecified = (rdata.getParameters().containsKey("max") ? true : false);

        Resource res = null;
        try {
            // It is time to go get the Resource (xml Doc)
            // The Resource object contains data used by this class to perform it's actions
            // The resource may be pulled from external sources, or accessed using our
            // database access components.
            // The cached feed is skipped, so it is never read as the source document.
            for (String key : entry.getResources().keySet()) {
                if ("__mhub_generated_feed".equals(key))
                    continue;
                res = entry.getResource(key);
                if (res != null)
                    break;
            }
            if (res == null) {
                log.error("No resource associated with the entry:  " + entry.getObjectId() + "\n");
                if (isTrace)
                    log.trace("msAccessGenerator: Exiting generateFeed()");
                return null;
            }
            HashMap<String, String> attributes = entry.getAttributes();
    
            // If a generated atom file exists for this entry then reuse it if not specified otherwise
            // by the max parameter.
            // We can use a resource with a special name "__mhub_generated_feed" to hold and manage
            // a pre-built copy of the renderable atom feed.
            Resource prepared = entry.getResource("__mhub_generated_feed");
            String timestamp = null;
            // The prepared feed's timestamp, not the source resource's, is passed to the update
            // check. It stays null when nothing has been prepared yet.
            if (prepared != null) {
                timestamp = prepared.getTimestamp();
            }

            // check where resource is from based on upload option
            String upload = attributes.get("uploadOption");
            // A missing uploadOption is handled like an uploaded resource.
            if (upload == null) upload = "";
            
            // This is the content data we're going to use to create the Atom document.  The helper
            // PluginHelper.retrieveDataFromUrl() may load this data for us, or we may load it
            // using the Resource object.
            byte[] content = null;
            // The actual document data is a string version of the resource content.  We take the
            // content byte array and create the document string by converting to UTF-8 String.
            String data = null;
            boolean urlNewPrepare = false;
            
            // Only the exact, case-sensitive value "url" takes the external path.
            if (upload.equals("url")) {
                if (isDebug)
                    log.debug("Generate feed from URL source.");
                try {
                    // The helper PluginHelper.retrieveDataFromUrl() will try and get content from 
                    // an external url for us, and will return null if it's data hasn't been modified.
                    // If the return content is null we know that we should use the content cached
                    // in the Resource object.  Otherwise we have new content and we update the 
                    // cached Resource copy.
                    if (isDebug)
                        log.debug("Checking external source for updates to data.");
                    content = PluginHelper.retrieveDataFromUrl(attributes.get("url"), timestamp);
                    if (content == null) {
                        // No new content present.  Check for a pre-built atom feed document and 
                        // if present and no max items requested, just say it's good to go and  
                        // return here.
                        if (isDebug)
                            log.debug("External source has not been updated, using cached local copy.");
                        // This return skips parsing entirely. The feed is rebuilt only when max is
                        // given or nothing is prepared.
                        if (!isMaxSpecified && prepared != null){
                            if (isTrace)
                                log.trace("msAccessGenerator: Exiting generateFeed()");
                            return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                        }
                        // Let's pull from our cached copy...
                        content = res.loadResource();
                    } else {
                        // We got a new resource, so let's update out cached copy.
                        if (isDebug)
                            log.debug("External source was newer than our local cached copy.  Updating local cache.");
                        // The raw resource is replaced before the new data is parsed. If the parse
                        // fails later, the stored source is already the new version.
                        res.uploadResource(content);
                    }
                } catch (Exception e) {
                    // Retrieving the external data failed, so fall back to the cached copies.
                    if (isDebug)
                        log.debug("Failed to connect to external source to check for updated resources.  Feed generation will use the local copy of the data.");
                    // Like above, if no new data, try our cached Resource or error out.
                    if (!isMaxSpecified && prepared != null){
                        if (isTrace)
                            log.trace("msAccessGenerator: Exiting generateFeed()");
                        return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                    }
                    content = res.loadResource();
                }
                // This is set even when the cached copy was used, so a URL entry that reaches this
                // point always rewrites the prepared feed.
                urlNewPrepare = true;
            } else {
                if (isDebug)
                    log.debug("Generate feed from uploaded resource.");
                // In this case we're sure that we've got the latest and greatest cached copy of
                // our resource contents.  So, If we have a pre-built atom feed already cached
                // lets go ahead and use it...
                if (!isMaxSpecified && prepared != null){
                    if (isTrace)
                        log.trace("msAccessGenerator: Exiting generateFeed()");
                    return new FeedContent(prepared.loadResource(), entry.getLifeTime());
                }
                content = res.loadResource();
            }
            try {
                // Trimming removes whitespace before an XML declaration, which the parser would
                // otherwise reject.
                data = new String(content, "UTF-8").trim();
            }catch (UnsupportedEncodingException e) {
                log.warn("UTF-8 is not supported: "+e.toString());
                data = new String(content).trim();
            }
            // Drops the byte array so that only the string copy stays alive during parsing.
            content = null;
            Document accessDoc = null;

            // here we really need to generate a new Atom doc
            // create a document builder
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // external entities are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // These features must be set before newDocumentBuilder(). A builder takes the factory
            // settings at creation.
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            accessDoc  = db.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
            
            FeedContent ft = AtomGen.createAtomDoc (accessDoc, entry, 
                getMaxNumberOfEntriesParam(rdata));
            
            if (ft == null || ft.getFeed() == null) {
                log.error("Failed to generate feed.");
            }
            // cut out content cached to free up memory
            data = null;
            // Check to see if we need to cache the prepared feed: URL sources always refresh
            // the cached feed, uploaded resources only build it when none exists yet.
            if (!isMaxSpecified && (prepared == null || urlNewPrepare)) {
                // A feed limited by max holds only part of the entries. Caching it would truncate
                // later unlimited requests.
                if (isDebug)
                    log.debug("Caching prepared feed for reuse.");
                try {
                    prepared = new Resource();
                    prepared.setObjectid(entry.getObjectId());
                    prepared.setMimetype(res.getMimetype());
                    // This name must match the lookup at the top of generateFeed, or the prepared
                    // feed is never found again. The MIME type is copied from the source resource.
                    prepared.setFilename("__mhub_generated_feed");
                    prepared.uploadResource(ft.getFeed());
                } catch (HubException e) {
                    log.error(e);
                }
            }
            // Finally if we have a max specified, we don't allow caching up-stream.
            if (isMaxSpecified) {
                ft.setTimeToLive(-1);
            }
            if (isTrace)
                log.trace("msAccessGenerator: Exiting generateFeed()");
            return ft;
        } catch (Throwable e) {
            log.error(e.toString(), e);
            if (isTrace)
                log.trace("msAccessGenerator: Exiting generateFeed()");
            return null;
        }
    }
}
