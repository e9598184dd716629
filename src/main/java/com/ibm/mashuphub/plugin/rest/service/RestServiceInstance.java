/*
 * Runs one HTTP call for a REST service description and packs the response into a
 * RestServiceResult. `invoke` takes a client, which is given in the constructor or else created on
 * first use. It sets the method and the login for the authentication subtype, fills the URL,
 * header and body templates from the parameter values, then sends the request and reads status,
 * headers, content type and body. Failures are mapped to message keys, and the client is closed in
 * a finally block on both success and failure.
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
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents an instance of a REST service
 */
public class RestServiceInstance implements Serializable {

    /**
     * Returns the copyright notice.
     */
    static String copyright() {
	    return "\n\nLicensed Materials - Property of Sample Company\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Company 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Company.\n\n"; //$NON-NLS-1$
    }

    private static Log log = LogFactory.getLog(RestServiceInstance.class);

	private static final long serialVersionUID = 6898178857229349928L;

	/**
	 * Null until `invoke` creates one, unless a client was passed to the constructor.
	 */
	private HttpClient httpClient = null;

	private RestServiceDescription description = null;

	/**
	 * Constructor
	 * 
	 * @param description
	 */
	public RestServiceInstance(RestServiceDescription description) {
		this.description = description;
	}

	/**
	 * constructor
	 * @param description
	 * @param httpClient
	 */
	public RestServiceInstance(RestServiceDescription description, HttpClient httpClient) {
		this.description = description;
		this.httpClient = httpClient;
	}
	
