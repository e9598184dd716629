package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.core.atom.CollectionDelegator;
import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.PagedResultSet;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.mashuphub.security.AuthHelper;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.util.Util;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIController extends MashupHubServlet {
	
	private static final Log log = LogFactory.getLog(UIController.class);
    /**
     * Read once when the class loads, so a later change of log level does not affect the debug
     * check.
     */
    private static boolean isDebug = log.isDebugEnabled( );
	
	private String searchUsers(RequestData rdata, UserManager umanager) {
		
		// "user" takes precedence over "group". With neither parameter, an empty object is
		// returned.
		if ( rdata.getParameter( "user",null) != null ) {
			StringBuffer result = new StringBuffer( "{\"users\":[" );
			Map<String, String> users = umanager.searchUsers( rdata.getParameter( "user" ) );
			
			// exclude the current user from the results
            users.remove( UserManager.getUserLogin( ) );
            
            // The flag writes a comma before every entry except the first. An empty match gives
            // "[]".
            boolean flag = false;
			for ( String tmp_user : users.keySet( ) ){
                if ( flag )
                    result.append( "," );
                else
                    flag = true;
				
                result.append( "{\"username\":" );
                result.append( Util.quoteForJSON( tmp_user ) );
                result.append( ",\"fullname\":" );
                result.append( Util.quoteForJSON( users.get( tmp_user ) ) );
                result.append( "}" );
			}
			
			result.append( "]}" );
			return result.toString( );            
            
		} else if ( rdata.getParameter( "group",null) != null ) {
			    StringBuffer result = new StringBuffer( "{\"groups\":[" );
				List<String> groups = umanager.searchGroups( rdata.getParameter( "group" ) );
	            
	            boolean flag = false;
	            for ( String tmp_group : groups ){
	                if ( flag )
	                    result.append( "," );
	                else
	                    flag = true;
	                
	                result.append( Util.quoteForJSON( tmp_group ) );
	            }
	            
	            result.append( "]}" );
	            return result.toString( );
		} else {
			return "{}";
		}
	}
	
	private String pluginIdByName( RequestData rdata ) {
        String pluginName = rdata.getParameter( "pluginname", "" );
        Map<String, String> plugin = (new PluginsTable( )).getPluginByName( pluginName );
        // An unknown plugin name yields an empty pluginid, not an error.
        if ( plugin != null )
            return "{\"pluginid\":\"" + plugin.get( "pluginid" ) + "\",\"pluginname\":" + Util.quoteForJSON( pluginName ) + "}";
        else
            return "{\"pluginid\":\"\",\"pluginname\":" + Util.quoteForJSON( pluginName ) + "}";
    }
	
    private String home( ) {
    	JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try
        {
            List<Map<String, String>> plugins = (new PluginsTable( )).getAllPlugins( );
            JSONObject pl = new JSONObject( );
            for ( Map<String, String> tmp_plugin : plugins )
            {
                pl = new JSONObject( );
                pl.put( "id",tmp_plugin.get( "pluginid" ) );
                pl.put( "name",tmp_plugin.get( "name" ) );
                arr.add( pl );
            }
            
            obj.put( "plugins",arr );            
        } catch ( Exception e ) {
            // On failure, the "plugins" key is never set, and the exception details are packed in
            // its place.
            packExceptionToJSON( obj, e );        
        }

        return obj.toString( );                
    }
	
    private String tags( RequestData rdata ) {
        String id = rdata.getParameter( "entryid" );
        SortedMap<String, Integer> freqs = null;
        // With an entry id, the frequencies cover that object only. Without one, they cover all
        // tags.
        if ( id != null )
        {
            TagsTable table = new TagsTable( );
            freqs = table.getTagFrequenciesForObject( id );
        } else
        {
            TagsTable table = new TagsTable( );
            freqs = table.getAllTagFrequencies( );
        }

        String result = HubHelper.createEscapeQuotJSONResultFromOrderedMap( -3, freqs );
        return result;
    }
    
    private String categories( ) {
        CategoryNamesTable table = new CategoryNamesTable( );
        String result = HubHelper.createJSONResult( -3, table.getAllNames( ) );
        return result;
    }
    
    private String loginUrl(HttpServletRequest request) {
        StringBuffer result = new StringBuffer( );
        result.append( "{\"loginURL\":" );
        result.append( Util.quoteForJSON( HttpHelper.getLoginURL(request) ) );
        result.append( ",\"logoutURL\":" );
        result.append( Util.quoteForJSON( HttpHelper.getLogoutURL(request) ) );
        result.append( "}" );              
        return result.toString( );        
    }
    
    private String currentUser(HttpServletRequest request) {
    	
    	    boolean isAuth = false;
    	
    	// Authentication is attempted only when no user is already known. The check below then
    	// re-reads the outcome, rather than relying on the value returned.
    	if ( !UserManager.isAuthenticated( ) ) {
    		isAuth = AuthHelper.authenticate( request, getAppServer() );
		}
    	
        if ( UserManager.isAuthenticated( ) )
        {
            String name = UserManager.getUserLogin( );
            String qname = Util.quoteForJSON( name );
            String fname = UserManager.getUserFullName( );
            // A user without a full name shows the login name in its place.
            if(fname == null) {
            	fname = name;
            }
            String qfname = Util.quoteForJSON( fname );
            String deployIWidgetPackage = ConfigFileHelper.getDeployIWidgetPackage( );
            String enablePortalIntegration = ConfigFileHelper.getEnablePortalIntegration( );
            String defaultPortalURL = ConfigFileHelper.getDefaultPortalURL();
            
            return "{\"username\":" + qname + ",\"deployIWidgetPackage\":\"" + deployIWidgetPackage + "\",\"enablePortalIntegration\":\""
                    + enablePortalIntegration + "\",\"defaultPortalURL\":\"" + defaultPortalURL + "\",\"userfullname\":" + qfname 
                    + ",\"configured\":\"" + ConfigFileHelper.isConfigured( ) + "\",\"isAdmin\":\""+ (UserManager.isAdmin( ) || UserManager.isAdmin(request)) 
                    + "\",\"isBanned\":\""+ UserManager.isBanned( ) + "\",\"osPrefPageSize\":" + ConfigFileHelper.getOsPrefferedPageSize( ) + "}";
        }
        else
        {
            // Anonymous callers get only the configured flag and the page size, with an empty
            // username.
            return "{\"username\":\"\",\"configured\":\"" + ConfigFileHelper.isConfigured( ) + "\",\"osPrefPageSize\":" + ConfigFileHelper.getOsPrefferedPageSize( ) + "}";
        } 
    }
    
    private String paletteUrl(HttpServletRequest request) {
    	// getSession(false) keeps this lookup from creating a session. Without one, palette_url is
    	// null.
    	HttpSession session = request.getSession(false);
    	
        String paletteURL = session != null ? (String)session.getAttribute("serverUrl") : null;
        
        JSONObject result = new JSONObject();
        result.put("palette_url", paletteURL );
        
        return result.toString();
     }
    
    private String pingSession(HttpServletRequest request) {
        // getSession(false) so that a ping never creates a session where none existed.
        HttpSession session =  request.getSession(false);
        Date clientDate = null;
        try {
        	// A missing "dt" makes parseLong throw NumberFormatException, so clientDate stays null
        	// and the log line below prints "null".
        	long clientTime = Long.parseLong( request.getParameter("dt"));
            clientDate = new Date(clientTime);
        } catch (NumberFormatException nfe) {
        	if ( isDebug ) {
        		log.debug( "'dt' parameter was not passed");
        	}
        }
        log.info("Ping session from client at " + clientDate);
        
        try {
        	if ( session == null ) {
                return "{\"session\":\"none\"}";
        	} else {
                // getLastAccessedTime throws IllegalStateException on an invalidated session. This
                // is caught below and reported as no session.
                Date date = new Date(session.getLastAccessedTime());
                return "{\"session\":\"last accessed at " + date + "\"}";
        	}
        }catch (RuntimeException re) {
            // the session may have expired
        	log.info("HTTP session access error, it may have been expired", re);
            return "{\"session\":\"none\"}";
        }
    }
    
    private String getSearchTypeDisplayName(String searchType, ResourceBundle i18n) {
    	String displayName = searchType;
    	if (searchType == null)
    		return displayName;
    	// Matching ignores case. A null or unknown type is returned unchanged as its own display
    	// name.
    	if (searchType.equalsIgnoreCase("All"))
    		displayName = i18n.getString("searchtypes.all");
    	else if (searchType.equalsIgnoreCase("Feeds"))
    		displayName = i18n.getString("searchtypes.feeds");
    	else if (searchType.equalsIgnoreCase("Pages"))
    		displayName = i18n.getString("searchtypes.pages");
    	else if (searchType.equalsIgnoreCase("Widgets"))
    		displayName = i18n.getString("searchtypes.widgets");
    	else if (searchType.equalsIgnoreCase("Spaces"))
    		displayName = i18n.getString("searchtypes.spaces");
    	else if (searchType.equalsIgnoreCase("My favorites"))
    		displayName = i18n.getString("searchtypes.myfavorites");
    	else if (searchType.equalsIgnoreCase("Feeds by URL"))
    		displayName = i18n.getString("searchtypes.byurl");
    	else
    		displayName = searchType;
    
    	return displayName;
		
	}
    
	private String searchTypes(RequestData rdata) {
        Map<String, ? extends CollectionPlugin> plugins = PluginHelper.getCollectionPlugins( );
        ResourceBundle i18n = getNLSBundle( rdata.getLocale() );
        
        StringBuffer result = new StringBuffer( );
        result.append( "{\"types\":[" );
        result.append( "{\"value\":\"favorites\",\"name\":\"" );
        result.append( getSearchTypeDisplayName("My favorites", i18n ) );
        result.append( "\"}" );
        // Only plugins whose request name starts with "ui." are listed, in the map's iteration
        // order. They always sit between the favorites entry and the separator and by-URL entries.
        for ( CollectionPlugin tmp_plugin : plugins.values( ) )
        {
            if ( tmp_plugin.getMetaInfo( ).getRequestName( ).startsWith( "ui." ) )
            {
                result.append( "," );
                result.append( "{\"value\":" );
                result.append( Util.quoteForJSON( tmp_plugin.getMetaInfo( ).getRequestName( ) ) );
                result.append( ",\"name\":" );
                String title = getSearchTypeDisplayName(tmp_plugin.getMetaInfo( ).getTitle( ), i18n);
                result.append( Util.quoteForJSON( title ) );
                result.append( "}" );
            }
        }
        result.append( ",{\"value\":\"dijit.MenuSeparator\",\"name\":\"\"}" );
        result.append( ",{\"value\":\"byurl\",\"name\":\"" );
        result.append( getSearchTypeDisplayName("Feeds by URL", i18n) );
        result.append( "\"}" );
        result.append( "]}" );
        return result.toString( );
    }
	   
    private String getACLForEntry( RequestData rdata ) {
        String entryid = rdata.getEntryID();
        // A null or empty entry id returns an empty object without touching the tables.
        if ( entryid != null && !"".equals( entryid ) ) {
        	JSONObject result = new JSONObject();
        	JSONArray user_acls = new JSONArray();
        	JSONArray group_acls = new JSONArray();
        	JSONObject acl = null;
        	String groupName = null;
            try {
                result.put( "creator", (new ObjectTable( )).getObjectById( entryid ).get( "creatorid" ) );
                List<Map<String, String>> rows = (new AclsTable( )).getObjectRows( entryid );
                for ( Map<String, String> row : rows ) {
                	acl = new JSONObject();
                	acl.put("id", row.get("id"));
                	acl.put("r", row.get("r"));
                	acl.put("e", row.get("e"));
                	groupName = row.get( "groupname" );
                	// A row with a group name is a group ACL. Every other row is treated as a user
                	// ACL.
                	if ( groupName != null ) {
                		acl.put("groupname", groupName );
                        group_acls.add( acl );
                	} else {
                		acl.put("username", row.get("username"));
                		user_acls.add( acl );
                	}
                }
                result.put( "user_acls", user_acls );
                result.put( "group_acls", group_acls );
            } catch ( Exception e ) {
                log.warn( "Got exception in the getACLForEntry method.", e );
            }
            return result.toString();
            
        } else {
            return "{}";
        }
    }
	
    private String getAdmins( ) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();      
        
        try {
            result.put("code", -5 );
            // The array is put into the result before it is filled. Rows added later still show in
            // the output, because the result holds the same array. If the table read fails, the
            // rows gathered so far are still returned.
            result.put("admins", arr );
            // mark the current user
            result.put("currentUser", UserManager.getUserLogin() );
            List<Map<String, String>> objects = null;
            objects = (new UserTable()).getAdmins();

            for ( Map<String, String> tmp_obj : objects )
            {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "username" ) );
                obj.put( "name",tmp_obj.get( "fullname" ) );
                arr.add( obj );
            }
        } catch ( Exception e ) {
            log.warn( "Problems during admins list compilation.", e );
        }
              
        return result.toString( );
    }
	
    private String getBanned( ) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();      
        
        try {
            result.put("code", -5 );
            // As in getAdmins, the array is placed first and filled afterwards, so a partial list
            // survives an exception.
            result.put("banned", arr );
            List<Map<String, String>> objects = null;
            objects = (new UserTable()).getBannedUsers();

            for ( Map<String, String> tmp_obj : objects )
            {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "username" ) );
                obj.put( "name",tmp_obj.get( "fullname" ) );
                arr.add( obj );
            }
        } catch ( Exception e ) {
            log.warn( "Problems during banned list compilation.", e );
        }
              
        return result.toString( );
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackingEditorConfig (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        
        try {
            result.put( "code",-5 );
            Map<String, String> track_conf = (new TrackingConfigTable()).getConfig( );
            if (track_conf != null) {
            	// Tracking counts as on only when the config type is "2". If no config row exists,
            	// "isOn" is left out of the reply.
            	result.put( "isOn", "2".equals( track_conf.get(TrackingConfigTable.TYPE) ) );
            }
            
            String clearDate = TrackingHelper.getAutoClearValue();
            result.put( "isAutoClearing", clearDate != null );
            // clearDate is a millisecond count and is integer-divided into whole days. For
            // example, "172800000" / 86400000 = 2, and "100000000" also gives 1. When no
            // auto-clear is set, the value is an empty string.
            result.put( "autoClearDate", clearDate != null ? Long.valueOf(Integer.parseInt(clearDate) / (24*60*60*1000)) : "" );
            
        } catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackingEditor (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try {
            result.put( "code",-5 );
            result.put( "rows",arr );
            String term = rdata.getParameter( "term", "" );
            
            CompositeSQL where = new CompositeSQL( );
            where.add( new PlainSQL( "saved = 1" ) );
            if ( term.length( ) > 0 && !term.equals( "*" ) )
                where.add( new StringParamSQL( " AND UPPER(title) LIKE ?", "%" + term.toUpperCase( ) + "%" ) );
           
            String sortBy = rdata.getParameter( "sortBy", "title" );
            String orderBy = rdata.getParameter( "sortOrder", "asc" );
            // Only the known columns and directions are concatenated into the SQL text, and "id"
            // is mapped to the objectid column. Any other sortBy or sortOrder value drops the
            // ORDER BY clause entirely.
            if ( ( sortBy.equals( "title" ) || sortBy.equals( "id" ) ) && ( orderBy.equals( "asc" ) || orderBy.equals( "desc" ) ) ) {
                if ( sortBy.equals( "id" ) )
                    sortBy = "objectid";
                where.add( new PlainSQL( " ORDER BY " + sortBy + " " + orderBy ) );
            }
                       
            int offset = Integer.parseInt( rdata.getParameter( "from", "0" ) );
            // A negative "from" sets count to -1 and skips parsing "count". A non-numeric "from"
            // or "count" throws NumberFormatException, which the catch below turns into a reply
            // with "code" and empty "rows" but no "total".
            int count = offset >= 0 ? Integer.parseInt( rdata.getParameter( "count", "10" ) ) : -1;
            
            String[] columns = new String[4];
            columns[0] = "objectid";
            columns[1] = "title";
            columns[2] = "trackable";
            columns[3] = "trackedpermission";
            
            PagedResultSet set = (new ObjectTable( )).getAllObjects( columns, where, offset, count );
            List<Map<String, String>> objects = set.getRows();    
            
            for ( Map<String, String> tmp_obj : objects ) {
                obj = new JSONObject( );
                obj.put( "id",tmp_obj.get( "objectid" ) );
                obj.put( "title",tmp_obj.get( "title" ) );
                obj.put( "isTrackable" , "1".equals( tmp_obj.get("trackable") ) );
                obj.put( "isPerm" , "1".equals( tmp_obj.get("trackedpermission") ) );
                arr.add( obj );
            }
            
            result.put( "total", set.getTotal() );
                        
        } catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object trackedEditor (HttpServletRequest request, RequestData rdata) {
        JSONObject result = new JSONObject( );
        JSONObject obj = new JSONObject( );
        JSONArray arr = new JSONArray( );
        
        try {
            result.put( "code",-5 );
            result.put( "rows",arr );
            
            
            Map<String, String> track_conf = (new TrackingConfigTable()).getConfig( );
            // Statistics are built only while tracking type is "2". Otherwise the reply holds
            // "code" and an empty "rows" with no "total".
            if (track_conf != null && "2".equals ( track_conf.get(TrackingConfigTable.TYPE) ) ) {
				String term = rdata.getParameter( "term", "" );
				rdata.getParameter( "sortBy" );
				String sortOrder = rdata.getParameter( "sortOrder" );
				
				// only a known sort direction may reach the SQL text
				sortOrder = "desc".equalsIgnoreCase( sortOrder ) ? sortOrder : "asc";
				SQL where = new PlainSQL( "saved = 1 ORDER BY title " + sortOrder );
				
				// With a search term, the saved = 1 condition is replaced by the LIKE condition.
				// The term is upper-cased and wrapped in %, so "abc" matches any title containing
				// "ABC" in any case. An empty term or "*" means no filter.
				if ( term.length( ) > 0 && !term.equals( "*" ) ) {
					where = new StringParamSQL( "UPPER(title) LIKE ?  ORDER BY title "+ sortOrder , "%"+ term.toUpperCase( )+ "%" );
				}
				
			    int offset = Integer.parseInt( rdata.getParameter( "from", "0" ) );
			    int count = offset >= 0 ? Integer.parseInt( rdata.getParameter( "count", "10" ) ) : -1;
			
			    String[] columns = new String[5];
			    columns[0] = "objectid";
			    columns[1] = "title";
			    columns[2] = "objecttype";
			    columns[3] = "trackable";
			    columns[4] = "trackedpermission";
			    
			    // All matching rows are fetched, with -1 passed as the count, so that "total"
			    // reflects the whole match. The loop below then keeps at most count rows from the
			    // start of the list.
			    PagedResultSet set = (new ObjectTable( )).getAllObjects( columns, where, offset, -1 );
			    List<Map<String, String>> objects = set.getRows();
			    
			    result.put( "total", set.getTotal() );
	         
			    int obj_size = objects.size();
			    String type;
			    // parent type lookups are cached per object type
			    java.util.Map<String, String> cachedTypes = new java.util.HashMap<String, String>();
			    for ( int i=0;i<obj_size && i < count;i++ ) {
			        Map<String, String> tmp_obj = objects.get( i );
			        type = tmp_obj.get( "objecttype" );
			        obj = new JSONObject( );
			        obj.put( "id", tmp_obj.get( "objectid" ) );
			        obj.put( "title", tmp_obj.get( "title" ) );
			        String inheritedType = "";
			        // containsKey is used rather than a null check on get, so a type whose parent
			        // lookup returned null is also cached and not looked up again.
			        if( cachedTypes.containsKey(type) ){
			        	inheritedType = cachedTypes.get(type);
			        } else {
				    	inheritedType = CollectionDelegator.getInstance().findParentType( type );
				    	cachedTypes.put(type, inheritedType);
			        }
			        // The mashup icon wins over every inherited type when the plugin is a mashup
			        // system plugin. Anything unrecognised falls back to the feed icon.
			        if ("mashup".equals( inheritedType ) || PluginHelper.isMashupSystemPlugin(tmp_obj.get("pluginid"))) {
			        	obj.put( "img", "mashupSmall.gif" );
			        } else  if( "restservice".equals(inheritedType) ){
				    	obj.put( "img", "restServiceSmall.png" );
			        } else if ("widget".equals( inheritedType ) ) {
			        	obj.put( "img", "widgetSmall.gif" );
			        } else if ("page".equals( inheritedType )) {
			        	obj.put( "img", "pageSmall.gif" );
			        } else if ("space".equals( inheritedType ) ) {
			        	obj.put( "img", "spaceSmall.gif" );
			        } else {
			       		obj.put( "img", "feedSmall.gif" );
			        }
			      
					obj.put( "isTrackable", "1".equals(tmp_obj.get( "trackable") ) );
					obj.put( "isPerm", "1".equals( tmp_obj.get( "trackedpermission") ) );
					obj.put( "hits", TrackingHelper.getHits(tmp_obj.get("objectid") ) );
					
					obj.put( "avg_load", TrackingHelper.getAverageExecTime(tmp_obj.get("objectid") ) );
			        arr.add( obj );
			    } 
         }
        } catch (HubException he) {
        	log.warn("Problems generating tracking statistics");
        }catch ( Exception e ) {
            log.warn( "Problems during all objects list compilation.", e );
        }
        
        return result;
    }
    
    private Object tdiEditor (HttpServletRequest request, RequestData rdata) {
    	ResourceBundle i18n = getNLSBundle( rdata.getLocale() );
        JSONObject result = new JSONObject( );        
        JSONArray arr = new JSONArray( );
        String initialStatus = i18n.getString( "tdi.admin.stop" );
            
	        
	    // The status label starts as the stop text and switches to the start text only when the
	    // TDI test succeeds. "objects" is always empty here.
	    if ( TDIHelper.testTDI() ) {
	    	initialStatus = i18n.getString( "tdi.admin.start" );
	    }
            
        result.put( "code",-5 );
        result.put( "objects",arr );
        result.put( "initialStatus",initialStatus );
        
        return result;
    }
	
    private String editPolicyStatus( RequestData rdata ) {
        ResourceBundle i18n = getNLSBundle( rdata.getLocale() );

        boolean isCurrentlyOn = ConfigFileHelper.isFeedControlEnabled( );
        boolean turnOn = false;
        
        if ( "on".equals(rdata.getParameter( "status", "off" )))
        		turnOn = true;
        
        // Only an actual change of state acts. Asking for the state already in force changes
        // nothing, but still returns the status message. Any "status" other than "on" means off.
        if ( !isCurrentlyOn && turnOn )
        {
        	String fcmHost = ConfigFileHelper.getServerIp("chostname");
            try {
            	// The config file is saved only after startFCM returns. If startFCM throws,
            	// nothing is saved and the "on" error message is returned.
            	FeedControlHelper.startFCM(fcmHost );
                ConfigFileHelper.saveConfigFile( ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE );
            }
            catch (Exception e) { 
            	log.error( "Error updating feed policy processing settings", e );
                return HubHelper.createJSONResult( -3, i18n.getString( "updated.feed.policy.processing.error.on" ) );
            }
        }
        else if ( isCurrentlyOn && ( !turnOn ) )
        {
        	String fcmHost = ConfigFileHelper.getServerIp("chostname");
            // stopFCM is outside the try, so its exceptions propagate to the caller instead of
            // producing the "off" error reply.
            FeedControlHelper.stopFCM( fcmHost );
            try {
            	ConfigFileHelper.saveConfigFile( ConfigFileHelper.getWorkingDir() + HubConstants.CONFIG_FILE );
            }
            catch (Exception e) {
            	log.error( "Error updating feed policy processing settings", e );
                return HubHelper.createJSONResult( -3, i18n.getString( "updated.feed.policy.processing.error.off" ) );
            }
        }
        return HubHelper.createJSONResult( -3, i18n.getString( "updated.feed.policy.processing.status" ) );
    }
}
