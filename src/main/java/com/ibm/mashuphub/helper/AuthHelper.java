/*
 * Reads, stores and applies one entry's HTTP authentication settings (Basic, Form, NTLM, token
 * passthrough, or none) and opens URL connections with them. The static factories build an
 * instance either from the editor's request parameters (createFromRequest, then
 * extractReqParameters) or from attributes already saved on the entry plus the user name and
 * password held in the credential service (restoreFromEntry, then extractFromEntry). On the editor
 * side, getViewBean renders the form, and saveParameters and saveCredential persist it back to the
 * entry and the credential slot. At run time, connect opens the authenticated connection and
 * logoff cleans up. The form credential that connect keeps in a field is what logoff later logs
 * out, so logoff only has an effect after a Form connect.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.runtime.ILog;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceCodes;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IJaasSubjectCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.INtlmAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IUserPasswordCredential;
import com.ibm.mashuphub.core.ui.BasicEditorViewBean;
import com.ibm.mashuphub.core.ui.ViewBean;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.ui.AuthenticationFormViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor is private, so instances come only from the factories; each instance holds the
 * settings of a single credential slot between calls.
 */
public class AuthHelper {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
    /**
     * The resource file to use with getViewBean
     */
    public static final String AUTH_RESFILE = "com.ibm.mashuphub.helper.nls.auth";

    /**
     * Fallback form field names that getViewBean puts in the view bean when no user id or password
     * field name was added, for example whenever the method is not Form.
     */
    public static final String DEFAULT_FORM_USERID_ATTR_NAME = "j_username";
    public static final String DEFAULT_FORM_PWD_ATTR_NAME    = "j_password";
    
	/**
	 * JSP page that the view bean built in getViewBean renders.
	 */
	private static final String JSPPATH = "/server/ui/plugin/viewbeans/auth.jsp";
	private static final String HTTPS_PREFIX = "https:";
	/**
	 * First part of the default slot name built by getConnectId, giving
	 * "auth:<pluginId>:<objectId>".
	 */
	private static final String CREDENTIAL_PREFIX = "auth";
		
	// used exclusively for form-based authentication
	private IHttpFormBasedAuthCredential  formAuthCred = null;
	
	/**
	 * Method used when the request or entry names none; the factories replace a null or empty
	 * value with "Basic", so it is never empty.
	 */
	private String	defaultAuthMethod;	
	/**
	 * Key of the credential service slot that extractFromEntry, saveCredential and the Basic, Form
	 * and NTLM branches of connect read and write.
	 */
	private String 	slotName;
	
	private boolean	isAuthFeed;							
	/**
	 * These start as "" so getters return "" before any extraction, but extractReqParameters
	 * copies request parameters straight in and can leave them null.
	 */
	private String	authMethod = "";							
	private String  authName = "";
	private String  authPwd = "";
	private String  userIdAttrName = "";
	private String  pwdAttrName = "";
	private String  loginUrl = "";
	private String  logoutUrl = "";
	private String  formData = "";
	private String  ntlmDomain = "";
	
	/**
	 * Keys of the config maps accepted by the map-based factories and by getViewBean.
	 */
	public static final String REQUESTDATA    = "requestdata_object";
	public static final String IEXECUTIONCONTEXT = "i_execution_context_object"; // IExecutionContext
	public static final String DEFAULT_METHOD = "default_method";              // String
	public static final String CREDSTORE_SLOTNAME = "cred_store_slot_name";                      // String containing credstore slotname
	public static final String BASIC_FORM_AUTH = "basic_form_auth";
	public static final String CREDENTIAL_PASSTHROUGH = "cred_passthrough";
	/**
	 * Read only by getViewBean; any value other than the inline or popup constant is replaced by
	 * the inline one.
	 */
	public static final String VIEWBEAN_DISPLAY_TYPE = "auth_form_display_type";   // String containing auth_form_display_type_inline or auth_form_display_type_popup	
	
