package com.ibm.mashuphub.plugin.feed;

import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves a registered RSS or Atom feed as its source gives it: reads the stored <code>url</code>
 * (its query parameters replaced by those of the request) through the credential service, with the
 * user and password of the entry's slot <code>feed:{pluginid}:{objectid}</code> when the feed is
 * behind a Basic or form login.
 */
public class FeedGeneratorPlugin extends BaseGeneratorPlugin {

	private static final Log log = LogFactory.getLog(FeedGeneratorPlugin.class);

	/**
	 * @see com.ibm.mashuphub.plugin.BaseGeneratorPlugin#generateFeed(com.ibm.mashuphub.model.RequestData,
	 *      com.ibm.mashuphub.model.dataobject.Entry)
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		String url = entry.getAttribute("url"); //$NON-NLS-1$
		if (url == null) {
			log.error("No feed URL stored for entry " + entry.getObjectId()); //$NON-NLS-1$
			return null;
		}
		boolean authFeed = "on".equals(entry.getAttribute("authfeed")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean form = authFeed && "Form".equalsIgnoreCase(entry.getAttribute("authmethod")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> config = new HashMap<String, Object>();
		if (form) {
			config.put("USER_ID_ATTRIBUTE_KEY", entry.getAttribute("authuseridattrname")); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("PASSWORD_ATTRIBUTE_KEY", entry.getAttribute("authpwdattrname")); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("LOGIN_URL_KEY", entry.getAttribute("authloginurl")); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("LOGOUT_URL_KEY", entry.getAttribute("authlogouturl")); //$NON-NLS-1$ //$NON-NLS-2$
			config.put("FORM_DATA_KEY", entry.getAttribute("authformdata")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			url = withRequestParameters(url, rdata);
			HubRequestContext requestContext = new HubRequestContext(rdata, entry);
			ICredentialService provider = (ICredentialService) rdata.getService(ICredentialService.class);
			String slotName = "feed:" + getId() + ":" + entry.getObjectId(); //$NON-NLS-1$ //$NON-NLS-2$
			IHttpFormBasedAuthCredential formAuthCred = null;
			URLConnection connection;
			if (form) {
				formAuthCred = (IHttpFormBasedAuthCredential) provider.getCredential(slotName, "HttpFormBasedAuth", config, requestContext); //$NON-NLS-1$
				connection = formAuthCred.getAuthenticatedConnection(url);
			} else if (authFeed) {
				connection = ((IHttpBasicAuthCredential) provider.getCredential(slotName, "HttpBasicAuth", config, requestContext)) //$NON-NLS-1$
						.getAuthenticatedConnection(url);
			} else {
				connection = ((IHttpNoAuthCredential) provider.getCredential("NO_AUTH_SUBJECT_SLOT", "HttpNoAuth", config, requestContext)) //$NON-NLS-1$ //$NON-NLS-2$
						.getHttpURLConnection(url);
			}
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
				log.error("The feed source answered " + ((HttpURLConnection) connection).getResponseCode() + " for " + url); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			byte[] feed;
			InputStream in = connection.getInputStream();
			try {
				feed = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
			String logoutUrl = entry.getAttribute("authlogouturl"); //$NON-NLS-1$
			if (formAuthCred != null && logoutUrl != null && !"".equals(logoutUrl)) { //$NON-NLS-1$
				formAuthCred.logout();
			}
			String mimetype = entry.getMimetype() != null ? entry.getMimetype() : FeedContent.DEFAULT_MIME_TYPE;
			return new FeedContent(feed, mimetype, entry.getLifeTime());
		} catch (Exception e) {
			log.error("The feed could not be read from " + url, e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Gives each query parameter of the feed URL the value of the request parameter of its name,
	 * if the request has one.
	 */
	private static String withRequestParameters(String url, RequestData rdata) throws Exception {
		int q = url.indexOf('?');
		if (q < 0) {
			return url;
		}
		StringBuilder result = new StringBuilder(url.substring(0, q));
		char separator = '?';
		for (String pair : url.substring(q + 1).split("&")) { //$NON-NLS-1$
			String name = pair.split("=")[0]; //$NON-NLS-1$
			String value = name.length() > 0 ? rdata.getParameter(name) : null;
			result.append(separator).append(value == null ? pair : name + "=" + URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			separator = '&';
		}
		return result.toString();
	}
}
