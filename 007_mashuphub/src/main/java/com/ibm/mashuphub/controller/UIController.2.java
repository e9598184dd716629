package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.core.atom.CollectionDelegator;
import com.ibm.mashuphub.core.runtime.IInternalPluginDescriptor;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CommentsTable;
import com.ibm.mashuphub.model.table.FeedControlTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.tools.ImportExportUtil;
import com.ibm.mashuphub.tools.RemoteHubConnectionHelper;
import com.ibm.mashuphub.tools.export.ExportHelper;
import com.ibm.mashuphub.util.TMX2JSON;
import com.ibm.mashuphub.util.Util;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that routes every GET on the "action" parameter, and for "editor" and "update" on the
 * "name" parameter. Each branch writes its own response and flushes it. An action that matches
 * nothing only logs, so the client gets an empty body.
 */
public class UIController extends MashupHubServlet {

    private static final Log log = LogFactory.getLog(UIController.class);
    /**
     * Read once when the class loads, so changing the log level at runtime does not turn these
     * debug lines on or off.
     */
    private static boolean	isDebug = log.isDebugEnabled();
    
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RequestData rdata = new RequestData();
        rdata.init(request);
        
        if(isDebug){
            log.debug("Action: "+rdata.getAction());
        }
        
        // Together with the next two headers, an Expires date in the past and no-store/no-cache
        // keep browsers and proxies from caching any of these responses, which depend on the user
        // and the ACLs.
        response.setHeader("Expires", "Thu, 19 Nov 1981 08:52:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Keep-Alive", "timeout=5, max=100");
        // JSON is the default; branches that return text or HTML override it with setHeader before
        // they write.
        response.setContentType("application/json");

