/*
 * Registers and edits feed entries: renderEditor wraps a FeedViewBean, prefilled from the entry's
 * saved attributes and its stored credential, in a form and a frame. The form's submit script
 * calls saveURL over xhr. saveURL checks the request fields, stores the credentials in a per-entry
 * credential slot and opens the feed through a credential object of the chosen type. It then
 * parses the feed with Abdera, sets the mimetype from the root element, turns the URL's query
 * string into entry parameters and saves the URL and auth settings as attributes. install seeds
 * four sample feed objects straight into the tables.
 */
package com.ibm.mashuphub.plugin.feed;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpBasicAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpFormBasedAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IUserPasswordCredential;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.parser.ParseException;
import org.apache.abdera.parser.stax.FOMExtensibleElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This plugin allows a feed URL to be entered and tested. If authentication validation is requested, a username and
 * password are also required.
 *
 */
public class FeedEditorPlugin extends BaseEditorPlugin {

	/**
	 * Generate the Copyright notice.
	 */
	static final String copyright() {
        return "\n\nLicensed Materials - Property of Acme\n" +
        "Package: com.ibm.mashuphub\n" +
        "(C) Copyright Acme Corp. 2007,2008. All Rights Reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.\n\n";
    }
	
	/** The trace logger; refer to {@code Commons Logging}. */
    private static final Log log = LogFactory.getLog(FeedEditorPlugin.class);

    /** Trace loggers flag */
    private static boolean isDebug = log.isDebugEnabled();
    /**
     * When true, getFeedInputStream buffers the whole feed so its text can go to the debug log; it
     * is private, starts false and nothing in the class assigns it.
     */
    private static boolean isFullDebug = false;    // include output of feed
    
    /**
     * The help path
     */
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_register.htm"; //$NON-NLS-1$
    
    /**
     * getFeedEditor compares the request's base URL against this prefix; the stored password is
     * copied into the editor only when the base URL starts with it.
     */
    private static final String HTTPS_PREFIX = "https:";


