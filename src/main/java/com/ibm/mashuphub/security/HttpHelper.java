package com.ibm.mashuphub.security;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.SessionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Inbound HTTP authentication helpers: the Basic challenge for realm MashupHub, the user
 * credentials a request carries, the login and logout URLs and the session cookies.
 * <p>
 * The user id read from a request stays in the session (attribute <code>_usr_</code>), so later
 * requests of the session know it; the password is kept for the current request thread only.
 */
public class HttpHelper {

	private static final String USR = "_usr_"; //$NON-NLS-1$
	private static final String AUTHORIZATION = "Authorization"; //$NON-NLS-1$
	private static final String BASIC_PREFIX = HubConstants.BASIC_AUTH_METHOD + " "; //$NON-NLS-1$
	/** Cookies that hold a login session: the container's session and the LTPA tokens. */
	private static final String[] SESSION_COOKIES = { "JSESSIONID", "LtpaToken", "LtpaToken2" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final ThreadLocal<String> password = new ThreadLocal<String>();

	/**
	 * Answers 401 with a Basic challenge for realm MashupHub, so the browser asks for a login.
	 */
	public static void forceRequestAuthentication(HttpServletResponse response) throws IOException {
		response.setHeader("WWW-Authenticate", BASIC_PREFIX + "realm=\"" + HubConstants.REALM + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * @return true when the request carries an Authorization header of the Basic scheme
	 */
	public static boolean hasAuthorizationHeader(HttpServletRequest request) {
		String header = request.getHeader(AUTHORIZATION);
		return header != null && header.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length());
	}

	/**
	 * Reads the user id and password from the request's Basic Authorization header.
	 * 
	 * @return true when the header held a user id and password
	 */
	public static boolean getUserCredentialsFromBasic(HttpServletRequest request) {
		password.remove();
		if (!hasAuthorizationHeader(request)) {
			return false;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(
					request.getHeader(AUTHORIZATION).substring(BASIC_PREFIX.length()).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return false; // not Base64
		}
		int colon = decoded.indexOf(':');
		if (colon < 1) {
			return false;
		}
		request.getSession().setAttribute(USR, decoded.substring(0, colon));
		password.set(decoded.substring(colon + 1));
		return true;
	}

	/**
	 * Reads the credentials of the request: those of its Basic header, else the user id an
	 * earlier request of the session gave.
	 * 
	 * @return true when a user id is known
	 */
	public static boolean getUserCredentials(HttpServletRequest request) {
		if (getUserCredentialsFromBasic(request)) {
			return true;
		}
		HttpSession session = request.getSession(false);
		return session != null && getAttribute(session) != null;
	}

	/**
	 * @return the user id of the current session's credentials, or null
	 */
	public static String getUserId() {
		return getAttribute(SessionManager.getSession());
	}

	/**
	 * @return the password read from the current request's Basic header, or null
	 */
	public static String getUserPassword() {
		return password.get();
	}

	/**
	 * Forgets the credentials of the current session and request.
	 */
	public static void removeCredentials() {
		password.remove();
		HttpSession session = SessionManager.getSession();
		if (session != null) {
			try {
				session.removeAttribute(USR);
			} catch (IllegalStateException ex) {
				// the session is already invalidated
			}
		}
	}

	/**
	 * Expires the session and LTPA cookies the request carries.
	 */
	public static void invalidateSessionCookies(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return;
		}
		String path = request.getContextPath().length() > 0 ? request.getContextPath() : "/"; //$NON-NLS-1$
		for (Cookie cookie : cookies) {
			for (String name : SESSION_COOKIES) {
				if (name.equals(cookie.getName())) {
					Cookie expired = new Cookie(name, ""); //$NON-NLS-1$
					expired.setPath(path);
					expired.setMaxAge(0);
					response.addCookie(expired);
				}
			}
		}
	}

	/**
	 * @return the URL of the login, the secured entry of the application
	 */
	public static String getLoginURL(HttpServletRequest request) {
		return request.getContextPath() + "/secured/"; //$NON-NLS-1$
	}

	/**
	 * @return the URL that logs the user out
	 */
	public static String getLogoutURL(HttpServletRequest request) {
		return request.getContextPath() + "/secured/logout"; //$NON-NLS-1$
	}

	private static String getAttribute(HttpSession session) {
		if (session == null) {
			return null;
		}
		try {
			return (String) session.getAttribute(USR);
		} catch (IllegalStateException ex) {
			return null; // the session is already invalidated
		}
	}
}
