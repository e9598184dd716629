package com.ibm.mashuphub.plugin.mashup;

import com.ibm.damia.extservice.ContentRetriever;
import com.ibm.damia.extservice.DamiaExternalServiceException;
import com.ibm.damia.util.Cache;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.GeneratorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Custom ContentRetriever implementation for the mashup engine.
 * 
 * <p>
 * Feeds from the local mashup hub library are generated through their
 * generator plugins; any other url is fetched remotely. The content is
 * returned to the engine as a byte array.
 * </p>
 * 
 */
public final class MHubContentRetriever implements ContentRetriever {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	public String getName() {
		return RETRIEVER_NAME;
	}

	
	private static final int kBUFSIZE = 4096;
	private static final String GEN_URL_PART = createGenerationURLPart();
	private static final String GEN_URL_WITH_ENTRYID_PART = createGenerationURLPart()
			+ "entryid"
			+ "/";
	
	private static final String PLUGIN_ID_PART = "/pluginid/";
	private static final String RETRIEVER_NAME = "Mashup Hub Content Retriever";

	private static final Log log = LogFactory
			.getLog(MHubContentRetriever.class);
	private static final boolean isDebug = log.isDebugEnabled();

	private RequestData reqData;

	
	/**
	 * Constructor for the class
	 * @param reqData The RequestData object for the request
	 */
	public MHubContentRetriever(RequestData reqData) {
		this.reqData = reqData;
	}

	
	
	/**
	 * Create the URL part for the generation URL for a feed
	 */
	private static String createGenerationURLPart() {
		StringBuffer result = new StringBuffer();
		result.append("/");
		result.append("plugin");
		result.append("/");
		result.append("generate");
		result.append("/");
		return result.toString();
	}
	
	private static String createGeneration2URLPart() {
		StringBuffer result = new StringBuffer();
		result.append("/");
		result.append("plugin2");
		result.append("/");
		result.append("generate");
		result.append("/");
		return result.toString();
	}
	

	/**
	 * Creates a RequestData object to be used with the generateFeed method for
	 * the give plugin
	 * 
	 * @param sUrl URL to the data source
	 * @param requestUser The user to use in the request
	 * @param postData The POST data (its form fields join the URL's parameters), or null for GET
	 * @return RequestData object to be used with the generator plugin
	 *         generateFeed method
	 */
	private RequestData createRequestData(String sUrl, String requestUser, String postData) {
		RequestData reqData = new RequestData(requestUser);
		reqData.setAction("generate");
		reqData.setBaseUrl(this.reqData.getBaseUrl());
		reqData.setHTTPMethod(postData != null ? "POST" : "GET");
		reqData.setLocale(this.reqData.getLocale());
		// as in a servlet, a parameter of the URL comes before a posted one of the same name
		HashMap<String, String> params = postData != null ? getParameters("?" + postData) : new HashMap<String, String>();
		params.putAll(getParameters(sUrl));
		reqData.setParameters(params);
		reqData.setRequestURI(getURI(sUrl));
		return reqData;
	}

	/**
	 * Parses the URI from the given url
	 * 
	 * @param sUrl The url string to parse
	 * @return The URI portion of the given url
	 */
	private String getURI(String sUrl) {
		try {
			URL url = new URL(sUrl);
			URI uri = new URI(url.toString());
			return uri.toString();
		} catch (MalformedURLException e) {
			return "";
		} catch (URISyntaxException e) {
			return "";
		}
	}

