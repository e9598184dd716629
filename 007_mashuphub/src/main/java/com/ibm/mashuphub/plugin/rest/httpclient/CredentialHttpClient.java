/*
 * Sends an HTTP request through the inherited HttpClient, but gets the connection from a
 * credential service when one was supplied. setLogin records the auth type before passing the
 * username and password to the superclass. send then asks the credential service for a basic-auth
 * credential for the configured slot when that type is "Basic", and otherwise for a no-auth
 * credential. It then configures the connection, adds headers and cookies, writes an optional body
 * and reads the status into fields shared with the superclass. Any failure along the way surfaces
 * as a CredentialHttpClientException.
 */
package com.ibm.mashuphub.plugin.rest.httpclient;

import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.util.HttpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CredentialHttpClient extends HttpClient {

static final String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	
private static Log log = LogFactory.getLog(CredentialHttpClient.class);

	/**
	 * Compared with authType by case-sensitive equals, so "basic" in lower case takes the no-auth
	 * path.
	 */
	public static final String BASIC_AUTHENTICATION = "Basic";
	private ICredentialService credService = null;
	private String slotName = null;
	private String authType = null;
	private IRequestContext requestContext = null; 

	/**
	 * A null credService skips the credential lookup in send, which then uses whatever connection
	 * the superclass already holds.
	 */
	public CredentialHttpClient(ICredentialService credService, 
								String slotName,
								IRequestContext requestContext)
	{
		this.credService = credService;
		this.slotName = slotName;	
		this.requestContext = requestContext;
	}

    /**
     * Must be called before send for basic auth to apply; a null or any other type selects the
     * no-auth credential.
     */
    public void setLogin(String authType, String username, String password) {
    	this.authType = authType;
        super.setLogin(username, password);
    }
    
	public void send() throws CredentialHttpClientException
	{
		send(null);
	}

	public void send(InputStream input) throws CredentialHttpClientException
	{
		try{	
			if (this.credService != null)
			{
				// An empty map is passed to every credential lookup.
				Map<String, Object> config= new HashMap<String, Object>();

				if (this.authType != null && this.authType.equals(BASIC_AUTHENTICATION))
				{
					// The cast assumes the service returns this credential type for the
					// "HttpBasicAuth" kind.
					IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) this.credService.getCredential(this.slotName, "HttpBasicAuth", config, this.requestContext);
					this.connection = cred.getAuthenticatedConnection(this.url);
				}
				else
				{
					// The no-auth path ignores slotName and always uses this fixed slot.
					IHttpNoAuthCredential cred = (IHttpNoAuthCredential) this.credService.getCredential("NO_AUTH_SUBJECT_SLOT", "HttpNoAuth", config, this.requestContext);
					this.connection = cred.getHttpURLConnection(this.url);
				}
			}
		
            // SSL setup runs only for HTTPS connections.
            if (this.connection instanceof HttpsURLConnection) {
                configSSL((HttpsURLConnection) this.connection);
            }		


            // setup some connection parameters
            connection.setRequestMethod(method);
            // Output is enabled only for POST and PUT, compared case-insensitively.
            connection.setDoOutput("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method));
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);

            // add any custom headers provided
            for (String key : requestHeaders.keySet()) {
                List<String> values = requestHeaders.get(key);

                for (String value : values) {
                    connection.addRequestProperty(key, value);
                }
            }

            // An SSO token takes priority over the plain cookie, so at most one Cookie header is
            // added here.
            if (ssoToken != null) {
                connection.addRequestProperty("Cookie", ssoToken.getCookieString());
            } else if (cookie != null) {
                connection.addRequestProperty("Cookie", cookie);
            }

            if (input != null) {
                OutputStream output = connection.getOutputStream();

                // The body is copied in 4096-byte chunks; the finally block closes the output even
                // if reading fails, while the input stream is left for the caller to close.
                try {
                    byte buf[] = new byte[4096];
                    int len = 0;

                    while ((len = input.read(buf)) != -1) {
                        output.write(buf, 0, len);
                    }
                } finally {
                    output.flush();
                    output.close();
                }
            }

         // get response information
            status = connection.getResponseCode();
            // The status is read only after any body has been written, and both values come from
            // the same response.
            statusText = connection.getResponseMessage();
                
		}
		catch (Exception e)
		{
			// Every exception, including a failed credential lookup or cast, is wrapped.
			throw new CredentialHttpClientException(e);
		}
	}
}
