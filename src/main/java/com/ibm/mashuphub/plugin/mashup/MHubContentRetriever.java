package com.ibm.mashuphub.plugin.mashup;

import com.ibm.damia.DamiaException;
import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.DamiaExternalServiceException;
import com.ibm.damia.util.JsonUtils;
import com.ibm.mashuphub.cache.Cache;
import com.ibm.mashuphub.cache.CacheException;
import com.ibm.mashuphub.cache.CacheManager;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.core.internal.extension.GeneratorContext;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.runtime.PlatformObjects;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.security.acf.ActiveContentProcessorFactory;
import com.ibm.mashuphub.security.acf.IActiveContentProcessor;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MHubContentRetriever implements ContentRetriever {
    // Constants
    private static final String REQUESTOR_ID_LIST = "MHUB_REQ_ID_LIST";
    private static final String REQUESTOR_ID_SEPARATOR = ";";

    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
    
    // buffer size
    private static final int kBUFSIZE = 4096;

    // a generation url has the form <baseurl>/plugin/generate/entryid/<entryId>/pluginid/<pluginId>
    private static final String GEN_URL_PART = createGenerationURLPart();
    private static final String GEN_URL_WITH_ENTRYID_PART = createGenerationURLPart() + "entryid" + "/";
    private static final String PLUGIN_ID_PART = "/pluginid/";

    private static final String RETRIEVER_NAME = "Mashup Hub Content Retriever";
    
    // max recursion depth      
    private static int maxRecursionDepth;

   
    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(MHubContentRetriever.class);
    /**
     * Is debug logging entry enabled
     */
    private static final boolean isDebug = log.isDebugEnabled();
    
    static {
        try {
            maxRecursionDepth = ConfigFileHelper.getMashupRuntimeMaxRecursionDepth();
        }
        catch (Exception e) {
            maxRecursionDepth = 24;
        }
    }
    
    private static int getMaxRecursionDepth()
    {
        return maxRecursionDepth;
    }
    
    // private instance fields

    /**
     * Instance of request data associated with this request
     */
    private RequestData reqData = null;
    
    public String getName() {
        return RETRIEVER_NAME;
    }

    /**
     * Constructor.
     * 
     * @param reqData
     *            request data associated with the damia request
     */
    public MHubContentRetriever(RequestData reqData) {
        this.reqData = reqData;
    }

    /**
     * Creates a generation url part of my local objects
     * 
     * @return the partial generation url
     */
    private static String createGenerationURLPart() {
        StringBuffer result = new StringBuffer();

        result.append('/').append("client").append('/').append("plugin").append('/').append("generate").append('/');

        return result.toString();
    }

    /**
     * Creates the request data that corresponds to a new request
     * 
     * @param sUrl
     *            the source url
     * @param pluginid
     *            the plugin id
     * @param entryid
     *            the entry id
     * @param requestUser
     *            the requesting user
     * @param postData
     *            the POST data of the new request (its form fields join the URL's parameters), or
     *            <code>null</code> for a GET request
     * @param bUseMHUBLOGIN
     *            whether the entry requires the user login
     * @return the new request data
     */
    private RequestData createRequestData(String sUrl, String pluginid, String entryid, String requestUser, String postData, boolean bUseMHUBLOGIN) {
        RequestData reqData = new RequestData(requestUser);

        reqData.setAction("generate");
        reqData.setBaseUrl(this.reqData.getBaseUrl());
        reqData.setHTTPMethod(postData != null ? "POST" : "GET");
        reqData.setLocale(this.reqData.getLocale());
        // as in a servlet, a parameter of the URL comes before a posted one of the same name
        HashMap<String, String> params = postData != null ? getParameters("?" + postData, null, null) : new HashMap<String, String>();
        params.putAll(getParameters(sUrl, pluginid, entryid));
        reqData.setParameters(params, bUseMHUBLOGIN);
        reqData.setRequestURI(getURI(sUrl));

        return reqData;
    }

    /**
     * Gets the request URI from a given URL
     * 
     * @param sUrl the URL
     * @return the request URI
     */
    private String getURI(String sUrl) {
        try {
            URL url = new URL(sUrl);
            URI uri = new URI(url.toString());

            return uri.toString();
        }
        catch (MalformedURLException e1) {
            return "";
        }
        catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * Gets the parameters from a url string
     * 
     * @param url
     *            the url
     * @param pluginid the plugin id
     * @param entryid the entry id
     * @return the parameters from the url string as a map
     */
    private HashMap<String, String> getParameters(final String url, final String pluginid, final String entryid) {
        HashMap<String,String> params = new HashMap<String,String>();
        String[] arguments = url.split("\\?");
        
        if(arguments.length > 1) {
            StringTokenizer st = new StringTokenizer(arguments[1], "&");
            
            while(st.hasMoreTokens()) {
                String s = st.nextToken();                           
                String[] p = s.split("=", 2);
                
                if(p.length > 1)
                {
                    params.put(getUnescapeUrlPart(p[0]), getUnescapeUrlPart(p[1]));
                }
            }
        }
        if (pluginid != null && ! "".equals(pluginid.trim())) {
            params.put("pluginid", pluginid);
        }
        if (entryid != null && ! "".equals(entryid.trim())) {
            params.put("entryid", entryid);
        }
        
        return params;
    }

    /**
     * Gets the unescaped URL part.
     * 
     * @param arg the URL string
     * @return the unescaped string.
     */
    private String getUnescapeUrlPart(String arg) {
        try {
            arg = URLDecoder.decode(arg.trim(), "UTF-8");
            return arg;
        } catch (Exception e) {
            return Util.unescapeUrlString(arg.trim());
        }
    }

    /**
     * Checks whether the source url is that of an local Hub feed
     * 
     * @param sUrl the source url
     * @return <code>true</code> if it is a local hub feed, <code>false</code> otherwise
     */
    private boolean isLocalHubFeed(String sUrl) {
        if (sUrl == null || sUrl.equals("")) {
            return false;
        }
        // Get base url to compare
        String baseUrl = reqData.getBaseUrl();
        URL srcUrlObj = null;
        URL baseUrlObj = null;
        // Convert to objects so we can handle (optional) port portion
        // seperately
        try {
            srcUrlObj = new URL(sUrl);
            baseUrlObj = new URL(baseUrl);
        } catch (MalformedURLException ex) {
            return false;
        }

        // Check if server names are equal. If they are not, check
        // the configured local catalog hosts.
        String baseUrlHost = baseUrlObj.getHost();
        String srcUrlHost = srcUrlObj.getHost();
        boolean isSameServer = false;
        if (baseUrlHost.equals(srcUrlHost)) {
            isSameServer = true;
        }
        // Check if incoming hostname matches one of configured hostnames
        // so we are sure we are dealing with a "local" feed/node.
        else if (ConfigFileHelper.isLocalCatalogHost(srcUrlHost)) {
            isSameServer = true;
        }

        // Only worry about port and path details if the hosts are the same
        if (isSameServer) {
            int srcPort = srcUrlObj.getPort();
            int basePort = baseUrlObj.getPort();
            // Get default ports for HTTP or HTTPS, if not already explicitly set
            if (srcPort != basePort) {
                if (srcPort == -1) {
                    if ("http".equals(srcUrlObj.getProtocol())) {
                        srcPort = 80;
                    } else if ("https".equals(srcUrlObj.getProtocol())) {
                        srcPort = 443;
                    }
                }
                if (basePort == -1) {
                    if ("http".equals(baseUrlObj.getProtocol())) {
                        basePort = 80;
                    } else if ("https".equals(baseUrlObj.getProtocol())) {
                        basePort = 443;
                    }
                }
            }
            // Check if ports match each other or one of supported server ports
            // Note: isLocalCatalogHost() call above verifies host part
            if (srcPort != basePort) {
                boolean isValid = false;
                if (srcPort == ConfigFileHelper.getHttpPort() || srcPort == ConfigFileHelper.getSslPort()) {
                    isValid = true;
                }
                if (!isValid) {
                    isSameServer = false;
                }
            }
        }

        // Only continue checks if same connection details
        if (isSameServer) {
            String baseUrlPath = baseUrlObj.getPath();

            /** Check if path matches generate portion of path */
            String genUrlPart = baseUrlPath + GEN_URL_PART;
            if (sUrl.indexOf(genUrlPart) > -1) {
                return true;
            } 
            else {
	            return false;
            }
        } 
        else {
                return false;
        }
    }

    /**
     * Gets the entry id from a url string.
     * 
     * @param url the url string
     * @param entryOrPlugin  0 for entry id or 1 for plugin id
     * @return the entry id
     */
    private String getEntryIdOrPluginIdFromUrl(String url, int entryOrPlugin) {
        if (url == null) {
            return "";
        }

        // Strip off query parms
        String[] tmp = url.split("\\?"); 

        if (tmp == null) {
            return "";
        }
        String path = "";
        if (tmp.length > 0) {
            path = tmp[0];

            // Split the path using the generation part with "entryid" as the separator. The second element in the array will
            // contain the pluginid part and the entry id itself
            tmp = path.split(GEN_URL_WITH_ENTRYID_PART);
            String result = "";
            if (tmp.length > 1) {
                // Split the second element of the array using "pluginid" as a separator
                // The first element of the sub array will contain the entry id, the second the plugin id
                String[] idParts = tmp[1].split(PLUGIN_ID_PART);
                result = idParts.length > entryOrPlugin ? idParts[entryOrPlugin].trim() : "";
                int spos = result.indexOf("/");
                if (spos != -1) {
                    result = result.substring(0, spos);  // strip any trailing path
                }
            }
            return result;
        }
 
        return "";
    }
    
    private String getMashupIdFromReqData()
    {
        String hostName = reqData.getRequestHeader("host");
        if (hostName != null) {
            int pos = hostName.indexOf(":");
            if (pos > 0) {
                hostName = hostName.substring(0, pos);  // strip port number
            }
        }
        return getMashupIdFromURI(reqData.getRequestURI(), hostName);
    }
    
    // for a local feed, the mashup id is formed by using the ip of the 
    // server and the two unique ids (entryid and pluginid), which are
    // taken from the uri.
    private String getMashupIdFromURI(String uri, String hostName)
    {
        StringBuilder sb = new StringBuilder();
        int pos1;
        int pos2;
        String pluginId;
        
        if (hostName == null) {
            try {
                URL hostURL = new URL(uri);
                hostName = hostURL.getHost();
                if  (hostName == null) {
                    return null;
                }
            }
            catch (MalformedURLException ex) {
                return null;
            }
        }
        String hostIP = null;
        InetAddress hostAddr = null;
        if (hostName.equals("localhost")) {
            try {
                hostAddr = InetAddress.getLocalHost();
            }
            catch (UnknownHostException uhe) {
                hostAddr = null;
            }
        }
        else {
            try {
                hostAddr = InetAddress.getByName(hostName);
            }
            catch(UnknownHostException uhe) {
                hostAddr = null;
            }
        }
        if (hostAddr == null) {
            return null;
        }
        hostIP = hostAddr.getHostAddress();
        sb.append(hostIP);
 
        pos1 = uri.indexOf("entryid");
        if (pos1 < 0) {
            return null;
        }
        // The entryid needs to be at least one character long
        int uriLen = uri.length();
     	pos1 += "entryid".length() + 1;
        if (pos1 >= uriLen || ! Character.isDigit(uri.charAt(pos1))) {
            return null;
        }
        for (pos2 = pos1 + 1; pos2 < uriLen && Character.isDigit(uri.charAt(pos2)); pos2++) {}
        sb.append("/");
        sb.append(uri.substring(pos1, pos2));

        pos1 = uri.indexOf("pluginid");
        if (pos1 < 0) {
            return null;
        }
        pos1 += "pluginid".length() + 1;
        // The pluginid needs to be at least one character long
        if (pos1 >= uriLen || ! Character.isDigit(uri.charAt(pos1))) {
            return null;
        }
        for (pos2 = pos1 + 1; pos2 < uriLen && Character.isDigit(uri.charAt(pos2)); pos2++) {}
        pluginId = uri.substring(pos1, pos2);
        if (! pluginId.equals(PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup"))) {
            // This is not a plugin from this assembly
            return null;
        }
        sb.append("/");
        sb.append(pluginId);
        
        return sb.toString();
    }

    /**
     * Gets the content of a local hub feed.
     * 
     * @param userContext the user context
     * @param sUrl the source url of the feed
     * @param postData the POST data string
     * @param cacheLifetime the cache life time parameter
     * @param objCache the cache object
     * @param requestorIds the list of requestor ids
     * @return the byte array containing the content
     * @throws DamiaExternalServiceException if there is an exception
     */
    private byte[] getLocalContent(Map<String, String> userContext, String sUrl, String postData, 
            Cache objCache, int cacheLifetime, List<String> requestorIds) throws DamiaExternalServiceException {
       
    	String mashupOwner = userContext.get("user");
    	
    	// Check ACLs to make sure the user (as returned in the user context object) can read 
        // entry with this id (as found in the generation url)
        AclManager acl = AclManager.getInstance();
        String pluginid = getEntryIdOrPluginIdFromUrl(sUrl, 1);
        String entryid = getEntryIdOrPluginIdFromUrl(sUrl, 0);
        if (!acl.canUserReadObject(entryid, mashupOwner)) {
            if (mashupOwner == null) {
                mashupOwner = "anonymous";
            }
            String msg = MashupMessages.getString("CDHED0400E", mashupOwner, entryid);
            throw new DamiaExternalServiceException(msg);
        }

        byte[] baContent = null; // byte array of the feed content
        IFeedContent fc = null;
        Throwable[] errors = null;
        Entry entry = PluginHelper.getEntryByID(entryid);
        long generationStartTime = System.currentTimeMillis();
        String cacheKey;
 
        try {
            // Generate the feed content either from the cache or by calling the generation method
            boolean bUseMHUBLOGIN = entry.useMHUBLOGIN();
            cacheKey = getCacheKeyForLocalURL(sUrl, bUseMHUBLOGIN);
            if (objCache != null && postData == null && (baContent = objCache.get(cacheKey, cacheLifetime)) != null) {
                // The content was found in the cache. 
                // Increment the number of "hits" for this entry.
                try {
                    PluginHelper.registerHit(entryid);
                    if (entry.isTrackable()) {
                        long executionTime = System.currentTimeMillis() - generationStartTime;
                        TrackingHelper.trackData(entry.getObjectId(), reqData.getRemoteAddr(), UserManager.getUserLogin(),
                                        Calendar.getInstance().getTime().toString(), String.valueOf(executionTime),
                                        System.currentTimeMillis(), null, "generate");
                    }
                } catch (Exception e) {
                    log.error("Problem updating number of times accessed for entryid " + entryid, e);
                }
                // We must also update the hit count for all other entries this entry depends on
                List<String> dependencies = entry.getImmediateProviders();
                for (String dependent : dependencies) {
                    try {
                        PluginHelper.registerHit(dependent);
                        if (entry.isTrackable()) {
                            long executionTime = System.currentTimeMillis() - generationStartTime;
                            TrackingHelper.trackData(dependent, reqData.getRemoteAddr(), UserManager.getUserLogin(),
                                            Calendar.getInstance().getTime().toString(),
                                            String.valueOf(executionTime), System.currentTimeMillis(), null, "generate");
                        }

                    } catch (Exception e) {
                        log.error("Problem updating number of times accessed for entryid " + entryid, e);
                    }
                }
                return baContent;
            }

            // If not found in the cache, generate the content first
            ExtensionManager extensionMgr = ExtensionManager.getInstance();
            IGenerator generator = extensionMgr.getGeneratorByPluginId(pluginid);
            if (generator == null) {
                String errMsg = "Unable to retrieve content - Generator is null for plugin id " + pluginid;
                log.error(errMsg);
                throw new IllegalStateException(errMsg);
            }

            RequestData rdata = createRequestData(sUrl, pluginid, entryid, mashupOwner, postData, bUseMHUBLOGIN);
            rdata.setMashupRequestors(requestorIds);
            rdata.setRemoteAddr(reqData.getRemoteAddr());
            IGeneratorContext generatorContext = new GeneratorContext(rdata);

            fc = generator.generateFeed(generatorContext);
            errors = generatorContext.getErrors();
        } catch (Throwable t) {
            String msg = MashupMessages.getString("CDHED0000E");
            throw new DamiaExternalServiceException(t, msg);
        }

        if (fc == null) {
        	String msg = MashupMessages.getString("CDHED0002E");
            throw new DamiaExternalServiceException(msg);
        }

        if (errors != null && errors.length > 0) {
            // Take the first non-null error
            Throwable t = null;
            for (int i = 0; i < errors.length; i++) {
                if (errors[i] != null) {
                    t = errors[i];
                    break;
                }
            }

            // Drill in to the cause stack looking for a DamiaExternalServiceException that is
            // marked as fatal; if there is one, throw that as the error
            DamiaExternalServiceException de = null;
            for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                if (cause instanceof DamiaExternalServiceException && ((DamiaExternalServiceException) cause).isFatal()) {
                    de = (DamiaExternalServiceException) cause;
                }
            }

            if (de != null) {
                throw de;
            }
            String msg = MashupMessages.getString("CDHED0000E");
            throw new DamiaExternalServiceException(t, msg);
        }

        // convert the feed content to a byte array
        baContent = fc.getFeed();

        // check for a json feed
        String mimeType = null; // we don't have a mime type available at this
                                // point
        try {
            if (JsonUtils.isJsonFeed(mimeType, baContent)) {
                mimeType = "application/json";
            }
        } catch (Exception e) {
            throw new DamiaExternalServiceException(e.getLocalizedMessage());
        }

        // convert json feed to xml
        if ("application/json".equals(mimeType)) {
            try {
                baContent = JsonUtils.JsonToXml(baContent);
            } catch (DamiaException de) {
                throw new DamiaExternalServiceException(de.getLocalizedMessage(PlatformObjects.getLocale()), true);
            } catch (Exception e) {
                throw new DamiaExternalServiceException(e.getLocalizedMessage(), true);
            }
        }

        try {
            // Apply ACF if enabled
            if (ObjectHelper.isACFEnabled(entryid) && (baContent != null)) {
                IActiveContentProcessor processor = ActiveContentProcessorFactory.getActiveContentProcessor();
                baContent = processor.process(baContent);
            }
        } catch (Exception e) {
            String msg = MashupMessages.getString("CDHED0605E", sUrl);
            throw new DamiaExternalServiceException(e, msg);
        }

        // Put it in the cache
        if (objCache != null && postData == null && baContent != null) {
            String depId = entryid;  // the entry id is registered as a dependency of the cached content
            objCache.put(cacheKey, baContent, cacheLifetime, new String[] { depId });
        }

        // increment the number of "hits" for this entry
        try {
            PluginHelper.registerHit(entryid);
            if (entry.isTrackable()) {
                long executionTime = System.currentTimeMillis() - generationStartTime;
                TrackingHelper.trackData(entry.getObjectId(), reqData.getRemoteAddr(), UserManager.getUserLogin(),
                                Calendar.getInstance().getTime().toString(), String.valueOf(executionTime),
                                System.currentTimeMillis(), null, "generate");
            }
        } catch (Exception e) {
            log.error("Problem updating number of times accessed for entryid " + entryid, e);
        }
        return baContent;
    }

    /**
     * Gets the cache key for a local source url
     * The local url may be distinguished using the user id. Therefore, the userid is prependend
     * to the source url if the catalog entry requires that.
     *  
     * @param sUrl the source url
     * @param bUseMHUBLOGIN boolean flag indicating whether the catalog entry requires a userid
     * @return the cache key for a local source url
     */
    private String getCacheKeyForLocalURL(String sUrl, boolean bUseMHUBLOGIN) {
        return bUseMHUBLOGIN? 
            UserManager.getUserLogin() + sUrl: 
                sUrl;
    }

    /** gets content from a remote source
     * 
     * @param userContext the user context
     * @param sUrl the source url
     * @param postData the post data
     * @param objCache the cache object
     * @param cacheLifetime the cache life time
     * @param requestorIds the list of requestor ids
     * @return the byte array containing the content
     * @throws DamiaExternalServiceException if there is an exception
     */
    private byte[] getRemoteContent(Map<String, String> userContext, String sUrl, String postData, Cache objCache, 
            int cacheLifetime, List<String> requestorIds) throws DamiaExternalServiceException {
        byte[] baContent = null;
        URLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        String mimeType = null;
        
        // Check the cache first
        if (objCache != null && postData == null && (baContent = objCache.get(sUrl, cacheLifetime)) != null) {
            return baContent;
        }

        try {
            URL url = new URL(sUrl);
            conn = Util.getURLConnectionByProxy(url);

            // Use the user agent from the user context, or a default one
            String agent = userContext.get("agent");
            if (agent == null) {
                agent = "MashupHub/1.0";
            }

            // Add user agent to request headers
            conn.setRequestProperty("User-agent", agent);
            if (requestorIds!= null) {
                StringBuilder sb = new StringBuilder();
                for(String s : requestorIds) {
                    sb.append(s);
                    sb.append(REQUESTOR_ID_SEPARATOR);
                }
                conn.setRequestProperty(REQUESTOR_ID_LIST, sb.toString());
            } 
            else {
                conn.setRequestProperty(REQUESTOR_ID_LIST, null);
            }
            
            

            // For a POST, set-up the connection properties and write the post data
            if (postData != null) {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                os = conn.getOutputStream();
                os.write(postData.getBytes());
                os.flush();
                os.close();
                os = null;
            } else {
                // This will result in a GET method
                conn.connect();
            }

            // Check for a fatal plugin error or an authentication failure
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                int respCode = httpConn.getResponseCode();
                String fatalErrMsgKey = httpConn.getHeaderField("MHUB_PLUGIN_ERROR");
                if (fatalErrMsgKey != null && ! fatalErrMsgKey.equals("")) {
                    throw new DamiaExternalServiceException(fatalErrMsgKey, MashupMessages.getString(fatalErrMsgKey), true);
                } 
                if (respCode == 401 || 
                        respCode == 407) {
                    String msg = MashupMessages.getString("CDHED0603E", sUrl);
                    throw new DamiaExternalServiceException("CDHED0603E", msg, true);
                }
            }

            int len = conn.getContentLength();
            mimeType = conn.getContentType();

            // If there was no Content-Length header, then use the default buffer size
            int size = (len > 0) ? len : kBUFSIZE;

            is = conn.getInputStream();

            // only retrieve content if the server returned a success code (2xx)
            if (!(conn instanceof HttpURLConnection) || ((HttpURLConnection) conn).getResponseCode() / 100 == 2) {
                baContent = new byte[size];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int rc = 0;
                while ((rc = is.read(baContent, 0, size)) > 0) {
                    baos.write(baContent, 0, rc);
                }
                baContent = baos.toByteArray();
            }
        }
        catch (MalformedURLException e) {
            String msg = MashupMessages.getString("CDHED0600E", sUrl );
            throw new DamiaExternalServiceException(msg);
        } catch (UnknownHostException e) {
            String msg = MashupMessages.getString("CDHED0601E", sUrl);
            throw new DamiaExternalServiceException(msg);
        } catch (SSLHandshakeException e) {
            String msg = MashupMessages.getString("CDHED0602E", sUrl, e.getLocalizedMessage());
            throw new DamiaExternalServiceException(msg);
        } catch (IOException e) {
            String msg = MashupMessages.getString("CDHED0604E", sUrl, e.getLocalizedMessage());
            throw new DamiaExternalServiceException(msg);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (conn != null && conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.disconnect();
                }
            } catch (IOException ignore) {

            }

        }

        // Check for JSON content
        if (mimeType == null || ! (mimeType.contains("xml") ||
                mimeType.contains("rss") ||
                mimeType.contains("atom"))) {
            try {
                if (JsonUtils.isJsonFeed(mimeType, baContent)) {
                    mimeType = "application/json";
                }
            }
            catch (Exception e) {
                throw new DamiaExternalServiceException(e.getLocalizedMessage());
            }
        }
            
        if ("application/json".equals(mimeType)) {
            try {
                baContent = JsonUtils.JsonToXml(baContent);
            } catch (DamiaException de) {
                throw new DamiaExternalServiceException(de.getLocalizedMessage(PlatformObjects.getLocale()), true);
            } catch (Exception e) {
                throw new DamiaExternalServiceException(e.getLocalizedMessage(), true);
            }
        }

        // Put it in the cache
        if (objCache != null && postData == null && baContent != null) {
            objCache.put(sUrl, baContent, cacheLifetime);
        }

        return baContent;
    }

    /**
     * Gets the feed content from the specific url using a get method.
     * 
     * @param userContext the user context
     * @param url the request URL
     * @param lifetime the cache life time
     * @param requestorIds the list of requestor ids
     * @return <code>byte[]</code> The feed content as a byte array
     * @throws DamiaExternalServiceException if there is a failure during processing
     */
    public byte[] getContent(Map<String, String> userContext, String url, int lifetime, List<String> requestorIds) throws DamiaExternalServiceException {
        return getContent(userContext, url, null, lifetime, requestorIds); // POST data is null for a GET request
    }
    
    
    /**
     * Posts a message to a URL devoted to accepting data. The supplied content is  typically XML.
     * 
     * @param userContext the user context
     * @param sUrl the URL to send the POST to
     * @param postData the data that is to be posted to the target URL
     * @param lifetime the cache life time
     * @return the feed content from the target URL as a byte array
     * @throws DamiaExternalServiceException if there is a failure during processing
     */
    public byte[] getContent(Map<String, String> userContext, String sUrl, String postData, int lifetime) throws DamiaExternalServiceException {
        return getContent(userContext, sUrl, postData, lifetime, null);
    }
    
    /**
     * Gets the feed content from a URL, posting the given data if it is not null.
     * 
     * @param userContext the user context
     * @param sUrl the source URL
     * @param postData the data that is to be posted to the target URL, or null for a GET request
     * @param lifetime the cache life time
     * @param requestorIds the list of requestor ids
     * @return the feed content from the target URL as a byte array
     * @throws DamiaExternalServiceException if there is a failure during processing
     */
    private byte[] getContent(Map<String, String> userContext, String sUrl, String postData, int lifetime, List<String> requestorIds) throws DamiaExternalServiceException {
        byte[] fc = null;
        
        try {

            if (sUrl == null || sUrl.equals("")) {
                String msg = MashupMessages.getString("CDHED0070E");
                throw new DamiaExternalServiceException(msg);
            }
            // Strip spaces - otherwise URL creation will fail
            sUrl = sUrl.trim();
    
            if (isDebug) {
                log.debug("Fetching data from url: " + sUrl);
            }
            if (requestorIds == null) {
                requestorIds = new ArrayList<String>();
            }
            String reqIdList = reqData.getRequestHeader(REQUESTOR_ID_LIST);
            if (reqIdList != null) {
                String[] rIds = reqIdList.split(REQUESTOR_ID_SEPARATOR);
                for(int i = 0; i < rIds.length; i++) {
                    if (rIds[i].length() > 0) {
                        requestorIds.add(rIds[i]);
                    }
                }
            }
            String mId = getMashupIdFromReqData();    
            
            if (mId != null) {
                int maxDepth = getMaxRecursionDepth();
                if (getMashupIdFromURI(sUrl, null) != null) {
                    // Target is also a mashup, so allow one level less
                    --maxDepth;
                }
                if (requestorIds.size() >= maxDepth) {
                    String sMaxDepth = getMaxRecursionDepth() + "";
                    throw new DamiaExternalServiceException("CDHED0207E", MashupMessages.getString("CDHED0207E", sMaxDepth), true);
                }
                requestorIds.add(mId);
            }
    
            CacheManager cm = CacheManager.getInstance();
            Cache cache = null;
            if (cm != null) {
                cache = cm.getDefaultCache();
            }
    
            if (isLocalHubFeed(sUrl)) {
                // This is a reference to a local hub feed. We will handle this as a special case
                fc = getLocalContent(userContext, sUrl, postData, cache, lifetime, requestorIds);
            }
    
            else {
                // Handle remote urls
                fc = getRemoteContent(userContext, sUrl, postData, cache, lifetime, requestorIds);
            }
            if (requestorIds != null && mId != null) {
                requestorIds.remove(mId);
            }
        } 
        catch (DamiaExternalServiceException dese) {
            throw dese;
        }
        catch (Exception e) {
            String msg = e.getLocalizedMessage();
            if (msg == null) {
                msg = MashupMessages.getString("CDHED0000E");
            }
            throw new DamiaExternalServiceException(msg);
        }
        return fc;
    }
    
    /**
     * Return the catalog entry id for this url (if it looks like is referring to a catalog entry)
     */
    public String getSourceCatalogEntryIdFromUrl( String srcUrl ) {
    	String entryId = null;
    	if (isLocalHubFeed(srcUrl)) {
    		entryId = getEntryIdOrPluginIdFromUrl(srcUrl, 0);
    	}
    	return entryId;
    }

    /**
     * Release the cached content for a specific url.
     * 
     * @param url The URL to release the content from.
     */
    public void release(String url) {
        try {
            // first look at the cache
            CacheManager cm = CacheManager.getInstance();
            Cache cache = null;
            if (cm != null) {
                cache = cm.getDefaultCache();
            }

            if (cache != null) {
                if (isLocalHubFeed(url)) {
                    String entryid = getEntryIdOrPluginIdFromUrl(url, 0);
                    Entry entry = PluginHelper.getEntryByID(entryid);
                    boolean bUseMHUBLOGIN = entry.useMHUBLOGIN();

                    cache.remove(getCacheKeyForLocalURL(url, bUseMHUBLOGIN));
                }
                else {
                    cache.remove(url);
                }
            }
        } catch (CacheException ce) {
            log.error("Error invalidating cache for url: " + url);
        }
    }
}
