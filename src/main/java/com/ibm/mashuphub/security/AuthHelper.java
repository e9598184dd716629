package com.ibm.mashuphub.security;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.helper.LTPAHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The inbound login of a request. It tries, in this order: the Basic Authorization header, the
 * LtpaToken2 single sign-on cookie with the container's user, the user id the session's
 * credentials hold, and on Tomcat the user the container has logged in.
 * <p>
 * On Tomcat the container checks the password of a Basic header (through its realm), and the
 * hub logs in the user it confirms.
 */
public class AuthHelper {

	private static final Log log = LogFactory.getLog(AuthHelper.class);
	private static final boolean debug = log.isDebugEnabled();

	/**
	 * Logs the request's user in to the hub, for the session bound to the request thread.
	 * 
	 * @param appServer the application server type (HubConstants.APP_SERVER_TYPE_*)
	 * @return true when a user is logged in
	 */
	public static boolean authenticate(HttpServletRequest request, String appServer) {
		UserManager uman = UserManager.getInstance();
		boolean tomcat = HubConstants.APP_SERVER_TYPE_TOMCAT.equals(appServer);
		if (HttpHelper.getUserCredentials(request) || HubConstants.APP_SERVER_TYPE_EXPD.equals(appServer)) {
			if (HttpHelper.hasAuthorizationHeader(request)) {
				if (debug) log.debug("Log in to MashupHub with Basic Authentication"); //$NON-NLS-1$
				if (!login(request, appServer, HttpHelper.getUserId(), HttpHelper.getUserPassword())) {
					// wrong credentials end the session's login
					HttpHelper.removeCredentials();
					UserManager.logoutUser();
				}
			} else if (LTPAHelper.getLTPAToken(request) != null) {
				String userId = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
				if (userId != null) {
					if (debug) log.debug("Log in to MashupHub with LTPA token"); //$NON-NLS-1$
					uman.loginUser(new SSOToken("LtpaToken2", LTPAHelper.getLTPAToken(request), userId)); //$NON-NLS-1$
				}
			} else {
				uman.loginUser(HttpHelper.getUserId(), null);
			}
		}
		if (!UserManager.isAuthenticated() && tomcat && request.getRemoteUser() != null) {
			if (debug) log.debug("Log in to MashupHub as the container's user"); //$NON-NLS-1$
			uman.loginUser(request.getRemoteUser(), null);
		}
		if (!UserManager.isAuthenticated()) {
			HttpHelper.removeCredentials();
			return false;
		}
		return true;
	}

	/**
	 * Logs a user in to the hub with a user id and password, for the session bound to the request
	 * thread: on Tomcat the container checks the password, elsewhere the user registry does.
	 * 
	 * @return true when the user is logged in
	 */
	public static boolean login(HttpServletRequest request, String appServer, String userId, String password) {
		UserManager uman = UserManager.getInstance();
		return HubConstants.APP_SERVER_TYPE_TOMCAT.equals(appServer)
				? containerLogin(request, userId, password) && uman.loginUser(userId, null)
				: uman.loginUser(userId, password);
	}

	/**
	 * Has the container check a user id and password: true when it has logged in that user
	 * already, or logs the user in now.
	 */
	private static boolean containerLogin(HttpServletRequest request, String userId, String password) {
		if (request.getRemoteUser() != null) {
			return request.getRemoteUser().equals(userId);
		}
		try {
			request.login(userId, password);
			return true;
		} catch (ServletException ex) {
			if (debug) log.debug("The container refused the login of " + userId, ex); //$NON-NLS-1$
			return false;
		}
	}
}
