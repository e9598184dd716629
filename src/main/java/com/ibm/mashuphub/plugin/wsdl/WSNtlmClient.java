/*
 * Posts a request string to an endpoint protected by NTLM authentication, using Apache HttpClient.
 * invoke registers NT credentials, built from the inherited user, password and domain, for the
 * endpoint host. It sends a GET to the endpoint path so the handshake can complete, then sends the
 * request as a POST with any added headers in the same HttpContext, and returns the response body.
 * setEndpoint must be called first. Each call builds a new client and shuts it down before
 * returning.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.security.auth.ntlm.NtlmAuthenticator;

import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class WSNtlmClient extends NtlmAuthenticator{

	private static final Log log = LogFactory.getLog(WSNtlmClient.class);
	private static final boolean isDebug = log.isDebugEnabled();
	public static final int DEFAULT_NTLM_SSL_PORT = 443;
	public static final String DEFAULT_NTLM_SSL_PROTOCOL = "https";
	/**
	 * invoke trims this before use.
	 */
	private String endpoint;
	//Additional headers passed in
	Map<String, String> headers = new TreeMap<String, String>();

	
	/**
	 * Headers are copied onto the POST only, never onto the first GET.
	 */
	public void addHttpHeader(String name, String value){
		if (headers != null){
			headers.put(name, value);
		}
	}
	
	public void setEndpoint(String endpoint){
		this.endpoint = endpoint;  
	}
	
	private void addHttpHeader(HttpPost post){
		if (headers != null){
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()){
				String name = iter.next();
				String value = headers.get(name);
				post.addHeader(name, value);
			}
		}
	}
	
	
	public String invoke(String request) throws Exception {

		//endpoint is the target we want to connect to that uses NTLM auth
		if (endpoint != null){
			endpoint = endpoint.trim();
		}
		// A null endpoint makes the URI constructor throw NullPointerException, and a relative one
		// fails at toURL.
		URI uri = new URI(endpoint);
		URL src = uri.toURL();

		if (isDebug) {
			log.debug("Begin NTLM authentication");
			log.debug("NTLM user:\"" + userIdValue+"\"");
			// Logs only whether a password is present, never its value.
			if (passwordValue == null || passwordValue.isEmpty()) {
				log.debug("NTLM password: null");
			} else {
				log.debug("NTLM password: not null");
            }
			log.debug("NTLM domain:\"" + ntlmDomain+"\"");
		}

		try {
			// Loads the HttpClient classes explicitly, so a missing library is logged with a
			// specific message before the exception is rethrown.
			Class.forName("org.apache.http.impl.client.DefaultHttpClient");
			Class.forName("org.apache.http.protocol.BasicHttpContext");
		} catch (ClassNotFoundException cnfe) {
			log.error("Error loading classes required by NTLM authentication. Please contact administrator to set up the libraries required for NTLM authentication",cnfe);
			throw cnfe;
		}
		
		// HTTP client that performs the NTLM handshake
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
		
		//Put the user credentials in the client...
		Credentials ntCreds = new NTCredentials(userIdValue, passwordValue, "", ntlmDomain);
		// These credentials are offered only to the endpoint host, on any port and realm.
		httpclient.getCredentialsProvider().setCredentials(new AuthScope(src.getHost(), AuthScope.ANY_PORT), ntCreds);
			
		//Use the host in the endpoint as the target...
		String host = src.getHost();	
		int port = src.getPort();
		if (port == -1 && !DEFAULT_NTLM_SSL_PROTOCOL.equalsIgnoreCase(src.getProtocol())){
			port = 80;
		}
	
		String protocol = src.getProtocol();
		if (protocol != null){
			protocol = protocol.toLowerCase();
			// The protocol is lowercased first, so "HTTPS" also gets 443, matching the
			// case-insensitive check above.
			if (DEFAULT_NTLM_SSL_PROTOCOL.equals(protocol) && port == -1){
				port = DEFAULT_NTLM_SSL_PORT;
			}
		} else {
			protocol = "http"; //assume no protocol was set.
		}
		HttpHost target = new HttpHost(host, port, protocol);
		
		//Setup the request context:
		HttpContext localContext = new BasicHttpContext();
				
		// Make the first request
		HttpGet httpget = new HttpGet(src.getPath());
		// The response is discarded; this request only runs the NTLM exchange and stores its state
		// in localContext.
		HttpResponse response1 = httpclient.execute(target, httpget,
				localContext);
		HttpEntity entity1 = response1.getEntity();
		// Consuming the entity releases the connection so the POST can reuse it, which NTLM needs
		// because it authenticates a connection rather than a single request.
		EntityUtils.consume(entity1);
		
		// Make second request, now using the localcontext with the user credentials and
		// roles. Also need to make sure we're doing a post
		HttpPost httppost = new HttpPost(src.toExternalForm());
		
		httppost.setEntity(new StringEntity(request, "UTF-8"));
		
		//Set any headers:
		addHttpHeader(httppost);
		
		HttpResponse response2 = httpclient.execute(target, httppost, localContext);
		HttpEntity entity2 = response2.getEntity();
		// Uses the entity's declared charset if it has one, and UTF-8 otherwise; the consume call
		// after it releases anything left of the stream.
		String response = EntityUtils.toString(entity2, "UTF-8");
		EntityUtils.consume(entity2);
		
		if (isDebug){
			log.debug("Status:" + response2.getStatusLine());		
		}
		
		if (isDebug) {
			Object userToken = localContext.getAttribute("http.user-token");
			log.debug("User Token: " + userToken);
		}
		
		if (isDebug){
			log.debug("End NTLM authentication");
		}
		
		return response;
		} finally {
			// Runs on both success and failure, closing every connection this client opened.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Reads the proxy and target authentication state stored in the context attributes, and logs
	 * their scope, scheme and credentials when debug is on. The target state is fetched only in
	 * debug mode.
	 */
	public static void getAuthState(HttpContext localContext){
		/* Here shows how to get authentication state info  */
		AuthState proxyAuthState = (AuthState)localContext.getAttribute("http.auth.proxy-scope");
		if (isDebug) {
			log.debug("Proxy auth scope: " + proxyAuthState.getAuthScope());
			log.debug("Proxy auth scheme: " + proxyAuthState.getAuthScheme());
			log.debug("Proxy auth credentials: " + proxyAuthState.getCredentials());
			AuthState targetAuthState = (AuthState)localContext.getAttribute("http.auth.target-scope");
			log.debug("Target auth scope: " + targetAuthState.getAuthScope());
			log.debug("Target auth scheme: " + targetAuthState.getAuthScheme());
			log.debug("Target auth credentials: " + targetAuthState.getCredentials());
		}		
	}
}
