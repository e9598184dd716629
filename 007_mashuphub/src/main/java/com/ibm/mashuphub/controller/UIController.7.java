package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.DataInitHelper;
import com.ibm.mashuphub.helper.EmailHelper;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.EditorPlugin;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.CategoryNamesTable;
import com.ibm.mashuphub.model.table.CategoryTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.mashuphub.security.AclManager;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.mashuphub.tools.export.MashupDependants;
import com.ibm.mashuphub.util.Util;
import com.ibm.mmms.data.Config;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.models.objects.VendorObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Encoder;

public class UIController extends MashupHubServlet {
    private static final Log log = LogFactory.getLog(UIController.class);
    /**
     * Read once at class load, so later changes to the log level do not affect these debug checks.
     */
    private static boolean isDebug = log.isDebugEnabled();

    /**
     * The high level handler of requests from the admin UI to send a report email to the list of
     * report receivers.
     * 
     * @param rdata
     */
    private String reportUpdate(RequestData rdata) {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Get the emails to receive reports.
        String to = table.getReportEmailList();
        String subject = rdata.getParameter("reportSubject");
        String reportBody = rdata.getParameter("reportBody");
        // Success and failure both return code -3; only the localized message tells them apart.
        if (EmailHelper.sendReportEmail(to, subject, reportBody)) {
            return HubHelper.createJSONResult(-3, i18n.getString("email.sent"));
        }
        else {
            return HubHelper.createJSONResult(-3, i18n.getString("email.delivery.failed"));
        }
    }

    /**
     * The high level handler of requests from the admin UI to add, rename and delete categories.
     * 
     * @param rdata
     */
    private String categoryUpdate(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        String newcat = rdata.getParameter("categoryName");

        CategoryNamesTable cnt = new CategoryNamesTable();
        CategoryTable ct = new CategoryTable();

        boolean bCanAdd = false;
        String newCategory = null;
        if (newcat != null && newcat.length() > 0) {
            // Quote, apostrophe and pipe characters, escaped or raw, all become spaces, so a name
            // made only of them trims to empty and is rejected.
            newcat = newcat.replace("&quot;"," ");
            newcat = newcat.replace("&#039;", " ");
            newcat = newcat.replace("&#124;", " ");
            newcat=newcat.replace("|", " ");
            newCategory = newcat.trim();
            if (newCategory.length() == 0) {
                return HubHelper.createJSONResult(12, i18n.getString("error.category.invalid"));
            }
            boolean isDup = cnt.categoryExists(newCategory);
            if (isDup) {
                return HubHelper.createJSONResult(12, i18n.getString("error.category.duplicate"));
            }
            bCanAdd = true;
        }

        //
        // check for duplicates in new message text
        //
        Map<String, String> params = rdata.getAllParameters();
        Pattern patternEdit = Pattern.compile("^edit[0-9]+");
        Pattern patternDel = Pattern.compile("^deletion[0-9]+");
        Set<String> categorySet = new HashSet<String>();
        // The new name joins the set first, so an edited name equal to it is reported as a
        // duplicate.
        if (bCanAdd) {
            categorySet.add(newCategory);
        }
        for (String key : params.keySet()) {
            if (patternEdit.matcher(key).matches()) {
                // Strips the "edit" prefix, e.g. "edit17" gives id "17".
                String id = key.substring(4);
                String v = params.get(key);
                //
                // check uniqueness
                //
                boolean isSet =  categorySet.add(v);
                if (!isSet) {
                    return HubHelper.createJSONResult(12, i18n.getString("error.category.duplicate"));
                }
                //
                // check DB
                //
                boolean isDup = false;
                String dbVal = cnt.getNameByCategoryId(id);
                // The database is checked only when the name actually changes; an unknown id
                // (null) skips this check.
                if (dbVal != null && !dbVal.equals(v)) {
                    isDup = cnt.categoryExists(v);
                    if (isDup) {
                        return HubHelper.createJSONResult(12, i18n.getString("error.category.duplicate"));
                    }
                }
            }
        }
        //
        // Now perform the actual updates
        //
        if (bCanAdd) {
            cnt.addCategory(newCategory);
        }

        for (String key : params.keySet()) {
            if (patternEdit.matcher(key).matches()) {
                String id = key.substring(4);
                cnt.updateCategoryNameByID(id, params.get(key));
            }
            else if (patternDel.matcher(key).matches()) {
                // Strips the "deletion" prefix, e.g. "deletion5" gives id "5".
                String id = key.substring(8);
                ct.deleteCategory(id);
            }
        }

        return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.category"));
    }

