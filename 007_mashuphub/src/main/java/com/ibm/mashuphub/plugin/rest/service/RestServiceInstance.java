/*
 * Executes one HTTP call described by a RestServiceDescription and packages the response. invoke
 * configures the client in a fixed order: method, basic credentials, URL expanded from the
 * parameter values, headers with Accept and User-Agent defaults, and then either a body for POST
 * and PUT or a bare send. It reads the status, headers, content type and body into a
 * RestServiceResult. Failures surface as a RestException whose code depends on the exception type,
 * and the client is closed in every case.
 */
package com.ibm.mashuphub.plugin.rest.service;

import com.ibm.mashuphub.plugin.rest.httpclient.CredentialHttpClient;
import com.ibm.mashuphub.plugin.rest.httpclient.CredentialHttpClientException;
import com.ibm.mashuphub.util.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestServiceInstance implements Serializable {

	static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(RestServiceInstance.class);

	private static final long serialVersionUID = 6898178857229349928L;

	/**
	 * The client of this instance. invoke creates a default client only when none is set.
	 */
	private HttpClient httpClient = null;
	
	private RestServiceDescription description = null;
	
	public RestServiceInstance(RestServiceDescription description) {
		this.description = description;
	}

	public RestServiceInstance(RestServiceDescription description, HttpClient httpClient) {
		this.description = description;
		this.httpClient = httpClient;
		
	}
	
	public RestServiceResult invoke(ParameterValueList parameters) throws RestException {
		try {
			RestServiceTemplate template = description.getTemplate();
	
			// Only a null client is replaced. The field keeps the client afterwards, so a later
			// call reuses the same object.
			if (httpClient == null) {
				httpClient = new HttpClient();
			}
			
			// *** Set the method 
			
			httpClient.setMethod(template.getMethod());
	
			// *** Set the authentication 
			if (description.getAuthentication() != null && description.getAuthentication() instanceof BasicAuthentication) {
				BasicAuthentication basicAuthTemplate = (BasicAuthentication) description.getAuthentication();
				// Credentials are applied only for a BasicAuthentication whose username and
				// password are both non-null; any other Authentication type sends none. A
				// CredentialHttpClient also receives the scheme name Basic.
				if (basicAuthTemplate.getUsername() != null && basicAuthTemplate.getPassword() != null) {
					// Only basic authentication is handled here
					if (httpClient instanceof CredentialHttpClient) {
						((CredentialHttpClient)httpClient).setLogin("Basic", basicAuthTemplate.getUsername(), basicAuthTemplate.getPassword());
					} else {
						httpClient.setLogin(basicAuthTemplate.getUsername(), basicAuthTemplate.getPassword());
					}
				}
			}
	
			// *** Set the URL
			HttpURLTemplate urlTemplate = template.getURLTemplate();
			// Unlike the builder, invoke requires a URL template and fails with CDHFD1690E without
			// one.
			if (urlTemplate == null) {
				throw new RestException("CDHFD1690E");
			}
			
			String url = urlTemplate.instantiate(parameters);
			httpClient.setUrl(url);
			
			// *** Set the headers 
			boolean acceptHeaderFound = false;
			boolean userAgentHeaderFound = false;
			for (HttpHeaderTemplate headerTemplate: template.getHeaderTemplates()) {
				// Names are matched case-insensitively, so a template header named accept or
				// user-agent suppresses the matching default below.
				if ("Accept".equalsIgnoreCase(headerTemplate.getName())) {
					acceptHeaderFound = true;
				} else if ("User-Agent".equalsIgnoreCase(headerTemplate.getName())) {
					userAgentHeaderFound = true;
				}
				// Each header value is instantiated with the same parameter values as the URL.
				httpClient.setRequestHeader(headerTemplate.getName(), headerTemplate.instantiate(parameters));
			}
			
			if (!acceptHeaderFound) {
				httpClient.setRequestHeader("Accept", "*/*");
			}
			
			if (!userAgentHeaderFound) {
				httpClient.setRequestHeader("User-Agent", "MashupHub/1.0");
			}
			
			// *** Send the request
			if ("POST".equalsIgnoreCase(template.getMethod()) || "PUT".equalsIgnoreCase(template.getMethod())) {
				HttpBodyTemplate bodyTemplate = template.getBodyTemplate();
				if (bodyTemplate == null) {
					// POST or PUT without a body template still takes this path with a
					// default-constructed template, so Content-Type and Content-Length are always
					// set for these methods.
					bodyTemplate = new HttpBodyTemplate();
				}
				httpClient.setRequestHeader("Content-Type", bodyTemplate.getContentType());
				
				String body = bodyTemplate.instantiate(parameters);
				String charset = Util.getContentTypeCharset(bodyTemplate.getContentType());
				byte[] bytes = charset != null ? body.getBytes(charset) : body.getBytes("UTF-8"); // if the content type has no charset, we take UTF-8 as the default.
				// Content-Length counts encoded bytes, not characters. For example, a body holding
				// the single character é is 1 char but 2 bytes in UTF-8, giving Content-Length 2.
				httpClient.setRequestHeader("Content-Length", Integer.toString(bytes.length));
				httpClient.send(new ByteArrayInputStream(bytes));
			} else {
				httpClient.send();
			}
	
			// *** Get the result 
			
			int statusCode = httpClient.getStatus();
			String statusMessage = httpClient.getStatusText();
			Map<String, String> responseHeaders = httpClient.getResponseHeaders();
			String responseContentType = httpClient.getContentType();
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			httpClient.writeTo(output);
			byte[] responseBody = output.toByteArray();
		
			try {
				output.close();
			} catch (IOException e) {
				log.error(e);
			}

			return new RestServiceResult(statusCode, statusMessage, responseHeaders, responseContentType, responseBody);
		} catch (RestException e) {
			// RestException passes through with its own code. A credential client failure maps to
			// CDHFD1691E, an unsupported charset name to CDHFD1692E, and every other exception to
			// CDHFD1693E.
			throw e;
		} catch (CredentialHttpClientException e) {
			throw new RestException("CDHFD1691E", e);
		} catch (UnsupportedEncodingException e) {
			throw new RestException("CDHFD1692E", e);
		} catch (Exception e) {
			throw new RestException("CDHFD1693E", e);
		} finally {
			// The client is closed after both success and failure. A close error is only logged,
			// so it cannot replace the result or the original exception.
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
	}
}