    /**
     * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData,
     *      com.ibm.mashuphub.model.dataobject.Entry)
     */
    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry) {
        // This is the same bundle name that saveURL and install load; here it is localized to the
        // requesting user's locale.
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.feed.nls.feed", rdata.getLocale()); //$NON-NLS-1$
        return loadFeedEditor(rdata, entry, i18n);
    }

    /**
     * Loads the feed editor, allows users to register a new feed or update
     * existing feed information.
     */
    private ViewBean loadFeedEditor(RequestData rdata, Entry entry, Messages i18n) {
        // Builds the field bean first, then nests it in a form and the form in a frame, which is
        // what the caller renders.
        FeedViewBean feed = getFeedEditor(rdata, entry, i18n);
        String pluginId = getId();

        FormViewBean form = new FormViewBean();
        // The suffix must match the one set on the FeedViewBean, because it is also appended to
        // the client id in the submit script below.
        form.setSuffix("feed");
        form.setPluginId(pluginId);
        form.addComponent(feed);
        form.setLabel(i18n.getString("form.submit.label")); //$NON-NLS-1$
        // Builds a client call like me.invokeServer('saveURL', <clientId>_feed, 'xhr'), so
        // submitting routes to saveURL with transport "xhr", which saveURL echoes back on its
        // response.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('saveURL'," + PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ",'xhr');");
        form.setEntry(entry);

        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("frame.title")); //$NON-NLS-1$
        frame.setEntry(entry);
        frame.setHelpPath(HELPPATH);
        return frame;
    }
    
    /**
     * For an unsaved entry, only the suffix, the entry and a false auth flag are set; everything
     * else is filled only from attributes that saveURL stored earlier.
     */
    private FeedViewBean getFeedEditor(RequestData rdata, Entry entry, Messages i18n) {
        // Obtain HubRequestContext
        HubRequestContext requestContext = new HubRequestContext(rdata, entry);

        // Get the edit page, initialized with data that we already stored in the object
        FeedViewBean feed = new FeedViewBean();
        feed.setSuffix("feed");
        feed.setEntry(entry);
        // Defaults to unauthenticated, so a new entry or one without an "authfeed" attribute shows
        // no credential fields.
        feed.setAuthFeed(false);

        // Initialize feed field from entry attributes (if saved)
        boolean bSaved = entry.isSaved();
        if (bSaved) {
            feed.setUrl(entry.getAttribute("url"));
            String authFeed = entry.getAttribute("authfeed");
            // This is a case-sensitive match on "on", the value saveURL writes; "off", null or any
            // other text keeps the feed unauthenticated.
            boolean bAuthFeed = authFeed!=null && authFeed.equals("on");
            feed.setAuthFeed(bAuthFeed);
            if (bAuthFeed) {
                String authMethod = entry.getAttribute("authmethod");
                // Entries saved before an auth method was recorded fall back to Basic, which
                // matches saveURL's default for an empty method.
                if (authMethod==null) {
                    authMethod = "Basic";
                }
                feed.setAuthMethod(authMethod);
                // The form-login fields are copied only when each attribute exists, so a missing
                // one leaves the bean's own default rather than null.
                if (authMethod.equalsIgnoreCase("Form")) {
                    String userIdAttrName = entry.getAttribute("authuseridattrname");
                    if (userIdAttrName!=null) {
                        feed.setUserIdAttrName(userIdAttrName);
                    }
                    String pwdAttrName = entry.getAttribute("authpwdattrname");
                    if (pwdAttrName!=null) {
                        feed.setPwdAttrName(pwdAttrName);
                    }
                    String loginUrl = entry.getAttribute("authloginurl");
                    if (loginUrl!=null) {
                        feed.setLoginUrl(loginUrl);
                    }
                    String logoutUrl = entry.getAttribute("authlogouturl");
                    if (logoutUrl!=null) {
                        feed.setLogoutUrl(logoutUrl);
                    }
                    String formData = entry.getAttribute("authformdata");
                    if (formData!=null) {
                        feed.setFormData(formData);
                    }                }
                String pluginId = getId();
                // The slot name follows the same pattern saveURL uses when it stores credentials,
                // e.g. plugin id "feed1" and object id "42" give "feed:feed1:42", so both read the
                // same slot.
                String connName = "feed:" + pluginId + ":" + entry.getObjectId();
                try {
                    ICredentialService credVault = 
                        (ICredentialService) rdata.getService(ICredentialService.class);
                    // The credential type comes from an exact match: "Basic" asks for
                    // HttpBasicAuth and any other method asks for HttpFormBasedAuth; no config map
                    // is passed because only the user and password are read.
                    IUserPasswordCredential credential = 
                        (IUserPasswordCredential)
                         credVault.getCredential(connName, 
                                                 authMethod.equals("Basic") ? "HttpBasicAuth" : "HttpFormBasedAuth", 
                                                 null,
                                                 requestContext);
                    if (credential != null) {
                        feed.setUsername(credential.getUsername());
                        // only send the password back when the servlet is running on https
                        String baseUrl = rdata.getBaseUrl();
                        // Over plain http only the username is sent back; the password field stays
                        // unset unless the base URL starts with "https:".
                        if(baseUrl!=null && baseUrl.startsWith(HTTPS_PREFIX)) {
                            feed.setPassword(credential.getPassword());
                        }
                    }
                    else {
                        log.error("Connection info was null");
                    }
                } catch (Exception e) {
                    // Every lookup failure, including a failed cast of the returned credential, is
                    // only logged, so the editor still renders with just the URL and auth
                    // settings.
                    log.error("An error occured retrieving credentials", e);
                }
            }
        }
        return feed;
    }
    
    /**
     * Maps the method case-insensitively: "Basic" or "BASIC" gives "basic", "Form" gives "form",
     * and null, empty or anything else such as "Digest" gives "noop", which selects the
     * unauthenticated connection in saveURL.
     */
    private String getAuthType(String method) {
        String authType = "noop";
        if (method!=null && !method.equals("")) {
            if (method.equalsIgnoreCase("Basic")) {
                authType = "basic";
            }
            else if (method.equalsIgnoreCase("Form")) {
                authType = "form";
            }
        }
        return authType;
    }

    /**
     * Tests the feed URL (with credentials for an authenticated feed) and saves it in the entry.
     * @return the AJAX response with the result message
     */
    public ViewBean saveURL(RequestData rdata, Entry entry) {
        // Obtain HubRequestContext
        HubRequestContext requestContext = new HubRequestContext(rdata, entry);
        // Loads the same message bundle as renderEditor, so the texts in the response match the
        // editor's locale.
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.feed.nls.feed", rdata.getLocale()); //$NON-NLS-1$
        
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();

        // The client receives a JSON response whose method is "done" and whose action is
        // "message", carrying the text and code set below.
        ajaxViewBean.setMethod("done"); //$NON-NLS-1$
        ajaxViewBean.setAction("message");
        
        // The transport is set only when the request asked for xhr, which the form's submit script
        // always does.
        if ("xhr".equals(rdata.getParameter("transport"))) {
            ajaxViewBean.setTransport("xhr"); //$NON-NLS-1$
        }
        
        String message = "";
        // Each failure branch below sets the code to 15; only the success path leaves it at -3, so
        // the client tells the outcomes apart by this value.
        int code = -3;
        
        // Request from the browser
        String url = rdata.getParameter("url"); //$NON-NLS-1$
        
        // Trim whitespace, just in case.
        if (url!=null) {
            // Trimming lets a URL pasted with surrounding spaces pass the emptiness check and open
            // correctly.
            url = url.trim();
        }

        boolean isAuthFeed = isAuthenticatedFeed(rdata);
        String authMethod = "";
        String authName = "";
        String authPwd = "";
        // For unauthenticated feeds the method, name and password stay "", so getAuthType returns
        // "noop" and no credential slot is written.
        if (isAuthFeed) {
            authMethod = rdata.getParameter("authmethod"); //$NON-NLS-1$
            if (authMethod==null || authMethod.equals("")) { //$NON-NLS-1$
                // An empty method defaults to Basic, so a checked auth box with no method chosen
                // still connects with basic authentication.
                authMethod = "Basic";
            }
            
            if (isDebug) {
                log.debug("Authenticated feed: authMethod=" + authMethod); //$NON-NLS-1$
            }

            authName = rdata.getParameter("authname"); //$NON-NLS-1$
            if (authName!=null) {
                authName = authName.trim();
            }
            authPwd = rdata.getParameter("authpwd"); //$NON-NLS-1$
            if (authPwd!=null) {
                // The password is trimmed like the name, so leading or trailing spaces never reach
                // the credential store.
                authPwd = authPwd.trim();
            }
        }


        // Checks run in a fixed order: empty URL, then missing name, then missing password; the
        // first one that fails sets the only message, and a connection is tried only when all
        // pass.
        if (url != null && !"".equals(url)) { //$NON-NLS-1$
            // If this is an authenticated feed, make sure the name and password have been specified
            if (isAuthFeed && (authName == null || "".equals(authName))) {
                // If we didn't get the name or password, we can't do the connection
                if (isDebug) {
                    log.debug("Username is empty"); //$NON-NLS-1$
                }
                String messageId = FeedMsgCodes.getMessageId(1702, "E");
                message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                code = 15;
            }
            else if (!isAuthFeed || (authPwd != null && !"".equals(authPwd))) {
                // We have everything we need to continue with the connection.

                URLConnection connection = null;
                InputStream in = null;
                
                String userIdAttrName = "";
                String pwdAttrName = "";
                String loginUrl = "";
                String logoutUrl = "";
                String formData = "";
                // The map stays empty unless a form login is used; the same map goes to whichever
                // getCredential call runs below.
                Map<String, Object> config = new HashMap<String, Object>();
                String authType = getAuthType(authMethod);
                try {
                    // These request fields may be null; nulls go into the config map unchanged and
                    // later into the entry attributes.
                    if (isAuthFeed && authType.equals("form")) {
                        // add required information to config
                        userIdAttrName = rdata.getParameter("authuseridattrname"); //$NON-NLS-1$
                        pwdAttrName = rdata.getParameter("authpwdattrname"); //$NON-NLS-1$
                        loginUrl = rdata.getParameter("authloginurl"); //$NON-NLS-1$
                        logoutUrl = rdata.getParameter("authlogouturl"); //$NON-NLS-1$
                        formData = rdata.getParameter("authformdata"); //$NON-NLS-1$
                        config.put("USER_ID_ATTRIBUTE_KEY", userIdAttrName);
                        config.put("PASSWORD_ATTRIBUTE_KEY", pwdAttrName);
                        config.put("LOGIN_URL_KEY", loginUrl);
                        config.put("LOGOUT_URL_KEY", logoutUrl);
                        config.put("FORM_DATA_KEY", formData);
                    }
                    String pluginId = getId();
                    ICredentialService provider = 
                        (ICredentialService) rdata.getService(ICredentialService.class);
                    // This slot name must match the one getFeedEditor builds, or the editor would
                    // not find the credentials saved here.
                    String slotName = "feed:" + pluginId + ":" + entry.getObjectId();
                    if (isAuthFeed) {
                        // Create a new credential slot for an authenticated feed.
                        // If it already exists, that's ok.
                        if (provider.getCredentialSlotConfig(slotName, requestContext)==null) {
                            // The slot is created only when it has no config yet, but the username
                            // and password below are overwritten on every save.
                            provider.createCredentialSlot(slotName, "", true, requestContext);
                        }

                        // Store new username/password
                        provider.setCredentialSecretUserPassword(
                                slotName,
                                authName, 
                                authPwd.toCharArray(),
                                requestContext);
                    }
                    // This variable is declared outside the branches so the logout step after
                    // saving can reach the form credential.
                    IHttpFormBasedAuthCredential formAuthCred = null;

                    // Attempt connection
                    if (authType.equals("basic")) {
                        IHttpBasicAuthCredential cred = 
                            (IHttpBasicAuthCredential)
                            provider.getCredential(
                                                   slotName,
                                                   "HttpBasicAuth",
                                                   config,
                                                   requestContext);
                        connection = cred.getAuthenticatedConnection(url);
                    }
                    else if (authType.equals("form")) {
                        formAuthCred = (IHttpFormBasedAuthCredential)
                            provider.getCredential(
                                               slotName,
                                               "HttpFormBasedAuth",
                                               config, 
                                               requestContext);
                        connection = formAuthCred.getAuthenticatedConnection(url);
                    }
                    else {
                        // Unauthenticated feeds use a shared fixed slot and the HttpNoAuth type
                        // instead of the per-entry slot.
                        IHttpNoAuthCredential cred = 
                            (IHttpNoAuthCredential)
                            provider.getCredential(
                                                   "NO_AUTH_SUBJECT_SLOT",
                                                   "HttpNoAuth",
                                                   config, 
                                                   requestContext);
                        connection = cred.getHttpURLConnection(url);
                    }

                    // Only HTTP connections are checked. A 401 or 407 returns the error at once
                    // and skips parsing and saving, but the finally block still closes the stream
                    // and disconnects.
                    if (connection instanceof HttpURLConnection) {
                        HttpURLConnection httpConn = (HttpURLConnection)connection;
                        int respCode = httpConn.getResponseCode();
                        if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            respCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                            code = 15;
                            String messageId = FeedMsgCodes.getMessageId(1708, "E");
                            message = messageId + ": " + i18n.getMsg(messageId);
                            ajaxViewBean.setText(message);
                            ajaxViewBean.setCode(String.valueOf(code));
                            return ajaxViewBean;
                        }
                    }
                    in = getFeedInputStream(connection);
                    
                    // This is not necessarily just for RSS (typical), but also for Atom 
                    // feeds which could exist as is. So use generic "entry" instead of "item"
                    Document<org.apache.abdera.model.Entry> doc = Abdera.getNewParser().parse(in, url);

                    StringWriter sw = new StringWriter();
                    doc.writeTo(sw);
                    FOMExtensibleElement o = (FOMExtensibleElement)doc.getRoot();
                    // Only the root's local name is used and the namespace is ignored. For
                    // example, an Atom document whose root is <feed xmlns="..."> gives "feed" and
                    // so application/atom+xml, while any root other than rss or feed gives
                    // application/xml.
                    String root = o.getQName().getLocalPart();
                    
                    // update the mime type, using the feed contents
                    if (root.equals("rss")) {
                        entry.updateMimetype("application/rss+xml"); //$NON-NLS-1$
                    }
                    else if (root.equals("feed")) {
                        entry.updateMimetype("application/atom+xml"); //$NON-NLS-1$
                    }
                    else {
                        entry.updateMimetype("application/xml");
                    }

                    // url saved before, if any
                    String oldUrl =  (String) entry.getAttributes().get("url");

                    if(isDebug) {
                        log.debug("oldUrl  ::: " + oldUrl);
                        log.debug("newUrl  ::: " + url);
                    }
                     
                    // A url attribute that already exists means parameters from the earlier URL
                    // may exist; they are all deleted so that only the new query's parameters
                    // remain. A failed delete is logged and the save goes on.
                    if(oldUrl!=null) {
                         try {
                             entry.deleteAllParameters();
                         } catch (HubException hubEx) {
                             log.error("Error deleting old parameters from Param table ::: " + hubEx);
                         }
                    }
                    
                    // Attempt to extract and save any parameters detected in URL.
                    // Parameters are stored with other feed-related information in the Param table.
                    parseParameterizedFeedUrl(url, entry);
                    // save url and auth settings as attributes
                    entry.generateURL(pluginId);
                    // The "authfeed" value written here, "on" or "off", is the one getFeedEditor
                    // tests. The form-login attributes are stored only for a Form method, matching
                    // the fields that getFeedEditor reads back.
                    entry.addAttribute("url",url,pluginId);
                    entry.addAttribute("authfeed",isAuthFeed?"on":"off",pluginId);
                    entry.addAttribute("authmethod",authMethod,pluginId);
                    if (isAuthFeed && authMethod.equalsIgnoreCase("Form")) {
                        entry.addAttribute("authuseridattrname",userIdAttrName,pluginId);
                        entry.addAttribute("authpwdattrname",pwdAttrName,pluginId);
                        entry.addAttribute("authloginurl",loginUrl,pluginId);
                        entry.addAttribute("authlogouturl",logoutUrl,pluginId);
                        entry.addAttribute("authformdata",formData,pluginId);
                    }
                    try {
                        if (isAuthFeed && authType.equalsIgnoreCase("form")) {
                            // A logout is tried only when a form credential was obtained and a
                            // logout URL was given; any failure here is logged and does not change
                            // the success result.
                            if (formAuthCred!=null && logoutUrl!=null && !"".equals(logoutUrl)) {
                                // attempt to clean up session on server
                                formAuthCred.logout();
                            }
                        }
                    }
                    catch (Exception ex) {
                        // this is not a fatal error.
                        log.error(ex);
                    }

                    // The success text carries no message id, and the code stays at -3.
                    message = i18n.getString("form.submit.success"); //$NON-NLS-1$
                    if (isDebug) {
                        log.debug("Success"); //$NON-NLS-1$
                    }
                }
                catch (URISyntaxException e) {
                    log.error("Invalid URL syntax", e); //$NON-NLS-1$
                    String messageId = FeedMsgCodes.getMessageId(1704, "E");
                    message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                    code = 15;
                }
                catch (MalformedURLException e) {
                    // if we got a protocol handler error at this point,
                    // it is most likely that the URL is badly formed
                    log.error("Invalid URL syntax", e); //$NON-NLS-1$
                    // MalformedURLException and SSLHandshakeException are subclasses of
                    // IOException, so their catches must come before the IOException catch, or the
                    // compiler rejects them as unreachable.
                    String messageId = FeedMsgCodes.getMessageId(1704, "E");
                    message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                    code = 15;
                }
                catch (SSLHandshakeException e) {
                    log.error("SSL Handshake error", e); //$NON-NLS-1$
                    String messageId = FeedMsgCodes.getMessageId(1707, "E");
                    message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                    code = 15;
                }
                catch (ParseException e) {
                    log.error("No RSS/Atom feed at this URL", e); //$NON-NLS-1$
                    String messageId = FeedMsgCodes.getMessageId(1706, "E");
                    message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                    code = 15;
                }
                catch (IOException e) {
                    log.error("IO Error", e); //$NON-NLS-1$
                    String messageId = FeedMsgCodes.getMessageId(1705, "E");
                    message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                    code = 15;
                }
                catch (IllegalArgumentException e) {
                    log.error("Illegal Argument", e);
                    // The exception's own localized text, when present, is appended to the fixed
                    // message so the user sees which argument was rejected.
                    String lm = e.getLocalizedMessage();
                    lm = lm!=null ? (" " + lm) : "";
                    String messageId = FeedMsgCodes.getMessageId(1704, "E");
                    message = messageId + ": " + i18n.getMsg(messageId) + " " + lm; //$NON-NLS-1$
                    code = 15;
                }
                catch (Throwable e) {
                    // This catch takes everything not caught above, such as a ClassCastException
                    // when a credential of an unexpected type comes back, and reports the general
                    // message with the exception's text.
                    log.error("Error occurred", e); //$NON-NLS-1$
                    String lm = e.getLocalizedMessage();
                    lm = lm!=null ? (" " + lm) : "";
                    String messageId = FeedMsgCodes.getMessageId(1799, "E");
                    message = messageId + ": " + i18n.getMsg(messageId) + " " + lm; //$NON-NLS-1$  
                    code = 15;
                }
                finally {
                    // This runs on every path, including the early return for 401 or 407, so the
                    // feed stream is closed and any HTTP connection is disconnected.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {
                            log.error("Error closing feed stream", ioe); //$NON-NLS-1$
                        }
                    }
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            }
            else {
                // Password is empty  Not allowed to be empty
                if (isDebug) {
                    log.debug("Password is empty"); //$NON-NLS-1$
                }
                String messageId = FeedMsgCodes.getMessageId(1703, "E");
                message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$
                code = 15;
            }
        }
        else {
            // URL is empty  Not allowed to be empty
            if (isDebug) {
                log.debug("URL is empty"); //$NON-NLS-1$
            }
            String messageId = FeedMsgCodes.getMessageId(1701, "E");
            message = messageId + ": " + i18n.getMsg(messageId); //$NON-NLS-1$  
            code = 15;
        }
        
        ajaxViewBean.setText(message);
        ajaxViewBean.setCode(String.valueOf(code));
        
        return ajaxViewBean;
    }

	/**
     * Extracts the query parameters of the feed URL and adds them to the entry.
     */     
    public static void 
    parseParameterizedFeedUrl( String url,
                               Entry entry ) 
    {
        // Passing a null object id makes the private overload write every parameter to the given
        // entry rather than to the parameter table.
        parseParameterizedFeedUrl(url,entry,null);
    }
    
    /**
     * Extracts the query parameters of the feed URL and stores them either in the entry
     * or, if no entry is given, in the Param table for the object id.
     */      
    private static void 
    parseParameterizedFeedUrl( String url,
    		                   Entry entry,
    		                   String objectid ) 
    {
        if(url.indexOf("?")!=-1 || url.indexOf("&")!=-1 ) {
            url = (url.indexOf("?")!=-1) ? url.substring(url.indexOf("?")) : url.substring(url.indexOf("&"));

            // Split string on '?' and '&'
            String[] params = url.split("[?&]");

            int size = params.length;
            String key = "";  //$NON-NLS-1$
            String value = "";  //$NON-NLS-1$
            
            // Step thru list adding parameters
            //
            for (int i=0;i<size;i++) {
                String param = params[i];
                // Empty tokens, such as the leading one before '?' or one from "&&", are skipped.
                if (param!=null && !"".equals(param)) {
                    // Split string on equals
                    String[] keyValue = param.split("=", 2);
                    if (keyValue!=null) {
                        if (keyValue.length==2) {
                            key = keyValue[0];
                            value = keyValue[1];
                        } else if(keyValue.length==1) {
                            key = keyValue[0];
                            value="";
                        } else {
                            continue;
                        }
                
                        // Each query field becomes a prompted string parameter whose default is
                        // the value found in the URL.
                        Parameter eparam = new Parameter();
                        eparam.setName(key);         // street, zipcode, etc.
                        eparam.setType("string");
                        eparam.setHelpText("string");
                        eparam.setDefaultValue(value);  // eg, "Austin"
                        eparam.setPrompt("Y");

                        try {
                    		// The entry takes precedence. Without one, the parameter is written to
                    		// the table for the object id with the install user as creator. With
                    		// neither, the HubException thrown here is caught below and logged, so
                    		// no exception leaves this method.
                    		if (entry!=null) {
                                entry.addParameter(eparam.getName(), eparam);
                    		}
                    		else if (objectid!=null) {
                    			// create a ParametersTable and add the parameter
                    			ParametersTable table = new ParametersTable();
                    			table.setParameter(objectid, eparam.getName(), eparam.getType(),
                    				eparam.getDefaultValue(), PluginHelper.getUserNameForInstall(),
                    				eparam.getHelpText(), eparam.getPrompt(), eparam.getParameterOrder(),
                    				eparam.isOptional() ? "Y" : "N", eparam.getDisplayName());
                    		}
                    		else {
                    			throw new HubException("FeedEditorPlugin.parseParameterizedFeedUrl called with both null Entry and objectid.");
                    		}
                        } catch (HubException e) {
                             log.error("Error adding entry parameter  '" + key + " '.",e);
                        }
                    }
                }
            }
        }
        return;
    }  //end parseParameterizedFeedUrl
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#install()
     */
    @Override
    public void install() {
        // No request exists at install time, so the sample texts use the JVM's default locale.
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.feed.nls.feed", Locale.getDefault()); //$NON-NLS-1$        
        String creatorid = PluginHelper.getUserNameForInstall();
        try {
            // The titles, descriptions, URLs and tags arrays are parallel and indexed by the same
            // i; the loop bound is urls.length, so each array must hold at least as many items.
            String[] titles = { i18n.getString("sample.ietb.title"), //$NON-NLS-1$
                                i18n.getString("sample.nat.title"), //$NON-NLS-1$
                                i18n.getString("sample.tns.title"), //$NON-NLS-1$
                                i18n.getString("sample.ysn.title") //$NON-NLS-1$
            };
            String[] descriptions = { i18n.getString("sample.ietb.desc"), //$NON-NLS-1$
                                i18n.getString("sample.nat.desc"), //$NON-NLS-1$
                                i18n.getString("sample.tns.desc"), //$NON-NLS-1$
                                i18n.getString("sample.ysn.desc") //$NON-NLS-1$
            };
            // feed urls
            String[] urls = {
                             "https://www.acme.example/blogs/roller-ui/rendering/feed/etech/entries/rss", //$NON-NLS-1$
                             "http://news.acme.example/news/atom/aw.atom", //$NON-NLS-1$
                             "http://rss.news.yahoo.com/rss/topstories", //$NON-NLS-1$
                             "http://rss.news.yahoo.com/rss/sports" //$NON-NLS-1$
            };
            //Tags
            String[] tags = {
                             i18n.getString("sample.ietb.tags"), //$NON-NLS-1$
                             i18n.getString("sample.nat.tags"), //$NON-NLS-1$
                             i18n.getString("sample.tns.tags"), //$NON-NLS-1$
                             i18n.getString("sample.ysn.tags") //$NON-NLS-1$
            };
            
            String user = PluginHelper.getUserNameForInstall();
            
            // Each sample has its own try block, so one failed sample is logged and the remaining
            // ones are still created.
            for (int i = 0; i < urls.length; i++) {
                try {
                    String pluginid = getId();
                    String objectid = PluginHelper.createObject(user, titles[i], descriptions[i],
                            "1.0", tags[i], pluginid, true);
                    PlugindataTable pdTable = new PlugindataTable();
                    // This writes the same "url" and "authfeed" keys that saveURL writes, so
                    // getFeedEditor shows a sample just like a feed registered through the form.
                    pdTable.setAttribute(objectid, pluginid, creatorid, "url", urls[i]); //$NON-NLS-1$
                    pdTable.setAttribute(objectid, pluginid, creatorid, "authfeed", "off"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Attempt to extract and save any parameters detected in URL.
                    // Parameters are stored with other feed-related information in the Param table.
                    parseParameterizedFeedUrl(urls[i], null, objectid);
                    
                 // Update 'url' property
                    ObjectTable objTable = new ObjectTable();
                    // The object's URL is built from the configured base URL instead of a request,
                    // since none exists at install time.
                    String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(),
                                                                      objectid,
                                                                      pluginid);
                    objTable.updateUrl(objectid, url);
                    // Marking the object saved makes getFeedEditor load these attributes when the
                    // sample is later edited.
                    objTable.setSaved(objectid, 1);
                    if (i!=1) {
                        // Skip the 2nd sample since it isn't rss
                        objTable.updateMimetype(objectid, "application/rss+xml");
                    }
                    Util.saveObjectDetailsForSamples(objectid);

                } catch (Exception e) {
                    log.error("Install failure:  (" + titles[i] + "): ", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

        } catch (Throwable e) {
            // The outer catch covers failures outside the loop, such as building the localized
            // arrays, and only logs them, so install never throws.
            log.error("Install failure: ", e); //$NON-NLS-1$
        }
    }

    /**
     * Returns true if the rdata parameter authfeed exists and is
     * turned on.
     * 
     * @param rdata
     * @return true if it is an authenticated feed
     */
    private static boolean isAuthenticatedFeed(RequestData rdata) {
        // Read authfeed boolean
        boolean bAuthFeed = true;
        // A missing parameter means unauthenticated. The value is lowercased before the test, so
        // "on" or "ON" turns authentication on and "off" or "yes" does not.
        String authFeed = rdata.getParameter("authfeed"); //$NON-NLS-1$
        if (authFeed == null) {
            return false;
        }
        authFeed = authFeed.toLowerCase();
        if (!"on".equals(authFeed)) {
            bAuthFeed = false;
        }
        return bAuthFeed;
    }
    
    private static InputStream getFeedInputStream(URLConnection conn) throws Exception {
        InputStream srcStream = conn.getInputStream();
        InputStream result = null;
        // This is the chunk size used only when the full-debug copy reads the feed into memory.
        int sz = 4096;

        // In full-debug mode the whole feed is read into memory and returned as a new byte stream,
        // so the parser still sees the same bytes after they are logged. Otherwise the
        // connection's own stream is returned, and saveURL's finally block closes it.
        if (isFullDebug) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[sz];
            int length;
            
            // put InputStream into a buffer
            while ((length = srcStream.read(bytes, 0, sz))!=-1) {
                baos.write(bytes, 0, length);
            }
            
            // obtain byte array
            byte[] data = baos.toByteArray();
            result = new ByteArrayInputStream(data);
            
            // The bytes are decoded with the platform default charset only to build the debug log
            // text; the parser reads the raw bytes.
            String dataString = new String(data);
            if (isDebug){
                log.debug("Feed output='" + dataString + "'");
            }
        }
        else {
            result = srcStream;
        }

        return result;
    }

}
