/*
 * Dispatches plugin requests by action name (create, editor, ajax, generate, params, delete,
 * cancel, update) to one private method per action, and doPost hands every POST to doGet. doGet
 * builds the request data, an execution context whose type follows the action, and a per-thread
 * out-of-memory message before any other work. It then rejects the request if the memory threshold
 * is passed, requires a login except for generate and params, and turns away banned users except
 * for generate. Errors go out as XML for generate and as JSON for the other actions. The editor
 * action copies an existing entry into tmp tables through TransactionManager, and update commits
 * or cancel rolls back that copy; most actions also wrap their database work in DBHelper begin,
 * end and rollback calls.
 */
package com.ibm.mashuphub.controller;

import com.ibm.damia.extservice.DamiaExternalServiceException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.cache.Cache;
import com.ibm.mashuphub.cache.CacheManager;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.CoreRuntimeException;
import com.ibm.mashuphub.core.atom.document.ErrorDocument;
import com.ibm.mashuphub.core.depends.DependencyManager;
import com.ibm.mashuphub.core.extension.EditorException;
import com.ibm.mashuphub.core.extension.EditorRuntimeException;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IEditor;
import com.ibm.mashuphub.core.extension.IEditorContext;
import com.ibm.mashuphub.core.extension.IGenerator;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.internal.extension.BaseExecutionContext;
import com.ibm.mashuphub.core.internal.extension.EditorContext;
import com.ibm.mashuphub.core.internal.extension.EditorInfo;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.core.internal.extension.GeneratorContext;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.core.model.impl.EntryImpl;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.core.ui.RenderContextImpl;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.xact.TransactionManager;
import com.ibm.mashuphub.fcm.FeedControl;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.memory.MemoryManager;
import com.ibm.mashuphub.model.FrameworkRequestDataAccess;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.exception.HubDataException;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.FeedControlTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.AuthHelper;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.security.acf.ActiveContentProcessorFactory;
import com.ibm.mashuphub.security.acf.IActiveContentProcessor;
import com.ibm.mashuphub.ui.RenderEditorViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Controller servlet for plugin requests of the Mashup Hub.
 *
 */
public class PluginController extends MashupHubServlet {

	public static final long serialVersionUID = 101L;

    /**
     * The copyright statement for this file.
     */
    static final String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    private static final Log log = LogFactory.getLog(PluginController.class);

    /**
     * Path segment for this servlet; createGenerationURL puts it right after the base URL.
     */
    public static final String NAME = "plugin";

    /**
     * Action names matched against RequestData.getAction() in doGet; createExecutionContext uses
     * the same constants to pick the context class, so a renamed constant changes both the
     * dispatch and the context type.
     */
    public static final String CREATE = "create";
    public static final String EDITOR = "editor";
    public static final String AJAX = "ajax";
    public static final String GENERATE = "generate";
    public static final String PARAMS = "params";
    public static final String DELETE = "delete";
    public static final String CANCEL = "cancel";
    public static final String UPDATE = "update";

    /**
     * Response header name that carries the message key of a fatal plug-in error.
     * addFatalErrorHeaderToResponse writes it, and getConnFatalErrorXML reads it back from another
     * hub's response so the error can travel along a chain of feeds.
     */
    public static final String FATAL_PLUGIN_ERROR="MHUB_PLUGIN_ERROR";

    /* Prepared ahead of time so they can be written in out of memory situations.
     */
    private static final ThreadLocal<byte[]> OOM_MSG_FOR_REQUEST = new ThreadLocal<byte[]>();
    /**
     * Logged at warn level each time doGet turns a request away with a 503 because MemoryManager
     * reports its threshold exceeded.
     */
    private static String WARN_OOM_PREEMPT_DEBUG="The request was rejected because the memory threshold has been passed.  OOME Pre-emption.";
    /**
     * Bundle that Messages.createMsg loads in doGet for the request's locale; every localized
     * error text in this servlet comes from it, except checkLogin, which uses UIController's
     * bundle.
     */
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.mashuphub.controller.nls.PluginController";

    /**
     * Content types that the error writers set, XML for generate and JSON for everything else;
     * ajaxAction also falls back to the XML type when an AjaxContent has no mime type.
     */
    private static final String XML_CONTENT_TYPE = "application/xml";
    private static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Handles every plugin request. The order of steps matters: cache headers, context and entry
     * lookup, message bundle, authentication, prepared out-of-memory message, memory check, login
     * and ban checks, and only then the action method. Exceptions from any action become a 500
     * with code 99 in the action's format. An OutOfMemoryError becomes a 503 carrying the bytes
     * prepared for this thread.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // Start time for the execution times sent to TrackingHelper; for generate and update it
        // includes the action's work, while for delete it is read before the delete runs.
        long start=System.currentTimeMillis();

        boolean debug = log.isDebugEnabled();
        RequestData rdata = new RequestData(request);
        if (debug) {
            log.debug("Action: " + rdata.getAction());
        }

        //for ajax: prevent caching, so that IE doesn't think it's the same
        //request we just made by looking for cached content
        //cache-control=no-cache, must-revalidate overrides cache
        response.setHeader("Expires", "Thu, 19 Nov 1981 08:52:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        //fetch requested action
        String action = rdata.getAction();
        // The context is built before authentication so that the entry, its id and its plugin id
        // are known for the ajax login decision below and can be passed to the action method.
        BaseExecutionContext context = createExecutionContext(action, rdata);
        IEntry entry = context.currentEntry();
        String eid = context.getEntryId();

        Messages i18n = Messages.createMsg(RESOURCE_BUNDLE_NAME, rdata.getLocale());
        // The result is passed to every action method as isAuth; the login and ban decisions below
        // go through UserManager instead.
        boolean isAuth=AuthHelper.authenticate(request, getAppServer());
        
        /* Prepare the out of memory error message up front.
         */
        prepareOOMMessage(action, i18n);
        
        // Checked after prepareOOMMessage so the bytes exist, and before login so a rejected
        // request does no further work. The content type follows the same XML-for-generate rule
        // used to build the prepared message.
        if (MemoryManager.getInstance().isThresholdExceeded()) {
            // Status 503 is set before the body is written; the bytes come from the ThreadLocal
            // filled by prepareOOMMessage a few lines above, so they already match this request's
            // action.
            try {
                if (GENERATE.equals(action)) {
                    response.setContentType(XML_CONTENT_TYPE);
                }
                else {
                    response.setContentType(JSON_CONTENT_TYPE);
                }
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.getOutputStream().write(OOM_MSG_FOR_REQUEST.get());
                response.getOutputStream().flush();
            }
            catch (IOException ex) {
                log.error("Failed to write OOME msg", ex);
            }
            log.warn(WARN_OOM_PREEMPT_DEBUG);
            return;
        }        
        
        /* authenticate user for non-atom actions */

        //for most actions, we need to login the user
        if (!(GENERATE.equals(action) || PARAMS.equals(action))) {
            // getUserLogin can still return a name for an unauthenticated user, so the name is
            // discarded unless isAuthenticated holds; the same pattern recurs in several action
            // methods.
            String login = UserManager.getUserLogin();
            if (!UserManager.isAuthenticated()) {
                login=null;
            }
            //ensure user is properly logged in.
            // Pass the request & response to allow a redirect if needed for SSO.
            if (login == null || !UserManager.ensureLogin(request, response, rdata)) {
                // Ajax requests for a non-system plugin, or with no entry at all, get a JSON
                // result carrying ERROR_LOGIN_REQUIRED so the client can show its own login
                // prompt; all other cases, including ajax for a system plugin, go through
                // HttpHelper.forceRequestAuthentication.
                if (AJAX.equals(action) && (entry == null || !PluginHelper.isMashupSystemPlugin(entry.getPluginId()))) {
                    //ajax is called direclty and in different tools, so if it's
                    //not system plugin we want to pop up the login on the client
                    //otherwise, we need to handle the call in browser
                    String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_LOGIN_REQUIRED, "E");
                    String message = i18n.getDisplayableMsg(msgId);
                    response.getWriter().write(
                        HubHelper.createJSONResult(HubConstants.ERROR_LOGIN_REQUIRED, message));
                    response.getWriter().flush();
                } 
                else {
                    HttpHelper.forceRequestAuthentication(response);
                }
                return;
            }
        }

        // Generate is exempt here because generateAction checks the ban itself, and only for
        // entries that are not public, so banned users can still fetch public feeds.
        if (UserManager.isBanned() && !GENERATE.equals(action)) {
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_BANNED, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeError(action, HttpServletResponse.SC_FORBIDDEN, response, 16, message);
            return;
        }

