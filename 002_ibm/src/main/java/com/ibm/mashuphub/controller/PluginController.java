/*
 * Dispatches plugin requests by the action name that RequestData reads from the request. The
 * actions create entries and render editor UIs, relay a plugin's AJAX calls, render generator
 * parameter forms, generate feeds through a serialized cache, and delete, cancel or save edits.
 * Each request first logs the user in from an LTPA token or from Basic credentials. The chosen
 * branch then checks login and ACL rights before it calls PluginHelper, ObjectHelper and the table
 * classes. Editing copies object data into temporary tables under a lock; cancel restores from
 * those tables and update clears them after saving.
 */
package com.ibm.mashuphub.controller;

import com.ibm.damia.util.CacheManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.LTPAHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.GeneratorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.SSOToken;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.ui.RenderEditorViewBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller class that manages the Plugin related actions.
 * 
 * Handles the following action types:
 * create - Rendering of the User Interface for the source selection, 
 * creation of the objecdata row in the object table. 
 * Returns Javascript corresponding to the User Interface of the Plug-in
 *  
 *
 */
public class PluginController extends MashupHubServlet {
	public static final long serialVersionUID = 101L;

	/**
	 * Returns a fixed notice string; it takes no input and has no side effects.
	 */
	final static String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * Shared by all requests; debug messages are guarded by isDebugEnabled so their strings are
	 * only built when debug logging is on.
	 */
	private static final Log log = LogFactory.getLog(PluginController.class);
	
	/**
	 * Path segment that createGenerationURL places before the action name.
	 */
	public static final String NAME = "plugin";
	/**
	 * Action names compared against RequestData.getAction() in doGet; GENERATE is also written as
	 * a path segment by createGenerationURL.
	 */
	public static final String CREATE = "create";
	public static final String AJAX = "ajax";
	public static final String GENERATE = "generate";
	public static final String DELETE = "delete";
	public static final String CANCEL = "cancel";
	public static final String UPDATE = "update";
	public static final String EDITOR = "editor";
	public static final String PARAMS = "params";

