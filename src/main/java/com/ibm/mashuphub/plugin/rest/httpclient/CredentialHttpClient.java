/*
 * Sends HTTP requests whose connections come from a credential service, choosing basic, SSO, form
 * or no authentication by the authType set through setLogin. send obtains the connection, sets
 * method, headers, cookies and timeout on it, writes an optional body, then resolves redirects
 * before recording status and status text in the inherited fields. Redirects are followed by hand,
 * at most five, only to http or https, and credentials are reapplied only when the target keeps
 * the same host and does not drop from https to http. setLogin must be called before send for any
 * authenticated mode; with no or unknown authType the no-auth credential is used.
 */
package com.ibm.mashuphub.plugin.rest.httpclient;

import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IJaasSubjectCredential;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.util.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CredentialHttpClient extends HttpClient
{
	@SuppressWarnings("unused")
	static
	final String copyright() { return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
	private static Log log = LogFactory.getLog(CredentialHttpClient.class);
    /**
     * Both level checks are read once when the class loads, so later changes to the log level do
     * not affect send's trace and debug output.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private static boolean isTrace = log.isTraceEnabled();

    //supported security authentication type
    public static final String BASIC_AUTHENTICATION = "Basic";
    /**
     * authType is compared against these case-insensitively, so "BASIC" or "SSO" select the same
     * branches.
     */
    public static final String SSO_AUTHENTICATION = "sso";
    public static final String FORM_AUTHENTICATION = "Form";

    /**
     * Set once by the constructor; when credService is null, send skips credential lookup and uses
     * the connection the base class already holds.
     */
    private ICredentialService credService = null;
    private String slotName = null;    
    private String authType = null;
    /**
     * The form fields are only read by the form-authentication branches, where they are passed to
     * the credential service as its config map.
     */
    private String formuseridname = null;
    private String formpasswordname = null;
    private String formloginurl = null;
    private String formlogouturl = null;
    private String formdata = null;
    private IRequestContext requestContext = null;

    /**
     * @param credService
     * @param slotName
     * @param requestContext
     */
    public CredentialHttpClient( ICredentialService credService, String slotName,
        IRequestContext requestContext ) {
        this.credService = credService;
        this.slotName = slotName;
        this.requestContext = requestContext;
    }

    /**
     * @param authType
     * @param username
     * @param password
     */
    public void setLogin( String authType, String username, String password) {
    	// Records the mode next to the base class's username and password; the form fields keep
    	// whatever values they already had.
    	this.authType = authType;
        super.setLogin( username, password );
    }

    /**
     * @param authType
     * @param username
     * @param password
     * @param userIdField
     * @param passIdField
     * @param loginUrl
     * @param logoutUrl
     * @param frmData
     */
    public void setLogin( String authType, String username, String password,
        String userIdField, String passIdField, String loginUrl, String logoutUrl, String frmData )
    {
        // Delegates the username and password to the inherited two-argument setLogin, then stores
        // the form settings used to build the form credential's config.
        this.setLogin(username, password);
    	this.authType = authType;
    	formuseridname = userIdField;
    	formpasswordname = passIdField;
    	formloginurl = loginUrl;
    	formlogouturl = logoutUrl;
    	formdata = frmData;
    }
    
    @Override
    public void send() throws CredentialHttpClientException
    {
    	// A bodiless send; the null input skips writing any request body.
    	this.send(null);
    }
    
    private HttpURLConnection openConnectionCheckRedirects(HttpURLConnection c)
    	throws CredentialServiceException, IOException
    {
  	  boolean redir;
  	  // Counts redirects already followed; it is compared before being incremented, which sets the
  	  // limit of five.
  	  int redirects = 0;
  	  InputStream in = null;
  	  do {
  	    redir = false;
  	    // Automatic following is turned off on every connection, including ones created for a
  	    // redirect, so each hop passes the checks below.
  	    c.setInstanceFollowRedirects(false);
  	    in = c.getInputStream();
  	    if ( c instanceof HttpURLConnection)
  	    {
  	    	HttpURLConnection http = c;
  	    	// getInputStream has already sent the request; for error statuses HttpURLConnection
  	    	// throws there, so only success and redirect codes reach this check.
  	    	int stat = http.getResponseCode();
  	      // Redirect codes are 300, 301, 302, 303, 305 and 307; 304 Not Modified and the unused
  	      // 306 are returned to the caller as final responses.
  	      if (stat >= 300 && stat <= 307 && stat != 306 && stat != 304)
  	      {
  	    	  URL base = http.getURL();
  	    	  String loc = http.getHeaderField("Location");
  	    	  URL target = null;
  	    	  if (loc != null) {
  	    	    target = new URL(base, loc);
  	    	  }
  	    	  http.disconnect();
  	    	  // A missing Location header, a non-http(s) scheme, or a sixth redirect ends the
  	    	  // request: after five hops redirects is 5, so the next redirect response throws
  	    	  // SecurityException.
  	    	  if (target == null
  	    	      || !( target.getProtocol().equals("http")
  	    	        || target.getProtocol().equals("https") )
  	    	      || redirects >= 5)
  	    	  {
  	    	    // Prevent loops and accidental access to file or FTP resources
  	    	    log.error("illegal URL redirect");
				throw new SecurityException("illegal URL redirect");
  	    	  }
  	    	  Map<String, Object> config = new HashMap<String, Object>();
		      redir = true;
		      // Credentials go only to the same host and never from https down to http.
		      boolean sameOrigin = target.getHost().equalsIgnoreCase(base.getHost())
		          && !(base.getProtocol().equals("https") && !target.getProtocol().equals("https"));
  	    	  // Each authenticated branch requires sameOrigin, so a cross-host or https-to-http
  	    	  // target falls through to the no-auth branch below.
  	    	  if (sameOrigin && authType != null && authType.equalsIgnoreCase( BASIC_AUTHENTICATION ))
  	    	  {
		          IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) credService.getCredential( slotName,
		              "HttpBasicAuth", new HashMap<String, Object>(), requestContext );
		          c = cred.getAuthenticatedConnection(target);
  	    	  }
  	    	  else if (sameOrigin && authType != null && authType.equalsIgnoreCase( SSO_AUTHENTICATION ) )
  	    	  {
		          IJaasSubjectCredential cred = (IJaasSubjectCredential) credService.getSSOTokenCredential("USER_JAAS_SUBJECT_SLOT", new HashMap<String,Object>(), requestContext);
		          c = cred.getAuthenticatedConnection(target);
  	    	  }
  	    	  else if (sameOrigin && authType != null && authType.equalsIgnoreCase( FORM_AUTHENTICATION ))
  	    	  {
  	    		  config.put("USER_ID_ATTRIBUTE_KEY", formuseridname);
  	    		  config.put("PASSWORD_ATTRIBUTE_KEY", formpasswordname);
  	    		  config.put("LOGIN_URL_KEY", formloginurl);
  	    		  config.put("LOGOUT_URL_KEY", formlogouturl);
  	    		  config.put("FORM_DATA_KEY", formdata);
			      IHttpFormBasedAuthCredential cred = (IHttpFormBasedAuthCredential) credService.getCredential( slotName,
			    		  "HttpFormBasedAuth", config, requestContext );
			        c = cred.getAuthenticatedConnection(target);
  	    	  }
  	    	  else
  	    	  {
		          // The no-auth credential comes from a fixed slot rather than this client's
		          // slotName, so no stored user credential is attached.
		          IHttpNoAuthCredential cred = (IHttpNoAuthCredential) credService.getCredential( "NO_AUTH_SUBJECT_SLOT",
		              "HttpNoAuth", new HashMap<String, Object>(), requestContext );
			        c = cred.getHttpURLConnection(target);
  	    	  }
  	    	  // Connections created for a redirect do not carry over settings, so the configured
  	    	  // connect timeout is set again before the next loop pass.
  	    	  c.setConnectTimeout(ConfigFileHelper.getUrlConnectionTimeout());
  	    	  redirects++;
  	      }
  	    }
  	  } while (redir);
  	  return c;
  	}
    
    @Override
    public void send( InputStream input ) throws CredentialHttpClientException {
        if (isTrace)
			log.trace( "Enter send()" );
        try
        {
          // initial the url connection
          if ( credService != null )
          {
			  // One config map serves whichever branch runs; only the form branch fills it, and
			  // the other modes receive it empty.
			  Map<String, Object> config = new HashMap<String, Object>();
			  if (authType != null && authType.equalsIgnoreCase( BASIC_AUTHENTICATION ))
			  {
		          IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) credService.getCredential( slotName,
		              "HttpBasicAuth", config, requestContext );
		          connection = cred.getAuthenticatedConnection(url);
			  }
			  else if (authType != null && authType.equalsIgnoreCase( SSO_AUTHENTICATION ) )
			  {
		          IJaasSubjectCredential cred = (IJaasSubjectCredential) credService.getSSOTokenCredential("USER_JAAS_SUBJECT_SLOT", config, requestContext);
		          connection = cred.getAuthenticatedConnection(url);
			  }
			  else if (authType != null && authType.equalsIgnoreCase( FORM_AUTHENTICATION ))
			  {
				  config.put("USER_ID_ATTRIBUTE_KEY", formuseridname);
				  config.put("PASSWORD_ATTRIBUTE_KEY", formpasswordname);
				  config.put("LOGIN_URL_KEY", formloginurl);
				  config.put("LOGOUT_URL_KEY", formlogouturl);
				  config.put("FORM_DATA_KEY", formdata);
			      IHttpFormBasedAuthCredential cred = (IHttpFormBasedAuthCredential) credService.getCredential( slotName,
			    		  "HttpFormBasedAuth", config, requestContext );
			        connection = cred.getAuthenticatedConnection(url);
			  }
			  else
			  {	              
		          IHttpNoAuthCredential cred = (IHttpNoAuthCredential) credService.getCredential( "NO_AUTH_SUBJECT_SLOT",
		        		  "HttpNoAuth", config, requestContext );
			        connection = cred.getHttpURLConnection(url);
			  }
          }
          
          if ( connection instanceof HttpsURLConnection )
              configSSL( (HttpsURLConnection) connection );

          connection.setRequestMethod( method );
          // Output is enabled only for POST and PUT, compared case-insensitively.
          connection.setDoOutput("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method));
          connection.setDoInput( true );
          
          connection.setUseCaches(false);
          connection.setDefaultUseCaches(false);
          connection.setConnectTimeout(ConfigFileHelper.getUrlConnectionTimeout());
	  
          // add request headers
          for ( String key : requestHeaders.keySet() ) {
              connection.addRequestProperty( key, requestHeaders.get( key ) );
          }
  
          // add header, login seal token to header
          if ( ssoToken != null ) {
              connection.addRequestProperty( "Cookie", ssoToken.getCookieString() );
          }
          else if ( cookie != null ) {
              connection.addRequestProperty( "Cookie", cookie );
          }
  
          // The body is copied in 4096-byte chunks, and the output stream is flushed and closed
          // even if reading the input fails.
          if ( input != null )
          {
              OutputStream output = connection.getOutputStream();
              try {
                  byte[] buf = new byte[4096];
                  int len = 0;
  
                  while ( ( len = input.read( buf ) ) != -1 ) {
                      output.write( buf, 0, len );
                  }
              } finally {
                  output.flush();
                  output.close();
              }
          }

          // Redirects are resolved after the body has been written, so status and message come
          // from the final connection, not the first.
          connection = openConnectionCheckRedirects(connection);
          
          status = connection.getResponseCode();
          statusText = connection.getResponseMessage();

          if (isDebug) {
              log.debug( "Rest response code: " + status );
              log.debug( "Rest response body: " );
              log.debug( statusText );
          }
        } catch (Exception e) {
        	// Every failure, including SecurityException from a refused redirect, is logged and
        	// rethrown as CredentialHttpClientException with the original as its cause.
        	log.error("Send failed", e);
        	throw new CredentialHttpClientException(e);
        } finally {
	        if (isTrace)
				log.trace( "Exit send()" );
        }
    }

    @Override
    protected void configSSL( HttpsURLConnection httpsConnection )
    {
    	//empty function place holder
    }
}