        try {
            //delegate action to appropriate method
            if (GENERATE.equals(action)) {
            	
            	// The client address for tracking comes from the first proxy header if present,
            	// else the socket address; it is used only in the tracking call below.
            	String ip = request.getHeader("X-Forwarded-For");
        		if (ip == null)
        			ip = request.getRemoteAddr();
        		
            	generateAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            	
            	// Tracking runs after the feed has been written and only for trackable entries, so
            	// its execution time covers the whole generation; a tracking failure is logged and
            	// does not change the response already sent.
            	if (entry != null && entry.isTrackable()) {
	            	long executionTime = System.currentTimeMillis() - start;
	        		try {
	            		TrackingHelper.trackData(entry.getObjectId(), ip, UserManager.getUserLogin(), 
	            				Calendar.getInstance().getTime().toString(), String.valueOf(executionTime), 
	            				System.currentTimeMillis(), null, "generate");
	            	}
	            	catch(Exception e) {
	            		log.error("Problem with submitting tracking data.", e);
	            	}
            	}
            	
            }
            else if (CREATE.equals(action)) {
                createAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (EDITOR.equals(action)) {
                editorAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (AJAX.equals(action)) {
                ajaxAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (PARAMS.equals(action)) {
                paramsAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (DELETE.equals(action)) {
            	
            	// Delete is tracked before deleteAction runs, using the entry id from the context
            	// and the socket address, so the record is written whether or not the delete later
            	// succeeds.
            	long executionTime = System.currentTimeMillis() - start;
        		try {
            		TrackingHelper.trackData(eid, request.getRemoteAddr(), UserManager.getUserLogin(), 
            				Calendar.getInstance().getTime().toString(), String.valueOf(executionTime), 
            				System.currentTimeMillis(), null, "delete");
            	}
            	catch(Exception e) {
            		log.error("Problem with submitting tracking data.", e);
            	}
            	
                deleteAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (CANCEL.equals(action)) {
                cancelAction(request, response,rdata,context,entry,eid,i18n, isAuth);
            }
            else if (UPDATE.equals(action)) {
            	
            	// isSaved is read before updateAction runs so the tracking record below can tell
            	// an update of a saved entry ("update") from the first save of a new one
            	// ("create").
            	boolean isSaved = entry.isSaved();
            	
            	updateAction(request, response,rdata,context,entry,eid,i18n, isAuth);
                
            	long executionTime = System.currentTimeMillis() - start;
        		try {
        			// The permissions parameter becomes the JSON array stored with the tracking
        			// record. For example "public" gives [{"acl":"public"}], while "custom" gives
        			// [{"acl":"custom"}] followed by the parsed group delta and then the user
        			// delta. Any other value leaves the array empty.
        			String permissions = rdata.getParameter("permissions");
        			JSONArray jarray = new JSONArray();
        			if ("public".equalsIgnoreCase(permissions)) {
        				JSONObject tobj = new JSONObject();
        				tobj.put("acl", "public");
        				jarray.add(tobj);
        			}
        			else if ("private".equalsIgnoreCase(permissions)) {
        				JSONObject tobj = new JSONObject();
        				tobj.put("acl", "private");
        				jarray.add(tobj);
        			}
        			else if ("custom".equalsIgnoreCase(permissions)) {
        				JSONObject tobj = new JSONObject();
        				tobj.put("acl", "custom");
        				jarray.add(tobj);
        				try {
        					// Each delta parameter is HTML-unescaped and then parsed as JSON; a
        					// missing or unparsable delta is skipped without any message, so the
        					// array may hold only the "custom" marker.
        					JSONObject acl = JSONObject.parse(com.ibm.mashuphub.util.Util.unescapeHtmlString(rdata.getParameter("_acl_group_delta")));
        					jarray.add(acl);
        				}
        				catch(Exception ee) {}
        				try {
        					JSONObject acl = JSONObject.parse(com.ibm.mashuphub.util.Util.unescapeHtmlString(rdata.getParameter("_acl_user_delta")));
        					jarray.add(acl);
        				}
        				catch(Exception ee) {}
        			}
        			
        			if (isSaved)
        				TrackingHelper.trackData(entry.getObjectId(), request.getRemoteAddr(), UserManager.getUserLogin(), 
        											 Calendar.getInstance().getTime().toString(),  
        											 String.valueOf(executionTime), System.currentTimeMillis(), 
        											 jarray.serialize(), "update");
        			else
        				TrackingHelper.trackData(entry.getObjectId(), request.getRemoteAddr(), UserManager.getUserLogin(), 
										 Calendar.getInstance().getTime().toString(),  
										 String.valueOf(executionTime), System.currentTimeMillis(), 
										 jarray.serialize(), "create");
            	}
            	catch(Exception e) {
            		log.error("Problem with submitting tracking data.", e);
            	}
            } else {
                // An unknown or missing action gets a 400 with code 98, written as JSON because
                // only "generate" selects XML.
                log.error("Unknown action name: " + action);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN_PLUGIN_ACTION, "E");
                String message = i18n.getDisplayableMsg(msgId, action);
                writeError(action, HttpServletResponse.SC_BAD_REQUEST, response, 98, message);
            }
        }
        catch (HubException e) {
            // HubException and other exceptions produce the same 500 response with code 99; they
            // are split only so each keeps its own catch clause.
            log.error("Exception in the PluginController", e);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeError(action, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 99, message);
        }
        catch (Exception e) {
            log.error("Exception in the PluginController", e);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeError(action, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 99, message);                    
        }
        catch (OutOfMemoryError e) {
            // Reached when an action rethrows an OutOfMemoryError, as generateAction does after
            // freeing its references. Only the status and the prepared bytes are written here;
            // this path sets no content type.
            try {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.getOutputStream().write(OOM_MSG_FOR_REQUEST.get());
                response.getOutputStream().flush();
            }
            catch (IOException ex) {
                log.error("Failed to write OOME msg", ex);
            }            
            return;
        }        
    }
    
    /**
     * Renders a plug-in's editor in two parts, a script and the editor body, each taken from the
     * IEditor for the plugin id. Manifest version "1.0" plug-ins use the older view bean classes
     * and a JSP include; any other version uses the core UI view beans and renders them directly.
     * Each part that comes back as a view bean is labelled with the plugin id, name and 32-pixel
     * icon and added as a component, otherwise its toString() fills the script or editor text.
     * Returns the JSP path for "1.0" or the view path otherwise.
     */
    private String renderEditor (HttpServletRequest request, HttpServletResponse response, IEditorContext pluginContext, IEntry aEntry, String pluginid) 
    throws Exception {        
        ExtensionManager extensionMgr = ExtensionManager.getInstance();
        IEditor editor = extensionMgr.getEditorByPluginId(pluginid);
        IPluginDescriptor descriptor = pluginContext.getPluginDescriptor();
        // The cast requires the context's descriptor to implement IInternalPluginDescriptor; the
        // icon path and manifest version are only available through that interface.
        IInternalPluginDescriptor internalDescriptor = (IInternalPluginDescriptor)descriptor;
        String pluginName = descriptor.getName();
        String icon32Path = internalDescriptor.getIcon32Path();
        String manifestVersion = internalDescriptor.getManifestVersion();
        String jspPath = null;
        
        if (manifestVersion.equals("1.0")) {        
            RenderEditorViewBean reViewBean = new RenderEditorViewBean();
            jspPath = reViewBean.getJSPPath();        
            reViewBean.putViewBeanIntoRequest(request);
            // Code -2 marks this response as an editor render for the client, next to -3 for a
            // saved or deleted entry and -5 for the editor list.
            reViewBean.setCode(String.valueOf(-2));
            reViewBean.setPluginId(pluginid);
            reViewBean.setPluginName(pluginName);
            reViewBean.setObject_id(aEntry.getObjectId());                                            
            
            /**
             * Get script.
             */
            Object script = editor.renderScript(pluginContext);
            if (script instanceof ViewBean) {
                ViewBean viewBean = (ViewBean)script;
                viewBean.setPluginId(pluginid);
                viewBean.setPluginName(pluginName);
                viewBean.setIcon32Path(icon32Path);
                viewBean.putViewBeanIntoRequest(request);                                                     
                reViewBean.addComponent(viewBean);
            }
            else {
                reViewBean.setScript(script.toString());
            }
            
            /**
             * Get editor.
             */            
            Object result = editor.renderEditor(pluginContext);
            if (result instanceof ViewBean) {
                ViewBean viewBean = (ViewBean)result;
                viewBean.setPluginId(pluginid);
                viewBean.setPluginName(pluginName);
                viewBean.setIcon32Path(icon32Path);
                viewBean.putViewBeanIntoRequest(request);                                                    
                reViewBean.addComponent(viewBean);
            }
            else {
                reViewBean.setEditor(result.toString());
            }
            
            response.setContentType("text/plain");
            // The JSP is included rather than forwarded, so the text/plain content type set above
            // stays in effect and the caller keeps control after the include.
            getServletContext().getRequestDispatcher(jspPath).include(request, response);
        }
        else {
            com.ibm.mashuphub.core.ui.RenderEditorViewBean reViewBean = new com.ibm.mashuphub.core.ui.RenderEditorViewBean();
            // For the newer manifest, the returned string is the view path, although rendering
            // happens directly through render() below rather than through a dispatcher.
            jspPath = reViewBean.getViewPath();        
            reViewBean.putViewBeanIntoRequest(request);
            reViewBean.setCode(String.valueOf(-2));
            reViewBean.setPluginId(pluginid);
            reViewBean.setPluginName(pluginName);
            reViewBean.setObjectId(aEntry.getObjectId());                                            
            
            /**
             * Get script.
             */
            Object script = editor.renderScript(pluginContext);
            if (script instanceof com.ibm.mashuphub.core.ui.ViewBean) {
                com.ibm.mashuphub.core.ui.ViewBean viewBean = (com.ibm.mashuphub.core.ui.ViewBean)script;
                viewBean.setPluginId(pluginid);
                viewBean.setPluginName(pluginName);
                viewBean.setIconPath(icon32Path);
                viewBean.putViewBeanIntoRequest(request); 

                reViewBean.addComponent(viewBean);
            }
            else {
                reViewBean.setScript(script.toString());
            }
            
            /**
             * Get editor.
             */            
            Object result = editor.renderEditor(pluginContext);
            if (result instanceof com.ibm.mashuphub.core.ui.ViewBean) {
                com.ibm.mashuphub.core.ui.ViewBean viewBean = (com.ibm.mashuphub.core.ui.ViewBean)result;
                viewBean.setPluginId(pluginid);
                viewBean.setPluginName(pluginName);
                viewBean.setIconPath(icon32Path);
                viewBean.putViewBeanIntoRequest(request);                 

                reViewBean.addComponent(viewBean);
            }
            else {
                reViewBean.setEditor(result.toString());
            }
            
            response.setContentType("text/plain");
            reViewBean.render(new RenderContextImpl(request, response, reViewBean.getAttributes()));             
        }
            
        return jspPath;
    }

    /**
     * Writes list of available editors
     * @param response HttpResponse that needs to be written
     * @param rdata RequestData from browser
     * @param i18n Messages Internationalized messages
     * @throws IOException Thrown with errors on response output stream operations
     */
    private void returnListOfEditors(HttpServletResponse response, RequestData rdata, Messages i18n) throws IOException {
        
        JSONObject obj = new JSONObject();
        // Code -5 marks an editor list for the client; the "payload" object is attached before it
        // is filled, so it is part of the output even when assembly fails.
        obj.put("code",  Integer.valueOf(-5));

        JSONObject payload = new JSONObject();
        obj.put("payload", payload);
        
        Map<String, String> sourceMap = UIController.getPluginTypeDisplayNames(rdata.getLocale());
        
        ExtensionManager extensionMgr = ExtensionManager.getInstance();
        String src = rdata.getParameter("source");
        if("Feeds".equals(src)) {
            JSONArray dep = new JSONArray();
            JSONArray ent = new JSONArray();
            try {
                List<EditorInfo> editors = extensionMgr.getSortedDisplayableEditors(rdata.getLocale());
                String tmp_category = null;
                JSONObject tmp_obj = null;
                // A null list from the extension manager yields categories with empty plugin
                // arrays rather than an error.
                if( editors != null) {
                    for(int i = 0; i < editors.size(); i++) {
                        EditorInfo editorInfo = (EditorInfo) editors.get(i);
                        tmp_category = editorInfo.getCategory();
                        tmp_obj = new JSONObject();
                        tmp_obj.put("name", editorInfo.getNameLabel(rdata.getLocale()));
                        tmp_obj.put("description", editorInfo.getDescriptionLabel(rdata.getLocale()));
						tmp_obj.put("pluginid", editorInfo.getPluginId());
                        // Editors are added in the order getSortedDisplayableEditors returns them,
                        // so that order carries into each plugin array.
                        if("departmental".equals(tmp_category)) {
                            dep.add(tmp_obj);
                        }else if("enterprise".equals(tmp_category)) {
                            ent.add(tmp_obj);
                        }
                    }
                }
                // Enterprise is added before departmental, so clients see them in that order
                // regardless of how the editors were sorted.
                JSONArray categories = new JSONArray();
                JSONObject entPlugins = new JSONObject();
                entPlugins.put("category", sourceMap.get("enterprise"));
                entPlugins.put("plugins", ent);
                categories.add(entPlugins);
                JSONObject depPlugins = new JSONObject();
                depPlugins.put("category", sourceMap.get("departmental"));
                depPlugins.put("plugins", dep);
                categories.add(depPlugins);

                payload.put("categories", categories);
                
            } catch (Exception e) {
                log.error("Failed to assemble JSON message.", e);
            } 
        }
        else if("Widgets".equals(src)) {
            JSONArray wid = new JSONArray();
            try {
                List<EditorInfo> editors = extensionMgr.getSortedDisplayableEditors(rdata.getLocale());
                String tmp_category = null;
                JSONObject tmp_obj = null;
                if( editors != null) {
                    for(int i = 0; i < editors.size(); i++) {
                        EditorInfo editorInfo = (EditorInfo) editors.get(i);
                        tmp_category = editorInfo.getCategory();
                        tmp_obj = new JSONObject();
                        tmp_obj.put("name", editorInfo.getNameLabel(rdata.getLocale()));
                        tmp_obj.put("description", editorInfo.getDescriptionLabel(rdata.getLocale()));
						tmp_obj.put("pluginid", editorInfo.getPluginId());
                        if("widget".equals(tmp_category)) {
                            wid.add(tmp_obj);
                        }
                    }
                }
                JSONArray categories = new JSONArray();
                JSONObject widPlugins = new JSONObject();
                widPlugins.put("category", sourceMap.get("widget"));
                widPlugins.put("plugins", wid);
                categories.add(widPlugins);
                payload.put("categories", categories);
            } catch (Exception e) {
                log.error("Failed to assemble JSON message.", e);
            } 
        }
        else if("Services".equals(src)) {
            JSONArray srv = new JSONArray();
            try {
                List<EditorInfo> editors = extensionMgr.getSortedDisplayableEditors(rdata.getLocale());
                String tmp_category = null;
                JSONObject tmp_obj = null;
                if( editors != null) {
                    for(int i = 0; i < editors.size(); i++) {
                        EditorInfo editorInfo = (EditorInfo) editors.get(i);
                        tmp_category = editorInfo.getCategory();
                        tmp_obj = new JSONObject();
                        tmp_obj.put("name", editorInfo.getNameLabel(rdata.getLocale()));
                        tmp_obj.put("description", editorInfo.getDescriptionLabel(rdata.getLocale()));
						tmp_obj.put("pluginid", editorInfo.getPluginId());
                        if("service".equals(tmp_category)) {
                            srv.add(tmp_obj);
                        }
                    }
                }
                JSONArray categories = new JSONArray();
                JSONObject srvPlugins = new JSONObject();
                srvPlugins.put("category", sourceMap.get("service"));
                srvPlugins.put("plugins", srv);
                categories.add(srvPlugins);
                payload.put("categories", categories);
            } catch (Exception e) {
                log.error("Failed to assemble JSON message.", e);
            } 
        }
        else if("Spaces".equals(src)) {
            JSONArray spa = new JSONArray();
            try {
                List<EditorInfo> editors = extensionMgr.getSortedDisplayableEditors(rdata.getLocale());
                String tmp_category = null;
                JSONObject tmp_obj = null;
                if( editors != null) {
                    for(int i = 0; i < editors.size(); i++) {
                        EditorInfo editorInfo = (EditorInfo) editors.get(i);
                        tmp_category = editorInfo.getCategory();
                        tmp_obj = new JSONObject();
                        tmp_obj.put("name", editorInfo.getNameLabel(rdata.getLocale()));
                        tmp_obj.put("description", editorInfo.getDescriptionLabel(rdata.getLocale()));
						tmp_obj.put("pluginid", editorInfo.getPluginId());
                        if("space".equals(tmp_category)) {
                            spa.add(tmp_obj);
                        }
                    }
                }
                JSONArray categories = new JSONArray();
                JSONObject spaPlugins = new JSONObject();
                spaPlugins.put("category", sourceMap.get("space"));
                spaPlugins.put("plugins", spa);
                categories.add(spaPlugins);
                payload.put("categories", categories);
            } catch (Exception e) {
                log.error("Failed to assemble JSON message.", e);
            } 
        }
        else {
            // A null source also lands here and is logged as "null" in the message.
            log.error("Problems with showing editor: Bad source parameter - " + src);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_BADSRC, "E");
            String message = i18n.getDisplayableMsg(msgId, src);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 52, message);
            return;
        }
        response.getWriter().write(obj.serialize());
        response.getWriter().flush();
    }

    /**
     * Walks t and its chain of causes. Each external-service exception flagged fatal adds one
     * FATAL_PLUGIN_ERROR header holding its message key, so a chain with two fatal causes yields
     * two header values. Non-fatal ones and other exception types add nothing.
     */
    private void addFatalErrorHeaderToResponse(Throwable t, HttpServletResponse response) {

    	Throwable cause = t;
    	while(cause != null) {
    		if (cause instanceof DamiaExternalServiceException) {
    			DamiaExternalServiceException de = (DamiaExternalServiceException)cause;
    			if (de.isFatal()) {
    				response.addHeader(FATAL_PLUGIN_ERROR, de.getMashupMessageKey());
    			}	
    		}
    		cause = cause.getCause();
    	}
    }
    
    /**
     * Records in the context, as fatal errors, the plug-in errors that a feed of a hub reported in
     * FATAL_PLUGIN_ERROR headers of its response on the connection, so that they reach this
     * response's headers in turn.
     */
    public static void getConnFatalErrorXML(URLConnection connection, IExecutionContext context) {
        // A null connection or a response without the header yields no errors. Each header value
        // becomes one fatal exception whose key is used both as the message key and as the
        // message.
        List<String> keys = connection == null ? null : connection.getHeaderFields().get(FATAL_PLUGIN_ERROR);
        if (keys != null) {
            for (String key : keys) {
                context.addError(new DamiaExternalServiceException(key, key, true));
            }
        }
    }

    /**
     * POST shares the GET path completely; the action and parameters come from RequestData either
     * way.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        doGet(request, response);
    }

	/**
	 * Creates a new entry for a valid plugin id inside a DB transaction, puts it into the context
	 * and then renders the plug-in's editor for it. A missing or invalid id gives a 400 with code
	 * 13; a failed create rolls back and gives a 500 with code 54; a render failure gives a 500
	 * with code 60. The editor is rendered after the transaction has ended, so a render failure
	 * leaves the created entry in place.
	 */
	private void createAction(HttpServletRequest request, HttpServletResponse response, 
            RequestData rdata, BaseExecutionContext context, 
            IEntry entry, String eid,Messages i18n, boolean isAuth) 
    throws ServletException, IOException, HubException, EditorException {
        
        String login = UserManager.getUserLogin();
        String pluginid = rdata.getParameter("pluginid");
        String jspPath = null;
        String object_id = null;
        if (pluginid == null || !PluginHelper.isValidPluginId(pluginid)) {
            log.error("Problems with entry creation: Bad plugin id - "+pluginid);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
            String message = i18n.getDisplayableMsg(msgId, pluginid);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
            return;
        }
        else {
            try {
                // Create the entry record within a DB transaction.
                DBHelper.beginTransaction();
                // The new entry is loaded back by its id and set on the context before the
                // transaction ends, so the editor sees the stored record rather than the request
                // data.
                object_id=PluginHelper.createEntry(rdata, login);
                entry=PluginHelper.getEntryById(object_id);
                context.setEntry(entry);
                DBHelper.endTransaction();
            }
            catch (HubException e) {
                log.error("Failed to create an entry", e);
                DBHelper.rollbackTransaction();
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_CREATE, "E");
                String message = i18n.getDisplayableMsg(msgId, e.getMessage());
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 
                               54, message);
                return;
            }
            catch(Exception e) {
                log.error("Failed to create an entry", e);
                DBHelper.rollbackTransaction();
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_CREATE, "E");
                String message = i18n.getDisplayableMsg(msgId, e.getMessage());
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 
                               54, message);
                return;
            }
        }

        try {
            // The cast holds because createExecutionContext builds an EditorContext for the create
            // action.
            jspPath = renderEditor(request, response, (IEditorContext)context, entry, pluginid);
        }
        catch (CoreException e) {
            log.error("Editor extension not found.", e);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_NOT_FOUND, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 60, message);
            return;
        }
        catch(Exception e) {
            log.error("Editor extension not found.", e);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_NOT_FOUND, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 60, message);
            return;
        }
    }

    /**
     * Saves the edits to an existing entry. It first checks edit permission and that no one else
     * has updated the entry since editing began. Then, in one DB transaction, it updates the
     * object row, rate limit, dependency name, tags, ACL, categories and associations, and then
     * commits the tmp-table copy through TransactionManager. Success returns code -3 as
     * text/javascript. After success or failure the feed cache for the entry is invalidated.
     */
    private void updateAction(HttpServletRequest request, HttpServletResponse response, 
                              RequestData rdata, BaseExecutionContext pluginContext, 
                              IEntry entry, String eid,Messages i18n, boolean isAuth) 
    throws ServletException, IOException, HubException, EditorException, CoreException {
        String login = UserManager.getUserLogin();
        if (!UserManager.isAuthenticated()) {
            login=null;
        }
        // An anonymous user without rights is sent to authentication; a logged-in user without
        // rights gets a 403 with code 9.
        if (!(AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login))) {
            if(login == null) {
            	HttpHelper.forceRequestAuthentication(response);
            	return;
            }
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
            return;
        }
        String rv = null;
        boolean updateFailed = false;

        // Verify that the entry being edited has not been modified by another user
        // since the user started editting.
        String objectid = rdata.getEntryID();
        // The entry's last-updated time, read when the context loaded it, is compared against the
        // stored record; on a collision the tmp-table copy is cleaned up and a 409 with code 55 is
        // returned before any transaction starts.
        if (ObjectHelper.checkRejectUpdate(objectid, entry.getLastUpdatedTime()) == true) {
            // Cleanup any tmp table data that may exist.
            ObjectHelper.cleanObjectDataInTmpTables(objectid, null);
            log.warn("Failed to update the "+rdata.getEntryID()+" object. The entry was modified.");
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_UPDATE_COLLISION, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_CONFLICT, response, 55, message);
            return;
        }

        try {
            DBHelper.beginTransaction();
            
            // Cache lifetime stays "0" unless "usecache" is "on", in which case the lifetime
            // parameter is stored as the string the user sent.
            String lifeTime = "0";             
            boolean isACFEnabled = false;                        
            
            if ("on".equals(rdata.getParameter("usecache"))) {
                lifeTime = rdata.getParameter("lifetime");
                try {
                    // The parsed value is not kept; the parse only rejects non-numeric input. That
                    // case rolls back and answers with HTTP 200 and error code 63, so clients must
                    // read the code rather than the status.
                    int x = Integer.parseInt(lifeTime);
                }
                catch (java.lang.NumberFormatException e) {
                    DBHelper.rollbackTransaction();
                    String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_UPDATE_INVALID_LIFETIME, "E");
                    String message = i18n.getDisplayableMsg(msgId);
                    writeJSONError(HttpServletResponse.SC_OK, response, 63, message);
                    return;
                }
            }
              
            if ("on".equals(rdata.getParameter("enableacf"))) {
                isACFEnabled = true;                                        
            }
            
            // Permitted HTTP methods form a bit mask: GET adds 1 and POST adds 2, so both checked
            // gives 3, only POST gives 2 and neither gives 0. generateAction later tests the
            // request method against this value through ObjectHelper.canUseHttpMethod.
            int permittedHttpMethods = 0;
            if ("on".equals(rdata.getParameter("httppost"))){
                permittedHttpMethods += 2;
            }
            if ("on".equals(rdata.getParameter("httpget"))){
                permittedHttpMethods += 1;
            }
            
            if(ConfigFileHelper.isFeedControlEnabled()){
                try{
                    FeedControl feedControl = FeedControlImpl.getInstance();
                    FeedControlTable ft = new FeedControlTable();
                    String rateLimit = "0";
                    // The stored rate limit decides whether to add, update or remove. A null row
                    // or empty value means there is no limit yet, so turning limiting on adds one
                    // and leaving it off does nothing.
                    Map<String,String> rateLimitRow = ft.getRateLimitById(objectid);                            
                    String rateLimitFromDB = null;
                    if(rateLimitRow != null){
                        rateLimitFromDB = (String)rateLimitRow.get("ratelimit");
                    }                    
                    
                    if ("on".equals(rdata.getParameter("rateLimiting"))){
                        rateLimit = rdata.getParameter("allowedAccesses");
                        // A non-numeric allowedAccesses throws NumberFormatException here and goes
                        // to the generic catch below, which answers with the same 500 and code 23
                        // used when the feed control service fails.
                        int x = Integer.parseInt(rateLimit);
                        if(rateLimitFromDB == null || rateLimitFromDB.equals("")){
                            ft.addRateLimit(objectid, rateLimit);
                            // The table and the live FeedControl service are changed together so
                            // the stored limit and the enforced limit agree; an exception from
                            // either rolls back the DB transaction.
                            feedControl.addRateLimit(objectid, Integer.parseInt(rateLimit));
                        }
                        else{
                            ft.updateRateLimit(objectid, rateLimit);
                            feedControl.updateRateLimit(objectid, Integer.parseInt(rateLimit));
                        }
                    }
                    else{
                        if(rateLimitFromDB == null || rateLimitFromDB.equals("")){}
                        else{
                            ft.deleteRateLimitById(objectid);                                    
                            feedControl.removeRateLimit(objectid);
                        }
                    }
                }catch(FeedControlException fe){
                    log.error("Feed control server is down."+
                    "Please try saving feed without rate limiting.");
                    DBHelper.rollbackTransaction();
                    String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_FCM_DOWN, "E");
                    String message = i18n.getDisplayableMsg(msgId);
                    writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 23, message);  
                    return;
                } catch(Exception e){
                    log.error("Feed control server is down."+
                    "Please try saving feed without rate limiting.");
                    DBHelper.rollbackTransaction();
                    String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_FCM_DOWN, "E");
                    String message = i18n.getDisplayableMsg(msgId);
                    writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 23, message); 
                    return;
                }                            
            }

            ObjectTable ot = new ObjectTable();
            // The trailing comments name each argument; edit=true marks this as an edit of an
            // existing object rather than a new one.
            ot.updateObject(objectid, // object id
                rdata.getParameter("title"), // title
                rdata.getParameter("description"), // description
                rdata.getParameter("version"), // version
                rdata.getParameter("docurl"), // documentation URL
                lifeTime, // cache life time
                true, // edit = true
                isACFEnabled, // enabled active content filtering
                permittedHttpMethods); // permitted http methods

            // Update the entry's name in the dependency table.
            DependencyManager.getInstance().updateDependency(objectid, rdata.getParameter("title"));

            TagsTable ttable = new TagsTable();
            ttable.updateTagsForObject(rdata.getEntryID(), login, rdata.getParameter("tags"));
            
            // updateACL returns 1 when the entry ends up public, and the entry's URL is
            // regenerated with that flag.
            int isPublic = PluginHelper.updateACL(rdata, login, rdata.getEntryID());
            entry.generateURL(isPublic == 1);
            
            // Update categories/associations for entry
            CategoryTable ctable = new CategoryTable();
            Map<String, String> params = rdata.getAllParameters();

            // Add the categories marked "on" and remove those marked "off".
            for(String key : params.keySet()) {
                if (key.startsWith("cat_")) {
                    String cid = key.substring(4);
                    if (cid != null && !cid.equals("undefined")) {
                        if (params.get(key).equals("on")) {
                            ctable.addCategoryForObject(cid, objectid, login);
                        }
                        else if (params.get(key).equals("off")) {
                            ctable.deleteCategoryForObject(cid, objectid);
                        }
                    }
                }
            }
            
            AssociationsTable atable = new AssociationsTable();
            // Association parameters follow the same pattern with the "rel_" prefix; for example
            // rel_7=on adds a relation from this entry to 7 and rel_7=off deletes it.
            for(String key : params.keySet()) {
                if (key.startsWith("rel_")) {
                    String rid = key.substring(4);
                    if (rid != null && !rid.equals("undefined")) {
                        if (params.get(key).equals("on")) {
                            atable.addRelationForObject(objectid, rid, login);
                        }
                        else if (params.get(key).equals("off")) {
                            atable.deleteAssociationForObject(objectid, rid);
                        }
                    }
                }
            }

            // Write JSON result
            JSONObject obj = new JSONObject();
            // Code -3 is the success code shared with delete and cancel; hasPromptParams tells the
            // client whether the saved entry has parameters to prompt for.
            obj.put("code", Integer.valueOf(-3));
            obj.put("result", "Changes saved.");
            obj.put("entryid", rdata.getEntryID());
            obj.put("hasPromptParams", Boolean.valueOf(ObjectHelper.hasPromptParams(rdata.getEntryID())));

            rv = obj.toString();
            // The DB transaction ends before the tmp-table commit, so a failure in
            // commitTransaction reaches the catch below after the row updates have already ended.
            DBHelper.endTransaction();
            
            TransactionManager tm = TransactionManager.getInstance();
            tm.commitTransaction(objectid);
        }
        catch(Exception e) {
            // On failure the status is 500 and rv holds error 12; the cache is still invalidated,
            // but the entry is neither published nor its revision updated before rv is written.
            log.error("Failed to update the "+rdata.getEntryID()+"object",e);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_UPDATE, "E");
            String message = i18n.getDisplayableMsg(msgId);
            rv = HubHelper.createJSONResult(HubConstants.ERROR_BAD_UPDATE, message);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            DBHelper.rollbackTransaction();
            updateFailed = true;
        }
        
        try {
            // Runs after both success and failure, so cached feeds for the entry are dropped even
            // when the update was rolled back; a failure here is only logged.
            invalidateObjectCache(entry);
        }
        catch (Exception ex) {
            // Log and ignore.
            log.error("Error invalidating cache for entry id " + entry.getObjectId(), ex);
        }
        
        // Publishing and the revision update happen only after a successful save of an EntryImpl;
        // a revision failure is logged and the success response is still written.
        if (!updateFailed && entry instanceof EntryImpl) {
            EntryImpl entryImpl = (EntryImpl)entry;
            
            // Publish the entry.
            entryImpl.publish();
            
            // Update revision for entry.
            try {
                entryImpl.updateRevision();                
            }
            catch (Exception ex) {
                // Log and continue.
                log.error("Error updating object revision", ex);
            }
        }
        
        // The body is either the code -3 success object or the error result built in the catch, so
        // both outcomes share this write.
        response.setContentType("text/javascript");            
        response.getWriter().write(rv);
        response.getWriter().flush();
    }

    /**
     * Deletes an entry after checking that both a plugin id (else 400, code 61) and an entry id
     * (else 400, code 62) were sent. If the context found no entry, nothing is deleted and the
     * same code -3 success result is still returned. Otherwise edit permission is checked, then
     * tracking data and the entry are removed in one transaction, and the feed cache is
     * invalidated.
     */
    private void deleteAction(HttpServletRequest request, HttpServletResponse response, 
                              RequestData rdata, BaseExecutionContext pluginContext, 
                              IEntry entry, String eid,Messages i18n, boolean isAuth) 
    throws ServletException, IOException, HubException, EditorException {
    	
        String pluginid = rdata.getParameter("pluginid");
        if (pluginid == null || pluginid.length() == 0) {
            log.error("Problems with deleting an entry: No plugin id.");
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_MISSING_PID, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 61, message);
            return;
        }

        String entryid = rdata.getEntryID();
        
        if (entryid == null || entryid.length() == 0) {
            log.error("Problems with deleting an entry: No entry id.");
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_MISSING_OID, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 62, message);
            return;
        }
        
        if (entry != null) {
            String login = UserManager.getUserLogin();
            if (!UserManager.isAuthenticated()) {
                login=null;
            }
            if (!(AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login))) {
                if(login == null) {
                	HttpHelper.forceRequestAuthentication(response);
                }
                else {
                	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
                	String message = i18n.getDisplayableMsg(msgId);
                	writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
                }
                return;
            }
                        
            try {
                // Tracking data is removed before the entry inside the same transaction, so a
                // failure of either rolls both back.
                DBHelper.beginTransaction();
                
                // -- remove all tracking data
                TrackingHelper.deleteEntry(entryid);                
                
                PluginHelper.deleteEntry(entryid, pluginid);
                DBHelper.endTransaction();
                
                try {
                    // Cache invalidation runs only after the transaction has ended, so a
                    // rolled-back delete leaves cached feeds in place; a failure here is only
                    // logged.
                    invalidateObjectCache(entry);
                }
                catch (Exception ex) {
                    // Log and ignore.
                    log.error("Error invalidating cache for entry id " + entry.getObjectId(), ex);
                }
            }
            catch(HubException e) {
                // A HubException reports code 56 (delete failed); any other exception reports the
                // generic code 99.
                log.error("Problems with deleting the "+entryid+" entry", e);
                DBHelper.rollbackTransaction();
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_DELETE, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 56, message);
                return;
            } catch(Exception e) {
                log.error("Problems with deleting the "+entryid+" entry", e);
                DBHelper.rollbackTransaction();
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 99, message);                
                return;
            }
        }

        // Write JSON result
        JSONObject obj = new JSONObject();
        obj.put("code", Integer.valueOf(-3));
        obj.put("result", "Entry deleted");
        obj.put("entryid", rdata.getEntryID());
        
        String rv = obj.toString();
        response.getWriter().write(rv);
        response.getWriter().flush();
    }

    /**
     * Abandons an edit by discarding the tmp-table copy made when the editor opened, through
     * TransactionManager.rollbackTransaction. checkLogin answers unauthenticated users with JSON
     * code 22. Edit permission is checked only when an entry exists, and the plugin id and entry
     * id are required as in deleteAction. Every early exit rolls back the DB transaction before
     * writing its error; unexpected exceptions give a 400 with code 99.
     */
    private void cancelAction(HttpServletRequest request, HttpServletResponse response, 
            RequestData rdata, BaseExecutionContext pluginContext, 
            IEntry entry, String eid,Messages i18n, boolean isAuth) 
