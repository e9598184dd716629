package com.ibm.mashuphub.security;

/**
 * A single sign-on token of a request: the cookie that carries it (for example LtpaToken2), its
 * value and the user it belongs to. Outbound connections replay it as a cookie.
 */
public class SSOToken {

	private final String name;
	private final String value;
	private final String user;

	public SSOToken(String name, String value, String user) {
		this.name = name;
		this.value = value;
		this.user = user;
	}

	/**
	 * @return the login of the user the token was issued to, or null when the container named none
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the token as the value of a Cookie request header, <code>name=value</code>
	 */
	public String getCookieString() {
		return name + "=" + value; //$NON-NLS-1$
	}
}