	/**
	 * Parse the parameters from the url string and place into a map of
	 * key,value pairs
	 * 
	 * @param url The URL to parse
	 * @return The map of the key, value pairs
	 */
	private HashMap<String, String> getParameters(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		String[] arguments = url
				.split("\\?");
		String s;
		if (arguments.length > 1) {
			StringTokenizer st = new StringTokenizer(arguments[1],
					"&");
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				String[] p = s.split("=", 2);
				if (p.length > 1) {
					params.put(getUnescapeUrlPart(p[0]), getUnescapeUrlPart(p[1]));

				}
			}
		}
		return params;
	}

	/**
	 * Decodes a trimmed url part as UTF-8, falling back to
	 * Util.unescapeUrlString if decoding fails.
	 */
	private String getUnescapeUrlPart(String arg) {
		try {
			arg = URLDecoder.decode(arg.trim(), "UTF-8");
		} catch (Exception e){
			arg = Util.unescapeUrlString(arg.trim());
		}
		return arg;
	}

	/**
	 * Checks the url string to determine if it's a feed located in the local
	 * hub repository or if it's a remote url
	 * 
	 * @param sUrl The url to check
	 * @return true if the url is a local hub feed; false otherwise
	 */
	private boolean isLocalHubFeed(String sUrl) {
		if ((sUrl == null) || (sUrl.equals(""))) // if url is null or empty then
													// it is not local hub
			return false;

		String baseUrl = reqData.getBaseUrl();
		URL srcUrlObj = null;
		URL baseUrlObj = null;
		try {
			srcUrlObj = new URL(sUrl);
			baseUrlObj = new URL(baseUrl);
		} catch (MalformedURLException ex) {
			return false;
		}

		String baseUrlHost = baseUrlObj.getHost();
		String srcUrlHost = srcUrlObj.getHost();

		// if hostnames don't match, then it's not local hub
		if (!baseUrlHost.equals(srcUrlHost)) {
			return false;
		}

		String baseUrlPath = baseUrlObj.getPath();

		String genUrlPart = baseUrlPath + GEN_URL_PART;
		if (sUrl.indexOf(genUrlPart) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the Entry ID or Plugin ID from the URL string for the local hub feed
	 * 
	 * @param url The URL to parse
	 * @param which 0 = entry id; 1 = plugin id
	 * @return The entry id or plugin id
	 */
	private String getEntryIdOrPluginIdFromUrl(String url, int which) {
		if (url == null)
			return "";

		String[] tmp = url.split("\\?");
		if (tmp == null)
			return "";
		
		String path = "";
		if (tmp.length > 0) {
			path = tmp[0];
			tmp = path.split(GEN_URL_WITH_ENTRYID_PART);
			String result = "";
			if (tmp.length > 1) {
				String[] idParts = tmp[1].split(PLUGIN_ID_PART);
				result = idParts.length > which ? idParts[which].trim() : "";
				int spos = result.indexOf("/");
				if (spos != -1) {
					result = result.substring(0, spos);
				}
			}
			return result;
		} else {
			return "";
		}
	}

	/**
	 * Retrieves the byte array representation of the local hub feed from the
	 * plugin
	 * 
	 * @param sUrl The URL string to determine which plugin to use and the input
	 *            parameters to send to the plugin
	 * @param objCache The cache to store the byte array in
	 * @param cacheLifetime The lifetime of the data in the cache
	 * @return The byte array from the feed
	 * @throws DamiaExternalServiceException
	 */
	private byte[] getLocalContent(Map<String, String> userContext,
			String sUrl, String postData, Cache objCache, int cacheLifetime)
			throws DamiaExternalServiceException {

		String mashupOwner = userContext.get("user");
		AclManager acl = AclManager.getInstance();
		UserManager.getUserLogin();

		String pluginid = getEntryIdOrPluginIdFromUrl(sUrl, 1);
		String entryid = getEntryIdOrPluginIdFromUrl(sUrl, 0);

		if (!acl.canUserReadObject(entryid, mashupOwner)) {
			if (mashupOwner == null)
				mashupOwner = "anonymous";
			String msg = MashupMessages.getString(
					"CDHED0400E", mashupOwner,
					entryid);
			throw new DamiaExternalServiceException(msg);
		}

		Entry entry = null;
		FeedContent fc = null;
		byte[] baContent = null;
		try {
			entry = PluginHelper.getEntryByID(entryid);
			if (objCache != null && postData == null && (baContent = objCache.getCache(sUrl, cacheLifetime)) != null) {
				// URL already exists in cache.
				// It is not necessary to calculate the value again.
				return baContent;
			}
			GeneratorPlugin generatorPlugin = PluginHelper.getGeneratorPluginByID(pluginid);

			if (generatorPlugin != null) {
				RequestData rdata = createRequestData(sUrl, mashupOwner, postData);
				fc = generatorPlugin.generateFeed(rdata, entry);
			} else {
				String errMsg = "Unable to retrieve content - Generator"
						+ " is null for plugin id " + pluginid;
				log.error(errMsg);
				throw new IllegalStateException(errMsg);
			}

		} catch (Throwable t) {
			// catch all
			String msg = MashupMessages
					.getString("CDHED0000E");
			throw new DamiaExternalServiceException(t, msg);
		}

		if (fc != null) {
			baContent = fc.getFeed();
			// cache the content
			if (objCache != null && postData == null && baContent != null) {
				objCache.setCache(sUrl, baContent, cacheLifetime);
			}
		} else {
			String msg = MashupMessages.getString("CDHED0002E");
			throw new DamiaExternalServiceException(msg);
		}
		return baContent;
	}

	/**
	 * Returns the byte array content from the remote url.
	 * 
	 * @param sUrl
	 *            The URL
	 * @param objCache
	 *            Cache for storing the byte array
	 * @param cacheLifetime
	 *            Lifetime of the byte array in the cache
	 * @return byte array from the remote url (if any)
	 * @throws DamiaExternalServiceException
	 */
	public byte[] getRemoteContent(Map<String, String> userContext, String sUrl,
			String postData, Cache objCache, int cacheLifetime)
			throws DamiaExternalServiceException {
		InputStream is = null;
		byte[] baContent = null;
		URLConnection conn = null;
		OutputStream os = null;

		// first check if the cache has content for the URL.
		if (objCache != null && postData == null && (baContent = objCache.getCache(sUrl, cacheLifetime)) != null) {
			// URL already exists in cache.
			// It is not necessary to calculate the value again.
			return baContent;
		}

		try {
			URL url = new URL(sUrl);

			if (ConfigFileHelper.isProxySet()) {
				SocketAddress addr = new InetSocketAddress(ConfigFileHelper
						.getProxyHost(), ConfigFileHelper.getProxyPort());
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				conn = url.openConnection(proxy);
				String proxyUser = ConfigFileHelper.getProxyUser();
				if (proxyUser != null && proxyUser.length() > 0) {
					String cred = ConfigFileHelper.getProxyUser()
							+ ":"
							+ ConfigFileHelper.getProxyPassword();
					String proxyAuthHeader = "Basic "
							+ new String(Base64.encodeBase64(cred.getBytes()));
					conn.setRequestProperty("Proxy-Authorization",
							proxyAuthHeader);
				}
			} else
				conn = url.openConnection();

			String agent = userContext.get("agent");
			if (agent == null)
				agent = "MashupHub/1.0";
			conn.setRequestProperty("User-agent", agent);

			if (postData != null) {
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				os = conn.getOutputStream();
				os.write(postData.getBytes());
				os.flush();
				os.close();
				os = null;
			} else
				conn.connect();

			// verify the connection
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				int respCode = httpConn.getResponseCode();

				if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| respCode == 407) {
					String msg2 = MashupMessages.getString(
							"CDHED0603E", sUrl);
					throw new DamiaExternalServiceException(msg2);
				}
			}

			int len = conn.getContentLength();
			int size = (len > 0) ? len : kBUFSIZE;
			is = conn.getInputStream();
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				if (httpConn.getResponseCode() / 100 != 2)
					return baContent;
			}
			baContent = new byte[size];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int rc = 0;
			while ((rc = is.read(baContent, 0, size)) > 0)
				baos.write(baContent, 0, rc);
			baContent = baos.toByteArray();
		} catch (MalformedURLException e) {
			String msg = MashupMessages.getString(
					"CDHED0600E", sUrl);
			throw new DamiaExternalServiceException(e, msg);
		} catch (UnknownHostException e) {
			String msg = MashupMessages.getString(
					"CDHED0601E", sUrl);
			throw new DamiaExternalServiceException(e, msg);
		} catch (SSLHandshakeException e) {
			String msg = MashupMessages.getString(
					"CDHED0602E", sUrl, e.getLocalizedMessage());
			throw new DamiaExternalServiceException(e, msg);
		} catch (IOException e) {
			String msg = MashupMessages.getString("CDHED0604E",
					sUrl, e.getLocalizedMessage());
			throw new DamiaExternalServiceException(e, msg);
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
			} catch (IOException ex) {
			}
		}

		// cache the content
		if (objCache != null && postData == null && baContent != null) {
			objCache.setCache(sUrl, baContent, cacheLifetime);
		}
		return baContent;
	}

	/*
	 * Fetches the content of the url without post data.
	 */
public byte[] getContent(Map<String, String> userContext, String url, Cache c, int lifetime) throws DamiaExternalServiceException {
	return getContent(userContext, url, null, c, lifetime);
}

	/*
	 * Fetches the content of the url, from the local hub if it is a local
	 * hub feed and remotely otherwise.
	 */
public byte[] getContent(Map<String, String> userContext, String sUrl,
		String postData, Cache cache, int lifetime)
		throws DamiaExternalServiceException {

	if ((sUrl == null) || (sUrl.equals("")))
		// a null or empty url is rejected
		throw new DamiaExternalServiceException(MashupMessages
				.getString("CDHED0070E"));

	sUrl = sUrl.trim();
	if (isDebug)
		log.debug("Fetching data from url: " + sUrl);

	if (isLocalHubFeed(sUrl)) {
		return getLocalContent(userContext, sUrl, postData, cache, lifetime);

	} else {
		return getRemoteContent(userContext, sUrl, postData, cache, lifetime);
	}
}

}