throws ServletException, IOException, HubException, EditorException {
        if (!checkLogin(request, response, rdata.getAction())) {
            return;
        }
        String login = UserManager.getUserLogin();
        if (!UserManager.isAuthenticated()) {
            login=null;
        }
        try {
            DBHelper.beginTransaction();
            
            if (entry != null && !(AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login))) {
                DBHelper.rollbackTransaction();
                if(login == null) {
                	HttpHelper.forceRequestAuthentication(response);
                }
                else {
                	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
                	String message = i18n.getDisplayableMsg(msgId);
                	writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
                }
                return;
            }
            
            // The plugin id is only checked for presence; the rollback below is keyed by entry id
            // alone.
            String pluginid = rdata.getParameter("pluginid");
            if (pluginid == null || pluginid.length() == 0) {
                DBHelper.rollbackTransaction();
                log.error("Problems with deleting an entry: No plugin id.");
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_MISSING_PID, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 61, message);
                return;
            }

            String entryid = rdata.getEntryID();
            
            if (entryid == null || entryid.length() == 0) {
                DBHelper.rollbackTransaction();
                log.error("Problems with deleting an entry: No entry id.");
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_MISSING_OID, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 62, message);
                return;
            }

            TransactionManager tm = TransactionManager.getInstance();
            tm.rollbackTransaction(entryid);
            
            // Write JSON result
            JSONObject obj = new JSONObject();
            // Same -3 success code as update and delete, with a blank result text; the DB
            // transaction is ended before the body is written.
            obj.put("code", Integer.valueOf(-3));
            obj.put("result", " ");
            obj.put("entryid", rdata.getEntryID());
            DBHelper.endTransaction();
            
            response.getWriter().write(obj.toString());
            response.getWriter().flush();
        }
        catch(Exception e) {
            log.error("Failed to Cancel the "+rdata.getEntryID()+"object",e);
            DBHelper.rollbackTransaction();
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 99, message);
            return;
        }
    }

    /**
     * Passes an editor's AJAX call to the plug-in's handleAjax inside a DB transaction.
     * Initialization errors from the request and a missing entry are reported as message views
     * with codes 25 and 10. The "metadata" method needs read permission, and every other method
     * needs edit permission. The result is written according to its type, and the entry is cleared
     * once the call has been handled.
     */
    private void ajaxAction(HttpServletRequest request, HttpServletResponse response, 
                            RequestData rdata, BaseExecutionContext context, 
                            IEntry entry, String eid, Messages i18n, boolean isAuth) 
    throws ServletException, IOException, HubException, EditorException {
        
        String pluginId = context.getPluginId();
        String pluginName = context.getPluginDescriptor().getName();
        
        if (rdata.hasInitErrors()) {
            List<Throwable> errors = rdata.getInitErrors();
            JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
            ajaxViewBean.setMethod("done");
            ajaxViewBean.setCode(String.valueOf(25));
            ajaxViewBean.setAction("message");
            // With transport=iframe the message view is told to use the iframe format, for clients
            // that post through a hidden frame.
            if ("iframe".equals(rdata.getParameter("transport"))){
                ajaxViewBean.setTransport("iframe");
            }

            String errorText = "";
            // All initialization errors are joined into one text with a blank line between them;
            // for example messages "A" and "B" give "A\n\nB".
            for (Throwable t : errors) {
                if (!"".equals(errorText)) {
                    errorText += "\n\n";
                }
                errorText += t.getMessage();
            }
            ajaxViewBean.setText(errorText);
            ajaxViewBean.putViewBeanIntoRequest(request);                                                   
            getServletContext().getRequestDispatcher(ajaxViewBean.getViewPath()).forward(request, response);
            return;
        }
        // An entry id that no longer resolves to an entry means the entry was deleted, so code 10
        // with the deleted-entry text is shown instead of calling the plug-in.
        if(eid != null && entry == null) {
            JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
            ajaxViewBean.setMethod("done");
            ajaxViewBean.setCode(String.valueOf(10));
            ajaxViewBean.setAction("message");
            if ("iframe".equals(rdata.getParameter("transport"))){
                ajaxViewBean.setTransport("iframe");
            }

            ajaxViewBean.setText(i18n.getString("error.bad.update.deleted"));
            ajaxViewBean.putViewBeanIntoRequest(request);                                                   
            getServletContext().getRequestDispatcher(ajaxViewBean.getViewPath()).forward(request, response);
            return;
        }
        String login = UserManager.getUserLogin();
        if (!UserManager.isAuthenticated()) {
            login=null;
        }
        String ajaxMethod = rdata.getParameter("method");
        // Only the "metadata" method is allowed with read access; a null method falls into the
        // edit check.
        if(ajaxMethod != null && ajaxMethod.equals("metadata")) {
            if (!(AclManager.getInstance().canUserReadObject(rdata.getEntryID(), login))) {
                if(login == null) {
                	HttpHelper.forceRequestAuthentication(response);
                }
                else {
	                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
	                String message = i18n.getDisplayableMsg(msgId);
	                writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
	            }
                return;
            }
        }else {
            if (!(AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login))) {
                if(login == null) {
                	HttpHelper.forceRequestAuthentication(response);
                }
                else {
	                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
	                String message = i18n.getDisplayableMsg(msgId);
	                writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
                }
                return;
            }
        }

        ExtensionManager extensionMgr = ExtensionManager.getInstance();
        String pluginid = rdata.getParameter("pluginid");
        Object obj = null;
        try {
            DBHelper.beginTransaction();
            // The editor is chosen by the request's "pluginid" parameter, while the view beans are
            // labelled with the plugin id and name from the context; a missing parameter gives a
            // 400 with code 13.
            if (null != pluginid) {
                IEditor editor = extensionMgr.getEditorByPluginId(pluginid);
                obj = editor.handleAjax((IEditorContext)context);
                if(null != obj) {
                    // The core UI view bean is tested first and renders itself; the older ViewBean
                    // is forwarded to its JSP; AjaxContent is written as raw bytes with its
                    // content length; anything else is written through its toString().
                    if(obj instanceof com.ibm.mashuphub.core.ui.ViewBean) {
                        com.ibm.mashuphub.core.ui.ViewBean viewBean = (com.ibm.mashuphub.core.ui.ViewBean)obj;   
                        viewBean.setPluginId(pluginId);
                        viewBean.setPluginName(pluginName);
                        viewBean.putViewBeanIntoRequest(request);                                                               
                        viewBean.render(new RenderContextImpl(request, response, viewBean.getAttributes()));                        
                    }
                    else if (obj instanceof ViewBean) {
                        ViewBean viewBean = (ViewBean)obj;   
                        viewBean.setPluginId(pluginId);
                        viewBean.setPluginName(pluginName);
                        viewBean.putViewBeanIntoRequest(request);                                                               
                        getServletContext().getRequestDispatcher(viewBean.getJSPPath()).forward(request, response);                        
                    }                    
                    else if (obj instanceof AjaxContent) {
                        AjaxContent ajaxContent = (AjaxContent) obj;
                        // A missing mime type falls back to application/xml; with no data only the
                        // content type is set and the body stays empty.
                        response.setContentType(ajaxContent.getMimeType() != null ? ajaxContent.getMimeType() : XML_CONTENT_TYPE);
                        if (ajaxContent.getData() != null) {
                            response.setContentLength(ajaxContent.getData().length);
                            response.getOutputStream().write(ajaxContent.getData());
                            response.getOutputStream().flush();
                        }
                    }                    
                    else {
                        
                        response.getWriter().write(obj.toString());
                        response.getWriter().flush();  
                    }
                }
                else {
                    // A null result is only logged, so the client gets an empty response with the
                    // default status.
                    log.error("handleAjax method returned NULL value: [plugin id: "+pluginid+", entry id: "+entry.getObjectId()+"]");
                }
            } else {
                log.error("Problems with handling AJAX request: Bad plugin id - " + pluginid);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
                String message = i18n.getDisplayableMsg(msgId, pluginid);
                writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
            }
            /* Clear the entry once the ajax method has been handled.
             */
            if (entry != null) {
                entry.clear();
            }
            DBHelper.endTransaction();
        }
        catch(Exception e) {
            log.error("Failed in Ajax",e);
            DBHelper.rollbackTransaction();
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 99, message);
            return;            
        }
    }
    
    /**
     * Opens the editor for a plug-in. With no plugin id it returns the editor list instead. A
     * missing entry is created with a default title; a saved system-mashup entry may be cloned
     * when cloneentry=true. Edit permission is then checked on the resulting entry, an existing
     * entry is copied into tmp tables, and the editor is rendered. The copy is later committed by
     * updateAction or discarded by cancelAction.
     */
    private void editorAction(HttpServletRequest request, HttpServletResponse response, 
            RequestData rdata, BaseExecutionContext context, 
            IEntry entry, String eid,Messages i18n, boolean isAuth) 