	/**
	 * Factory method to create a new AuthHelper object using values from the specified request parameters.
	 * 
	 * @param config A set of information necessary to perform authentication. Keys defined in this class
	 *               	- IEXECUTIONCONTEXT
	 * 					- DEFAULT_METHOD
	 * 					- CREDSTORE_SLOTNAME	
	 * @return AuthHelper
	 */
	public static AuthHelper createFromRequest(Map config) {			 
		// A missing context, or a value of another type, throws IllegalArgumentException; the
		// other two keys are optional.
		if (config.containsKey(IEXECUTIONCONTEXT) && (config.get(IEXECUTIONCONTEXT) instanceof IExecutionContext)) {
			IExecutionContext context = (IExecutionContext)config.get(IEXECUTIONCONTEXT);
			// Values are cast to String, so a non-String value under these keys throws
			// ClassCastException.
			String defaultMethod = config.containsKey(DEFAULT_METHOD) ? (String)config.get(DEFAULT_METHOD) : "";
			String slotName = config.containsKey(CREDSTORE_SLOTNAME)  ? (String)config.get(CREDSTORE_SLOTNAME)  : "";
			
			// A null or empty default method falls back to Basic, so extraction always has a
			// method to use when the request or entry gives none.
			if (defaultMethod == null || "".equals(defaultMethod))
				defaultMethod = "Basic";			

			// With no slot given, the slot is derived from the current entry so that each entry
			// stores its credential separately.
			if (slotName == null || "".equals(slotName))
				slotName = getConnectId(context.currentEntry());
				
			AuthHelper helper = new AuthHelper(defaultMethod, slotName);
			// Fills the fields from the request only after the constructor has set the default
			// method and slot, because extraction reads both.
			helper.extractReqParameters(context);			
			return helper;
		}
		else throw new IllegalArgumentException("context cannot be null and must be an instance of IExecutionContext");
	}
	
	/**
	 * Factory method to create a new AuthHelper object using values from the specified request parameters.
	 * @param context Current execution context
	 * @param defaultMethod  auth methods: Basic, Form, NTLM
	 * @param slotName used to load/save credentials.  Should be unique per entry.
	 * @return AuthHelper
	 */
	public static AuthHelper createFromRequest(IExecutionContext context, String defaultMethod, String slotName) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		
		// Wraps the arguments in a config map so both overloads share the same validation and
		// defaulting; null method or slot become the defaults there.
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(IEXECUTIONCONTEXT, context);
		config.put(DEFAULT_METHOD, defaultMethod);
		config.put(CREDSTORE_SLOTNAME, slotName);
		
