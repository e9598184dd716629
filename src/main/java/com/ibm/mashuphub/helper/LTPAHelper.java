package com.ibm.mashuphub.helper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The LTPA single sign-on token of a request, as its cookie carries it.
 */
public class LTPAHelper {

	private static final String LTPA2_COOKIE = "LtpaToken2"; //$NON-NLS-1$

	/**
	 * @return the value of the request's LtpaToken2 cookie, or null
	 */
	public static String getLTPAToken(HttpServletRequest request) {
		return getLTPAToken(request, LTPA2_COOKIE);
	}

	/**
	 * @return the value of the request's cookie of that name (LtpaToken or LtpaToken2), or null
	 */
	public static String getLTPAToken(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookieName.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * @return the LtpaToken of the caller's security subject: only WebSphere keeps one with the
	 *         thread, so on the hub's server (Tomcat) there is none (null); requests carry theirs
	 *         as cookies
	 */
	public static String getLTPAToken() {
		return null;
	}

	/**
	 * @return the LtpaToken2 of the caller's security subject, null as for {@link #getLTPAToken()}
	 */
	public static String getLTPA2Token() {
		return getLTPAToken();
	}
}
