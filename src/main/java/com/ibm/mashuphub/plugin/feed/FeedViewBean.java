/*
 * Holds the feed editor's form state as mutable bean properties, each with a starting value so the
 * page can render before any setter runs. The starting values are the suffix "feed", empty strings
 * for the URL, login and logout URLs, form data and credentials, "Basic" as the login method, and
 * the helper's default names for a login form's user and password fields. The constructor points
 * the inherited message lookup at the helper's resource file, and getJSPPath names the page that
 * shows these fields.
 */
package com.ibm.mashuphub.plugin.feed;

import com.ibm.mashuphub.helper.AuthHelper;
import com.ibm.mashuphub.ui.AuthenticationFormViewBean;

/**
 * The fields of the feed editor: the feed's URL and, for a feed behind a login, the login method,
 * the user's name and password and the fields of a login form.
 */
public class FeedViewBean extends AuthenticationFormViewBean {

	private String suffix = "feed"; //$NON-NLS-1$
	private String url = ""; //$NON-NLS-1$
	/**
	 * Starts false, so a new feed is treated as needing no login until the form sets it.
	 */
	private boolean authFeed;
	private String authMethod = "Basic"; //$NON-NLS-1$
	/**
	 * Starts with the helper's default name of the login form's user field, so the field is filled
	 * even when the user never edits it.
	 */
	private String userIdAttrName = AuthHelper.DEFAULT_FORM_USERID_ATTR_NAME;
	private String pwdAttrName = AuthHelper.DEFAULT_FORM_PWD_ATTR_NAME;
	private String loginUrl = ""; //$NON-NLS-1$
	private String logoutUrl = ""; //$NON-NLS-1$
	private String formData = ""; //$NON-NLS-1$
	private String username = ""; //$NON-NLS-1$
	private String password = ""; //$NON-NLS-1$

	public FeedViewBean() {
		// Messages for this bean are looked up in the authentication resource file named by
		// AuthHelper, not in a feed-specific bundle.
		setI18NProperties(AuthHelper.AUTH_RESFILE);
	}

	/**
	 * A fixed path inside the feed plug-in's folder; moving the page means changing this string.
	 */
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.feed/feed.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAuthFeed() {
		return authFeed;
	}

	public void setAuthFeed(boolean authFeed) {
		this.authFeed = authFeed;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getUserIdAttrName() {
		return userIdAttrName;
	}

	public void setUserIdAttrName(String userIdAttrName) {
		this.userIdAttrName = userIdAttrName;
	}

	public String getPwdAttrName() {
		return pwdAttrName;
	}

	public void setPwdAttrName(String pwdAttrName) {
		this.pwdAttrName = pwdAttrName;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getFormData() {
		return formData;
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