throws ServletException, IOException, HubException, EditorException {
        String pluginid = rdata.getPluginID();

        if (pluginid == null || "".equals(pluginid))
        {
        	returnListOfEditors(response, rdata, i18n);
        	return;
        }
        
        String login = UserManager.getUserLogin();
        boolean isSysMashupPlugin;
        boolean isNewEntry;
        String objId;
        
        // If no entry, then create a new entry and default entry title.
        if (entry == null) {
            // Creation happens before the DB transaction below begins, and the entry is set on the
            // context so the editor renders against it.
            eid=PluginHelper.createEntry(rdata, login);
            // Load the created entry
            entry=PluginHelper.getEntryById(eid);
            PluginHelper.setDefaultEntryTitle(eid, entry.getTitle(), rdata.getLocale(), pluginid);
            
            context.setEntry(entry);
            
            isNewEntry = true;
        }
        else {
            isNewEntry = false;
        }
        
                        
        // Only system mashup plug-ins take part in cloning; other plug-ins always edit the entry
        // in place.
        isSysMashupPlugin = PluginHelper.isMashupSystemPlugin(pluginid);
        
        // For existing entries, requests can specify a valid public entry and
        // indicate a clone should be performed.  This clone operation occurs
        // prior to the tmp table copy.
        //
        boolean bClone = false;

        try {
            DBHelper.beginTransaction();
            if (entry.isSaved() && isSysMashupPlugin) {
                String cloneParam = rdata.getParameter("cloneentry");
                if (cloneParam != null) {
                    bClone = Boolean.parseBoolean(cloneParam);
                }

                // To indicate a clone needs to be carried out, the corresponding
                // request parameter must exist and be true.  Also, the current
                // user must be able to read the entry to be cloned.
                //
                if (bClone) {
                    // isNewEntry turns true whenever cloning is requested, even if the read check
                    // fails or cloneEntry returns null, so the tmp-table copy below is skipped in
                    // those cases too.
                    isNewEntry = true;
                }
                // The clone replaces eid, entry and the context's entry, so the permission check
                // and editor below work on the copy rather than on the source entry.
                if (bClone && AclManager.getInstance().canUserReadObject(eid, login)) {
                    String cid = PluginHelper.cloneEntry(eid, login);

                    if (cid != null) {
                        eid = cid;
                        entry = PluginHelper.getEntryById(eid);
                        context.setEntry(entry);
                    }
                }
            }
            DBHelper.endTransaction();
        }
        catch (Exception e) {
            log.error("Failed to Edit an entry", e);
            DBHelper.rollbackTransaction();
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_UNKNOWN, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 99, message);
            return;
        }

        // Checked after any clone, against the entry that will actually be edited; a new entry or
        // clone is checked the same way as an existing one.
        if (!(AclManager.getInstance().canUserEditObject(eid, login))) {
            if(login == null) {
	        	HttpHelper.forceRequestAuthentication(response);
	        }
		    else {
		    	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
		    	String message = i18n.getDisplayableMsg(msgId);
		    	writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
		    }
            return;
        }

        // Perform transaction manager operations based upon the state of the
        // associated plugin id and the entry being new or an existing entry.
        //
        objId = entry.getObjectId();
        if (!isNewEntry) {
            // Load the existing entry into the tmp tables.
            try {
                TransactionManager tm = TransactionManager.getInstance();
                // Copies the existing entry's data into the tmp tables so edits can be committed
                // or cancelled later. A HubDataException is treated as the entry being locked by
                // another edit and gives a 409 with code 53.
                tm.startTransaction(objId);
            } catch(HubDataException ex) {
                log.error("Failed to copy the entry data to the tmp tables: entry id - " + objId);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_OBJ_LOCKED, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_CONFLICT, response, 53, message);
                return;
            }
        }

        if (entry instanceof EntryImpl)
        {
            boolean requireXact;
            EntryImpl entryImpl = (EntryImpl)entry;
            // Whether the entry's own changes go through the application transaction depends on
            // the plug-in, as reported by ObjectHelper for this plugin id.
            requireXact = ObjectHelper.requiresObjectTmpTablesXAct(pluginid);
            entryImpl.setAppTransaction(requireXact);
        }
        
        // Validity of the plugin id is checked only here, after the entry has been created, cloned
        // or copied.
        if (PluginHelper.isValidPluginId(pluginid)) {
            String jspPath = null;
            try {
                jspPath = renderEditor(request, response, (IEditorContext)context, entry, pluginid);
            }
            catch (CoreException e) {
                log.error("Editor extension not found.", e);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_NOT_FOUND, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 60, message);
                return;
            }
            catch(EditorRuntimeException e) {
            	// An editor runtime error is reported with the plug-in's own code and message
            	// rather than code 60.
            	writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e.getCode(), e.getMessage());
            	return;
            }
            catch(Exception e) {
                log.error("Editor extension not found.", e);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR_NOT_FOUND, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 60, message);
                return;
            }
        }
        else {
            log.error("Problems with showing editor: Bad plugin id - " + pluginid);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
            String message = i18n.getDisplayableMsg(msgId, pluginid);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
        }
    }

	/**
	 * Produces a feed for an entry and writes it as the response body, so every error here is XML.
	 * The checks run in order: entry exists (code 58), HTTP method allowed (24), ban and read
	 * access for non-public entries (16, 9), plugin id present (13) and matching the entry's
	 * plug-in (59). Inside a DB transaction the feed is taken from cache or generated, filtered
	 * for active content if enabled, written with its headers, cached, and counted as a hit. The
	 * finally block clears the entry and disposes the feed content on every path.
	 */
	private void generateAction(HttpServletRequest request,
			HttpServletResponse response, RequestData rdata,
			BaseExecutionContext context, IEntry entry, String eid,
			Messages i18n, boolean isAuth) throws ServletException,
			IOException, HubException, EditorException {
		
		if (entry == null) {
	        String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_GENERATE_ENTRY, "E");
	        String message = i18n.getDisplayableMsg(msgId);
            writeXMLError(HttpServletResponse.SC_BAD_REQUEST, response, 58, message);
            return;
        }
        
        // Verify that the HTTP method can be used to access the feed
        boolean canUse = false;

        // If feed is a EntryImpl, then use its allowed HTTP methods, otherwise
        // look them up by the entry's object id.
        //
        if (entry instanceof EntryImpl) {
            // An EntryImpl carries its allowed-method mask; other entry types have the mask looked
            // up by object id.
            canUse = ObjectHelper.canUseHttpMethod(((EntryImpl)entry).getAllowedHttpMethod(), rdata.getHTTPMethod());
        }
        else {
            canUse = ObjectHelper.canUseHttpMethod(entry.getObjectId(), rdata.getHTTPMethod());
        }
        
        if (!canUse) {
            log.error("Access method  " + rdata.getHTTPMethod() + " not permited for objectid=" + entry.getObjectId());
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_GENERATE_HTTP_METHOD, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeXMLError(HttpServletResponse.SC_BAD_REQUEST, response, 24, message);
            return;
        }
        
        // check cache
        CacheManager cacheManager = CacheManager.getInstance();

        String login = UserManager.getUserLogin();
        if (!UserManager.isAuthenticated()) {
            login=null;
        }
        // Only an EntryImpl can be marked public; other entry types always go through the ban and
        // read checks.
        boolean isPub=false;
        if (entry instanceof EntryImpl) {
            isPub=((EntryImpl)entry).isPub();
        }
        if (!isPub) {
            if (UserManager.isBanned()) {
            	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_BANNED, "E");
            	String message = i18n.getDisplayableMsg(msgId);
            	writeXMLError(HttpServletResponse.SC_FORBIDDEN, response, 16, message);            	
                return;
            }
            // The creator id is passed along with the entry id and login, so the read check can
            // take the entry's creator into account.
            if (!(AclManager.getInstance().canUserReadObject(rdata.getEntryID(), login, entry.getCreatorId()))) {
                if(login == null) {
                	HttpHelper.forceRequestAuthentication(response);
                }
                else {
	                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
	                String message = i18n.getDisplayableMsg(msgId);
	                writeXMLError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
                }
                return;
            }
        }

        String pluginid = rdata.getParameter("pluginid");
        // The plugin id from the URL is required and must match the entry's own plug-in, so a URL
        // cannot run a different generator against an entry.
        if (pluginid == null) {
            log.error("Problems with feed generation: No plugin id.");
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
            String message = i18n.getDisplayableMsg(msgId, pluginid);
            writeXMLError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
            return;
        }

        // Verify that the plugin id for the entry matches the plugin id specified on the URL. If
        // not the same, then an error has occurred.
        if (!entry.getPluginId().equals(pluginid)) {
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_GENERATE_PID_MISMATCH, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeXMLError(HttpServletResponse.SC_BAD_REQUEST, response, 59, message);
            return;
        }
        
        IGenerator generator = null;
        
        IFeedContent fc = null;
        
        Cache feedCache = null;
        byte[] cachedData = null;
        
        ExtensionManager extensionMgr = ExtensionManager.getInstance();
        
        try {
            DBHelper.beginTransaction();
        
            try {
                // Lookup failure is reported as a bad plugin id, 400 with code 13, even though the
                // id matched the entry.
                generator = extensionMgr.getGeneratorByPluginId(pluginid);
            }
            catch (CoreException e) {
                log.error("Generator extension was not found for pluginid: " + pluginid);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
                String message = i18n.getDisplayableMsg(msgId, pluginid);
                writeXMLError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
                return;
            }  
    
            // A null key from the generator turns off caching for this request, both the lookup
            // here and the store after writing.
            String key = generator.getCacheKey(entry, rdata.getParameters());
            if (key != null) {
                ObjectInputStream ois = null;
                try {
                    feedCache = cacheManager != null ? cacheManager.getDefaultCache() : null;
                    if (feedCache != null) {
                        // Cached bytes are read with the entry's lifetime and deserialized into
                        // IFeedContent; on a miss fc stays null and the feed is generated below.
                        cachedData = feedCache.get(key, entry.getLifeTime());
                        if (cachedData != null) {
                            ByteArrayInputStream bis = new ByteArrayInputStream(cachedData);
                            ois = new ObjectInputStream(bis);
                            // Only IOException is caught around this read; a
                            // ClassNotFoundException from readObject goes to the outer Throwable
                            // handler, which answers with code 57.
                            fc= (IFeedContent)ois.readObject();
                        } 
                    } 
                } 
                catch (OutOfMemoryError e) {
                    // Drops every large reference and rolls back before rethrowing. The rethrown
                    // error passes to the outer OutOfMemoryError handler, which repeats this
                    // cleanup, and then reaches doGet, which writes the prepared message.
                    Runtime.getRuntime().gc();                
                    feedCache=null;
                    cachedData=null;
                    if(null != fc) {
                        fc.dispose();
                        fc=null;
                    }    
                    if(null != entry) {
                        entry.clear();
                        entry = null;
                    }
                    FrameworkRequestDataAccess.destroy(rdata);
                    generator=null;
                    Runtime.getRuntime().gc();
                    DBHelper.rollbackTransaction();
                    throw e;
                }
                catch (IOException e) {
                    // After a failed deserialization fc is still null, so the feed is generated as
                    // on a cache miss.
                    log.error("Unable to deserialize.", e);
                }
                finally {
                    try {
                        if (ois != null)
                            ois.close();
                    }
                    catch (IOException e) { }
                    if (null != cachedData) {
                        cachedData=null;
                        /* Replace the reference to the cached bytes with a tiny
                         * placeholder; it still marks the feed as served from cache.
                         */
                        cachedData = "a".getBytes();
                    }
                }
            }
    
            //generate if we didn't get from cache
            Throwable[] t = new Throwable[1];
            // Runs only when the header was already set on this response earlier.
            if(response.containsHeader(FATAL_PLUGIN_ERROR)) {
            	response.addHeader(FATAL_PLUGIN_ERROR, null);
            }
            // Generation runs only on a cache miss; the first error the generator recorded in the
            // context is kept to decide the fatal header and whether to cache.
            if (fc == null) {
                // Generate the feed for the entry
                fc = generator.generateFeed((IGeneratorContext)context);
                

                Throwable[] errors = context.getErrors();
                if (errors != null && errors.length > 0) {
                	t[0] = errors[0];
                }
            }
            
            // The active content filter flag comes from an EntryImpl directly, else it is looked
            // up by object id.
            boolean isACFEnabled=false;
            if (entry instanceof EntryImpl) {
                isACFEnabled=((EntryImpl)entry).isACFEnabled();
            }
            else {
                isACFEnabled = ObjectHelper.isACFEnabled(entry.getObjectId());
            }
    
            // Filter the feed to remove any active content
            if (isACFEnabled && fc != null && fc.getFeed() != null) {
    
         	   // Get the mime type for the feed
            	String mimeType = fc.getMimeType();
    
          	   // If a mime type exists, then try to get a processor for the mime type, else do
            	// not filter the content.
            	if (mimeType != null) {
            		// A mime type is needed to choose a processor; the feed bytes are taken before
            		// the original content is disposed, and the filtered bytes go into a new
            		// BasicFeedContent built from it.
            		IActiveContentProcessor processor = ActiveContentProcessorFactory.getActiveContentProcessor(mimeType);
    
            		BasicFeedContent bfc = new BasicFeedContent(fc);
            		// dispose of the original fc
            		byte[] content = fc.getFeed();
            		fc.dispose();
            		bfc.setFeed(processor.process(content));
            		fc = bfc;
            	} 
            }
    
            // A missing or empty result, for example a generator that returned null, rolls back
            // and gives a 500 with code 57.
            if (fc == null || fc.getFeed() == null) {
            	DBHelper.rollbackTransaction();
            	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_GENERATE, "E");
            	String message = i18n.getDisplayableMsg(msgId);
            	writeXMLError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 57, message);
            	return;
            }
    
            // Fatal causes of the first generation error become FATAL_PLUGIN_ERROR headers, which
            // a calling hub reads through getConnFatalErrorXML.
            if (t[0] != null) {
                addFatalErrorHeaderToResponse(t[0], response);
            }
            
            // copy header entries from IFeedContent object to response
            for (String name : fc.getHeaders().keySet()) {
                // Headers from the feed content are copied first; setContentType afterwards means
                // the feed's mime type takes precedence over any Content-Type among them.
                response.setHeader(name, (String) fc.getHeaders().get(name));
            }
            response.setContentType(fc.getMimeType());
            response.getOutputStream().write(fc.getFeed());
            response.getOutputStream().flush();
            // Cache generated feed
            if (t[0] == null && cachedData == null && key != null && feedCache != null) {
                ObjectOutputStream oos = null;
                try {
                    ByteArrayOutputStream bos= new ByteArrayOutputStream();
                    oos= new ObjectOutputStream(bos);
                    oos.writeObject(fc);
                    oos.flush();
                    // The entry lifetime is the default TTL and a feed TTL other than -1 overrides
                    // it; for example lifetime 300 with feed TTL -1 stores for 300, with feed TTL
                    // 60 for 60.
                    int ttl = entry.getLifeTime();
                    if (fc.getTimeToLive() != -1) {
                        ttl = fc.getTimeToLive();
                    }
                    String depId = entry.getObjectId();
                    // The entry's object id is the dependency, the same id invalidateObjectCache
                    // passes to remove after an update or delete.
                    feedCache.put(key, bos.toByteArray(), ttl, new String[] {depId});
                }
                catch (IOException e) {
                    log.error("Unable to serialize.", e);
                }
                finally {
                    try {
                        if (oos != null) oos.close();
                    } catch (IOException e) { }
                }
            }
    
            // The hit is registered after the feed was written; a failure is logged and does not
            // undo the response.
            try {
                // update the access count for the feed 
                PluginHelper.registerHit(entry.getObjectId());
            } catch (HubException e) {
                log.error("Problem updating number of times accessed for entryid " + entry.getObjectId(), e);
            }        
            DBHelper.endTransaction();
        }
        catch (OutOfMemoryError e) {
            /* Release all held references before rethrowing.
             */
            Runtime.getRuntime().gc();
            // References are dropped and the transaction rolled back before rethrowing, so doGet
            // can write its prepared 503 message with as much memory free as possible.
            cachedData=null;
            feedCache=null;
            if (null != entry) {
                entry.clear();
                entry=null;
            }
            if(null != fc) {
                fc.dispose();
                fc=null;
            }
            FrameworkRequestDataAccess.destroy(rdata);            
            generator=null;
            Runtime.getRuntime().gc();            
            DBHelper.rollbackTransaction();
            throw e;
        }
        catch (CoreRuntimeException e) {
            // Runtime errors from plug-ins are reported with their own code and message rather
            // than code 57.
            log.error("Runtime Generator Exception: " + e.getMessage(), e);
            DBHelper.rollbackTransaction();
            writeXMLError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, e);
            return;            
        }        
        catch (Throwable e) {
            log.error("Error occurred.", e);
            DBHelper.rollbackTransaction();
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_GENERATE, "E");
            String message = i18n.getDisplayableMsg(msgId);
            writeXMLError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 57, message);
            return;
        }
        finally {
            // Runs after every outcome, including the early returns; the OutOfMemoryError paths
            // have already nulled entry and fc, so they are not cleared twice.
            if (null != entry) {
                entry.clear();
                entry = null;
            }        
            if (null != fc) {
                fc.dispose();
                fc = null;
            }
            generator = null;
        }
    }

    /**
     * Shows the generator's parameter form for an entry the user may read. A valid plugin id is
     * required (else 400, code 13). The entry's URL is set without request parameters before the
     * generator renders its form, and the result is forwarded, rendered or written depending on
     * its type. A null result gives a 500 with code 51.
     */
    private void paramsAction(HttpServletRequest request, HttpServletResponse response, 
                              RequestData rdata, BaseExecutionContext context, 
                              IEntry entry, String eid,Messages i18n, boolean isAuth) 
    throws ServletException, IOException, HubException, EditorException, GeneratorException {
        
        String login = UserManager.getUserLogin();
        if (!UserManager.isAuthenticated()) {
            login=null;
        }
        if(!(AclManager.getInstance().canUserReadObject(rdata.getEntryID(), login))) {
            if(login == null) {
            	HttpHelper.forceRequestAuthentication(response);
            }
            else {
            	String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_INVALID_PERMISSION, "E");
            	String message = i18n.getDisplayableMsg(msgId);
            	writeJSONError(HttpServletResponse.SC_FORBIDDEN, response, 9, message);
            }
            return;
        }
        
        String jspPath = null;
        String pluginid=rdata.getParameter("pluginid");

        // The cast that follows needs the entry to be an EntryImpl; the generation URL is built
        // from the server name, context path, entry id, plugin id and whether the request is
        // secure.
        if (null != pluginid && PluginHelper.isValidPluginId(pluginid))
        {
        	// Set the generation url without the request parameters
        	((EntryImpl)entry).setUrl(
        			ObjectHelper.generateExtenalURLWithoutParams(Util.getServerName(), 
        					request.getContextPath(), 
        					entry.getObjectId(), pluginid, 
        					request.isSecure()));
        	
            ExtensionManager extensionMgr = ExtensionManager.getInstance();
            IGenerator generator = null;
            
            try {
                generator = extensionMgr.getGeneratorByPluginId(pluginid);
            }
            catch(CoreException e) {
                log.error("Generator extension was not found for pluginid: " + pluginid);
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
                String message = i18n.getDisplayableMsg(msgId, pluginid);
                writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
                return;  
            }
            
            // The cast holds because createExecutionContext builds a GeneratorContext for the
            // params action.
            Object obj = generator.renderEditor((IGeneratorContext)context);
            if(null != obj) {
                // The older ViewBean is forwarded to its JSP, the core UI view bean renders itself
                // with render errors only logged, and any other object is written through its
                // toString().
                if(obj instanceof ViewBean) {
                    ViewBean viewBean = (ViewBean)obj;
                    viewBean.putViewBeanIntoRequest(request);   
                    jspPath=viewBean.getJSPPath();
                    getServletContext().getRequestDispatcher(jspPath).forward(request, response);
                }else if(obj instanceof com.ibm.mashuphub.core.ui.ViewBean) {
                    com.ibm.mashuphub.core.ui.ViewBean viewBean = (com.ibm.mashuphub.core.ui.ViewBean)obj;
                    viewBean.putViewBeanIntoRequest(request);  
                    try {
                        viewBean.render(new RenderContextImpl(request, response, viewBean.getAttributes()));
                    } catch(Exception ex) {
                        log.error("Params Action:  Problem rendering viewbean", ex);
                    }
                }
                else {
                    response.getWriter().write(obj.toString());
                    response.getWriter().flush();
                }
            }
            else {
                log.error("Editor for parameters wasn't created. Editor plugin returned was null.");
                String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_EDITOR, "E");
                String message = i18n.getDisplayableMsg(msgId);
                writeJSONError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response, 51, message);
                return;
            }
        } else {
            log.error("Problems with showing parameters form: Bad plugin id - " + pluginid);
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_PLUGIN_BAD_PLUGIN_ID, "E");
            String message = i18n.getDisplayableMsg(msgId, pluginid);
            writeJSONError(HttpServletResponse.SC_BAD_REQUEST, response, 13, message);
            return;
        }
    }     

    
    /**
     * Creates URL that can be used to generate feed content. The create URL takes the form of:
     * {@literal <baseURL>/plugin/generate/entryid/<entry id>/pluginid/<plug-in id>}.
     * 
     * @param baseURL The base URL to be used with the returned URL.
     * @param objectId The identifier for an existing entry.
     * @param pluginId The identifier of the plug-in that runs the generator to construct the 
     *        entry's representation.
     * @return The URL used to dynamically generate feed content.
     */
    public static String createGenerationURL(String baseURL, String objectId, String pluginId) {
        // For example baseURL "/hub", objectId "42" and pluginId "p" give
        // "/hub/plugin/generate/entryid/42/pluginid/p"; no part is encoded, so ids are used as
        // they are.
        StringBuilder result = new StringBuilder();
        result.append(baseURL);
        result.append("/");
        result.append(NAME);
        result.append("/");
        result.append(GENERATE);
        result.append("/");
        result.append("entryid");
        result.append("/");
        result.append(objectId);
        result.append("/");
        result.append("pluginid");
        result.append("/");
        result.append(pluginId);
        return result.toString();  
    }
    
    /**
     * Writes a JSON result with code 22, the localized login-required text and the action name
     * when the user is not authenticated, and returns false so the caller stops; the text uses the
     * request's locale and UIController's bundle.
     */
    private static boolean checkLogin(HttpServletRequest request, 
                                      HttpServletResponse response,
                                      String action) throws ServletException, IOException
    {
        if(UserManager.isAuthenticated())
        {
            return true;
        }
        else
        {
            response.getWriter().write(HubHelper.createJSONResult(22,
                UIController.getNLSBundle(request.getLocale()).getString("error.login.required"),action));
            response.getWriter().flush();
            return false;
        }
    }
    
    /**
     * Editor actions (ajax, editor, create) get an EditorContext and generator actions (generate,
     * params) get a GeneratorContext; a null or other action gets the base context. The action
     * methods cast the context to IEditorContext or IGeneratorContext, which relies on this
     * mapping.
     */
    private static BaseExecutionContext createExecutionContext(String action,RequestData rdata)
    {
        if(action!=null)
        {
            if(action.equals(AJAX)||action.equals(EDITOR)|| action.equals(CREATE)) {
                return new EditorContext(rdata);
            }else if(action.equals(GENERATE)||action.equals(PARAMS)) {
                return new GeneratorContext(rdata);
            }
        }
        return new BaseExecutionContext(rdata);
    }
    
    /**
     * The out-of-memory message is built before any real work, so an out-of-memory path only writes
     * bytes that already exist. It is kept per thread, so it holds the locale and format, XML or
     * JSON, of the request that thread is serving.
     */
    private void prepareOOMMessage(String action, Messages i18n) {
            // Code 50 marks the memory error in both formats; generate gets an XML error document
            // and all other actions get a JSON result, matching the content type doGet sets on
            // rejection.
            String msgId = ControllerMsgCodes.getMessageId(ControllerMsgCodes.ERROR_MEMORY, "E");
            String message = i18n.getDisplayableMsg(msgId);
        if (GENERATE.equals(action)) {
            OOM_MSG_FOR_REQUEST.set(ErrorDocument.createErrorXML(50, message).getBytes());
        }
        else {
            
            OOM_MSG_FOR_REQUEST.set(createErrorJSON(50, message).getBytes());
        }
    }
    
    /**
     * Chooses the error format by action so that callers before dispatch answer in the format the
     * client of that action expects.
     */
    private static void writeError(String action, int httpCode, HttpServletResponse response, int errorCode, String message) {
        if (GENERATE.equals(action)) {
           writeXMLError(httpCode, response, errorCode, message);
        }
        else {
            writeJSONError(httpCode, response, errorCode, message);
        }
    }
    /**
     * The body is encoded as UTF-8 and written to the output stream after the status; callers set
     * the content type first. A write failure is only printed, so callers continue normally.
     */
    private static void writeErrorToResponse(int httpCode, HttpServletResponse response, String i18nResponse) {
        try {
            response.setStatus(httpCode);
            response.getOutputStream().write(i18nResponse.getBytes("UTF-8"));
            response.getOutputStream().flush();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Takes the code and message from the runtime exception itself instead of a localized message.
     */
    private static void writeXMLError(int httpCode, HttpServletResponse response, CoreRuntimeException e) {
        String error = ErrorDocument.createErrorXML(e.getCode(), e.getMessage());
        response.setContentType(XML_CONTENT_TYPE);
        writeErrorToResponse(httpCode, response, error);
    }
    
    private static void writeXMLError(int httpCode, HttpServletResponse response,int errorCode, String message) {
        String error = ErrorDocument.createErrorXML(errorCode, message);
        response.setContentType(XML_CONTENT_TYPE);
        writeErrorToResponse(httpCode, response, error);
    }
    
    /**
     * JSON counterpart of the exception-based XML writer.
     */
    private static void writeJSONError(int httpCode, HttpServletResponse response, CoreRuntimeException e) {
        String error = createErrorJSON(e.getCode(), e.getMessage());
        response.setContentType(JSON_CONTENT_TYPE);
        writeErrorToResponse(httpCode, response, error);
    }

    private static void writeJSONError(int httpCode, HttpServletResponse response,int errorCode, String message) {
        String error= createErrorJSON(errorCode, message);
        response.setContentType(JSON_CONTENT_TYPE);  
        writeErrorToResponse(httpCode, response, error);
    }
    
    /**
     * Same JSON shape HubHelper produces for other results, so clients read the code field the
     * same way for success and errors.
     */
    private static String createErrorJSON(int code, String message) {
        return HubHelper.createJSONResult(code, message);
    }
    
    /**
     * Removes the entry's cached feeds from the default cache by object id, the dependency id
     * generateAction stores them under. A null entry is logged and ignored, and nothing happens
     * when there is no cache manager or default cache.
     */
    private static void invalidateObjectCache(IEntry entry) throws Exception {
        
        boolean isDebug = log.isDebugEnabled();
        
        if (entry == null) {
            log.error("invalidateObjectCache:  entry is null");
            return;            
        }
        
        String depId = entry.getObjectId();
        
        if (isDebug) {
            log.debug("invalidateObjectCache:  invalidating cache for entry id: " + depId);
        }
        
        CacheManager cacheManager = CacheManager.getInstance();
        Cache feedCache = cacheManager != null ? cacheManager.getDefaultCache() : null;
        
        if (feedCache != null) {
            feedCache.remove(depId);
        }
    }
}
