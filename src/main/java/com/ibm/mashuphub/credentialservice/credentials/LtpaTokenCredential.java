/*
 * Builds HTTP connections that carry the current user's LTPA tokens as a Cookie header. init first
 * runs the inherited init. It then reads the tokens, either from the servlet request in the config
 * map or, when there is none, from LTPAHelper's request-free lookup, and uses LTPA_TOKEN_TYPE to
 * decide which tokens to send. getAuthenticatedConnection parses the URL, opens it through Util's
 * proxy helper and adds a User-agent and the cookie, so init must run first for any token to be
 * sent.
 */
package com.ibm.mashuphub.credentialservice.credentials;

import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ILtpaTokenCredential;
import com.ibm.mashuphub.helper.LTPAHelper;
import com.ibm.mashuphub.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class LtpaTokenCredential extends JaasSubjectCredential implements ILtpaTokenCredential {
	/**
	 * The values acted on are "both", "LtpaToken" and "LtpaToken2", compared case-sensitively; any
	 * other value behaves like "default".
	 */
	private String tokenType = "default";
	private String ltpaToken = null;
	private String ltpaToken2 = null;
	private boolean bIncludeLtpaToken = false;
	private boolean bIncludeLtpaToken2 = false;

	public LtpaTokenCredential() {
		super();
	}

	@Override
	public void init(Map config) throws CredentialServiceException {
		super.init(config);
		// With a null config both include flags stay false, so connections get no Cookie header.
		if (config != null) {
			String aTokenType = (String) config.get("LTPA_TOKEN_TYPE");
			if (aTokenType != null){
				tokenType = aTokenType;
			}
				
			HttpServletRequest aRequest = (HttpServletRequest) config.get("HTTP_SERVLET_REQUEST");
			if (aRequest != null) {
				ltpaToken = LTPAHelper.getLTPAToken(aRequest, "LtpaToken");					
				ltpaToken2 = LTPAHelper.getLTPAToken(aRequest, "LtpaToken2");
			} else {
				try {
					ltpaToken = LTPAHelper.getLTPAToken();					
					ltpaToken2 = LTPAHelper.getLTPA2Token();
				} catch (Exception ex) {
					throw new CredentialServiceException("LtpaToken init error", ex);
				}
			}
			// An explicit type only sets flags; a selected token that was not found is still
			// skipped when the header is built.
			if (tokenType.equals("both")) {
				bIncludeLtpaToken = true;
				bIncludeLtpaToken2 = true;
			} else if (tokenType.equals("LtpaToken")) {
				bIncludeLtpaToken = true;
				bIncludeLtpaToken2 = false;					
			} else if (tokenType.equals("LtpaToken2")) {
				bIncludeLtpaToken = false;
				bIncludeLtpaToken2 = true;
			} else /* default */ {
				// use the ltpa token or ltpa2 token that is available
				bIncludeLtpaToken = (ltpaToken == null)? false : true;	
				bIncludeLtpaToken2 = (ltpaToken2 == null)? false : true;										
			}	

		}
	}

	@Override
	public HttpURLConnection getAuthenticatedConnection(String url)
			throws IOException {
		
		if(url == null || "".equals(url)) {
        	throw new IllegalArgumentException("url cannot be null or empty string");
        }
		
		HttpURLConnection conn = null;
		URI uri = null;
		try {
			uri = new URI(url);
		} catch(URISyntaxException e) {
			// The IOException keeps only the message, not the URISyntaxException as its cause.
			throw new IOException(e.getLocalizedMessage());
		}
		
		/* Since the MalformedURLException (which extends the IOException) is thrown from URI.toURL(), we don't need to care about this case */
		URL src = uri.toURL();
		
		conn = (HttpURLConnection)Util.getURLConnectionByProxy(src);
		
		addUserAgentHeader(conn);		
		addLtpaCookieHeader(conn);
		
		return conn;
	}

	@Override
	public HttpURLConnection getAuthenticatedConnection(URL url)
			throws IOException {
		
		if(url == null) {
        	throw new IllegalArgumentException("url cannot be null");
        }
		// Converted back to text so that both overloads share the same URI parsing and header
		// setup.
		return getAuthenticatedConnection(url.toExternalForm());
	}

	private void addUserAgentHeader(URLConnection conn) {
		conn.setRequestProperty("User-agent", "MashupHub/1.0");		
	}
	
	private void addLtpaCookieHeader(URLConnection conn) {
		String ltpaTokenCookieValue = "";
		// LtpaToken2 is written first. With both tokens included the header reads, for example,
		// "LtpaToken2=abc; LtpaToken=xyz"; with only one, the separator is left out.
		if ((bIncludeLtpaToken2) && (ltpaToken2 != null)) { 			
			ltpaTokenCookieValue += "LtpaToken2=" + ltpaToken2;			
		}
		
		if ((bIncludeLtpaToken) && (ltpaToken != null)) {
			if(ltpaTokenCookieValue.length() > 0) {
				ltpaTokenCookieValue += "; ";
            }
			ltpaTokenCookieValue += "LtpaToken=" + ltpaToken;
		}
		
		// No Cookie header is set when neither token is included or found, rather than sending an
		// empty value.
		if (ltpaTokenCookieValue.length() > 0) {
			conn.setRequestProperty("Cookie", ltpaTokenCookieValue);
        }
	}
	
}
