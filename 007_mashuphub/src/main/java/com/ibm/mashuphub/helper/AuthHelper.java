/*
 * Carries one feed's authentication settings between three places: the editor request, the stored
 * entry attributes and the credential vault. A helper is built by createFromRequest, which reads
 * request parameters, or by restoreFromEntry, which reads entry attributes and the user name
 * stored in the vault. Both default the method to Basic and the slot id to one derived from the
 * entry. The filled-in fields then feed getViewBean for the settings page, saveParameters and
 * saveCredential for persistence, or connect for fetching a URL. connect must run before logoff on
 * the same helper, since only connect's form-based path sets the credential that logoff uses to
 * log out.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.runtime.ILog;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IUserPasswordCredential;
import com.ibm.mashuphub.core.ui.BasicEditorViewBean;
import com.ibm.mashuphub.core.ui.ViewBean;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared functionality for authentication (HTTP basic and FORM-based) and Creds
 * vault
 */
public class AuthHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.\n\n";
	}

	// Resource file for i18n properties
	public static final String AUTH_RESFILE = "com.ibm.mashuphub.helper.nls.auth";

	// default values for Formbased auth
	public static final String DEFAULT_FORM_USERID_ATTR_NAME = "j_username";
	public static final String DEFAULT_FORM_PWD_ATTR_NAME = "j_password";

	/**
	 * JSP that the BasicEditorViewBean built in getViewBean renders as the settings form.
	 */
	private static final String JSPPATH = "/server/ui/plugin/viewbeans/auth.jsp";
	/**
	 * Compared with the request's base URL in extractFromEntry; only a base URL starting with it
	 * lets the stored password into this helper.
	 */
	private static final String HTTPS_PREFIX = "https:";

	// Prefix of the credential slot id (see getConnectId)
	private static final String CREDENTIAL_PREFIX = "auth";

	/**
	 * Set only by the form-based branch of connect and read by logoff, so the same helper instance
	 * must serve both calls for a logout to happen.
	 */
	private IHttpFormBasedAuthCredential formAuthCred = null; 			// Saves the authentication contexts for formbased auth

	/**
	 * Used when neither the request nor the entry names a method; extractFromEntry also compares
	 * against it to pick which vault credential type to look up.
	 */
	private String defaultAuthMethod;

	// Originally passed in
	private String slotName;
	// Auth required parms
	private boolean isAuthFeed;
	/**
	 * Fields start as empty strings so getters return "" for settings never read, but
	 * extractReqParameters may overwrite them with null when a parameter is absent.
	 */
	private String authMethod = "";
	private String authName = "";
	private String authPwd = "";
	// BELOW PROPERTIES ARE USED IN FORM-BASED AUTH
	private String userIdAttrName = "";
	private String pwdAttrName = "";
	private String loginUrl = "";
	private String logoutUrl = "";
	private String formData = "";

	// utility method to construct helper from the http request parms
	public static AuthHelper createFromRequest(IExecutionContext context,
			String defaultMethod, String slotName) {
		// A null or empty default falls back to Basic, and a null or empty slot falls back to
		// getConnectId, e.g. "auth:myPlugin:42" for plugin myPlugin and object 42.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if (defaultMethod == null || "".equals(defaultMethod)) {
			defaultMethod = AuthConstants.AUTH_METHOD_BASIC;
		}
		if (slotName == null || "".equals(slotName)) {
			slotName = AuthHelper.getConnectId(context.currentEntry());
		}
		// The constructor only stores the two defaults; the fields mean something only after the
		// extract call below.
		AuthHelper helper = new AuthHelper(defaultMethod, slotName);
		helper.extractReqParameters(context);
		return helper;
	}

	// utility method to construct helper from the entry
	public static AuthHelper restoreFromEntry(IExecutionContext context,
			String defaultMethod, String slotName) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		// Same defaulting as createFromRequest, so a helper restored here and one built from the
		// request for the same entry address the same vault slot.
		if (defaultMethod == null || "".equals(defaultMethod)) {
			defaultMethod = AuthConstants.AUTH_METHOD_BASIC;
		}
		if (slotName == null || "".equals(slotName)) {
			slotName = AuthHelper.getConnectId(context.currentEntry());
		}
		AuthHelper helper = new AuthHelper(defaultMethod, slotName);
		helper.extractFromEntry(context);
		return helper;
	}

	private AuthHelper(String defaultMethod, String slotName) {
		defaultAuthMethod = defaultMethod;
		this.slotName = slotName;
	}

	public boolean isAuthenticationRequired() {
		return isAuthFeed;
	}

	public void setAuthenticationRequired(boolean bAuthRequired) {
		this.isAuthFeed = bAuthRequired;
	}

	public String getAuthMethod() {
		return this.authMethod;
	}

	public void setAuthMethod(String method) {
		this.authMethod = method;
	}

	public String getUsername() {
		return this.authName;
	}

	public void setUsername(String username) {
		// Null is ignored so the field keeps its last value, which for a fresh helper is the empty
		// string; the other name setters do the same.
		if (username != null) {
			this.authName = username;
		}
	}

	public String getPassword() {
		return this.authPwd;
	}

	public void setPassword(String password) {
		if (password != null) {
			this.authPwd = password;
		}
	}

	public String getFormUseridParmName() {
		return this.userIdAttrName;
	}

	public void setFormUseridParmName(String userIdAttrName) {
		if (userIdAttrName != null) {
			this.userIdAttrName = userIdAttrName;
		}
	}

	public String getFormPasswordParmName() {
		return this.pwdAttrName;
	}

	public void setFormPasswordParmName(String pwdAttrName) {
		if (pwdAttrName != null) {
			this.pwdAttrName = pwdAttrName;
		}
	}

	public String getFormLoginUrl() {
		return this.loginUrl;
	}

	public void setFormLoginUrl(String loginUrl) {
		// Unlike the name setters, the URL and form-data setters accept null.
		this.loginUrl = loginUrl;
	}

	public String getFormLogoutUrl() {
		return this.logoutUrl;
	}

	public void setFormLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getFormData() {
		return this.formData;
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	/**
	 * Extract parms needed in configuring authentication from the request
	 * context
	 */
	public void extractReqParameters(IExecutionContext context) {
		IEntry entry = context.currentEntry();

		final ILog log = context.getLog();
		final IRequestContext request = context.getRequestContext();

		final String pluginId = entry.getPluginId();

		// Every field below keeps its value unless the authfeed parameter is "on" in any case,
		// e.g. "ON" enables authentication while "yes" does not.
		this.isAuthFeed = isAuthenticatedFeed(request);
		if (isAuthFeed) {
			this.authMethod = request
					.getParameter(AuthConstants.ATTR_AUTH_METHOD);
			// A missing or empty authmethod parameter falls back to the default method given to
			// the factory.
			if (authMethod == null || authMethod.equals("")) {
				authMethod = this.defaultAuthMethod;
			}
			log.log(pluginId, "AuthHelper", 1,
					"Authenticated feed: authMethod=" + authMethod, null);

			this.authName = request.getParameter(AuthConstants.ATTR_USERNAME);
			if (this.authName != null) {
				// User name and password lose surrounding whitespace, so a password with leading
				// or trailing spaces is changed; a missing parameter leaves null.
				this.authName = this.authName.trim();
			}

			this.authPwd = request.getParameter(AuthConstants.ATTR_PASSWORD);
			if (this.authPwd != null) {
				this.authPwd = this.authPwd.trim();
			}

			// Form settings are read only for the Form method, compared ignoring case; for any
			// other method the form fields keep their earlier values.
			if (AuthConstants.AUTH_METHOD_FORM.equalsIgnoreCase(this.authMethod)) {
				this.userIdAttrName = request
						.getParameter(AuthConstants.ATTR_AUTH_USERID_NAME);
				this.pwdAttrName = request
						.getParameter(AuthConstants.ATTR_AUTH_PWD_NAME);
				this.loginUrl = request
						.getParameter(AuthConstants.ATTR_AUTH_LOGINURL);
				this.logoutUrl = request
						.getParameter(AuthConstants.ATTR_AUTH_LOGOUTURL);
				this.formData = request
						.getParameter(AuthConstants.ATTR_AUTH_FORM_DATA);
			}
		}
	}

	/**
	 * Extract parms needed in configuring authentication
	 */
	public void extractFromEntry(IExecutionContext context) {
		IRequestContext request = context.getRequestContext();
		IEntry entry = context.currentEntry();

		final ILog log = context.getLog();

		// Reset first so an entry without authfeed yields a non-authenticated helper; here the
		// stored value must be exactly "on", unlike the case-insensitive request check.
		setAuthenticationRequired(false);
		String authFeed = entry.getAttribute(AuthConstants.ATTR_AUTH_FEED);
		boolean bAuthFeed = (authFeed != null && authFeed
				.equals(AuthConstants.AUTH_ON));
		setAuthenticationRequired(bAuthFeed);
		if (bAuthFeed) {
			String authMethod = entry
					.getAttribute(AuthConstants.ATTR_AUTH_METHOD);
			// Only null falls back to the default here; an empty stored method is kept as it is.
			if (authMethod == null) {
				authMethod = this.defaultAuthMethod;
			}
			setAuthMethod(authMethod);

			if (authMethod.equalsIgnoreCase(AuthConstants.AUTH_METHOD_FORM)) {
				String userIdAttrName = entry
						.getAttribute(AuthConstants.ATTR_AUTH_USERID_NAME);
				// Each form setting is copied only when the entry holds it, so a missing attribute
				// leaves the initial empty string.
				if (userIdAttrName != null)
					setFormUseridParmName(userIdAttrName);
				String pwdAttrName = entry
						.getAttribute(AuthConstants.ATTR_AUTH_PWD_NAME);
				if (pwdAttrName != null)
					setFormPasswordParmName(pwdAttrName);
				String loginUrl = entry
						.getAttribute(AuthConstants.ATTR_AUTH_LOGINURL);
				if (loginUrl != null)
					setFormLoginUrl(loginUrl);
				String logoutUrl = entry
						.getAttribute(AuthConstants.ATTR_AUTH_LOGOUTURL);
				if (logoutUrl != null)
					setFormLogoutUrl(logoutUrl);
				String formData = entry
						.getAttribute(AuthConstants.ATTR_AUTH_FORM_DATA);
				if (formData != null)
					setFormData(formData);
			}

			try {
				// Look up the stored user/pw in the Creds vault by slot name;
				// this is done for FormBased auth as well
				ICredentialService credVault = (ICredentialService) context
						.getService(ICredentialService.class);
				// The credential type is chosen by exact comparison with the default method, not
				// by the method name: with default Basic, a stored Basic asks for HttpBasicAuth
				// and a stored Form for HttpFormBasedAuth.
				IUserPasswordCredential credential = (IUserPasswordCredential) credVault
						.getCredential(slotName,
								(authMethod.equals(defaultAuthMethod)) ? "HttpBasicAuth"
										: "HttpFormBasedAuth", null, request);

				if (credential != null) {
					setUsername(credential.getUsername());

					// only get the password in https
					String baseUrl = request.getBaseUrl();
					if (baseUrl != null && baseUrl.startsWith(HTTPS_PREFIX)) {
						setPassword(credential.getPassword());
					}
				} else {
					// No vault entry for the slot is logged and leaves user name and password
					// empty.
					log.log(entry.getPluginId(), "AuthHelper", 2,
							"Connection info was null", null);
				}
			} catch (Exception e) {
				// Any failure in the lookup, including a failed cast, is logged rather than
				// thrown, so the helper still holds the settings read from the entry.
				log.log(entry.getPluginId(), "AuthHelper", 4,
						"An error occured retrieving credentials", e);
			}
		}
	}

	/**
	 * Return ViewBean for feed's settings urls
	 */
	public ViewBean getViewBean(IEditorContext context) {
		IEntry entry = context.currentEntry();
		BasicEditorViewBean vBean = new BasicEditorViewBean(JSPPATH);
		vBean.setEntry(entry);
		vBean.setI18NProperties(AUTH_RESFILE);
		// Only authfeed is always added; method, user and password appear just for an
		// authenticated feed, and the form settings just for Form.
		vBean.addAttribute(AuthConstants.ATTR_AUTH_FEED, isAuthFeed);
		if (isAuthFeed) {
			vBean.addAttribute(AuthConstants.ATTR_AUTH_METHOD, this.authMethod);
			vBean.addAttribute(AuthConstants.ATTR_USERNAME, this.authName);
			vBean.addAttribute(AuthConstants.ATTR_PASSWORD, this.authPwd);
			if (AuthConstants.AUTH_METHOD_FORM
					.equalsIgnoreCase(this.authMethod)) {
				vBean.addAttribute(AuthConstants.ATTR_AUTH_USERID_NAME,
						this.userIdAttrName);
				vBean
						.addAttribute(AuthConstants.ATTR_AUTH_PWD_NAME,
								this.pwdAttrName);
				vBean.addAttribute(AuthConstants.ATTR_AUTH_LOGINURL,
						this.loginUrl);
				vBean.addAttribute(AuthConstants.ATTR_AUTH_LOGOUTURL,
						this.logoutUrl);
				vBean.addAttribute(AuthConstants.ATTR_AUTH_FORM_DATA,
						this.formData);
			}
		}
		// Fall back to the default form user/pw attr names when none are set
		if (vBean.getAttribute(AuthConstants.ATTR_AUTH_USERID_NAME) == null) {
			vBean.addAttribute(AuthConstants.ATTR_AUTH_USERID_NAME,
					DEFAULT_FORM_USERID_ATTR_NAME);
		}
		if (vBean.getAttribute(AuthConstants.ATTR_AUTH_PWD_NAME) == null) {
			vBean.addAttribute(AuthConstants.ATTR_AUTH_PWD_NAME,
					DEFAULT_FORM_PWD_ATTR_NAME);
		}
		return vBean;
	}

	/**
	 * Save feed's authentication parameters to the entry
	 */
	public void saveParameters(IExecutionContext context) throws CoreException {
		// Save the parameters
		IEntry entry = context.currentEntry();
		// The method is written even for a non-authenticated feed; the flag is written as
		// lowercase "on"/"off", the exact form extractFromEntry checks for.
		entry.addAttribute(AuthConstants.ATTR_AUTH_FEED,
				this.isAuthFeed ? AuthConstants.AUTH_ON : AuthConstants.AUTH_OFF);
		entry.addAttribute(AuthConstants.ATTR_AUTH_METHOD, this.authMethod);
		// Form attributes are written only for an authenticated Form feed; this method removes
		// none already on the entry.
		if (isAuthFeed
				&& AuthConstants.AUTH_METHOD_FORM
						.equalsIgnoreCase(this.authMethod)) {
			entry.addAttribute(AuthConstants.ATTR_AUTH_USERID_NAME,
					this.userIdAttrName);
			entry.addAttribute(AuthConstants.ATTR_AUTH_PWD_NAME,
					this.pwdAttrName);
			entry.addAttribute(AuthConstants.ATTR_AUTH_LOGINURL,
					this.loginUrl);
			entry.addAttribute(AuthConstants.ATTR_AUTH_LOGOUTURL,
					this.logoutUrl);
			entry.addAttribute(AuthConstants.ATTR_AUTH_FORM_DATA,
					this.formData);
		}
	}

	/**
	 * Save the Credential to Creds vault
	 */
	public void saveCredential(IExecutionContext context) throws CoreException,
			CredentialServiceException {
		IRequestContext request = context.getRequestContext();
		ICredentialService provider = (ICredentialService) context
				.getService(ICredentialService.class);
		// A missing password is stored as empty. Nothing is written when the feed is not authenticated.
		if (isAuthFeed) {
			// A slot is created only when the vault reports no configuration for it, so repeated
			// saves reuse one slot and just overwrite user and password.
			if (provider.getCredentialSlotConfig(slotName, request) == null) { // create new slot
				provider.createCredentialSlot(slotName, "", true, request);
			} // else slot already exists

			provider.setCredentialSecretUserPassword(slotName, authName,
					(authPwd != null ? authPwd : "").toCharArray(), request);
		}
	}

	/**
	 * If the feed is an authenticated feed then returns an authenticated
	 * URLConnection object. Otherwise returns a connection obtained through the
	 * no-auth credential. Returns null if the server answers 401 or 407.
	 */
	public URLConnection connect(IExecutionContext context, String url)
			throws IOException, CredentialServiceException, CoreException {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if (url == null || "".equals(url)) {
			throw new IllegalArgumentException(
					"url cannot be null or empty string");
		}

		IEntry entry = context.currentEntry();
		ILog log = context.getLog();
		IRequestContext request = context.getRequestContext();

		String pluginId = entry.getPluginId();

		// Stays empty for Basic and no-auth lookups; the Form branch fills it with the form
		// settings under the keys the form credential reads.
		Map<String, Object> config = new HashMap<String, Object>();
		ICredentialService provider = (ICredentialService) context
				.getService(ICredentialService.class);

		URLConnection connection = null;
		// An authenticated feed whose method is neither Basic nor Form, such as Digest, matches no
		// branch and leaves connection null, which is returned as is.
		if (isAuthFeed) {
			if (AuthConstants.AUTH_METHOD_BASIC.equalsIgnoreCase(authMethod)) { // HTTP

				IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential) provider
						.getCredential(slotName, "HttpBasicAuth", config,
								request);
				connection = cred.getAuthenticatedConnection(url);
			} else if (AuthConstants.AUTH_METHOD_FORM
					.equalsIgnoreCase(authMethod)) { // FORM-BASED
				config.put("USER_ID_ATTRIBUTE_KEY", userIdAttrName);
				config.put("PASSWORD_ATTRIBUTE_KEY", pwdAttrName);
				config.put("LOGIN_URL_KEY", loginUrl);
				config.put("LOGOUT_URL_KEY", logoutUrl);
				config.put("FORM_DATA_KEY", formData);

				// Kept in the field rather than a local so logoff can later end this form-based
				// session.
				formAuthCred = (IHttpFormBasedAuthCredential) provider
						.getCredential(slotName, "HttpFormBasedAuth", config,
								request);
				connection = formAuthCred.getAuthenticatedConnection(url);
			}
		} else { // NO AUTH
			// Every non-authenticated feed uses the fixed NO_AUTH_SUBJECT_SLOT slot rather than
			// the helper's own slot.
			IHttpNoAuthCredential cred = (IHttpNoAuthCredential) provider
					.getCredential("NO_AUTH_SUBJECT_SLOT", "HttpNoAuth",
							config, request);
			connection = cred.getHttpURLConnection(url);
		}

		if (connection != null && connection instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			// For HTTP connections getResponseCode sends the request if it has not gone out yet,
			// so a connection returned from here has already contacted the server.
			int respCode = httpConn.getResponseCode();
			// A 401 or 407 is logged, the connection closed and null returned, so callers must
			// treat null as a refused authorization.
			if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED
					|| respCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				log.log(pluginId, "connect", 4,
						"Not authorized to access the url " + url, null);
				httpConn.disconnect();
				return null;
			}
		}

		return connection;
	}

	/**
	 * Logs out of the form-based session if one was opened; failures are
	 * logged.
	 */
	public void logoff(IExecutionContext context) {
		// A null context throws even when there is nothing to log out of.
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}

		ILog log = context.getLog();

		try {
			// Logout happens only for an authenticated Form feed with a non-empty logout URL whose
			// earlier connect call set formAuthCred; otherwise the call does nothing.
			if (isAuthFeed
					&& AuthConstants.AUTH_METHOD_FORM
							.equalsIgnoreCase(authMethod)
					&& formAuthCred != null && logoutUrl != null
					&& !"".equals(logoutUrl)) {
				formAuthCred.logout();
			}
		} catch (Exception ex) {
			// Any logout failure is logged and swallowed, so logoff never throws once the context
			// check passes.
			log.log(context.currentEntry().getPluginId(), "connect",
					4, "Failed to close FormBased connection",
					ex);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////////////////////
	private static boolean isAuthenticatedFeed(IRequestContext req) {
		// Returns true only for the parameter value "on" in any case; null or any other value
		// gives false, and a null request throws.
		boolean bAuthFeed = true;

		if (req == null) {
			throw new IllegalArgumentException("req cannot be null");
		}

		String authFeed = req.getParameter(AuthConstants.ATTR_AUTH_FEED);
		if (authFeed == null) {
			return false;
		} else {
			authFeed = authFeed.toLowerCase();
			if (!AuthConstants.AUTH_ON.equals(authFeed)) {
				bAuthFeed = false;
			}
		}
		return bAuthFeed;
	}

	// Builds the credential slot id from the entry's plugin and object ids
	private static String getConnectId(IEntry entry) {
		// E.g. plugin id "rss" and object id "7" give "auth:rss:7"; this id names the vault slot
		// shared by saveCredential, extractFromEntry and connect.
		return CREDENTIAL_PREFIX + ":" + entry.getPluginId() + ":" + entry.getObjectId();
	}

}
