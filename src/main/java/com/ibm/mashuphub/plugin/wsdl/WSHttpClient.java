/*
 * Sends a request body over a connection obtained from WSHelper for the configured URL and
 * context, then records the response status. send takes the method and Content-Type from
 * httpMethod, copies the inherited request headers, adds the SSO token or the cookie, streams the
 * input and checks HTML replies for a login form. The context must be set before send, because it
 * is passed to WSHelper.getConnection. Any failure, including a detected login page, reaches the
 * caller as HttpClientException.
 */
package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSHttpClient extends HttpClient {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";
	}
	static final Log log = LogFactory.getLog(WSHttpClient.class);
	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isTrace = log.isTraceEnabled();
	
	/**
	 * POST produces Content-Type application/x-www-form-urlencoded; any other value produces
	 * text/xml with UTF-8.
	 */
	Transport httpMethod = Transport.POST;
	String endpoint;

	Map<String, String> parameters = new HashMap<String, String>();
	
    IExecutionContext context;
    
	public WSHttpClient() {
		super();
	}
		
	public WSHttpClient(RequestData rdata) {
		super(rdata);
	}

	/**
	 * Overwrites the url field inherited from HttpClient, which send then connects to.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public void send(InputStream input) throws HttpClientException {
		if (isTrace) {
			log.trace("Enter HttpClient.send()");
		}		
		try {
			connection = WSHelper.getConnection(this.url, context);
			if (connection instanceof HttpsURLConnection) {
				configSSL((HttpsURLConnection)connection);
			}
			setConnectionProperties(connection);
			// Output is enabled from the inherited method string, not from httpMethod. When input
			// is non-null, method must therefore be POST or PUT, or getOutputStream throws.
			connection.setDoOutput("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method));
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			// The connect timeout comes from the global configuration.
			connection.setConnectTimeout(ConfigFileHelper.getUrlConnectionTimeout());
			connection.setRequestProperty("Connection", "keep-alive");

			if (isDebug) {
				log.debug("Setting request properties for: " + url);
			}
			// Inherited headers are added rather than set, so a name that is already present gets
			// a second value.
			for (String key : requestHeaders.keySet()) {
				String value = requestHeaders.get(key);
				if (isDebug) { 
					log.debug(key + " : " + value);
				}
				connection.addRequestProperty(key, value);
			}	
			// The SSO token takes precedence; the plain cookie is sent only when there is no
			// token, and only to the host of the request it came with.
			if (ssoToken != null) {
				if (isDebug) {
					log.debug("Adding SSO token to request: " + ssoToken.getCookieString());
				}
				connection.addRequestProperty("Cookie", ssoToken.getCookieString());
			} else if (cookie != null && (cookieHost == null || cookieHost.equalsIgnoreCase(connection.getURL().getHost()))) {
				if (isDebug) {
					log.debug("Adding cookie to request: " + cookie);
				}
				connection.addRequestProperty("Cookie", cookie);
			}
			if (input != null) {
				OutputStream output = connection.getOutputStream();
				try {
					// Copies the input in 4096-byte chunks until read returns -1. The output
					// stream is flushed and closed even if reading fails; the input stream is left
					// open for the caller.
					byte[] buf = new byte[4096];
					int len = 0;
					while ((len = input.read(buf)) != -1) {
						output.write(buf, 0, len);
					}
				} finally {
					output.flush();
					output.close();
				}
		      
			}
			// getResponseCode sends the request if it has not been sent yet, and waits for the
			// reply.
			status = connection.getResponseCode();
			statusText = connection.getResponseMessage();
			
			// read response data
			String responseCT = connection.getContentType();
			// An HTML reply is read in full and searched for "<form" followed by ">" on the same
			// line, for example "<form method='post' action='login'>". A match is taken to be a
			// login page, meaning the credentials were rejected.
			if (responseCT != null && responseCT.toLowerCase().indexOf("text/html") > -1) {
				StringWriter writer = new StringWriter();
				writeTo(writer);
				String response = writer.getBuffer().toString();
				Pattern pattern = Pattern.compile("<form.*>");
				Matcher matcher = pattern.matcher(response);
				boolean matchFound = matcher.find();
				if (matchFound) {
					if (isDebug)
						log.debug("Found <form> tag in response. Authenticatication has failed."); 
					throw new GeneratorException("Invalid user-name/password");
				}
			} 
			
		} catch (Exception e) {
			// Wraps every failure, including the GeneratorException above, so callers handle a
			// single exception type.
			throw new HttpClientException(e);
		}
		if (isTrace) {
			log.trace("Exit HttpClient.send()");
		}
	}
	
    /**
     * A simple helper method which populates the HttpURLConnection with properties
     * sent for the various methods.
     * @param httpConnection The HttpURLConnection to populate.
     */
    private void setConnectionProperties(HttpURLConnection httpConnection) 
    {
        try 
        {
            // Uses the enum constant name, so Transport.POST becomes "POST".
            httpConnection.setRequestMethod(this.httpMethod.name());
            httpConnection.setRequestProperty("Content-Type",
				this.httpMethod == Transport.POST 
                    ? "application/x-www-form-urlencoded"
                    : "text/xml; charset=UTF-8");
        }
        catch (ProtocolException e) 
        {
            // If the method is rejected, the connection keeps its earlier method, and Content-Type
            // is never set because the exception skips that call.
            log.error(e.getMessage());
        }
    }

	/**
	 * @return the context
	 */
	public IExecutionContext getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(IExecutionContext context) {
		this.context = context;
	}
    
}