        UserManager umanager = UserManager.getInstance();
        // A missing action is treated the same as "show" and "index": it is logged and the body
        // stays empty.
        if(rdata.getAction()==null || "show".equals(rdata.getAction()) || "index".equals(rdata.getAction())){
            //UI - Show, UI - index, UI - [no action, default]
            log.warn("The action is not implemeted. UI - Show, UI - index, UI - [no action, default]");
        }else if("home".equals(rdata.getAction())){
        	//  Home Call
        	response.getWriter().write(home());
        	response.getWriter().flush();
        }else if("version".equals(rdata.getAction())){
            //  Get Product Version
            response.getWriter().write(productVersionInfo());
            response.getWriter().flush();
        }else if("permalink".equals(rdata.getAction())){
        	String permalinkid = rdata.getParameter("entryid");
        	Map<String,String> map = ObjectHelper.getItem(permalinkid);
        	JSONObject result = new JSONObject();
        	result.put("permalinkid", permalinkid);
        	
            // The title is returned only when the entry exists and the current login may read it.
            // A missing entry and an unreadable one give the same reply: the id with a null title.
            boolean isUserPermission = AclManager.getInstance().canUserReadObject(permalinkid, UserManager.getUserLogin());
        	if ( map!=null && isUserPermission) {
        		String title = map.get("title");
                result.put("title", title);
        	} else {
        		result.put("title", null);
        	}
            response.getWriter().write(result.toString());
            response.getWriter().flush();
        }else if("editor".equals(rdata.getAction())){
            /************************* Editor *******************************/
            String editor = rdata.getParameter("name");
            Object viewBean = null;
            
            if(isDebug){
                log.debug("Editor name: "+editor);
            }
            
            if("login".equals(editor)){
                //UI - Login
                log.warn("The action is not implemented. UI - Login");
            }else{
                // When either check fails this method returns without writing anything more.
                if(!UserManager.ensureLogin(request,response,rdata))
                    return;
                                    
                if(!UserManager.ensureAccess(request, response))
                    return;
            
                // Any editor name that starts with "admin" needs admin rights, including names not
                // listed below. Callers get code 18.
                if(editor!=null && editor.startsWith("admin") && !UserManager.isAdmin()){
                    log.error("User "+UserManager.getUserLogin()+" does not have sufficient access to execute "+rdata.getAction()+"("+editor+") action");
                    response.getWriter().write(HubHelper.createJSONResult(18, "Admin privilege is required to execute this action."));
                    response.getWriter().flush();

                    return;
                }

                if("create".equals(editor)){
                    //UI - Edit - Create
                    log.warn("The action is not implemented. UI - Edit - Create");
                }else if("update".equals(editor)){
                    //UI - Edit - Update
                    log.warn("The action is not implemented. UI - Edit - Update");
                }else if("profile".equals(editor)){
                    //UI - Edit - Profile
                    log.warn("The action is not implemented. UI - Edit - Profile");
                }else if("adminpermissions".equals(editor)){
                    //UI - Edit - Admin Permissions
                    viewBean = permissionsEditor(request);
                }else if("admintables".equals(editor)){
                    //UI - Edit - Tables
                    log.warn("The action is not implemented. UI - Edit - Tables");
                }else if("adminobjects".equals(editor)){
                    //UI - Edit - Objects
                    viewBean = objectsEditor(request);
                }else if("adminusers".equals(editor)){
                    //UI - Edit - Users
                    viewBean = usersEditor(request);
                }else if("adminreports".equals(editor)){
                    //UI - Edit - Reports
                    viewBean = reportsEditor(request);
                }else if("admincategory".equals(editor)){
                    //UI - Edit - Category
                    viewBean = categoryEditor(request);
                }else if("categories".equals(editor)){
                    //UI - Edit - Categories
                    log.warn("The action is not implemented. UI - Edit - Categories");
                }else if("documentation".equals(editor)){
                    //UI - Edit - Documentation
                    log.warn("The action is not implemented. UI - Edit - Documentation");
                }else if("related".equals(editor)){
                    //UI - Edit - Related
                    log.warn("The action is not implemented. UI - Edit - Related");
                }else if("report".equals(editor)){
                    //UI - Edit - Report
                    log.warn("The action is not implemented. UI - Edit - Report");
                }else if("admintracking".equals(editor)){
                    //UI - Edit - Tracking
                    viewBean = trackingEditor(request, rdata);
                }else if("admintrackeddataconfig".equals(editor)) {
                    //UI - Edit - TrackDataConfig
                    viewBean = trackingEditorConfig(request, rdata);
                }else if("admintrackeddata".equals(editor)){
                    //UI - Edit - TrackedData
                    viewBean = trackedEditor(request, rdata);
                }else if("admintdi".equals(editor)){
                    //UI - Edit - TDI
                    viewBean = tdiEditor(request, rdata);
                }else if("adminconfig".equals(editor)){
                    //UI - Edit - Config
                    viewBean = configEditor(request, rdata);
                } else if("policystatus".equals(editor)) {
                	// -5 is the code these JSON results use for success, as in the details and
                	// list branches below.
                	JSONObject result = new JSONObject();
                	result.put("code", -5);
                	result.put("isOn", ConfigFileHelper.isFeedControlEnabled());
                	viewBean = result;
                }else if("policyfilter".equals(editor)) {
                	String action = rdata.getParameter("action");
		            // A non-empty action other than add, update or delete leaves viewBean null,
		            // which falls through to the "ViewBean is null" result with code 0.
		            if (action != null && !action.equals("")) {
		            	if("add".equals(action)) {
		            		try {
		            			viewBean = addFeedPolicyFilter(request, rdata);
		            		} catch (FeedControlException e) {
		            			log.error(e.getMessage());
		            			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
		            		}
		                } else if ("update".equals(action)) {
	                		try {
	                			viewBean = updateFeedPolicyFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                } else if ("delete".equals(action)) {
	                		try {
	                			viewBean = deleteFeedPolicyFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                }
                     } else {
		            	viewBean = viewFeedPolicyFilter(request, rdata);
		            }
                }else if("policystatistics".equals(editor)) {
                	viewBean = viewFeedPolicyStatistics(request, rdata);
                }else if("ipfilter".equals(editor)) {
                	String action = rdata.getParameter("action");
		            // The same dispatch as the policy filter: no action means a read, and an
		            // unknown action ends in the null-bean result.
		            if (action != null && !action.equals("")) {
		            	if("addip".equals(action)) {
		            		try {
		            			viewBean = addIPAddressFilter(request, rdata);
		            		} catch (FeedControlException e) {
		            			log.error(e.getMessage());
		            			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
		            		}
		                } else if ("updateip".equals(action)) {
	                		try {
	                			viewBean = updateIPAddressFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                } else if ("deleteip".equals(action)) {
	                		try {
	                			viewBean = deleteIPAddressFilter(request, rdata);
	                		} catch (FeedControlException e) {
	                			log.error(e.getMessage());
	                			JSONObject result = new JSONObject();
		                		result.put("code", 23);
		                		result.put("objects", "failure");
		                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
		                		viewBean = result;
	                		}
		                }
		            } else {
		            	viewBean = viewIPAddressFilter(request, rdata);
		            }
                }else if("feedattack".equals(editor)) {
                	try {
                	viewBean = enableDisableFeedProtection(request, rdata);
                	} catch (FeedControlException e) {
            			log.error(e.getMessage());
            			JSONObject result = new JSONObject();
                		result.put("code", 23);
                		result.put("objects", "failure");
                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
                		viewBean = result;
            		}
                }else if("feedprotected".equals(editor)){
                	try{
                	viewBean =  isPolicyEnabled(request,rdata);
                	} catch(FeedControlException e){
                		log.error(e.getMessage());
            			JSONObject result = new JSONObject();
                		result.put("code", 23);
                		result.put("objects", "failure");
                		result.put("result", e.getLocalizedMessage(rdata.getLocale()));
                		viewBean = result;
                	}
                }else if("servicemonitor".equals(editor)) {
                	viewBean = updateServiceMonitor(request, rdata);
                } else if("adminproxy".equals(editor)) {
                    viewBean = proxyEditor(request);
                }else{
                    log.error("Unknown editor name: "+rdata.getParameter("name"));
                }
            }
            
            // A ViewBean is rendered by forwarding to its JSP. Any other non-null result is
            // written as its toString, which for the JSONObject results here is the JSON text.
            if(viewBean!=null && viewBean instanceof ViewBean){
                ViewBean vb = (ViewBean)viewBean;
                vb.putViewBeanIntoRequest(request);
                getServletContext().getRequestDispatcher(vb.getJSPPath()).forward(request, response);
            }else if(viewBean!=null){
                response.getWriter().write(viewBean.toString());
                response.getWriter().flush();
            }else{
                log.error("ViewBean is null.");
                response.getWriter().write(HubHelper.createJSONResult(0));
                response.getWriter().flush();
            }
            /***********************************************************/
        }else if("details".equals(rdata.getAction())){
        	//  Details
        	String objectid = "";
        	String objectCreator = "";
        	try{
	        	// An unauthenticated caller is handled as a null login in every ACL and user
	        	// lookup below. The user/guest split near the end depends on this.
	        	String login = UserManager.getUserLogin();
	        	if (!UserManager.isAuthenticated()) {
	        		login = null;
	        	}
	        	// An IllegalArgumentException from here or the lookups below is reported as code
	        	// 10. That catch must stay ahead of the generic Exception catch.
	        	objectid = rdata.getEntryID();
	        	Map<String,String> item = ObjectHelper.getCompleteItem(objectid);
	        	if(item==null){
	        		log.error("Entry is null.");
	                response.getWriter().write(HubHelper.createJSONResult(10));
	                response.getWriter().flush();
		        	return;
	        	}
	        	
				objectCreator = item.get("creatorid");
				// The creator id read from the row is passed along, so the ACL check works from
				// the creator stored with the entry.
				boolean canUserRead = AclManager.getInstance().canUserReadObject(objectid, login, objectCreator);
				if (canUserRead) {
			        	boolean canUserEdit = AclManager.getInstance().canUserEditObject(objectid, login, objectCreator);
			        	List<Map<String,String>> parameters = ObjectHelper.getParams(objectid);
			        	
			        	JSONObject result = new JSONObject();
			        	result.put("code", -5);
			        	
			        	String pluginId = item.get("pluginid");
			        	JSONObject obj = new JSONObject();
			        	obj.put("id", item.get("objectid"));
			        	obj.put("title", item.get("title"));
			        	obj.put("description", item.get("description"));
			        	obj.put("url", item.get("url"));
			        	obj.put("pluginid", pluginId);
			        	obj.put("doc", item.get("concept"));
			        	obj.put("creator", item.get("creatorid"));
			        	obj.put("creationTime", item.get("creationtime"));
			        	obj.put("date", item.get("timestamp"));
			        	obj.put("version", item.get("version"));
			        	
			        	obj.put("isInFavorites", ObjectHelper.isFavorite(objectid, login));
			        	obj.put("hasParams",parameters.size()>0);
			        	obj.put("hasPromptParams",ObjectHelper.hasPromptParams(parameters));
			        	
			        	obj.put("isSaved","1".equals(item.get("saved")));
			        	obj.put("isTrackable","1".equals(item.get("trackable")));
			        	obj.put("isTrackedPerm","1".equals(item.get("trackedpermission")));
			        	
			        	obj.put("status", item.get("status"));
			        	// A missing or non-numeric hits value is reported as 0 instead of failing
			        	// the whole request.
			        	int hits = 0;
			        	try{
			        		hits = Integer.parseInt(item.get("hits"));
			        	}catch(Exception ex){
			        		//bad tracked hits
			        	}
			        	obj.put("trackedhits",hits);
			        	
			        	// "1" permits GET, "2" permits POST and "3" permits both (1 + 2). Any
			        	// other value, including null, leaves both false.
			        	String permitted = item.get("httpmethod");
			        	obj.put("permitHttpPost",false);
			        	obj.put("permitHttpGet",false);
			        	
			        	if("3".equals(permitted)){
			        		obj.put("permitHttpPost",true);
			        		obj.put("permitHttpGet",true);
			        	}else if("1".equals(permitted)){
			        		obj.put("permitHttpGet",true);
			        	}else if("2".equals(permitted)){
			        		obj.put("permitHttpPost",true);
			        	}
			        	
			        	String type = item.get("objecttype");
			        	// Flags follow the parent type, so subtypes such as "oaagadget" still
			        	// count as widgets. An entry from the mashup system plugin counts as a
			        	// mashup whatever its type.
			        	String inheritedType = CollectionDelegator.getInstance().findParentType(type);
			        	if("mashup".equals(inheritedType) || PluginHelper.isMashupSystemPlugin(pluginId)){
			        		obj.put("isMashup",true);
			        		obj.put("showACF",true);
			        	}else if("feed".equals(inheritedType)){
			             obj.put("isFeed",true);
			             obj.put("showACF",true);
			        	}else if("restservice".equals(inheritedType)){
				           obj.put("isRestService",true);
				           obj.put("showACF",true);
				    	}else if("widget".equals(inheritedType)){
			            obj.put("isWidget",true);
			            obj.put("showACF",false);
			            if ("oaagadget".equals(type)){
			               obj.put("isOAA", true);
			            }
			            if ("iwidgetGen".equals(type)){
			            	obj.put("isIWidgetGen", true);
			            }
			           
			        	}else if("page".equals(inheritedType)){
			            obj.put("isPage",true);
			            obj.put("showACF",false);
			        	}else if("space".equals(inheritedType)){
			            obj.put("isSpace",true);
			            obj.put("showACF",false);
			        	}else {
			        		obj.put("showACF",false);
				    }
					String plugin_id = item.get("pluginid");
					IPluginDescriptor descriptor = PluginHelper.getPluginDescriptorById(plugin_id);
					String nameLabel = "";
					if (descriptor instanceof IInternalPluginDescriptor) {
						nameLabel = ((IInternalPluginDescriptor) descriptor).getNameLabel(request.getLocale());
					}
					obj.put("source", nameLabel);
					obj.put("objectType", type);
					
					// The type variable is reused here for the lifetime. Only "0" turns caching
					// off; a missing lifetime reports useCache true with a null lifeTime.
					type = item.get("lifetime");
			        	if("0".equals(type)){
			        		obj.put("useCache",false);
			        	}else{
			        		obj.put("useCache",true);
			        		obj.put("lifeTime",type);
			        	}
			        	
			        	String acf = item.get("acf");
			        	// enableACF is left out entirely when the column is null. Only "Y" means
			        	// enabled.
			        	if(acf !=null){
			        		boolean isAcfEnabled = acf.equals( "Y" );
			        		obj.put("enableACF", isAcfEnabled);
			        	}
			        	
			        	// set mime type
			        	String mimetype = item.get("mimetype");
			        	obj.put("mimetype", mimetype!=null ? mimetype : "application/xml");
			        				        	
			        	// Rate limit of the entry, shown on the details page
			        	   Map rateLimitRowMap = new FeedControlTable().getRateLimitById(objectid);
			        	   if (null != rateLimitRowMap) {
			        	      type = (String) rateLimitRowMap.get("ratelimit");
			        	   }
			        	   else {
			        	      type = null;
			        	   }
			        	if ( type == null || type.equals("")) {
			        		obj.put("rateLimiting",false);
			        	} else {
		        			obj.put("rateLimiting",true);
		        			obj.put("allowedAccesses", type);
			        	}
			        	boolean fceConfig=ConfigFileHelper.isFeedControlEnabled();
			        	obj.put("fcmConfigured",fceConfig );
			        	
			        	obj.put("externalURL", ObjectHelper.generateExtenalURLWithoutParams(Util.getServerName(), request.getContextPath(), objectid, pluginId));
			        	obj.put("permalink", ObjectHelper.generateEntryPermalink(Util.getServerName(), request.getContextPath(), objectid));
			        	
			        	/*Get the Depending and the Depend links for the Mashup entry*/
			        	String objtype = item.get("objecttype");
			        	// This matches the entry's own type, ignoring case, not the inherited type
			        	// used above. Subtypes of feed, mashup or restservice get no dependency
			        	// lists.
			        	if( "feed".equalsIgnoreCase(objtype) ||
			        			"mashup".equalsIgnoreCase(objtype) ||
			        				"restservice".equalsIgnoreCase(objtype) ){
			        		
			        		
			        		/*Depends On Details - START */

			        		List<Map<String,String>> deps = ObjectHelper.getFeedsEntryDependsOn(objectid);
			        		JSONArray arr1 = new JSONArray();
			        		
			        		// isDepends is true whenever dependencies exist, even if the array
			        		// stays empty because the user cannot edit this entry.
			        		if(deps.size()!=0){
			        			obj.put("isDepends",true);
			        		
			        			if (canUserEdit) {
				        			for (Map<String, String> map : deps) {
				        				// Only direct dependencies are listed. Each row must carry
				        				// "direct"; a null here throws, and the whole request ends
				        				// in the generic code 0 result.
				        				if (map.get("direct").equalsIgnoreCase("1")) {
				        					String id = map.get("objectid1");
				        					// A dependency that no longer exists is still listed,
				        					// marked isDeleted, with the title kept in the
				        					// dependency row. The read check below covers only
				        					// entries that still exist.
				        					if(ObjectHelper.getItem(id)==null){
				        						// The dependency no longer exists; flag it as deleted
				        						JSONObject jsonobject1 = new JSONObject();
				        						jsonobject1.put("isDeleted", true);
												jsonobject1.put("dependency", map.get("title1"));
												jsonobject1.put("entryid", map.get("objectid1"));
												arr1.add(jsonobject1);
												continue;
				        					}
				        					if (AclManager.getInstance().canUserReadObject(id, login))	{
				        						JSONObject jsonobject1 = new JSONObject();
				        						jsonobject1.put("isDeleted", false);
				        						jsonobject1.put("dependency", map.get("title1"));
				        						jsonobject1.put("entryid", map.get("objectid1"));
				        						arr1.add(jsonobject1);
				        					}
				        				}
				        			}
			        			}			        				
			        		}else{
			        			obj.put("isDepends",false);
			        		}
			        		obj.put("feedsEntryDependsOn", arr1);
			        		/* Depends On Details - END*/
			        		
			        		/* Depending On Details - START*/
			        		deps = ObjectHelper.getFeedsDependingOnEntry(objectid);
			        		JSONArray arr2 = new JSONArray();

			        		if(deps.size()!=0){
			        			obj.put("isDepending",true);
			        			// If the user is not authenticated, login is null.
			        			if( login != null ) {
				        			for (Map<String, String> map : deps) {
				        				String entryid = map.get("objectid0");
				        				if(map.get("direct").equalsIgnoreCase("1"))
				        					{
				        						if(AclManager.getInstance().canUserEditObject(entryid, login))	{
								        			JSONObject jsonobject = new JSONObject();
							        				jsonobject.put("dependency", map.get("title"));
							        				jsonobject.put("entryid", entryid);
							        				arr2.add(jsonobject);
							        			}
				        				}
				        			}
			        			}
			        			
			        		}else{
			        			obj.put("isDepending",false);
			        		}
			        		
			        		obj.put("feedsDependingOnEntry", arr2);			        		
			        		/* Depending On Details - END*/
			        		
			        		
			        	}
				// add temp parameter for switch on EditDependents checkbox
			        	if (null != objectid && !"".equals(objectid)) {
				        	boolean canEditDependents = false;
				        	if ("feed".equals(inheritedType) ||
			        				"restservice".equals(inheritedType ) ||
			        				"space".equals(inheritedType) ||
			        				"page".equals(inheritedType ) ||
			        				"widget".equals(inheritedType)) {
			        			canEditDependents = canUserEdit;
				        	}
				        	else if ("mashup".equals(objtype)) {
				        		canEditDependents = isUsercanEditDependents(objectid, login);			        		
				        	}		
				        	obj.put("canEditDependents", canEditDependents);
			        	}
			        	// This must come after externalURL is first set above, because the
			        	// parameters are appended to that stored value.
			        	if(parameters.size()>0){
			        		JSONArray params = new JSONArray();
			        		for (Map<String,String> parameter:parameters) {
			        			JSONObject jsonobject = new JSONObject();
			        			jsonobject.putAll(parameter);
			        			params.add(jsonobject);
			        		}
			        		obj.put("parameters",params);
			        		// add the dynamic Params to the ExternalURL as well
			        		obj.put("externalURL", ObjectHelper.appendParamsToURL(obj.get("externalURL").toString(), parameters));
			        	}
			        	
			        	result.put("object",obj);
			        	
			        	// Signed-in users get their own rights and flags. Guests instead get the
			        	// login URL and the ANONYMOUS group's rights.
			        	if(login!=null){
				        	JSONObject user = new JSONObject();
				        	user.put("id",login);
				        	user.put("canRead",canUserRead);
				        	user.put("canEdit",canUserEdit);
				        	user.put("isOwner",login.equals(item.get("creatorid")));
				        	user.put("isBanned",new UserTable().isBanned(login));
				        	result.put("user",user);
			        	}else{
			        		result.put("loginURL",HttpHelper.getLoginURL(request));
			        		result.put("guestCanRead",AclManager.getInstance().canGroupReadObject("ANONYMOUS", objectid));
			        		result.put("guestCanEdit",AclManager.getInstance().canGroupEditObject("ANONYMOUS", objectid));
			        	}
			        	
			        	
			        	JSONArray cats = new JSONArray();
			        	List<Map<String,String>> cats_map = new CategoryNamesTable().getCategoryNamesIDsByObject(objectid);
			        	for (Map<String, String> map : cats_map) {
							JSONObject tmp = new JSONObject();
				        	tmp.put("id", map.get("categoryid"));
				        	tmp.put("name", map.get("categoryname"));
				        	cats.add(tmp);
						}
			        	// The categories key is left out when there are no categories; related
			        	// entries below follow the same rule.
			        	if(cats.size()!=0){
			        		result.put("categories",cats);
			        	}
			        	
			        	JSONArray rels = new JSONArray();
			        	List<Map<String,String>> rels_map = new AssociationsTable().getRelationsByObject(objectid);
			        	for (Map<String, String> map : rels_map) {
							JSONObject tmp = new JSONObject();
				        	tmp.put("id", map.get("objectid"));
				        	tmp.put("name", map.get("title"));
				        	rels.add(tmp);
						}
			        	if(rels.size()!=0){
			        		result.put("related",rels);
			        	}
			        	
			        	JSONObject rating = new JSONObject();
			        	// With a null login this is the rating for an unauthenticated caller, as
			        	// returned by ObjectHelper.
			        	rating.put("value", ObjectHelper.getUserRating(objectid, login));
			        	rating.put("totalValue", item.get("rating"));
			        	rating.put("totalCount", item.get("totalvoters"));
			        	
			        	result.put("rating", rating);
			        	
			        	result.put("mytags", HubHelper.implodeTags(ObjectHelper.getObjectTagNamesByUser(objectid, login)));
			        	
			        	JSONObject pluginDataObj = new JSONObject();
			        	Map<String, String> pluginData = new PlugindataTable().getAllAttributes(objectid);
			        	for (String key:pluginData.keySet())
						pluginDataObj.put(key, pluginData.get(key));
			        	
			        	result.put("pluginData", pluginDataObj);
			
			        	response.getWriter().write(Util.prefixJSON(result));
			            response.getWriter().flush();
						} else {
							// The entry exists but cannot be read: code 18 with the localized
							// read-required message.
							response
									.getWriter()
									.write(
											HubHelper
													.createJSONResult(
															18,
															getNLSBundle(
																	request
																			.getLocale())
																	.getString(
																			"error.read.required")));
							response.getWriter().flush();
							return;
						}
        	}catch(IllegalArgumentException e){
        		log.error("Entry is null.", e);
                response.getWriter().write(HubHelper.createJSONResult(10, e.getMessage()));
                response.getWriter().flush();
	        	return;
        	}catch(Exception ex){
        		log.error("Failed to prepare JSON for the details page.", ex);
                response.getWriter().write(HubHelper.createJSONResult(0, ex.getMessage()));
                response.getWriter().flush();
	        	return;
        	}
        }else if("update".equals(rdata.getAction())){
            //  Update
            if(!UserManager.ensureLogin(request,response,rdata))
                return;
                
            if(!UserManager.ensureAccess(request, response))
                return;
        
            String editor = rdata.getParameter("name");
            if(isDebug){
                log.debug("Update for editor: "+editor);
            }
            String rv = null;
                        
            String login = UserManager.getUserLogin();
            if(!UserManager.isAuthenticated()){
                login = null;
            }
            
            // The same admin rule as the editor branch, applied before any update runs.
            if(editor!=null && editor.startsWith("admin") && !UserManager.isAdmin()){
                log.error("User "+UserManager.getUserLogin()+" does not have sufficient access to execute "+rdata.getAction()+"("+editor+") action");
                response.getWriter().write(HubHelper.createJSONResult(18, "Admin privilege is required to execute this action."));
                response.getWriter().flush();

                return;
            }
            
            // Migration runs outside the transaction below and returns before one is begun.
            if("adminmigratedb".equalsIgnoreCase(editor)){
            	rv = adminmigratedb(rdata);
            	response.getWriter().write(rv);
				response.getWriter().flush();
				return;
            }

            try{
            	// All updates below share one transaction. Only a HubException is caught here and
            	// rolled back; an unknown editor still ends the transaction normally, with code
            	// 12.
            	DBHelper.beginTransaction();
	            if("categories".equalsIgnoreCase(editor)){
	                rv = categoriesUpdate(request, rdata);
	            }else if("documentation".equalsIgnoreCase(editor)){
	                rv = documentationUpdate(request,response,rdata);
	            }else if("related".equalsIgnoreCase(editor)){
	               rv = relatedUpdate(request,response,rdata);
	            }else if("stuff".equalsIgnoreCase(editor)){
	                rv = stuffUpdate(request,response,rdata);
	            }else if("favorites".equalsIgnoreCase(editor)){
	                rv = addFavorites(request,response,rdata);
	            }else if("viewsoap".equalsIgnoreCase(editor)){
	                rv = this.previewSoapRequest(request,response,rdata);
	            }else if("comment".equalsIgnoreCase(editor)){
	                // Comments, tags and ratings need read access to the entry. Without it the
	                // method returns with an empty body.
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login))
	                    return;
	                rv = commentUpdate(rdata,login);
	            }else if("tags".equalsIgnoreCase(editor)){
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login))
	                    return;
	                rv = tagsUpdate(rdata,login);
	            }else if("rating".equalsIgnoreCase(editor)){
	                if(!AclManager.getInstance().canUserReadObject(rdata.getEntryID(),login))
	                    return;
	                rv = ratingUpdate(rdata,login);
	            }else if("report".equalsIgnoreCase(editor)){
	                rv = reportUpdate(rdata);
	            }else if("trackingedittype".equalsIgnoreCase(editor)){
	            	rv = admintrackingtypeUpdate(rdata);
	            }else if("admintrackingglobal".equalsIgnoreCase(editor)){
	            	rv = admintrackingglobalUpdate(rdata);
	            }else if("editpolicystatus".equalsIgnoreCase(editor)) {
	            	rv = editPolicyStatus(rdata);
            	}else if("adminconfig".equalsIgnoreCase(editor)){
	                rv = configUpdate(rdata);
	            }else if("adminpermissions".equalsIgnoreCase(editor)){
	                rv = permissionsUpdate(rdata);
	            } else if ("adminaddannotators".equalsIgnoreCase(editor)) {
	            	rv = addAnnotators(rdata);
	            	// This reply is wrapped in a textarea and sent as text/html. The HubException
	            	// path below wraps it the same way, so this editor always returns that shape.
	            	rv = "<textarea>"+rv+"</textarea>";
	                response.setHeader("Content-Type", "text/html");
	            }else if("admintables".equalsIgnoreCase(editor)){
	                rv = reinitializeTables(rdata);
	            }else if("adminobjects".equalsIgnoreCase(editor)){
	                rv = objectsUpdate(rdata);
	            }else if("adminobjectsdependency".equalsIgnoreCase(editor)){
	            	rv = objectsDependencyUpdate(rdata);
	            }else if("admincategory".equalsIgnoreCase(editor)){
	                rv = categoryUpdate(rdata);
	            }else if("adminusers".equalsIgnoreCase(editor)){
	                rv = usersUpdate(rdata);
	            }else if("adminreports".equalsIgnoreCase(editor)){
	                rv = reportsUpdate(rdata);
	            }else if("admintrackingobject".equalsIgnoreCase(editor)){
	            	rv = admintrackingobjectUpdate(rdata);
				}else if("admintdi".equalsIgnoreCase(editor)){
					rv = admintdiUpdate(rdata);
				}else if("adminproxy".equalsIgnoreCase(editor)){
					rv = proxyUpdate(rdata);
				}else if("trackingcleardata".equalsIgnoreCase(editor)) {
					rv = clearTrackedDataUpdate(rdata);
				}else if("trackingautomaintenance".equals(editor)) {
					rv = autoClearTrackedDataUpdate(rdata);
				}else{
	                rv = HubHelper.createJSONResult(12);
	            }
	            DBHelper.endTransaction();
            } catch (HubException ex) {
            	log.error(ex);
            	DBHelper.rollbackTransaction();
            	// Every update failure reports code 12 with this message key, whichever editor
            	// failed.
            	rv = HubHelper.createJSONResult(12, "updated.admin.permissions");
            	if ("adminaddannotators".equalsIgnoreCase(editor)) {
            		rv = "<textarea>"+rv+"</textarea>";
            	    response.setHeader("Content-Type", "text/html");
            	}
            }