		return createFromRequest(config);
	}
	
	/**
	 *  Factory method to create a new AuthHelper object using values from the specified entry.
	 * 
	 * @param config A set of information necessary to perform authentication. Keys defined in this class
	 *               	- IEXECUTIONCONTEXT
	 * 					- DEFAULT_METHOD
	 * 					- CREDSTORE_SLOTNAME	
	 * @return AuthHelper
	 */
	public static AuthHelper restoreFromEntry(Map config) {
		// Same validation and defaulting as createFromRequest; only the source of the settings
		// differs.
		if (config.containsKey(IEXECUTIONCONTEXT) && (config.get(IEXECUTIONCONTEXT) instanceof IExecutionContext)) {			
			IExecutionContext context = (IExecutionContext)config.get(IEXECUTIONCONTEXT);
			String defaultMethod = config.containsKey(DEFAULT_METHOD) ? (String)config.get(DEFAULT_METHOD) : "";
			String slotName = config.containsKey(CREDSTORE_SLOTNAME)  ? (String)config.get(CREDSTORE_SLOTNAME)  : "";
						
			if (defaultMethod == null || "".equals(defaultMethod))
				defaultMethod = "Basic";			

			if (slotName == null || "".equals(slotName))
				slotName = getConnectId(context.currentEntry());
			
			AuthHelper helper = new AuthHelper(defaultMethod, slotName);
			// Besides reading entry attributes, this also looks up the stored user name and
			// password in the credential service.
			helper.extractFromEntry(context);			
			return helper;
		}
		else throw new IllegalArgumentException("context cannot be null and must be an instance of IExecutionContext");
	}
	
	/**
	 *  Factory method to create a new AuthHelper object using values from the specified entry.
	 * @param context Current execution context
	 * @param defaultMethod  auth methods: Basic, Form, NTLM
	 * @param slotName used to load/save credentials.  Should be unique per entry.
	 * @return AuthHelper
	 */
	public static AuthHelper restoreFromEntry(IExecutionContext context, String defaultMethod, String slotName) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(IEXECUTIONCONTEXT, context);
		config.put(DEFAULT_METHOD, defaultMethod);
		config.put(CREDSTORE_SLOTNAME, slotName);
		
		return restoreFromEntry(config);
	}
	
	/**
	 * Only the two fields given here are set; all other state comes from an extract method or the
	 * setters.
	 */
	private AuthHelper(String defaultMethod, String slotName) {
		this.defaultAuthMethod = defaultMethod;
		this.slotName = slotName;
	}
	
	/**
	 * @return boolean true if authentication is required
	 */
	public boolean isAuthenticationRequired() {
		// Reflects the last extraction or call to setAuthenticationRequired; false until one of
		// them runs.
		return isAuthFeed;
	}
	
	public void setAuthenticationRequired(boolean bAuthRequired) {
		isAuthFeed = bAuthRequired;
	}
	
	/**
	 * @return String auth method specified by user (Form, NTLM, SSO, etc). Returns Basic if not specified and
	 * authentication is required (if a default method wasn't specified)
	 */
	public String getAuthMethod() {
		return authMethod;
	}
	
	public void setAuthMethod(String method) {
		this.authMethod = method;
	}
	
	/**
	 * @return String username
	 */
	public String getUsername() {
		return authName;
	}
	
	/**
	 * A null argument is ignored and the previous value kept, unlike setAuthMethod and the form
	 * URL, form data and NTLM setters, which store null.
	 */
	public void setUsername(String username) {
		if (username != null)
			this.authName = username;		
	}
	
	/**
	 * @return String password
	 */
	public String getPassword() {
		return authPwd;
	}
	
	public void setPassword(String password) {
		if (password != null)
			this.authPwd = password;
	}
	
	/**
	 * @return String FORM auth name
	 */
	public String getFormUseridParmName() {
		return userIdAttrName;
	}
	
	public void setFormUseridParmName(String userIdAttrName) {
		if (userIdAttrName != null)
			this.userIdAttrName = userIdAttrName;
	}
	
	/**
	 * @return String FORM auth password name
	 */
	public String getFormPasswordParmName() {
		return pwdAttrName;
	}
	
	public void setFormPasswordParmName(String pwdAttrName) {
		if (pwdAttrName != null)
			this.pwdAttrName = pwdAttrName;
	}
	
	/**
	 * @return String FORM auth login url
	 */	
	public String getFormLoginUrl() {
		return loginUrl;
	}
	
	public void setFormLoginUrl(String loginUrl) {		
		this.loginUrl = loginUrl;
	}
	
	/**
	 * @return String FORM auth logout url
	 */	
	public String getFormLogoutUrl() {
		return logoutUrl;
	}
	
	public void setFormLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}
	
	/**
	 * @return String FORM auth additional form data string
	 */		
	public String getFormData() {
		return formData;
	}
	
	public void setFormData(String formData) {		
		this.formData = formData;
	}

	/**
	 * @return String NTLM auth domain
	 */
	public String getNtlmDomain() {
		return ntlmDomain;
	}
	
	public void setNtlmDomain(String ntlmDomain) {		
		this.ntlmDomain = ntlmDomain;
	}
	
	/**
	 *  Extracts state from the servlet request object
	 *  @param context execution context
	 */
	public void extractReqParameters(IExecutionContext context) {
		IEntry entry = context.currentEntry();
		ILog log = context.getLog();
		IRequestContext request = context.getRequestContext();
		String pluginId = entry.getPluginId();
		
		// When the authfeed parameter is not "on", nothing else is read and every other field
		// keeps its current value.
		isAuthFeed = isAuthenticatedFeed(request);
		if (isAuthFeed)
		{
			// A missing or empty authmethod parameter falls back to the default method, for
			// example "Basic" when the factory was given none.
			authMethod = request.getParameter("authmethod");
			if (authMethod == null || authMethod.equals(""))
				authMethod = defaultAuthMethod;
			
			log.log(pluginId, "AuthHelper", ILog.INFO, "Authenticated feed: authMethod=" + authMethod, null);
			
			authName = request.getParameter("authname");
			// Trimming means leading or trailing spaces typed in the name or password are dropped;
			// a missing parameter leaves the field null.
			if (authName != null) {
				authName = authName.trim();
			}
			
			authPwd = request.getParameter("authpwd");
			if (authPwd != null) {
				authPwd = authPwd.trim();
			}
			
			// Case-insensitive, so "form" or "FORM" also read the form fields; they are read only
			// for that method and left unchanged otherwise.
			if ("Form".equalsIgnoreCase(authMethod)) {
				userIdAttrName = request.getParameter("authuseridattrname");
				pwdAttrName = request.getParameter("authpwdattrname");
				loginUrl   = request.getParameter("authloginurl");
				logoutUrl   = request.getParameter("authlogouturl");
				formData    = request.getParameter("authformdata");								
			}
			
			// The domain is read only when the method is NTLM.
			if ("NTLM".equalsIgnoreCase(authMethod)) {
				ntlmDomain = request.getParameter("authntlmdomain");				
			}
		}	
	}
	
	/**
	 * Extract the parameter from the entry
	 * @param context execution context
	 */
	public void extractFromEntry(IExecutionContext context) {
		IRequestContext request = context.getRequestContext();
		IEntry entry = context.currentEntry();
		ILog log = context.getLog();
		
		// The flag is always recomputed from the entry, so a value set earlier on this instance
		// does not carry over.
		setAuthenticationRequired(false);        						
		String authFeed = entry.getAttribute("authfeed");
		// Only the exact lower-case "on" enables authentication here, while isAuthenticatedFeed
		// lowercases first; an entry holding "ON" is therefore treated as off.
		boolean bAuthFeed = (authFeed != null && authFeed.equals("on")) ? true : false;
		setAuthenticationRequired(bAuthFeed);
		
		if (bAuthFeed)
		{			
			String authMethod = entry.getAttribute("authmethod");
			// Only a null attribute falls back to the default; an empty string is kept, and
			// getCredentialType then maps it to HttpBasicAuth.
			if (authMethod == null)
				authMethod = defaultAuthMethod;
			setAuthMethod(authMethod);
			
			if (authMethod.equalsIgnoreCase("Form")) {
				
				// Null attributes are skipped, so each field keeps its earlier value, "" on a
				// fresh instance.
				String userIdAttrName = entry.getAttribute("authuseridattrname");
				if (userIdAttrName != null) {
					setFormUseridParmName(userIdAttrName);
				}					
				
				String pwdAttrName = entry.getAttribute("authpwdattrname");
				if (pwdAttrName != null) {
					setFormPasswordParmName(pwdAttrName);
				}
				
				String loginUrl = entry.getAttribute("authloginurl");
				if (loginUrl != null) {
					setFormLoginUrl(loginUrl);
				}
				
				String logoutUrl = entry.getAttribute("authlogouturl");
				if (logoutUrl != null) {
					setFormLogoutUrl(logoutUrl);
				}
				
				String formData = entry.getAttribute("authformdata");
				if (formData != null) {
					setFormData(formData);
				}					
			}						
			
			if (authMethod.equalsIgnoreCase("NTLM")) {				
				String ntlmDomain = entry.getAttribute("authntlmdomain");
				if (ntlmDomain != null) {
					setNtlmDomain(ntlmDomain);
				}
			}
						
			// Any failure while fetching the credential is logged, not thrown, so the helper stays
			// usable with whatever name and password it already had.
			try {				
				// The credential type comes from getCredentialType, for example "NTLM" gives
				// "NtlmAuth", and the lookup passes a null config.
				ICredentialService credVault = (ICredentialService)context.getService(ICredentialService.class);										
				IUserPasswordCredential credential = (IUserPasswordCredential)credVault.getCredential(slotName, 
																									  getCredentialType(authMethod), 
																									  null, 
																									  request);
				// With no stored credential the name and password keep their previous values and
				// only a warning is logged.
				if (credential != null) {					
					setUsername(credential.getUsername());						
					setPassword(credential.getPassword());
				} else {
					String msg = "Connection info was null";
					log.log(entry.getPluginId(), "AuthHelper", ILog.WARNING, msg, null);	
				}										
			} catch (Exception e) {								
				String msg = "An error occured retrieving credentials";
				log.log(entry.getPluginId(), "AuthHelper", ILog.ERROR, msg, e);
			}		
		}
	}		
		
    /**
     * @param context 
     * @return ViewBean   the view bean for the authentication form
     */
	public ViewBean getViewBean(IEditorContext context) {
		// The cast throws ClassCastException unless the editor context is also an execution
		// context.
		return getViewBean((IExecutionContext)context);
	}
	
	/**
	 * @param context 
     * @return ViewBean   the view bean for the authentication form
	 */
	public ViewBean getViewBean(IExecutionContext context) {
		// No display type is put in the map, so the form is shown inline.
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(IEXECUTIONCONTEXT, context);
		return getViewBean(config);
	}	
	
	/**
	  * @param config
     * @return ViewBean   the view bean for the authentication form
	 */	
	public ViewBean getViewBean(Map config) {		
		if (config.containsKey(IEXECUTIONCONTEXT) && (config.get(IEXECUTIONCONTEXT) instanceof IExecutionContext)) {			
			IExecutionContext context = (IExecutionContext)config.get(IEXECUTIONCONTEXT);
			IEntry entry = context.currentEntry();
					
			BasicEditorViewBean vBean = new BasicEditorViewBean(JSPPATH);
			vBean.setEntry(entry);
			vBean.setI18NProperties(AUTH_RESFILE);
			// The flag is always added, whether or not authentication is on.
			vBean.addAttribute("authfeed", isAuthFeed);
	
			if (isAuthFeed)
			{
				vBean.addAttribute("authmethod", authMethod);
				vBean.addAttribute("authname", authName);		
				vBean.addAttribute("authpwd", authPwd);		
					
				if ("Form".equalsIgnoreCase(authMethod)) {					
					vBean.addAttribute("authuseridattrname", userIdAttrName);
					vBean.addAttribute("authpwdattrname", pwdAttrName);
					vBean.addAttribute("authloginurl", loginUrl);				
					vBean.addAttribute("authlogouturl", logoutUrl);
					vBean.addAttribute("authformdata", formData);
				}
										
				if ("NTLM".equalsIgnoreCase(authMethod)) {
					vBean.addAttribute("authntlmdomain", ntlmDomain);										
				}												           				
			}
			
			// Fills defaults when the Form fields were not added, for example for a Basic feed,
			// where the view bean gets j_username and j_password.
			if (vBean.getAttribute("authuseridattrname") == null)
				vBean.addAttribute("authuseridattrname", DEFAULT_FORM_USERID_ATTR_NAME);
			
			if (vBean.getAttribute("authpwdattrname") == null)
				vBean.addAttribute("authpwdattrname", DEFAULT_FORM_PWD_ATTR_NAME);
			
			// A missing, empty or unknown display type becomes inline; for example "popup" alone
			// is not accepted and is replaced.
			String displayType = config.containsKey(VIEWBEAN_DISPLAY_TYPE) ? (String)config.get(VIEWBEAN_DISPLAY_TYPE) : "";
						
			if (displayType == null || "".equals(displayType) ||  
				!(displayType.equals("auth_form_display_type_inline") ||
				  displayType.equals("auth_form_display_type_popup")))
			{		
				displayType = "auth_form_display_type_inline";				
			}
				
			vBean.addAttribute("auth_form_display_type", displayType);						
			
			return vBean;
		}
		else throw new IllegalArgumentException("context cannot be null and must be an instance of IExecutionContext");
	}
	
	/**
	 * Saves the parameters that were read out of the request
	 * @throws CoreException
	 */
	public void saveParameters(IExecutionContext context) throws CoreException {
		IEntry entry = context.currentEntry();
		// Stored as "on" or "off"; extractFromEntry later treats only exactly "on" as enabled.
		entry.addAttribute("authfeed", isAuthFeed ? "on" : "off" );
		// The method is written even when authentication is off, so the last chosen method is kept
		// on the entry.
		entry.addAttribute("authmethod", authMethod);
				
		// Form and NTLM attributes are written only for their own method; attributes saved earlier
		// under another method are not removed here.
		if (isAuthFeed && "Form".equalsIgnoreCase(authMethod)) {
			entry.addAttribute("authuseridattrname", userIdAttrName);
			entry.addAttribute("authpwdattrname", pwdAttrName);
			entry.addAttribute("authloginurl", loginUrl);
			entry.addAttribute("authlogouturl", logoutUrl);
			entry.addAttribute("authformdata", formData);
		}
		
		if (isAuthFeed && "NTLM".equalsIgnoreCase(authMethod))
			entry.addAttribute("authntlmdomain", ntlmDomain);
	}
	
	/**
	 * Save the user credential to credential vault
	 * @param context
	 * @throws CoreException
	 */		
	public void saveCredential(IExecutionContext context) throws CoreException, CredentialServiceException    {
		IRequestContext request = context.getRequestContext();
		ICredentialService provider = (ICredentialService)context.getService(ICredentialService.class);
		// Nothing is stored in the credential service when authentication is off.
		if (isAuthFeed) {								
			// The slot is created on first save if the service has no configuration for it.
			if (provider.getCredentialSlotConfig(slotName, request) == null)
				provider.createCredentialSlot(slotName, "", true, request);				
			
			// only basic and form-based credentials are stored
			if (AuthenticationFormViewBean.isBasicOrFormAuth(authMethod))  
				provider.setCredentialSecretUserPassword(slotName, authName, (authPwd != null ? authPwd : "").toCharArray(), request);			
		}
	}	
		
	/**
	 * Creates a URLConnection object with the configured authentication scheme
	 * @param context Current execution context
	 * @param url the url to open
	 * @return URLConnection
	 * @throws IOException    
	 * @throws CoreException 
	 */
	public URLConnection connect(IExecutionContext context, String url) throws IOException, CredentialServiceException, CoreException {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		
		if (url == null || "".equals(url))
			throw new IllegalArgumentException("url cannot be null or empty string");
		
		IEntry entry = context.currentEntry();
		ILog log = context.getLog();
		IRequestContext request = context.getRequestContext();
		String pluginId = entry.getPluginId();
		// Settings map passed to the credential service; each branch below fills only the keys its
		// method needs.
		Map<String, Object> config = new HashMap<String, Object>(); 
		ICredentialService provider = (ICredentialService)context.getService(ICredentialService.class);
		URLConnection connection = null;
				
		// A method matching none of the branches leaves connection null, which the response check
		// below skips.
		if (isAuthFeed) {				
			if ("Basic".equalsIgnoreCase(authMethod)) {   				   				
				IHttpBasicAuthCredential cred = (IHttpBasicAuthCredential)provider.getCredential(slotName, 
																								 "HttpBasicAuth", 
																								 config, 
																								 request);
				connection = cred.getAuthenticatedConnection(url);					
			} else if ("Form".equalsIgnoreCase(authMethod)) {   

				// The form settings go to the credential service under these keys so it can log in
				// before returning a connection.
				config.put("USER_ID_ATTRIBUTE_KEY", userIdAttrName);
				config.put("PASSWORD_ATTRIBUTE_KEY", pwdAttrName);
				config.put("LOGIN_URL_KEY", loginUrl);
				config.put("LOGOUT_URL_KEY", logoutUrl);
				config.put("FORM_DATA_KEY", formData);
				
				// Kept in a field rather than a local so logoff can later log out of the same form
				// session.
				formAuthCred = (IHttpFormBasedAuthCredential)provider.getCredential(slotName, 
																					"HttpFormBasedAuth", 
																					config, 
																					request);
				connection = formAuthCred.getAuthenticatedConnection(url);				
			} else if ("NTLM".equalsIgnoreCase(authMethod)) {			
				config.put("NTLM_DOMAIN_KEY", ntlmDomain);
				INtlmAuthCredential cred = (INtlmAuthCredential)provider.getCredential(slotName, 
																					   "NtlmAuth", 
																					   config, 
																					   request);
				connection = cred.getAuthenticatedConnection(url);				
			} else if ("token_passthrough".equalsIgnoreCase(authMethod)) {
				// SSO				
				IJaasSubjectCredential cred = (IJaasSubjectCredential)provider.getSSOTokenCredential("USER_JAAS_SUBJECT_SLOT", 
																									 config, 
																									 request);
				
				connection = cred.getAuthenticatedConnection(url);
			}					
		} else {
			// Even unauthenticated access goes through the credential service, under a fixed slot
			// with the HttpNoAuth type.
			IHttpNoAuthCredential cred = (IHttpNoAuthCredential)provider.getCredential("NO_AUTH_SUBJECT_SLOT",
																					   "HttpNoAuth",
																					   config, 
																					   request);
				connection = cred.getHttpURLConnection(url);
		}
		
		// Generator contexts get the feed request chain sent as a header, joined with ";", and a
		// fatal-error check after connecting.
		boolean forFeedGeneration = (context instanceof IGeneratorContext);
		if( forFeedGeneration ){
			Util.setConnHeaderFromList(connection,
					"MHUB_FEED_REQUEST_CHAIN", 
					((IGeneratorContext)context).getFeedRequestChain(), 
					";");
		}
		
		if (connection != null && connection instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			// getResponseCode sends the request, so the returned connection is already connected
			// and callers cannot add request headers to it.
			int respCode = httpConn.getResponseCode();

			// Both 401 and 407 disconnect and raise credential service error 2021, with the URL
			// and status code in its message.
			if (respCode == 401 || respCode == 407) {
			    log.log(pluginId, "connect", ILog.ERROR, "Not authorized to access the url " + url, null);
			    httpConn.disconnect();
	            throw new CredentialServiceException(2021,
	            									 CredentialServiceCodes.getErrorMessage(2021, url, respCode));
			}
		}

		if( forFeedGeneration ){
			// Runs only after the 401 and 407 check, so it never sees a rejected connection.
			PluginController.getConnFatalErrorXML(connection, context);
		}
		
		return connection;		
	}
	
	/**
	 * Perform any required cleanup for the feeds.
	 * @param context Current execution context	 
	 */
	public void logoff(IExecutionContext context) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		
		ILog log = context.getLog();
		try {
			// only form-based logout is handled (and only if logouturl is specified)
			if (isAuthFeed && "Form".equalsIgnoreCase(authMethod) && formAuthCred != null && logoutUrl != null && !"".equals(logoutUrl)) {
				formAuthCred.logout();
			}	
		} catch (Exception ex) {
			String msg = "Failed to close FormBased connection";
			log.log(context.currentEntry().getPluginId(), "connect", ILog.ERROR, msg, ex);
		}										
	}
	
	/**
	 * Helper to determine if a request is asking for an authenticated feed or not
	 * @param req Request data
	 * @return boolean
	 */
	private static boolean isAuthenticatedFeed(IRequestContext req) {
		// Starts true and is cleared when the parameter is missing or not "on" ignoring case; for
		// example "ON" gives true and "yes" gives false.
		boolean bAuthFeed = true;

		if (req == null)
			throw new IllegalArgumentException("req cannot be null");

		String authFeed = req.getParameter("authfeed");
		if (authFeed == null) {
			bAuthFeed = false;
		}
		else {
			authFeed = authFeed.toLowerCase();
			if (!("on".equals(authFeed))) {			
				bAuthFeed = false;
			}
		}				
		return bAuthFeed;		 
	}
	
	/**
	 * Helper to determine a unique connection id based on the entry's attributes
	 * @param entry
	 * @return String
	 */
	private static String getConnectId(IEntry entry) {
		// For plugin id "p1" and object id "42" this gives "auth:p1:42".
		return CREDENTIAL_PREFIX+":"+entry.getPluginId()+":"+entry.getObjectId();		 		
	}		
	
	/**
	 * Static variant that writes raw request parameters to the entry under the given plugin id,
	 * without building an instance or using a default method.
	 */
	@Deprecated
	public static void saveAuthenticationFormData(RequestData rdata, Entry entry, String pluginId) throws HubException {
		IRequestContext context = new HubRequestContext(rdata, entry);
		boolean isAuthFeed = isAuthenticatedFeed(context);
		entry.addAttribute("authfeed", isAuthFeed ? "on" : "off", pluginId );
	
		if (isAuthFeed) {
			String authMethod = context.getParameter("authmethod");
			entry.addAttribute("authmethod", authMethod, pluginId);
			// The method parameter is used as sent, with no default applied.
			if (authMethod.equalsIgnoreCase("Form")) {
				String userIdAttrName = context.getParameter("authuseridattrname");
				String pwdAttrName = context.getParameter("authpwdattrname");
				String loginUrl   = context.getParameter("authloginurl");
				String logoutUrl   = context.getParameter("authlogouturl");
				String formData    = context.getParameter("authformdata");
			
				entry.addAttribute("authuseridattrname", userIdAttrName, pluginId);
				entry.addAttribute("authpwdattrname", pwdAttrName, pluginId);
				entry.addAttribute("authloginurl", loginUrl, pluginId);
				entry.addAttribute("authlogouturl", logoutUrl, pluginId);
				entry.addAttribute("authformdata", formData, pluginId);
			}
			if (authMethod.equalsIgnoreCase("NTLM")) {
				String ntlmDomain = context.getParameter("authntlmdomain");
				entry.addAttribute("authntlmdomain", ntlmDomain, pluginId);
			}
		}
	}
	
	/**
	 * Maps the auth method to a credential type
	 * @param authMethod
	 * @return credential type
	 */
	private static String getCredentialType(String authMethod) {
		// Matching ignores case; any other value, including null or "token_passthrough", maps to
		// HttpBasicAuth.
		if ("Basic".equalsIgnoreCase(authMethod)) {   				   				
			return "HttpBasicAuth";
		} else if ("Form".equalsIgnoreCase(authMethod)) {   					
			return "HttpFormBasedAuth";
		} else if ("NTLM".equalsIgnoreCase(authMethod)) {			
			return "NtlmAuth";
		} 
		return "HttpBasicAuth"; // defaults to basic
	}	
}