	/**
	 * Methods which actually invokes a REST service with the specified parameter values
	 * @param parameters
	 * @return the status, headers, content type and body of the response
	 * @throws RestException
	 */
	public RestServiceResult invoke(ParameterValueList parameters) throws RestException {
		try{
		RestServiceTemplate template = description.getTemplate();

		if (httpClient == null) {
			httpClient = new HttpClient();
		}

		// The method is set before any other request setting. It comes straight from the template,
		// and the same string decides below whether a body is sent.
		httpClient.setMethod(template.getMethod());

		// Authenticate if authentication was required
		if (description.getAuthentication() != null) {
			// The login is chosen by authentication subtype. BASIC is applied only when both
			// username and password are non-null, and otherwise the request goes out with no
			// login.
			if (description.getAuthentication() instanceof BasicAuthentication) {
				BasicAuthentication basicAuthTemplate = (BasicAuthentication) description.getAuthentication();
				if (basicAuthTemplate.getUsername() != null && basicAuthTemplate.getPassword() != null) {
					// A CredentialHttpClient takes an explicit scheme name. A plain HttpClient
					// gets only the username and password.
					if (httpClient instanceof CredentialHttpClient) {
						((CredentialHttpClient) httpClient).setLogin("Basic", basicAuthTemplate.getUsername(), basicAuthTemplate.getPassword());
					} else {
						httpClient.setLogin(basicAuthTemplate.getUsername(), basicAuthTemplate.getPassword());
					}
				}
			} else if (description.getAuthentication() instanceof FormAuthentication) {
				FormAuthentication formAuthTemplate = (FormAuthentication) description.getAuthentication();
				if (formAuthTemplate != null && formAuthTemplate.getUsername() != null && formAuthTemplate.getPassword() != null){
					// Form login is applied only through CredentialHttpClient. With a plain client
					// no form login takes place.
					if (httpClient instanceof CredentialHttpClient) {
						((CredentialHttpClient) httpClient).setLogin(
								"Form",
								formAuthTemplate.getUsername(),
								formAuthTemplate.getPassword(),
								formAuthTemplate.getUserIdName(),
								formAuthTemplate.getPwordName(),
								formAuthTemplate.getLoginUrl(),
								formAuthTemplate.getLogoutUrl(),
								formAuthTemplate.getFormData());
					}
				}
			} else if (description.getAuthentication() instanceof ClientCredentialAuthentication) {
				// Client-credential authentication passes the scheme "sso" with empty username and
				// password, and only to a CredentialHttpClient.
				if (httpClient instanceof CredentialHttpClient) {
					((CredentialHttpClient) httpClient).setLogin("sso", "", "");
				}
			}
		}

		HttpURLTemplate urlTemplate = template.getURLTemplate();
		if (urlTemplate == null)
			throw new RestException("CDHFD1690E");

		// Parameter values are put into the URL template. A missing template was rejected above
		// with key CDHFD1690E.
		String url = urlTemplate.instantiate(parameters);
		httpClient.setUrl(url);

		// Check whether the user has specified an "Accept" or
		// "User-Agent" header. If not, defaults are set below.

		boolean acceptHeaderFound = false;
		boolean userAgentHeaderFound = false;

		// User headers are set first and the defaults only fill gaps. Names match regardless of
		// case, so "accept" also stops the default Accept header.
		for (HttpHeaderTemplate headerTemplate : template.getHeaderTemplates()) {
			if ("Accept".equalsIgnoreCase(headerTemplate.getName())) {
				acceptHeaderFound = true;
			} else if ("User-Agent".equalsIgnoreCase(headerTemplate.getName())) {
				userAgentHeaderFound = true;
			}
			httpClient.setRequestHeader(headerTemplate.getName(), headerTemplate.instantiate(parameters));
		}
		
		// Set defaults if headers weren't provided
		if (!acceptHeaderFound) {
			httpClient.setRequestHeader("Accept", "*/*");
		}

		if (!userAgentHeaderFound) {
			httpClient.setRequestHeader("User-Agent", "MashupHub/1.0");
		}

		// Only POST and PUT (any case) send a body. Other methods send none, even when a body
		// template exists.
		if ("POST".equalsIgnoreCase(template.getMethod()) || "PUT".equalsIgnoreCase(template.getMethod())) {
			HttpBodyTemplate bodyTemplate = template.getBodyTemplate();
			// A missing body template is replaced by an empty one, so Content-Type and
			// Content-Length are still set.
			if (bodyTemplate == null)
				bodyTemplate = new HttpBodyTemplate(); // empty body
			httpClient.setRequestHeader("Content-Type", bodyTemplate.getContentType());
			String body = bodyTemplate.instantiate(parameters);

			String charset = Util.getContentTypeCharset(bodyTemplate.getContentType());
			// The charset comes from the content type, with UTF-8 as the fallback. An unknown
			// charset name throws UnsupportedEncodingException, caught below.
			byte[] bytes = charset != null ? body.getBytes(charset) : body.getBytes("UTF-8");

			// The length counts bytes, not characters. For example "é" in UTF-8 is 2 bytes, so the
			// header says 2, not 1.
			httpClient.setRequestHeader("Content-Length", Integer.toString(bytes.length));
			httpClient.send(new ByteArrayInputStream(bytes));
		} else {
			httpClient.send();
		}

		int statusCode = httpClient.getStatus();
		String statusMessage = httpClient.getStatusText();
		Map<String, String> responseHeaders = httpClient.getResponseHeaders();
		String responseContentType = httpClient.getContentType();
		// A non-empty content type in the template replaces whatever the server reported.
		if (template.getContentType() != null && !"".equals(template.getContentType())) {
			// if the service definition includes a content-type attribute,
			// use that value as overwritten value
			responseContentType = template.getContentType();
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The whole response body is buffered in memory before the result is built.
		httpClient.writeTo(output);
		byte[] responseBody = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			log.error("Error occurred: "+e.getMessage(), e);
		}

		return new RestServiceResult(statusCode, statusMessage, responseHeaders, responseContentType, responseBody);
		}catch(RestException e){
			// Rethrown unchanged so keys such as CDHFD1690E are not replaced by the generic key.
			throw e;
		} catch(CredentialHttpClientException e) {
			String key = "CDHFD1691E";
			// The key is chosen from the cause. UnknownHostException gets its own key, and an
			// IOException may be narrowed by the status code in its message.
			if (e.getCause() instanceof UnknownHostException) {
				key = "CDHFD1696E";
			} else if (e.getCause() instanceof IOException) {
				String response=e.getMessage();
				if(response.contains("Server returned HTTP response code: ")){
					// The marker text is 36 characters long, so startIndex lands on the first
					// digit of the code. For "...Server returned HTTP response code: 401 for URL"
					// the substring taken is "401".
					int startIndex = response.indexOf("Server returned HTTP response code: ")+36;
					try{
						int code=Integer.parseInt( response.substring(startIndex, startIndex+3) );
						
						// Only 401 and 403 get their own keys. Any other code, or digits that fail
						// to parse, keep CDHFD1691E.
						switch (code) {
						case 401:
							key = "CDHFD1694E";
							break;
						case 403:
							key = "CDHFD1695E";
							break;
						default:
							break;
						}
					}catch(Exception x){
						
					}
				}
			} 
			log.error(key ,e);
			throw new RestException(key ,e);
		} catch (UnsupportedEncodingException e){
			// This is raised when the body charset named in the content type is not supported.
			throw new RestException("CDHFD1692E",e);
		} catch (Exception e){
			log.error(e);
			throw new RestException("CDHFD1693E",e);
		} finally {
			// The client is closed on every path, success or failure.
			if (httpClient != null) {
				// A failure while closing is only logged, so it never hides the result or the
				// exception already on its way out.
				try {
					httpClient.close();
				} catch (Exception e) {
					log.error("Error occurred: "+e.getMessage(), e);
				}
			}
		}
	}

}