            response.getWriter().write(rv);
            response.getWriter().flush();
            /**********************************************************/
        }else if("pushentry".equals(rdata.getAction())){
        	if(!UserManager.ensureLogin(request,response,rdata))
                return;
        	
        	String entryid = rdata.getParameter("entryid");
        	
        	String url = null;
        	String username = null;
        	String password = null;
        	String entryXml = null;
        	
        	Map <String,String>pageData = rdata.getParameters();
        	if(pageData!=null && pageData.size()>0){
	        	url = pageData.get("server_url");
				username = pageData.get("user_id");
				password = pageData.get("password");
        	}
        	
        	String importResult = null;
        	// -3 is kept unless the remote hub reports status "1", which becomes -5.
        	int statusCode = -3;
        	
        	// Exporting the XML
        	try {
        		if(entryid!=null && !("").equals(entryid)){
        			ExportHelper exportHelper = new ExportHelper();
        			entryXml = exportHelper.exportCatalogEntry(entryid);
        			if (isDebug)
        				log.debug("exported xml for entry ::"+entryid+" ::: = "+entryXml);
        		}
        		// A failed or empty export sets the failure message. The remote step below then
        		// runs only when entryXml is not null.
        		if ((entryXml == null) || ("").equals(entryXml)) {
        			if (isDebug)
        				log.debug("Error in exporting the catalog entry :: " + entryid);
        			importResult = ImportExportUtil.getNLSString("CDHUB1606E.catalogFederation.export.object.failure", entryid);
        		}
        	} catch (Exception ex) {
				if (isDebug)
					log.debug("Error in exporting the catalog entry :: "+entryid);
				importResult = ImportExportUtil.getNLSString("CDHUB1606E.catalogFederation.export.object.failure", entryid);
        	}
			try {
				if (url != null && username != null && password != null && entryXml!=null) {
					RemoteHubConnectionHelper conHelper = new RemoteHubConnectionHelper();
					// URL, credentials and XML are trimmed before they are sent to the remote hub.
					String tempResult = conHelper.loginMashupHub(url.trim(), username.trim(), password.trim(), entryXml.trim());
					if (tempResult != null && !"".equals(tempResult)) {
						// The reply is "<status>#<message>". For example "1#Imported" gives
						// statusCode -5 and result "Imported". A reply with no "#", an empty
						// status or an empty message leaves both values unchanged.
						int p = tempResult.indexOf("#");
						if (p > 0 && p < tempResult.length() - 1) {
							if (tempResult.substring(0, p).equals("1")) {
								statusCode = -5;
							}
							importResult = tempResult.substring(p + 1);
						}
					}
				}
			} catch (Exception ex) {
				if (isDebug)
					log.debug("Error in importing the catalog entry :: "+entryid);
				importResult = ImportExportUtil.getNLSString("CDHUB1607E.catalogFederation.import.object.failure.objectid", entryid);
			}
        	
			JSONObject object = new JSONObject();
			object.put("id", entryid);
			object.put("code", statusCode);
			object.put("result", importResult);
			
			response.getWriter().write(object.toString());
			response.getWriter().flush();
        }else if("doc".equals(rdata.getAction())){
            request.getRequestDispatcher("/client/doc/userhelp/help.html").forward(request, response);
        }else if("searchusers".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(searchUsers(rdata,umanager));
            response.getWriter().flush();
        }else if("searchgroups".equals(rdata.getAction())){
            // Groups are searched with the same helper as users.
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(searchUsers(rdata,umanager));
            response.getWriter().flush();
        }else if("currentuser".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(currentUser(request));
            response.getWriter().flush();
        }else if("paletteurl".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plan");
            response.getWriter().write(paletteUrl(request));
            response.getWriter().flush();
        }else if ("pingSession".equals(rdata.getAction())) {
			response.setHeader("Content-Type", "text/plain");
			response.getWriter().write(pingSession(request));
			response.getWriter().flush();
        }else if("searchtypes".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(searchTypes(rdata));
            response.getWriter().flush();
        }else if("loginURL".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(loginUrl(request));
            response.getWriter().flush();
        }else if("acl".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getACLForEntry(rdata));
            response.getWriter().flush();
        }else if("adminlist".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getAdmins());
            response.getWriter().flush();
        }else if("bannedlist".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(getBanned());
            response.getWriter().flush();
        }else if("i18n".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/html");
            // Always reads the en_US TMX resource, passing the request locale to the converter.
            response.getWriter().write(TMX2JSON.convertTMXResource2JSON("/com/ibm/mashuphub/tmx/en_US.tmx", rdata.getLocale()).toString());
            response.getWriter().flush();
        }else if("tags".equals(rdata.getAction())){
            response.getWriter().write(Util.prefixJSON(tags(rdata)));
            response.getWriter().flush();
        }else if("categories".equals(rdata.getAction())){
            response.getWriter().write(Util.prefixJSON(categories()));
            response.getWriter().flush();
        }else if("categorieslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	// "from" defaults to 0 and "count" to 10. A negative offset sends a count of -1 to the
        	// table. Non-numeric values throw here, before the try below.
        	int offset = Integer.parseInt(rdata.getParameter("from","0"));
        	int count = (offset>=0?Integer.parseInt(rdata.getParameter("count","10")):-1);
        	CategoryNamesTable table = new CategoryNamesTable();
        	
        	JSONObject result = new JSONObject();
        	JSONArray arr = new JSONArray();
        	JSONObject tmp = null;
        	
        	try{
        		
        		result.put("code", -5);
        		result.put("rows", arr);
        		
        		PagedResultSet cats = null;
        		
        		if(objectid!=null){
        			cats = table.getCategoryNamesSelected(objectid, offset, count);
        		}else{
        			cats = table.getAllNamesIDs(offset, count);
        		}
	        	
	        	for (Map<String, String> map : cats.getRows()) {
					tmp = new JSONObject();
					tmp.put("id", map.get("categoryid"));
		        	tmp.put("name", map.get("categoryname"));
		        	
		        	// With an entry id, each category row is marked checked when the joined
		        	// objectid column is set for that entry.
		        	if(objectid!=null){
		        		tmp.put("isChecked",map.get("objectid")!=null);
		        	}
					
		        	arr.add(tmp);
				}
	        	
	        	result.put("total", cats.getTotal());
        	}catch (Exception e) {
        		log.error("Failed to prepare JSON object with categories.", e);
        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
			}
        	response.getWriter().write(Util.prefixJSON(result.serialize()));
        	response.getWriter().flush();
        }else if("associationslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	int offset = Integer.parseInt(rdata.getParameter("from","0"));
        	int count = (offset>=0?Integer.parseInt(rdata.getParameter("count","10")):-1);
        	
        	if(objectid!=null){
	        	AssociationsTable table = new AssociationsTable();
	        	
	        	JSONObject result = new JSONObject();
	        	JSONArray arr = new JSONArray();
	        	JSONObject tmp = null;
	        	
	        	try{
	        		result.put("code", -5);
	        		result.put("rows", arr);
	        		PagedResultSet asns = table.getRelationsByObjectSelected(objectid, offset, count);
		        	String tmp_id = null; 
		        	for (Map<String, String> map : asns.getRows()) {
		        		tmp_id = map.get("objectid");
		        		// The entry itself is skipped so it never appears as its own association.
		        		if(!objectid.equals(tmp_id)){
			        		tmp = new JSONObject();
							tmp.put("id", tmp_id);
				        	tmp.put("name", map.get("title"));
						
				        	if(objectid!=null){
				        		tmp.put("isChecked",map.get("objectid1")!=null);
				        	}
				        	
				        	arr.add(tmp);
		        		}
					}
		        	
		        	result.put("total", asns.getTotal());
	        	}catch (Exception e) {
	        		log.error("Failed to prepare JSON object with categories.", e);
	        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
				}
	        	response.getWriter().write(Util.prefixJSON(result));
	        	response.getWriter().flush();
        	}else{
        		log.error("Bad entry id.");
    			HubHelper.renderError(request, response, 10, "Bad entry id.");
        	}
        }else if("associationsidslist".equals(rdata.getAction())){
        	String objectid = rdata.getEntryID();
        	
        	if(objectid!=null){
	        	AssociationsTable table = new AssociationsTable();
	        	
	        	JSONObject result = new JSONObject();
	        	JSONArray arr = new JSONArray();
	        	
	        	try{
	        		result.put("code", -5);
	        		result.put("ids", arr);
	        		List<Map<String,String>> asns = table.getRelationsIdsByObjectSelected(objectid);
	        		for (Map<String, String> map : asns) {
						arr.add(map.get("objectid1"));
					}
	        	}catch (Exception e) {
	        		log.error("Failed to prepare JSON object with categories.", e);
	        		HubHelper.renderError(request, response, 0, "Failed to prepare JSON object with categories.");
				}
	        	response.getWriter().write(result.toString());
	        	response.getWriter().flush();
        	}else{
        		log.error("Bad entry id.");
    			HubHelper.renderError(request, response, 10, "Bad entry id.");
        	}
        }else if("pluginidbyname".equals(rdata.getAction())){
            response.setHeader("Content-Type", "text/plain");
            response.getWriter().write(pluginIdByName(rdata));
            response.getWriter().flush();
        }else if("comments".equals(rdata.getAction())){
        	String id = rdata.getParameter("entryid");
        	
        	String login = UserManager.getUserLogin();
        	if (!UserManager.isAuthenticated()) {
        		login = null;
        	}
        	if (!AclManager.getInstance().canUserReadObject(id, login)) {
        		response.getWriter().write(HubHelper.createJSONResult(18, getNLSBundle(request.getLocale()).getString("error.read.required")));
        		response.getWriter().flush();
        		return;
        	}
        	
        	CommentsTable ctable = new CommentsTable();
        	List<Map<String, String>> comments = ctable.getCommentsForObject(id);
        	
        	// -3 is the code used for these list results.
        	String result = HubHelper.createJSONResultForListOfMaps(-3, comments);
        	
        	response.getWriter().write(Util.prefixJSON(result));
        	response.getWriter().flush();
        }else if("ratings".equals(rdata.getAction())){
        	String id = rdata.getParameter("entryid");
        	
        	String login = UserManager.getUserLogin();
        	if (!UserManager.isAuthenticated()) {
        		login = null;
        	}
        	if (!AclManager.getInstance().canUserReadObject(id, login)) {
        		response.getWriter().write(HubHelper.createJSONResult(18, getNLSBundle(request.getLocale()).getString("error.read.required")));
        		response.getWriter().flush();
        		return;
        	}
        	
        	JSONObject rv = new JSONObject();
        	rv.put("value", ObjectHelper.getObjectRatingAverage(id));
        	rv.put("count", ObjectHelper.getObjectRatingCount(id));
        	
        	String result = HubHelper.createJSONResult(-3, rv);
        	
        	response.getWriter().write(Util.prefixJSON(result));
        	response.getWriter().flush();
        }else if("uiinit".equals(rdata.getAction())){
        	// When the database is down only the current user and a redirect to the setup error
        	// page are sent, since the other parts need the database.
        	if(DBHelper.isDBDown()){//If database is not set
        		JSONObject uiinit = new JSONObject();
            	uiinit.put("isDbDown", "true");
            	uiinit.put("redirectTo", Util.getBaseURL(request)+ "/setup/dberror.html");
            	// The helpers return JSON text. It is parsed so it is embedded as a nested object,
            	// not as a quoted string.
            	uiinit.put("currentUser", JSONObject.parse(currentUser(request)));
            	response.setHeader("Content-Type", "text/plain");
            	response.getWriter().write(Util.prefixJSON(uiinit));
                response.getWriter().flush();
        	}else{
        		JSONObject uiinit = new JSONObject();
        		uiinit.put("isDbDown", "false");
	        	uiinit.put("currentUser", JSONObject.parse(currentUser(request)));
	        	uiinit.put("paletteUrl", JSONObject.parse(paletteUrl(request)));
	        	/* Put mashuphub builder URL */
	        	uiinit.put("mashupBuilderURL", ConfigFileHelper.getMashupBuilderURL());
	        	uiinit.put("searchTypes", JSONObject.parse(searchTypes(rdata)));
	        	uiinit.put("loginUrl", JSONObject.parse(loginUrl(request)));
	        	uiinit.put("tags", JSONObject.parse(tags(rdata)));
	        	uiinit.put("categories", JSONObject.parse(categories()));
	        	uiinit.put("home", JSONObject.parse(home()));
	        	// systemTEnabled is present only when enabled, and then as the string "true".
	        	if(ConfigFileHelper.isSystemTEnabled()){
	        		uiinit.put("systemTEnabled", Boolean.toString(ConfigFileHelper.isSystemTEnabled()));
	        	}
	        	uiinit.put("ajaxTimeout", ConfigFileHelper.getAjaxTimeout());
	        	uiinit.put("uploadTimeout", ConfigFileHelper.getUploadTimeout());
	        	response.setHeader("Content-Type", "text/plain");
	        	response.getWriter().write(Util.prefixJSON(uiinit));
	            response.getWriter().flush();
        	}
        }else{
        	// Headers are already set, so the client gets an empty JSON response.
        	log.error("Unknown action name: "+rdata.getAction());
        }
    }

}
