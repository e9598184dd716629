/*
 * Servlet that answers every GET or POST with a redirect after checking setup, database state and
 * login. doGet first looks for a readable config file under the work directory and sends the user
 * to the install page if it is missing, then to the database-error page while the database cannot
 * be initialized. With the database ready it sends plain-http /secured requests to the secured
 * base URL, tears down the login for /secured logout URIs, or else authenticates, saves the user's
 * role and calls cleanUp. The session attribute named by CLEAN records that cleanup has run, so it
 * happens at most once per session; the request finally goes to the layout page with any permalink
 * and serverUrl parameters.
 */
package com.ibm.mashuphub;

import com.ibm.mashuphub.controller.MashupHubServlet;
import com.ibm.mashuphub.controller.SessionManager;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.AuthHelper;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.Util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Startup extends MashupHubServlet {
	
	private static final long serialVersionUID = -7661640785161798704L;

	static final String copyright() {
        return Copyright.copyright;
	}
	
	private final static Log log = LogFactory.getLog(Startup.class);
	/**
	 * Used as both the session attribute name and its value; only whether the attribute is present
	 * is ever checked.
	 */
	private final static String CLEAN = "__clean__";
	
	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		// POST follows the same path as GET, so form posts and plain links are routed alike.
		doGet(request, response);
	}
	
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {		
		
		boolean debug = log.isDebugEnabled();
		String path = request.getServletPath();
		// getServletPath gives the mapped path such as "/secured", while getRequestURI gives the
		// full path without the query string, which is why the parameters below are rebuilt by
		// hand.
		String uri = request.getRequestURI();
		String serverUrl = request.getParameter( HubConstants.PALETTE_URL_PARAMETER );
		request.getHeader( "Referer" );
		String user = request.getRemoteUser();
		String appServer = getAppServer();
		
		
		String workDir = null;
		try {
			workDir = getWorkingDir( getAppServer() );
		} catch ( HubException e ) {
			// The failure is only logged; workDir stays null, and the concatenation below then
			// starts the path with the text "null".
			log.fatal(e);
		}
		
		// No separator is inserted between the two parts, so workDir must end with one for the
		// file to be found in the intended directory.
		File config = new File( workDir + HubConstants.CONFIG_FILE );	
		
// CHECK ==========================================================================================	
		if ( !config.exists() || !config.canRead()) { // if config file is missing
			response.sendRedirect( response.encodeRedirectURL( Util.getBaseURL( request ) + "/client/setup/install.html" ) );
			return;
		}
		
		
		if ( !DBHelper.isInitialized() ) { // database not initialized yet
			
			// Redirects when checkBootstrap() returns true or the database is still uninitialized
			// after that call; the request continues only when it returns false and initialization
			// has happened.
			if( DBHelper.checkBootstrap() || !DBHelper.isInitialized() ) { // database still unavailable
			    response.sendRedirect( response.encodeRedirectURL( Util.getBaseURL( request ) + "/client/setup/dberror.html" ) );
			    return;
			}
			
			// Marking the session here makes cleanUp skip its restore for the rest of this
			// session; this request also bypasses login and goes straight to the final redirect.
			HttpSession session = SessionManager.getSession();
			if ( session != null ) {
				Object clean = session.getAttribute( CLEAN ); 
				if ( clean == null ) {
					session.setAttribute( CLEAN, CLEAN );
				}
			}
		} else {
			
// LOGIN ==========================================================================================			
			
			if ( !HubConstants.APP_SERVER_TYPE_EXPD.equals( appServer ) && "/secured".equals( path ) && "http".equals( request.getScheme() ) ) {
				if ( uri.indexOf( "permalink" ) > -1 ) { // keep permalink's entry id in original request
					String entry = request.getParameter( "entryid" );
					String landing = request.getParameter( "landing" );
					if( null != entry ) {
						uri += "?entryid=" + entry;
					} else if ( null != landing ) {
						uri += "?landing=" + landing;
					}					
				}
				
				// add palette parameter to SSL redirect
				if ( null != serverUrl && ! serverUrl.equals( "") ) {	
					// Joins with & if a permalink parameter was added above, otherwise starts the
					// query with ?; the value is appended as received.
					uri += ( uri.indexOf( "?" ) > -1 ? "&serverUrl=" : "?serverUrl=" ) + serverUrl;
				}					
				
				response.sendRedirect( response.encodeRedirectURL( Util.getSecuredBaseURL( request ) + uri  ) );
				return;
			}
			
			// user intentionally logged out			
			if ( "/secured".equals( path ) && uri.indexOf( "/logout" ) > 0 ) {
				
				if ( debug ) log.debug( "Startup: Logout starts, user=" + user );
				
				String url = "/client/layout/layout.html";
				// clean and restore the user's objects before logging out
				String userLogin = UserManager.getUserLogin();				
				// Without a login name nothing is torn down and the request is simply redirected
				// to the layout page.
				if ( userLogin != null ) {					
					try {
						// Runs while the login is still known, before credentials, the login and
						// the session are removed below; a failure is logged and the logout goes
						// on.
						ObjectHelper.cleanAndRestoreObjectsByUser( userLogin, true );
					} catch ( HubException ex ) {
						log.error( "Failed to clean/restore objects for user " + userLogin, ex );
					}
					
					if ( HubConstants.APP_SERVER_TYPE_WAS.equals( appServer ) ) {
						// handle WAS FORM authentication logout, returning to the home page afterwards
						String authRedirect = "/ibm_security_logout?logoutExitPage=";
						url = authRedirect + url;
					}	
					else if ( HubConstants.APP_SERVER_TYPE_TOMCAT.equals( appServer ) ) {
						// invalidate the session cookies
						HttpHelper.invalidateSessionCookies( request, response );
					}	
						// remove stored credentials
					HttpHelper.removeCredentials(); 
					
					UserManager.logoutUser();
					
					// logout associated Session
					SessionManager.removeSession();					
				}
				
				url = response.encodeRedirectURL( Util.getBaseURL( request ) + url );
				if ( debug ) log.debug( "Startup.logout:  Redirecting to " + url );
				response.sendRedirect( url );
				if ( debug ) log.debug( "Startup: Logout ends, user=" + user );
				return;				
			}

			if ( debug ) log.debug( "Startup: Login starts, user=" + user );			
			
			boolean success = AuthHelper.authenticate( request, appServer );
			if ( success ) {
				
				// Read after authenticate so it reflects the login that call set up; when it is
				// null, cleanUp is not called.
				String userLogin = UserManager.getUserLogin();
				
				// if user authenticated, save user roles
				if ( user != null ) {	
					
					// Roles are saved only if the container reported a remote user when the
					// request arrived (user was read before authenticate), but the name stored is
					// the one UserManager returns afterwards.
					boolean isAdmin = UserManager.isAdmin( request );
					
					// Any exception while saving the role is logged and swallowed, so the user
					// still reaches the redirect.
					try {
						if ( isAdmin ) UserManager.setAsAdmin( userLogin ); 
						else UserManager.setAsUser( userLogin );
					
					} catch ( Exception ex ) {
						log.error( ex );
					}
				}
					
				// clean up once per session
				if ( userLogin != null ) cleanUp( userLogin );
			}
			
			if ( debug ) log.debug( "Startup: Login ends, user=" + user );
		}

// REDIRECT ==========================================================================================		
		
		String url = "/client/layout/layout.html";		
		// Permalink requests map entryid to permalinkid; without entryid, landing is forwarded as
		// permalink only under /secured and only for newfeed, newmashup or newwidget. For example,
		// landing=newfeed on /secured gives layout.html?permalink=newfeed, while on any other path
		// no parameter is added.
		if ( uri.indexOf( "permalink" ) > -1 ) {
			String entryid = request.getParameter( "entryid" );
			if ( null != entryid ) {
				url += "?permalinkid=" + entryid;
			} else {
				String landing = request.getParameter( "landing" );
				if ( "/secured".equals( path ) && landing != null && 
					( landing.equals( "newfeed" ) || landing.equals( "newmashup" ) || landing.equals( "newwidget" ) ) ) {					
						url += "?permalink=" + landing;
				}				
			}
		}
		
		// add palette parameter after redirect
		if ( null != serverUrl && ! serverUrl.equals( "") ) {	
			// serverUrl goes after any permalink parameter, joined with & or ?, and is appended as
			// received.
			url += ( url.indexOf( "?" ) > -1 ? "&serverUrl=" : "?serverUrl=" ) + serverUrl;
		}		
			
		// encodeRedirectURL may add the session id for clients that do not accept cookies.
		url = response.encodeRedirectURL( Util.getBaseURL( request ) + url );
		
		if ( debug ) log.debug( "Startup:  Redirecting to " + url );
		response.sendRedirect( url );
	}
	
	
	/**
	 * Restores and cleans the user's objects once per session: ObjectHelper runs only while the
	 * CLEAN attribute is absent, and the attribute is set only after it succeeds. A HubException
	 * leaves the attribute unset, so a later login request in the same session tries again; with
	 * no session, nothing is done.
	 */
	private void cleanUp( String userLogin ) {
		
		boolean debug = log.isDebugEnabled();
		
		if ( debug ) log.debug( "Entering Startup.cleanup for user: " + userLogin );
		
		// restore and clean the user's objects once per session
		HttpSession session = SessionManager.getSession(); 
		if ( session != null ) {
			Object clean = session.getAttribute( CLEAN ); 
			if ( clean == null ) {
				
				try {
					
					if ( debug ) log.debug( "restore objects for user " + userLogin );
					
					ObjectHelper.cleanAndRestoreObjectsByUser( userLogin, false );
					
					// remember this user was cleaned up for this session
					session.setAttribute( CLEAN, CLEAN );
					
					if ( debug ) log.debug( "restored and cleaned objects for user: " + userLogin );
				
				} catch ( HubException ex ) {				
					log.error( "Failed to restore objects for user " + userLogin, ex );
				}			
			}
		}
		
		if ( debug ) log.debug( "Exiting Startup.cleanup for user: " + userLogin );
	}
}