	/**
	 * This method handles the actions that are defined in this class.
	 * @throws javax.servlet.ServletException, IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// init must run before any getter, because the entry id, action and parameters below are
		// all read from what it parsed.
		RequestData rdata = new RequestData();
		rdata.init(request);

		boolean debug = log.isDebugEnabled();
		String eid = rdata.getEntryID();
		// Looked up before login and before any branch. It is null when the id is absent or
		// unknown, which the editor branch handles by creating a new entry; the generate branch
		// later replaces it with a reloaded copy.
		Entry entry = PluginHelper.getEntryByID(eid);
		if (debug) {
			log.debug("Action: " + rdata.getAction());
		}
		
		UserManager uman;
		// Without an Authorization header, and on any server other than the one named here, login
		// is tried from an LTPA token. The user is logged in only when both the token and a
		// container principal exist; otherwise nobody is logged in here. A header, or that server
		// name, takes the Basic path instead.
		if(!HttpHelper.hasAuthorizationHeader(request) && !"LotusExpeditor".equals(getAppServer())){			
			String userId = null;
			if(LTPAHelper.getLTPAToken(request) != null){
				uman  = UserManager.getInstance();
				userId = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
				// Wraps the token under the name LtpaToken2 together with the container
				// principal's name.
				SSOToken ssoToken = new SSOToken("LtpaToken2", LTPAHelper.getLTPAToken(request), userId);
				if (userId != null) {
					if (debug) {
						log.debug("Log in to MashupHub with LTPA token");
					}
					uman.loginUser(ssoToken);		
				}
			}
		}
		else{
			uman  = UserManager.getInstance();
			if (debug) {
				log.debug("Log in to MashupHub with Basic Authentication");
			}
			// The static getters on the next line read the id and password this call extracted, so
			// this call must come first.
			HttpHelper.getUserCredentialsFromBasic(request);
			uman.loginUser(HttpHelper.getUserId(), HttpHelper.getUserPassword());
		}

		// A HubException from any branch is answered with code 0 and its message; any other
		// exception gets code 0 with only "Server error.", so internal details stay in the log.
		try {		
			
			if (CREATE.equals(rdata.getAction())) {
				// If either check fails the method returns at once without writing anything more
				// itself.
				if (!UserManager.ensureLogin(request,response)) return;
				if (!UserManager.ensureAccess(request, response)) return;
				
				String pluginid = rdata.getParameter("pluginid");
				String object_id = null;
				
				// test for presence AND validity and give user an appropriate message
				if ((pluginid != null) && PluginHelper.isValidPluginId(pluginid)) {
			         try {
			        	// createEntry returns the new object id, and the entry is reloaded by that
			        	// id so rendering sees the stored row rather than the one looked up before
			        	// creation.
			        	object_id = PluginHelper.createEntry(rdata, UserManager.getUserLogin());
 				        entry = PluginHelper.getEntryByID(object_id);
		             } catch (HubException e) {
			            log.error("Failed to create an entry", e);
 				        // A HubException supplies its own JSON result, while other failures below
 				        // are wrapped as code 0 with the exception message appended.
 				        response.getWriter().write(e.toJSONResult());
  				        response.getWriter().flush();
 				        return ;
			         } catch ( Exception e ) {
			        	log.error("Failed to create an entry", e);
				        response.getWriter().write(HubHelper.createJSONResult(0,"Failed to create an entry. " + e.getMessage()));
				        response.getWriter().flush();
				        return ;
				     }
				     
				     // The wrapper bean is put into the request before components are added; code
				     // -2 is stored as the string "-2", the same value the editor branch uses.
				     RenderEditorViewBean reViewBean = new RenderEditorViewBean();
				     reViewBean.putViewBeanIntoRequest(request);
				     
				     reViewBean.setCode(String.valueOf(-2));
				     reViewBean.setObject_id(entry.getObjectId());
				     
					 EditorPlugin editorPlugin = PluginHelper.getEditorPluginByID(pluginid);
					 // A plugin may return a ViewBean, which is placed in the request and added as
					 // a component, or any other object, whose toString() is used as raw script
					 // text.
					 Object script = editorPlugin.renderScript(rdata, entry);
					 if (script instanceof ViewBean) {
						 ViewBean viewBean = (ViewBean) script;
						 viewBean.putViewBeanIntoRequest(request);
						 reViewBean.addComponent(viewBean);
					 }
					 else
					 {
						 reViewBean.setScript(script.toString());
					 }
					 
					 // renderEditor results follow the same two cases as renderScript: a ViewBean
					 // becomes a component, anything else becomes editor text.
					 Object result = editorPlugin.renderEditor(rdata, entry);
					 if (result instanceof ViewBean) {
						 ViewBean viewBean = (ViewBean) result;
						 viewBean.putViewBeanIntoRequest(request);
						 reViewBean.addComponent(viewBean);
					 } else {
						 reViewBean.setEditor(result.toString());
					 }
			
					 response.setContentType("text/plain");
			  		 // include rather than forward, so the JSP output is appended to this response
			  		 // after the text/plain content type is set.
			  		 getServletContext().getRequestDispatcher(reViewBean.getJSPPath()).include(request, response);
				} else { // pluginid is bad		 		
					log.error("Problems with entry creation: Bad plugin id - " + pluginid);
					response.getWriter().write(HubHelper.createJSONResult(13, "Problems with entry creation: Bad plugin id - " + pluginid));
					response.getWriter().flush();
				}
		    }
		     
			else if (EDITOR.equals(rdata.getAction())) {
				if (!UserManager.ensureLogin(request,response)) return;
				if (!UserManager.ensureAccess(request, response)) return;
				
				// An empty or missing plugin id means the caller wants the list of available
				// editors, not a specific editor.
				String pluginid = rdata.getPluginID();
				if(pluginid == null || "".equals(pluginid))
				{
					//TODO: This should be done with the parameter that defines, that this is request to generate list of editors.
					returnListOfEditors(response, rdata);
					return;
				}
				String login = UserManager.getUserLogin();
				boolean bNewEntry = false;
				 
				// check for existence of current entry 
			    if (entry == null) { // current entry does not exist, create a new one
			    		// A missing entry is created on the spot; bNewEntry then skips the lock
			    		// check and temporary-table copy below, since there is no prior data to
			    		// protect.
			    		eid = PluginHelper.createEntry(rdata, login);
			    		entry = PluginHelper.getEntryByID(eid);
			    		bNewEntry = true;
				}
			    // allow cloning ONLY for system plugins!
				boolean isSysMashupPlugin = PluginHelper.isMashupSystemPlugin(pluginid); 
			    boolean bClone = false;
			    if (entry.isSaved() && isSysMashupPlugin) {
				    String cloneParam = rdata.getParameter("cloneentry");
				    if (cloneParam != null) {
				    		bClone = Boolean.parseBoolean(cloneParam);
				    }
				    if (bClone) {
					    	bNewEntry = true;
				    }
				    if (bClone && AclManager.getInstance().canUserReadObject(eid, login)) {
				    	String cid = PluginHelper.cloneEntry (eid, login);
				    	if (cid != null) {
				    		eid = cid;
				    		entry = PluginHelper.getEntryByID(eid);
				    	}
				    }			    		
			    }
			    // Taken after any clone, so it names the clone when one was made.
			    String objId = entry.getObjectId();
				    
				// check editor permissions
				if (!AclManager.getInstance().canUserEditObject(eid, login)) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					}
					else response.sendError(403);
					return;
		        }
		        
				// For an existing entry, a lock held by another user stops here with code 18.
				// Otherwise the data is copied to temporary tables, which later cancel restores
				// from and update clears; a false return from the copy is also reported as locked.
				if (!bNewEntry) {
					  boolean bXact = false;
					  
					  // Check if another user is editing this entry. If not, proceed.
					  if (ObjectHelper.checkIfObjectIsLocked(objId, login)) {
						  log.info("The entry is locked: entry id - " + objId);
					      response.getWriter().write(HubHelper.createJSONResult(18, "Problems with showing editor: the entry is locked, id = " + objId));
					      response.getWriter().flush();
					      return;
					  } else {
					      bXact = ObjectHelper.copyObjectDataToTmpTables(objId, login);
					      
						  if(!bXact) {
							  log.info("The entry is locked: entry id - " + objId);
						      response.getWriter().write(HubHelper.createJSONResult(18, "Problems with showing editor: the entry is locked, id = " + objId));
						      response.getWriter().flush();
							  return;
						  }
					  }
				} 
				
				// The plugin id is validated only after the entry may already have been created or
				// copied.
				if (PluginHelper.isValidPluginId(pluginid)) {
					EditorPlugin editorPlugin = PluginHelper.getEditorPluginByID(pluginid);
					
					RenderEditorViewBean reViewBean = new RenderEditorViewBean();
			  		reViewBean.putViewBeanIntoRequest(request);
			  		
			  		reViewBean.setCode(String.valueOf(-2));
			  		reViewBean.setObject_id(entry.getObjectId());
			  		
			  		Object script = editorPlugin.renderScript(rdata, entry);
			  		if (script instanceof ViewBean) {
			  			ViewBean viewBean = (ViewBean) script;
			  			// Unlike the create branch, each ViewBean here also gets the plugin's name
			  			// and 32-pixel icon path before it is placed in the request.
			  			viewBean.setPluginName(editorPlugin.getName());
			  			viewBean.setIcon32Path(editorPlugin.getIcon32path());
			  			viewBean.putViewBeanIntoRequest(request);
			  			reViewBean.addComponent(viewBean);
			  		}
			  		else
			  		{
			  			reViewBean.setScript(script.toString());
			  		}
			  	
			  		Object result = editorPlugin.renderEditor(rdata, entry);
			  		if (result instanceof ViewBean) {
			  			ViewBean viewBean = (ViewBean) result;
			  			viewBean.setPluginName(editorPlugin.getName());
			  			viewBean.setIcon32Path(editorPlugin.getIcon32path());
			  			viewBean.putViewBeanIntoRequest(request);
			  			reViewBean.addComponent(viewBean);
			  		} else {
			  			reViewBean.setEditor(result.toString());
			  		}
			  
			  		response.setContentType("text/plain");
			  		getServletContext().getRequestDispatcher(reViewBean.getJSPPath()).include(request, response);
				} else {
					log.error("Problems with showing editor: Bad plugin id - " + pluginid);
					response.getWriter().write(HubHelper.createJSONResult(13, "Problems with showing editor: Bad plugin id - " + pluginid));
					response.getWriter().flush();
				}
			} else if (AJAX.equals(rdata.getAction())) {
				
				// check authorization
				String login = UserManager.getUserLogin();
				// Anonymous callers are checked with a null login, so the ACL decides whether
				// unauthenticated editing is allowed.
				if (!UserManager.isAuthenticated())
					login = null;
				boolean editAuthorized = AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login); 
				if (!editAuthorized) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					}
					else response.sendError(403);
					return;
		        }	              

		        // check for required plugin id
		        String pluginid = rdata.getParameter("pluginid");
		        // Only presence of the plugin id is tested in this branch; isValidPluginId is not
		        // called.
		        if( pluginid != null )
		        {
		        	EditorPlugin editorPlugin = PluginHelper.getEditorPluginByID(pluginid);
		         	// The result selects the response. A ViewBean is forwarded to its JSP;
		         	// AjaxContent is written as raw bytes with its MIME type, defaulting to
		         	// application/xml, and with an explicit content length; anything else is
		         	// written as text. AjaxContent with null data writes only the content type.
		         	Object obj = editorPlugin.handleAjax(rdata, entry);
		        	if (obj != null) {
		        		if (obj instanceof ViewBean) {
		        			ViewBean viewBean = (ViewBean) obj;
		        			viewBean.putViewBeanIntoRequest(request);
		        			getServletContext().getRequestDispatcher(viewBean.getJSPPath()).forward(request, response);
		        		}
		        		else if(obj instanceof AjaxContent)
		        		{
		        			AjaxContent ajaxContent = (AjaxContent)obj;
		        			response.setContentType(ajaxContent.getMimeType() != null ? ajaxContent.getMimeType() : "application/xml");
		        			if(ajaxContent.getData() != null)
		        			{
		        				response.setContentLength(ajaxContent.getData().length);
		        				response.getOutputStream().write(ajaxContent.getData());
		        				response.getOutputStream().flush();
		        			}
		        		}
		        		else
		        		{
		        			response.getWriter().write(obj.toString());
		        			response.getWriter().flush();
		        		}
		        	} else {
		        		log.error("handleAjax method returned NULL value: [plugin id: " + pluginid + ", entry id: " + entry.getObjectId() + "]");
		        	}
		        	// The entry is cleared once the response is written, on both the success and
		        	// the bad-id paths.
		        	if (entry != null) entry.clear();
		        	return;
		        }
		        else
		        {
		        	log.error("Problems with handling AJAX request: Bad plugin id - " + pluginid);
					response.getWriter().write(HubHelper.createJSONResult(13, "Problems with handling AJAX request: Bad plugin id - " + pluginid));
					response.getWriter().flush();
					if (entry !=null) entry.clear();
					return;
		        }
		       
			} else if (PARAMS.equals(rdata.getAction())) {
				
				// check authorization 
				String login = UserManager.getUserLogin();
				if (!UserManager.isAuthenticated())
					login = null;
				// Viewing parameters needs only read permission, unlike the edit-permission
				// actions.
				boolean readAuthorized = AclManager.getInstance().canUserReadObject(rdata.getEntryID(), login); 
				if (!readAuthorized) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					} else
						response.sendError(403);
					return;
				}

				String pluginid = rdata.getParameter("pluginid");
				if ((pluginid == null) || !PluginHelper.isValidPluginId(pluginid)) {
					log.error("Problems with showing parameters form: Bad plugin id - " + pluginid);
					response.getWriter().write(HubHelper.createJSONResult(13, "Problems with showing parameters form: Bad plugin id."));
					response.getWriter().flush();
					return;
				}
				
				// the entry gets its external URL without parameters
				entry.setUrl(ObjectHelper.generateExtenalURLWithoutParams(request.getServerName(), request.getContextPath(), entry.getObjectId(), pluginid, request.isSecure()));

				GeneratorPlugin generatorPlugin = PluginHelper.getGeneratorPluginByID(pluginid);
				Object obj = generatorPlugin.renderEditor(rdata, entry);
				// A ViewBean is forwarded to its JSP, other results are written as text, and a
				// null result is reported as code 0.
				if (obj != null) {
					if (obj instanceof ViewBean) {
						ViewBean viewBean = (ViewBean) obj;
						viewBean.putViewBeanIntoRequest(request);
						getServletContext().getRequestDispatcher(viewBean.getJSPPath()).forward(request, response);
					} else {
						response.getWriter().write(obj.toString());
						response.getWriter().flush();
					}
				} else {
					log.error("Editor for parameters wasn't created. Plugin id is " + pluginid);
					response.getWriter().write(HubHelper.createJSONResult(0, "Editor for parameters wasn't created. Plugin id is " + pluginid));
					response.getWriter().flush();
				}
			} else if (GENERATE.equals(rdata.getAction())) {
				// check authorization 
				
				CacheManager cacheManager = new CacheManager();
				
				String login = UserManager.getUserLogin();
				if (!UserManager.isAuthenticated())
					login = null;
				boolean readAuthorized = AclManager.getInstance().canUserReadObject(rdata.getEntryID(), login); 
				if (!readAuthorized) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					} else
						response.sendError(403);
					return;
				}
			
				// A lock held by another editor is only logged; the feed is still generated from
				// the stored data.
				boolean isLocked = ObjectHelper.checkIfObjectIsLocked(eid, login);
				if (isLocked) {
					// Logger message only 
					log.error("generate action:  Object with id: " + eid
							+ " is being edited.");
				}
				
				String pluginid = rdata.getParameter("pluginid");
				if (pluginid == null) {
					log.error("Problems with feed generation: No plugin id.");
					response.getWriter().write(HubHelper.createJSONResult(13, "No plugin id"));
					response.getWriter().flush();
					return;
				}
				
				GeneratorPlugin generatorPlugin = null;
				FeedContent fc = null;
				byte[] cache = null;
								
				try {
					generatorPlugin = PluginHelper.getGeneratorPluginByID(pluginid);
					long start = System.currentTimeMillis();
					
					// The plugin derives the key from the entry and the request parameters; a null
					// key turns off both the cache lookup and the cache store.
					String key = generatorPlugin.getCacheKey(entry, rdata.getParameters());
					
					if (key != null) {
						ObjectInputStream ois = null;
						try{
							// A hit is a serialized FeedContent that is still within the entry's
							// lifetime. A read IOException is only logged, leaving fc null so the
							// feed is generated normally.
							cache=cacheManager.getCache(key,entry.getLifeTime());   
							if(cache!=null){
							     ByteArrayInputStream bis = new ByteArrayInputStream(cache);
							     ois = new ObjectInputStream(bis);
								  
								 fc = (FeedContent) ois.readObject();
							}
						}catch(IOException e){
							log.error("Unable to deserialize.", e);
						}finally{
							try{
								if(ois!=null)
									ois.close();
							}catch(IOException e){
								
							}
						}
					}
					
					// On a miss the feed is generated, then the entry is reloaded by id and the
					// key recomputed from the reloaded entry, so the stored key matches the
					// entry's current state.
					if(fc == null){
						fc = generatorPlugin.generateFeed(rdata, entry);
						entry = PluginHelper.getEntryByID(entry.getObjectId());
						key = generatorPlugin.getCacheKey(entry, rdata.getParameters());
					}
					if (fc != null && fc.getFeed() != null) {
						
						// Plugin-supplied headers are set before the content type and body are
						// written.
						for (String name : fc.getHeaders().keySet()) {
							response.setHeader(name, fc.getHeaders().get(name));
						}
						
						response.setContentType(fc.getMimeType());
						response.getOutputStream().write(fc.getFeed());
						response.getOutputStream().flush();
						
						if(key != null){
							ObjectOutputStream oos = null;
							try{
								// Only freshly generated content is stored: after a cache hit,
								// cache is non-null and nothing is rewritten. The store uses the
								// feed's own time to live rather than the entry lifetime used for
								// reading.
								if(cache==null){
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
								        
									oos = new ObjectOutputStream(bos);
								      
									      
								    oos.writeObject(fc);
								    oos.flush();
								    cacheManager.setCache(key, bos.toByteArray(),fc.getTimeToLive());
								}
							}catch(IOException e){
								log.error("Unable to serialize.", e);
							}finally{
								try{
									if(oos != null){
										oos.close();
									}
								}catch(IOException e){
									
								}
							}
						}
					}
					else {
						// A null FeedContent or null feed bytes gets a plain-text error, and
						// neither a hit nor tracking is recorded.
						response.setContentType("text/plain");
						response.getWriter().write("Internal error occurred. Failed to generate the feed.");
						response.getWriter().flush();
						return;
					}
	
					ObjectdataTable objdata = new ObjectdataTable();
					// A hit is counted for every successful response, whether served from cache or
					// generated.
					objdata.registerHit(entry.getObjectId());
					
					if (!entry.isTrackable()) {
						return ;
					}
					
					// The measured time covers plugin lookup, cache lookup or generation, writing
					// the response and caching.
					long executionTime = System.currentTimeMillis() - start;
	
					try {
						// Tracking errors are only logged, because the feed has already been sent.
						TrackingHelper.trackData(entry.getObjectId(), 
								 request.getRemoteAddr(), 
								 UserManager.getUserLogin(), 
								 Calendar.getInstance().getTime().toString(), 
								 String.valueOf(executionTime), 
								 System.currentTimeMillis());
					} catch (Exception e) {
						log.error ("Problem with submitting tracking data.", e);
					}
				} catch (Throwable e) {
					log.error("Error occurred.", e);
				} finally {
					// The entry and feed content are cleared on every exit from this block,
					// including the early returns above.
					if (entry != null) {
						entry.clear();
						entry = null;
					}
					if (fc != null) {
						fc.clear();
						fc = null;
					}
					generatorPlugin = null;
				}
			} else if (DELETE.equals(rdata.getAction())) {
				// check authorization

				if (!UserManager.ensureLogin(request,response)) return;
				// Delete passes the login and access checks and then also needs edit permission on
				// the entry.
				if (!UserManager.ensureAccess(request, response)) return;
				
				String login = UserManager.getUserLogin();
				if (!UserManager.isAuthenticated())
					login = null;
				boolean editAuthorized = AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login); 
				if (!editAuthorized) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					}
					else response.sendError(403);
					return;
		        }	              
		        
				String pluginid = rdata.getParameter("pluginid");
				// Both ids are required; a missing one is answered with code -3, the same code the
				// success reply uses, so only the result text tells them apart.
				if (pluginid == null || pluginid.length()==0) {
					log.error("Problems with deleting an entry: No plugin id.");
					response.getWriter().write( HubHelper.createJSONResult(-3, "No plugin id"));
					response.getWriter().flush();
					return;
				}
				
				String entryid = rdata.getEntryID();
				if (entryid == null || entryid.length()==0) {
					log.error("Problems with deleting an entry: No entry id.");
					response.getWriter().write( HubHelper.createJSONResult(-3, "No entry id"));
					response.getWriter().flush();
				    return;	      
				}
				
				try {    
	              // Tracking data goes first, then the plugin removes the entry, then cached feeds
	              // for the id are cleaned. A failure stops the remaining steps and is answered
	              // with the error JSON.
	              TrackingHelper.deleteEntry(entryid);
	              PluginHelper.deleteEntry(entryid, pluginid);
	              CacheManager cacheManager = new CacheManager();
	              cacheManager.cleanCache(entryid);
	            } catch (HubException e) {
		            log.error("Problems with deleting the " + entryid + " entry", e);
				    response.getWriter().write(e.toJSONResult());
				    response.getWriter().flush();
				    return;
		        } catch (Exception e) {
		            log.error("Problems with deleting the " + entryid + " entry", e);
				    response.getWriter().write(HubHelper.createJSONResult(0, e.getMessage()));
				    response.getWriter().flush();
		            return;
		        }
		        
				// Success is reported as code -3 with the result "Entry deleted" and the entry id.
				JSONObject obj = new JSONObject();
				obj.put("code", -3);
				obj.put("result", "Entry deleted");
				obj.put("entryid", rdata.getEntryID());
				String rv = obj.toString();
			    response.getWriter().write(rv);
				response.getWriter().flush();
			} else if (CANCEL.equals(rdata.getAction())) {
				// check authorization
				
				if (!UserManager.ensureLogin(request,response)) return;
				if (!UserManager.ensureAccess(request, response)) return;
				
				String login = UserManager.getUserLogin();
				if (!UserManager.isAuthenticated())
					login = null;
				// Without edit permission, a request for an entry that has temporary data gets an
				// authentication challenge or 403. With no temporary data, a code -3 reply
				// explains that nothing can be restored.
				boolean editAuthorized = AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login); 
				if (!editAuthorized) {
					if (ObjectHelper.checkIfObjectHasTmpData (rdata.getEntryID()))
					{
						if (login == null) {
							HttpHelper.forceRequestAuthentication(response);
							return;
						}
						else response.sendError(403);
						return;
					}
					else
					{
						if (log.isDebugEnabled()) {
							log.debug("Incorrect request for restoring data from tmp tables. There is no data for the entry in the temporary tables.");
						}
						JSONObject obj = new JSONObject();
						obj.put("code", -3);
						obj.put("result", "Incorrect request for restoring data from tmp tables. There is no data for the entry in the temporary tables.");
						obj.put("entryid", rdata.getEntryID());
						response.getWriter().write(obj.toString());
						response.getWriter().flush();
						return;
					}
		        }	              
		        
				String pluginid = rdata.getParameter("pluginid");
				if (pluginid == null || pluginid.length()==0) {
					log.error("Problems with deleting an entry: No plugin id.");
					response.getWriter().write( HubHelper.createJSONResult(-3, "No plugin id"));
					response.getWriter().flush();
					return;
				}
				
				String entryid = rdata.getEntryID();
				if (entryid == null || entryid.length()==0) {
					log.error("Problems with deleting an entry: No entry id.");
					response.getWriter().write( HubHelper.createJSONResult(-3, "No entry id"));
					response.getWriter().flush();
				    return;	      
				}				

				// Restores the data copied when the editor opened, undoing unsaved edits; with no
				// temporary data there is nothing to restore and only the reply is sent.
				if (ObjectHelper.checkIfObjectHasTmpData(entryid)) {
					ObjectHelper.restoreObjectDataFromTmpTables(entryid);
				}
		        
				JSONObject obj = new JSONObject();
				obj.put("code", -3);
				// The result text is a single space; the client gets code -3 and the entry id.
				obj.put("result", " ");
				obj.put("entryid", rdata.getEntryID());
				response.getWriter().write(obj.toString());
				response.getWriter().flush();
			} else if (UPDATE.equals(rdata.getAction())) {
				// check authorization

				if (!UserManager.ensureLogin(request,response)) return;
				if (!UserManager.ensureAccess(request, response)) return;
				
				String login = UserManager.getUserLogin();
				if (!UserManager.isAuthenticated())
					login = null;
				boolean editAuthorized = AclManager.getInstance().canUserEditObject(rdata.getEntryID(), login); 
				if (!editAuthorized) {
					if (login == null) {
						HttpHelper.forceRequestAuthentication(response);
						return;
					}
					else response.sendError(403);
					return;
		        }	              
		        
				String rv = null;
				String objectid = rdata.getEntryID();
				
				try {
					// Lifetime stays "0" unless usecache is "on" and lifetime parses as an int.
					// For example, "300" is kept as the string "300", while "abc" or a missing
					// value, which makes parseInt throw, becomes "0".
					String lifeTime = "0";
					if ("on".equals(rdata.getParameter("usecache"))) {
						lifeTime = rdata.getParameter("lifetime");
						try {
							Integer.parseInt(lifeTime);
						} catch (NumberFormatException e) {
							lifeTime = "0";
						}
					}
					ObjectTable ot = new ObjectTable();
					// Writes title, description, version, documentation URL and lifetime from the
					// request into the object row.
					ot.updateObject(	objectid,
										rdata.getParameter("title"),
										rdata.getParameter("description"),
										rdata.getParameter("version"),
										rdata.getParameter("docurl"),
										lifeTime,
										true);
		            
				    //TODO: potential issue: the same tag can be created twice
		            TagsTable ttable = new TagsTable();
		            
		            // update the tags of the object
		            ttable.updateTagsForObject(rdata.getEntryID(), login, rdata.getParameter("tags"));
		            
		            // add ACL
		            PluginHelper.updateACL(rdata, login, rdata.getEntryID());
		            
		            // add selected and delete unselected categories
		            CategoryTable ctable = new CategoryTable(); 
		            // Category parameters are named cat_ followed by an id, and substring(4)
		            // removes that four-character prefix. For example, cat_17=on adds category 17
		            // and cat_17=off removes it; any other value is ignored.
		            Map<String,String> params = rdata.getAllParameters();
		            for(String key:params.keySet()){
		            	if(key.startsWith("cat_")){
		            		if(params.get(key).equals("on"))
		            			ctable.addCategoryForObject(key.substring(4), objectid, login);
		            		else if(params.get(key).equals("off"))
		            			ctable.deleteCategoryForObject(key.substring(4), objectid);
		            	}
		            }
		            
		            // The same on/off scheme applies to rel_ parameters, which add or delete an
		            // association from this object to the id after the prefix.
		            AssociationsTable atable = new AssociationsTable();
		            for(String key:params.keySet()){
		            	if(key.startsWith("rel_")){
		            		if(params.get(key).equals("on"))
		            			atable.addRelationForObject(objectid, key.substring(4), login);
		            		else if(params.get(key).equals("off"))
		            			atable.deleteAssociationForObject(objectid, key.substring(4));
		            	}
		            }
		            
		            // Saving ends the edit session the editor branch started, so the temporary
		            // copy is discarded only after all updates have succeeded.
		            ObjectHelper.cleanObjectDataInTmpTables(objectid);
		            JSONObject obj = new JSONObject();
		            obj.put("code", -3);
		            obj.put("result", "Changes saved.");
		            obj.put("entryid", rdata.getEntryID());
		            // hasPromptParams is included so the client can tell whether the saved entry
		            // asks for prompt parameters.
		            obj.put("hasPromptParams", ObjectHelper.hasPromptParams(rdata.getEntryID()));
		            rv = obj.toString();
		        } catch (Exception e) {
		            log.error("Failed to update the " + rdata.getEntryID() + "object", e);
		            // Any failure in the update steps becomes code 12, yet the cache clean and
		            // publish below still run.
		            rv = HubHelper.createJSONResult(12);
		        }
		    	
				// clear cache
		      
		        CacheManager cacheManager = new CacheManager();
		        // Cached feeds for the object are removed so the next generate call rebuilds them
		        // from the updated data.
		        cacheManager.cleanCache(objectid);
		        
		        // publish the updated entry
				entry.publish();
		        
		        // The JSON reply is sent as text/javascript, unlike the other branches.
		        response.setContentType("text/javascript");
			    response.getWriter().write(rv);
				response.getWriter().flush();
			} else {
				// An unrecognized or missing action name is answered with code 0.
				log.error("Unknown action name: " + rdata.getAction());
				response.getWriter().write(HubHelper.createJSONResult(0, "Unknown action name: " + rdata.getAction()));
				response.getWriter().flush();
			}		
		} catch (HubException e) {
			log.error("Exception in the PluginController", e);
			response.getWriter().write(HubHelper.createJSONResult(0, e.getMessage()));
			response.getWriter().flush();
		} catch (Exception e) {
			log.error("Exception in the PluginController", e);
			response.getWriter().write(HubHelper.createJSONResult(0, "Server error."));
			response.getWriter().flush();
		}
	}
	
	//TODO: add additional attributes to plugin objects, such as help, capabilities, etc.
	private void returnListOfEditors(HttpServletResponse response,
			RequestData rdata)  throws IOException{
		// Builds a code -5 reply whose payload maps localized group names to arrays of name and
		// plugin id pairs. The source parameter selects which groups are listed.
		JSONObject obj = new JSONObject();
		obj.put("code",-5);
		
		JSONObject payload = new JSONObject(); 
		obj.put("payload",payload);
		
		// Display names for the departmental, enterprise and widget groups come from the request
		// locale and become the payload keys.
		Map<String,String> sourceMap = UIController.getPluginTypeDisplayNames(rdata.getLocale());
		String src=rdata.getParameter("source");
		// For Feeds, the locale-sorted editor plugins are split into departmental and enterprise
		// arrays, and plugins of any other category are left out.
		if("Feeds".equals(src)){
			JSONArray dep = new JSONArray();
			JSONArray ent = new JSONArray();
			try {			
				List<EditorPlugin> plugins = PluginHelper.getSortedEditorPlugins(rdata.getLocale());
				String tmp_category = null;
				JSONObject tmp_obj = null;
				if (null != plugins) {
					int len=plugins.size();
					for(int i=0;i<len;i++){
						EditorPlugin plugin = plugins.get(i);
						tmp_category = plugin.getCategory();
						tmp_obj = new JSONObject();
						tmp_obj.put("name", plugin.getLocalizedUIName(rdata.getLocale()));
						tmp_obj.put("pluginid", plugin.getId());
						
						if (("departmental".equals(tmp_category)) ) {
							dep.add(tmp_obj);
						}							
						else if ("enterprise".equals(tmp_category))
							ent.add(tmp_obj);
					}
				}
				// Both arrays are added even when empty. An exception while assembling is only
				// logged, and whatever payload exists is still sent.
				payload.put(sourceMap.get("departmental"),dep);
				payload.put(sourceMap.get("enterprise"),ent);
			} catch (Exception e) {
				log.error("Failed to assemble JSON message.",e);
			}
		}else if("Widgets".equals(src)){
			// For Widgets, only plugins in the widget category are listed, in the iteration order
			// of the map PluginHelper returns.
			JSONArray wid = new JSONArray();
			try {
				Map<String, EditorPlugin> plugins = PluginHelper.getEditorPlugins();
				String tmp_category = null;
				JSONObject tmp_obj = null;
				for (EditorPlugin plugin : plugins.values()) {
					tmp_category = plugin.getCategory();
					tmp_obj = new JSONObject();
					tmp_obj.put("name", plugin.getLocalizedUIName(rdata.getLocale()));
					tmp_obj.put("pluginid", plugin.getId());
					
					if ("widget".equals(tmp_category))
						wid.add(tmp_obj);
				}
				payload.put(sourceMap.get("widget"), wid);
			} catch (Exception e) {
				log.error("Failed to assemble JSON message.",e);
			}
		}else{
			// Any other source value gets a code 13 error and no list.
			log.error("Problems with showing editor: Bad source parameter - " + src);
			response.getWriter().write(HubHelper.createJSONResult(13,"Problems with showing editor: Bad plugin id - " + src));
			response.getWriter().flush();
			return;
		}
		response.getWriter().write(obj.serialize());
		response.getWriter().flush();
	}
	
	// POST requests are handled by doGet()
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both methods therefore share the same actions, parameters and permission checks.
		doGet(request, response);
	}

	/**
	 * Creates a generation URL for the specific plugin.
	 */
	static public String createGenerationURL(String baseURL, String objectId, String pluginId) {
		// The segments are joined with slashes without encoding. For example, base "/hub", object
		// "42" and plugin "feed" give "/hub/plugin/generate/entryid/42/pluginid/feed"; a base that
		// already ends with a slash produces a double slash.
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
}