    private Object categoryEditor(HttpServletRequest request) {
        StringBuffer result = new StringBuffer("{\"categories\":[");
        List<Map<String, String>> categories = new CategoryNamesTable().getAll();
        boolean flag = false;
        for (Map<String, String> cat : categories) {
            // Writes a comma before every entry except the first, to build the JSON array by hand.
            if (flag) {
                result.append(",");
            }
            else {
                flag = true;
            }
            result.append("{\"name\":");
            result.append(Util.quoteForJSON(cat.get("categoryname")));
            result.append(",\"id\":");
            result.append(Util.quoteForJSON(cat.get("categoryid")));
            result.append("}");
        }
        result.append("]}");
        return result;
    }

    private String reportsUpdate(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Delete all report emails.
        table.resetEmailList();

        Map<String, String> params = rdata.getAllParameters();

        Pattern patternReport = Pattern.compile("^report[0-9a-zA-Z]+");

        // Re-add email into DB
        for (String key : params.keySet()) {
            if (patternReport.matcher(key).matches()) {
                table.addReportEmail(params.get(key));
            }
        }

        return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.reports"));
    }

    private Object reportsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("users", arr);

            List<Map<String, String>> objects = new UserTable().getAllUsers();

            String tmp_email = null;

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("username"));
                obj.put("name", tmp_obj.get("fullname"));

                tmp_email = tmp_obj.get("email");
                // A missing, blank or literal "null" email is sent to the client as an empty
                // string.
                if (tmp_email == null || "null".equals(tmp_email) || tmp_email.trim().equals("")) {
                    obj.put("email", "");
                }
                else {
                    obj.put("email", tmp_email);
                }

                obj.put("isInEmailList", "1".equals(tmp_obj.get("reportemail")));

                arr.add(obj);
            }
            
            //Show the report form if at least one user has the reportemail column set to "1".
            for (Map<String, String> tmp_obj : objects) {
            	if("1".equals(tmp_obj.get("reportemail"))) {
            		result.put("showReportForm", true);
            		break;
            	}
            }            
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    private Object usersEditor(HttpServletRequest request) {
        // Returns the same user list as the permissions editor.
        return permissionsEditor(request);
    }

    private String proxyUpdate(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String err = null;

        try {
            String proxySet = rdata.getParameter("proxySet");
            proxySet = "on".equalsIgnoreCase(proxySet) ? "true" : "false";

            String proxyHost = rdata.getParameter("proxyHost");
            String proxyPort = rdata.getParameter("proxyPort");
            int proxyPortAsInt = -1;
            // An empty port is stored as "-1" and proxyPortAsInt keeps -1; a non-numeric port
            // aborts before anything is stored.
            if (proxyPort == null || proxyPort.length() == 0) {
                // No port was given: store -1 without validating.
                proxyPort = "-1";
            }
            else {
                // Proxy port is kept as a string in database, but we need a number to connect.
                try {
                    proxyPortAsInt = Integer.parseInt(proxyPort);
                }
                catch (NumberFormatException nfe) {
                    err = i18n.getString("updated.admin.proxy.error") + " " + i18n.getString("updated.admin.config.error.invalid.port");
                    throw new HubException(err, nfe);
                }
            }
            String proxyUser = rdata.getParameter("proxyUser");
            String proxyPwd = rdata.getParameter("proxyPwd");
            // Only the encrypted, Base64-encoded form is persisted; the plain password is still
            // passed to cacheProxyInfo below.
            String proxyPwdEncoded = (proxyPwd == null || proxyPwd.length() == 0) ? "" : new BASE64Encoder().encode(PBEHelper.encrypt(proxyPwd.getBytes()));

            String[] exclusions = null;
            String exclList = rdata.getParameter("noProxyFor");
            if (exclList != null) {
                // Validate length of exclList. Max 1024 characters.
                final int MAX_SIZE = 1024;
                // The length limit is checked on the raw list before splitting, so separators and
                // spaces count toward the 1024 characters.
                if (exclList.length() > MAX_SIZE) {
                    err = i18n.getString("updated.admin.proxy.exclusions.too.long");
                    err = err.replace("{0}", String.valueOf(MAX_SIZE));
                    throw new HubException(err);
                }

                // Validate comma separated items in exclList.
                exclusions = exclList.split(",");

                for (int i = 0; i < exclusions.length; i++) {
                    if (exclusions[i] != null) {
                        String excl = exclusions[i].trim();
                        if (excl.length() > 0) {
                            // Each entry in the no proxy for list must not have asterisk, *, in
                            // the middle or at the end
                            for (int pos = excl.indexOf("*"); pos >= 0; pos = excl.indexOf("*", pos + 1)) {
                                if (pos != 0) {
                                    err = i18n.getString("updated.admin.proxy.invalid.exclusion");
                                    err = err.replace("{0}", excl);
                                    throw new HubException(err);
                                }
                            }
                        }
                    }
                }
            }

            SystemdataTable sysData = new SystemdataTable();
            // Note, stored proxyPwd must be encrypted!
            sysData.set("admin.proxySet", proxySet);
            sysData.set("admin.proxyHost", proxyHost);
            sysData.set("admin.proxyPort", proxyPort);
            sysData.set("admin.proxyUser", proxyUser);
            sysData.set("admin.proxyPwd", proxyPwdEncoded);
            sysData.set("admin.noProxyFor", exclList);
            // Now update static HTTP proxy information for network connectivity.
            Util.cacheProxyInfo(Boolean.parseBoolean(proxySet), proxyHost, proxyPortAsInt, proxyUser, proxyPwd, exclusions);
        }
        catch (HubException e) {
            log.error("Failed to save HTTP proxy settings: ", e);
            // A message built at the throw site is kept; other HubExceptions get the generic
            // prefix plus their own message.
            if (err == null) {
                err = i18n.getString("updated.admin.proxy.error") + " " + e.getMessage();
            }
            return HubHelper.createJSONResult(12, err);
        }
        return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.proxy"));
    }

    private Object proxyEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        result.put("code", -5);
        SystemdataTable sysData = new SystemdataTable();

        result.put("proxySet", Boolean.parseBoolean(Util.getProxyValue(sysData, "proxySet")));
        // proxyUpdate only writes port strings that Integer.parseInt accepted, or "-1", which
        // keeps this parse from failing on values it stored.
        result.put("proxyPort", Integer.parseInt(Util.getProxyValue(sysData, "proxyPort")));
        result.put("proxyHost", Util.getProxyValue(sysData, "proxyHost"));
        result.put("proxyUser", Util.getProxyValue(sysData, "proxyUser"));
        result.put("proxyPwd", Util.getProxyValue(sysData, "proxyPwd"));
        result.put("noProxyFor", Util.getProxyValue(sysData, "noProxyFor"));
        return result;
    }

    /**
     * The high level handler of requests from the admin UI to tell whether other entries depend
     * on an object.
     * 
     * @param rdata
     */
    private String objectsDependencyUpdate(RequestData rdata )
    {

        String entryid = rdata.getParameter("entryid");
        JSONObject result = new JSONObject();

        List<Map<String, String>> deps = ObjectHelper.getFeedsDependingOnEntry(entryid);
        Map<String, String> map = ObjectHelper.getItem(entryid);
        String title= map.get("title");
        // Both branches return the same fields; only the "isDepending" flag differs.
        if(deps.size() !=0)
        {
        	result.put("objectid", entryid);
        	result.put("title", title);
        	result.put("isDepending", true);
        }
        else
        {
        	result.put("objectid", entryid);
        	result.put("title", title);
        	result.put("isDepending", false);
        }
        return result.toString();
    	}
    private String objectsUpdate(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        Map<String, String> params = rdata.getAllParameters();

        Pattern pattern = Pattern.compile("^deletion[0-9]+");
        
        JSONObject result = new JSONObject();
        JSONArray objs = new JSONArray();
        result.put("objects", objs);
        String id;
        for (String key : params.keySet()) {
            if (pattern.matcher(key).matches()) {
                id = key.substring(8);
                ObjectHelper.deleteObject(id);
                // Deleted ids are echoed back so the client can drop the matching rows.
                objs.add(id);
            }
        }

        result.put("code", -3);
        result.put("result", i18n.getString("updated.admin.objects"));
        
        return result.toString();
    }

    private Object objectsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("objects", arr);

            List<Map<String, String>> objects = new ObjectTable().getAllObjects();

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("objectid"));
                obj.put("title", tmp_obj.get("title"));
                //for feeds and mashups, flag whether other entries depend on them.
                String objtype =  tmp_obj.get("objecttype");
                // Only feeds and mashups get an "isDepending" key; other object types omit it.
                if("feed".equals(objtype)|| "mashup".equals(objtype))
                {
                	new ObjectHelper();
					List<Map<String, String>> deps = ObjectHelper.getFeedsDependingOnEntry(tmp_obj.get("objectid"));
                	if(deps.size() !=0)
                	{
                		obj.put("isDepending", true);
                	}
                	else
                	{
                		obj.put("isDepending", false);
                	}
                }
                
                arr.add(obj);
            }
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    /**
     * Re-initializes all tables with reset or optional test data.
     * 
     * @param rdata
     * The request data holding the parameters.
     * @throws HubException
     * If database (re-)creation or the installation of the plugin samples fails.
     */
    private String reinitializeTables(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        // Two request parameters which can be given: clearData and createTestData
        String clear = rdata.getParameter("clearData");
        String data = rdata.getParameter("createTestData");

        if (isDebug) {
            log.debug("reinitializeTables: clearData=" + clear + "; createTestData=" + data);
        }

        Map<String, String> errors = new HashMap<String,String>();
        try {
            if (clear != null && "on".equalsIgnoreCase(clear)) {
                // Take db_driver, db_schema and db_username from the current data source.
                Map<String, String> params = rdata.getAllParameters();
                params.put("db_driver", DataSrcFactory.getDataSource().getDBType());
                params.put("db_schema", DataSrcFactory.getDataSource().getSchema());
                params.put("db_username", DataSrcFactory.getDataSource().getUsername());

                // The cast requires getAllParameters to return a HashMap; any other Map type
                // throws ClassCastException, which the catch below wraps in a HubException.
                rdata.setParameters((HashMap<String, String>) params);
                // Re-create all database tables and destroy their content
                DataInitHelper.reinitializeTables(rdata, errors);
                // Now pre-fill tables which always need to have default content.
                DataInitHelper.fillTables(params, errors);
                // Now re-install pre-requisite resource for plugins.
                DataInitHelper.installPlugins(getApplicationPath(), getServletContext(), errors);
                // This runs only after the tables are rebuilt, filled and the plugins installed.
                // The configuration is uninstalled and the database connection closed and reset
                // before Database.init runs again with fresh credentials.
                Config.init(getServletContext().getRealPath("/")); 
                Config.uninstall();
                Database.closeConnection();
                Database.resetConnection();
                String randompw = "";
                Random rng = new SecureRandom();
                // Appends 32 signed ints as decimal text, so the password mixes digits and '-'
                // signs and its length varies from run to run.
                for(int i=0;i<32;i++){
                        randompw = randompw+""+rng.nextInt();
                }
                Database.init("HubAdmin", randompw, Config.key);		
                // Tracking configuration and Config.installed() are applied only when the new
                // installation reports success; otherwise the method still returns the success
                // message.
                if(Database.isInstalledSuccessfully()){
                        String siteUrl = rdata.getBaseUrl().substring(0, rdata.getBaseUrl().lastIndexOf("client"));
                        Map<String,String> values = new HashMap<String,String>();
                        values.put(TrackingConfigTable.TYPE, TrackingConfigTable.NONE);
                        values.put(TrackingConfigTable.HOST, siteUrl);
                        values.put(TrackingConfigTable.VNAME, "HubAdmin");
                        VendorObj tmp = new VendorObj();
                        tmp.setName("HubAdmin");
                        String vpk = tmp.getKey();
                        values.put(TrackingConfigTable.VPK, vpk);
                        new TrackingConfigTable().updateConfig(values);
                        Config.installed();
                }	
            }
        }
        catch (Exception e) {
            if (isDebug) {
                log.debug("Error reinitializing tables.", e);
            }
            throw new HubException(e);
        }

        try {
            // Sample installation does not depend on clearData, so it can run on its own against
            // existing tables.
            if (data != null && "on".equalsIgnoreCase(data)) {
                PluginHelper.installPluginSamples();
            }
        }
        catch (Exception e) {
            if (isDebug) {
                log.debug("Error installing plugin samples.", e);
            }
            throw new HubException(e);
        }

        return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.tables"));
    }

    private String permissionsUpdate(RequestData rdata) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());

        UserTable table = new UserTable();

        // Reset all admins, then set the submitted ones
        table.resetAdminPermissions();

        Map<String, String> params = rdata.getAllParameters();
        Pattern pattern = Pattern.compile("^admin[0-9a-zA-Z@-_=+., ]+");

        for (String key : params.keySet()) {
            if (pattern.matcher(key).matches()) {
                table.setAsAdmin(params.get(key));
                }
        }

        return HubHelper.createJSONResult(-3, i18n.getString("updated.admin.permissions"));
    }

    private String addAnnotators(RequestData rdata) throws HubException {
        String pluginId = PluginHelper.getPluginId("com.ibm.mashuphub.plugin.mashup");
        EditorPlugin mashupEditotPlugin = PluginHelper.getEditorPluginByID(pluginId);
        // Forces the mashup editor plugin to run its annotator upload handler on this request.
        rdata.getAllParameters().put("method", "handleAnnotatorsUpload");
        Object obj = mashupEditotPlugin.handleAjax(rdata, null);
        
        String msg = "";
        if(obj instanceof AjaxContent) {

        	try {
        		// The plugin's reply bytes are decoded as UTF-8 text.
        		msg =  new String(((AjaxContent)obj).getData(), "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		log.error("Unable to decode message using utf-8 encode"  +  obj.toString());
        		throw new HubException(e);
        	}

        } else {
        	log.error("Annotators  upload is done by wrong plungin" +  obj.toString());
        	msg =  obj.toString();
        }
        // An empty message from the plugin means success (code -3); any other text is returned as
        // the error (code 26).
        if (msg.equals("") )
        {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        msg = i18n.getString("updated.admin.addannotators");
        		return HubHelper.createJSONResult(-3, msg);
        }
        else
        {
        return HubHelper.createJSONResult(26, msg);

        }
    }
    private String usersUpdate(RequestData rdata) throws HubException {
    	 
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        UserTable table = new UserTable();

        // Unban all users, then ban the submitted ones
        table.unbanAllUsers();

        Map<String, String> params = rdata.getAllParameters();
        Pattern patternBan = Pattern.compile("^ban[0-9a-zA-Z@-_=+., ]+");
        for (String key : params.keySet()) {
            if (patternBan.matcher(key).matches()) {
                table.banUser(params.get(key));
            }
        }
        return HubHelper.createJSONResult(-3, i18n.getString("updated.banned.users"));
    }

    private Object permissionsEditor(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            result.put("code", -5);
            result.put("users", arr);

            List<Map<String, String>> objects = new UserTable().getAllUsers();

            for (Map<String, String> tmp_obj : objects) {
                obj = new JSONObject();

                obj.put("id", tmp_obj.get("username"));
                obj.put("name", tmp_obj.get("fullname"));
                obj.put("email", tmp_obj.get("email"));
                String perm = tmp_obj.get("permissions");
                // Permission "2" marks an admin and "0" a banned user; any other value leaves both
                // flags false.
                obj.put("isAdmin", "2".equals(perm));
                obj.put("isBanned", "0".equals(perm));
                // Marks the row of the user making this request.
                obj.put("isRoot", tmp_obj.get("username").equals(UserManager.getUserLogin()));

                arr.add(obj);
            }
        }
        catch (Exception e) {
            log.warn("Problems during all objects list compilation.", e);
        }

        return result;
    }

    private void packExceptionToJSON(JSONObject rv, Exception e) {
        rv.put("error", true);
        rv.put("message", e.getLocalizedMessage());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }

    /**
     * Simply copies the contents of a file from one location to another.
     * 
     * @param in
     * A File object describing where to copy from.
     * @param out
     * A File object describing where to copy to
     */
    private void copyFile(File in, File out) throws Exception {
        // FileOutputStream truncates an existing target. The copy runs one byte at a time.
        FileInputStream fin = new FileInputStream(in);
        FileOutputStream fout = new FileOutputStream(out);

        int b;
        while ((b = fin.read()) != -1) {
            fout.write(b);
        }

        fin.close();
        fout.close();
    }


    /**
     * This method recursively finds all depndents of mashup and checks whether the use has edit permission or not.
     * 
     * @param objectid
     * 
     * @param login
     * @return true if the user can edit all the dependents.
     */
    private boolean isUsercanEditDependents(String objectid, String login ) 
    {
        boolean canEdit = false;

    	try{
    		// Atomic feeds are checked first, then the mashups popped off the stack; the first
    		// object the user cannot edit ends the search with false.
    		MashupDependants mdependents = new MashupDependants(objectid);
    		mdependents.recMashupEntryDependsOn(objectid);
    		Set<String> atomicfeeds = mdependents.getAtomicFeeds();
    		Stack<String> mashups = mdependents.getMashupStack();
    		Iterator<String> itr =  atomicfeeds.iterator();
					while(itr.hasNext())
					{
						String objid = itr.next();
						canEdit = AclManager.getInstance().canUserEditObject(objid, login);
						if(!canEdit)
						{
							return canEdit;
						}
					}
					// The size is read once because pop shrinks the stack during the loop.
					int  mashupsize = mashups.size();
					for (int i=0; i< mashupsize; i++)
					{		
						String objid = mashups.pop();
						canEdit = AclManager.getInstance().canUserEditObject(objid, login);
						if(!canEdit)
						{
							return canEdit;
						}
					}
    	}catch (Exception ex)
    	{
    		// A failure is logged only at debug level, and the method returns whatever canEdit
    		// held when the error occurred.
    		if (isDebug) {log.debug("Error in checking :: edit permissions for mashup depenedents :::" + ex.getLocalizedMessage());}
    	}
        return canEdit;
    }
}
