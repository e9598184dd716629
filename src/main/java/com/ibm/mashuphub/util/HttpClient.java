/*
 * Wraps one HTTP or HTTPS request made with HttpURLConnection. The setters and constructors fill
 * in the fields first; send() then opens the connection, applies credentials, SSL settings,
 * headers and one Cookie header, streams any body and records the status. After that,
 * getResponseHeaders, getContentType and the writeTo methods read from the stored connection, so
 * they need send() to have run first, and close() disconnects it. A RequestData passed to the
 * constructor supplies either an SSO token or the caller's own cookies, never both.
 */
package com.ibm.mashuphub.util;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.security.SSOToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClient {
	
	/*
     * return copyright header
     */
    final static String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }
	/**
	 * Used only to log SSL context errors in configSSL.
	 */
	private static Log log = LogFactory.getLog(HttpClient.class);
	
	protected String url = null;
	/**
	 * Besides naming the verb, this decides whether send() opens the connection for output: only
	 * POST and PUT do.
	 */
	protected String method = "GET";
	
	String username = null;
	/**
	 * Read only when username is non-null; a null password is sent as an empty one.
	 */
	String password = null;;

	/**
	 * When set, this token's cookie string replaces the cookie field entirely in send().
	 */
	protected SSOToken ssoToken = null;
	protected String cookie = null;
	/** Host of the request whose Cookie header is forwarded: the browser sent those cookies to it, so they go to it alone. */
	protected String cookieHost = null;
	
	int timeout = 30000;
	
	/**
	 * A HashMap keeps one value per name, so calling setRequestHeader twice with the same name
	 * keeps only the last value.
	 */
	protected Map<String, String> requestHeaders = new HashMap<String, String>();
	
	/**
	 * Stays 0 until send() reads a response code.
	 */
	protected int status = 0;
	protected String statusText;
	
	protected HttpURLConnection connection = null;
	
	
	public HttpClient() {
	}
	
	/**
	 * The incoming Cookie header and server name are captured only when there is no SSO token.
	 */
	public HttpClient(RequestData rdata)
	{
		ssoToken = rdata.getSSOToken();
		if(ssoToken == null)
		{
			cookie = rdata.getRequest().getHeader("Cookie");
			cookieHost = rdata.getRequest().getServerName();
		}
	}
	
	
	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setLogin(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Leaves cookieHost unchanged, so after the RequestData constructor the cookie is still
	 * limited to that request's host; with the no-arg constructor it goes to any host.
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setSSOToken(SSOToken ssoToken) {
		this.ssoToken = ssoToken;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public void setRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}
	
	public void send() throws HttpClientException {
		send(null);
	}
	
	public void send(InputStream input) throws HttpClientException {
		try
		{
			URL url = new URL(this.url);
			URLConnection urlConnection = url.openConnection();
			// Other schemes, such as file: or ftp:, give a non-HTTP connection and are rejected
			// here.
			if(!(urlConnection instanceof HttpURLConnection))
			{
				throw new HttpClientException(this.url + " is not a HTTP url.");
			}
			
			connection = (HttpURLConnection)urlConnection;
			
			if(username != null)
			{
				setAuthenticator(username, password);
			}
			
			if(connection instanceof HttpsURLConnection)
			{
				configSSL((HttpsURLConnection)connection);
			}
			
			connection.setRequestMethod(method);
			// A non-null input with GET makes getOutputStream throw a ProtocolException, which is
			// wrapped below.
			connection.setDoOutput("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method));
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			
			
			// Add request header
			for(String key : requestHeaders.keySet())
			{
				// addRequestProperty appends rather than replaces, so a "Cookie" header set here
				// is sent alongside the one added below.
				connection.addRequestProperty(key, requestHeaders.get(key));
			}
			
			// Example: cookieHost "a.test" matches a URL host of "A.TEST" and the cookie is sent;
			// for host "b.test" it is dropped.
			if(ssoToken != null)
			{
				connection.addRequestProperty("Cookie", ssoToken.getCookieString());
			}
			else if(cookie != null && (cookieHost == null || cookieHost.equalsIgnoreCase(url.getHost())))
			{
				connection.addRequestProperty("Cookie", cookie);
			}								
			
			// Pipe the input stream to output connection
			if(input != null)
			{
				OutputStream output = connection.getOutputStream();			
				try
				{
					byte[] buf = new byte[4096];
					int len = 0;

					// Copies until end of stream; the input stream is left open for the caller to
					// close.
					while ((len = input.read(buf)) != -1) {
						output.write(buf, 0, len);
					}
				}
				finally
				{
					// Flushes and closes the output even when reading the input fails, so the
					// request is ended either way.
					output.flush();
					output.close();
				}
			}
			
			// Triggers the exchange if no body was written; error statuses such as 404 are
			// recorded here, not thrown.
			status = connection.getResponseCode();
			statusText = connection.getResponseMessage();
		}
		catch(Exception e)
		{
			// Every failure, including the non-HTTP check above, reaches callers as an
			// HttpClientException.
			throw new HttpClientException(e);
		}				
	}

	public int getStatus() {
		return status;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * The response's headers, each name with its values joined by ", " (the status line left out).
	 */
	public Map<String, String> getResponseHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// The status line appears under a null key and is skipped; two Set-Cookie values "a=1" and
		// "b=2" become "a=1, b=2".
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				headers.put(header.getKey(), String.join(", ", header.getValue()));
			}
		}
		return headers;
	}

	public void writeTo(Writer writer) throws HttpClientException {
		try
		{
			// Falls back to the platform default charset when the response names none that is
			// usable.
			String charset = responseCharset();
			InputStreamReader input = charset != null
					? new InputStreamReader(connection.getInputStream(), charset)
					: new InputStreamReader(connection.getInputStream());
			if(writer != null)
			{
				try
				{
					char[] buf = new char[4096];
					int len = 0;

					while ((len = input.read(buf)) != -1) {
						writer.write(buf, 0, len);
					}
				}
				finally
				{
					// The writer is flushed but not closed; the caller owns it.
					input.close();
					writer.flush();
				}	
			}
		}
		catch(IOException e)
		{
			throw new HttpClientException(e);
		}
	}

	public void writeTo(OutputStream output) throws HttpClientException {
		try
		{
			// HttpURLConnection throws IOException here for error statuses (400 and above), so
			// error bodies end up as HttpClientException.
			InputStream input = connection.getInputStream();
			if(output != null)
			{
				try
				{
					byte[] buf = new byte[4096];
					int len = 0;

					while ((len = input.read(buf)) != -1) {
						output.write(buf, 0, len);
					}
				}
				finally
				{
					input.close();
					output.flush();
				}	
			}
		}
		catch(IOException e)
		{
			throw new HttpClientException(e);
		}
	}	
	
	public void close()
	{		
		if(connection != null)
		{
			try
			{
				// Disconnect errors are ignored; the null check lets close() run even if send()
				// never did.
				connection.disconnect();
			}
			catch(Exception e)
			{
			}
		}
	}

	public String getContentType() {
		return connection.getContentType();
	}

	/**
	 * Returns the first supported charset parameter: "text/html; charset=\"UTF-8\"" gives "UTF-8".
	 * Unsupported or illegal names, which throw an IllegalArgumentException subclass, give null.
	 */
	private String responseCharset() {
		String type = connection.getContentType();
		if (type != null) {
			for (String param : type.split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset=")) {
					String name = param.substring(8).trim().replace("\"", "");
					try {
						if (Charset.isSupported(name)) {
							return name;
						}
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		return null;
	}
	
	protected void configSSL(HttpsURLConnection httpsConnection)
    {
		/** standard cert checks for HTTPS**/
		HostnameVerifier hv = new HostnameVerifier(){
			public boolean verify(String hostname, SSLSession sslSession) {
				// Asks for the default verifier at each check, so a later change to the default
				// still applies.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
			}
	    };
	    httpsConnection.setHostnameVerifier(hv);

	    X509TrustManager xtm = new X509TrustManager(){
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}		    	
	    };

	    TrustManager[] mytm = { xtm };
        try
        {
        	SSLContext ctx = SSLContext.getInstance("SSL");
	        // initialize the SSLContext using the default TrustManagers
	        ctx.init(null, null, null);
	        // connection to use our SSLContext with the appropriate TrustManager
	        SSLSocketFactory sf = ctx.getSocketFactory();
	        httpsConnection.setSSLSocketFactory(sf);
        }
        catch(NoSuchAlgorithmException e)
		{
       		// When this fails, the connection keeps its default socket factory.
       		log.error(e);
		}
        catch(KeyManagementException e)
		{
       		log.error(e);
		}
    }	
	
	private void setAuthenticator(final String username, final String password)
	{
        // The credentials are handed over only when the server challenges for them.
        connection.setAuthenticator(new java.net.Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
            }
        });		
	}	
}
