/*
 * Builds the editing screen for an LDAP feed that is served through TDI, saves the feed's
 * parameters, and installs a sample LDAP feed. On the first edit, renderEditor starts TDI, tags
 * the entry with the LDAP feed type and lets TDIHelper fill in default parameters. It then nests
 * the LDAP view inside a form inside a frame. The form's submit handler asks the client to invoke
 * saveParam over the iframe transport. saveParam writes each submitted "parmN" value back into the
 * Nth stored parameter row, validates the feed, and then generates its URL and publishes it.
 */
package com.ibm.mashuphub.plugin.ldap;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.tdi.TDIEditor;
import com.ibm.mashuphub.plugin.tdi.TDIGenerator;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An editor for LDAP feeds served through TDI
 */
public class LDAPEditor extends BaseEditorPlugin {

    static final String copyright() {
    	return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }    
    
    /**
     * The TDI feed type attribute value that marks an entry as LDAP; install writes the same
     * literal directly.
     */
    public static String LDAP_FEED_TYPE = "LDAP";
    
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_ldap.htm";
    
    private static final Log log = LogFactory.getLog(LDAPEditor.class); 
    
    /**
     * Creates a view bean which in this case is a frame view bean for editing an LDAP feed
     * @param rdata The Request Data
     * @param entry The entry
     * @return The view bean
     */
    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry) { 
        
        // Messages come from the requester's locale, so the frame title follows the user's
        // language.
        ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.ldap.nls.ldap", rdata.getLocale());
                
       	String pluginId = getId(); 
        
        //make sure parameters are set for entry
       	ParametersTable parmtable = new ParametersTable();
       	// Defaults are seeded only when the entry has no stored parameters, so later edits never
       	// overwrite saved values.
       	if (parmtable.getAllParameters(entry.getObjectId()).size() == 0) {
			//make sure TDI is running
	       	TDIHelper.launchTDI();
			try {
		        // Any earlier feed type value is removed before LDAP is written, so the attribute
		        // is replaced rather than added a second time.
		        entry.deleteAttribute(TDIEditor.TDI_FEED_TYPE, pluginId);
		        entry.addAttribute(TDIEditor.TDI_FEED_TYPE, LDAP_FEED_TYPE, pluginId);
	       		// A failure here is only logged, and the editor is still rendered.
	       		TDIHelper.setParameters(LDAP_FEED_TYPE, entry, rdata);
	       	} catch (HubException ex) {
	       		log.error(ex);
	       	}       		
       	}
		
		LDAPViewBean ldap = new LDAPViewBean();		
		ldap.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		
		form.addComponent(ldap);
		
		// The generated script calls invokeServer on this plugin's client object for the entry,
		// naming the method saveParam. It passes the form element id (client id, "_", form suffix)
		// and the 'iframe' transport that saveParam checks for.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId())+
		        ".invokeServer('saveParam', "+ 
		        PluginHelper.getClientId(pluginId, entry.getObjectId())+"_" +
		        form.getSuffix()+
		        ",'iframe');");		
		form.setEntry(entry);
		
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.title"));
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		
		return frame;
		
	}
    
    /**
     * Save the Parameter data for the LDAP feed
     * @param rdata The Request Data 
     * @param entry The entry to save
     * @return ViewBean Returns a JSONAJAXResponseViewBean
     */
    public ViewBean saveParam(RequestData rdata, Entry entry) {

		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.ldap.nls.ldap", rdata.getLocale());
		
    	Hashtable<String,String> rparms = new Hashtable<String,String>(rdata.getAllParameters());
    	Enumeration<String> keys = rparms.keys();
    	ParametersTable parmtable = new ParametersTable();
		// Request field "parmN" is matched by position to entry N of this list, so the client's
		// numbering must follow the order that getAllParameters returns.
		List<Map<String,String>> list = parmtable.getAllParameters(entry.getObjectId());
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		// Code -3 is the default success response; it is replaced by 15 only when validation
		// fails.
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		
		// The iframe transport is echoed so the response matches how the form was posted.
		if ("iframe".equals(rdata.getParameter("transport")))
			ajaxViewBean.setTransport("iframe");

		//go through each rdata entry and store additional parameter information
		//	for each parameter so it can be saved back to the table.  This information
		//	is not passed by the client.
    	while (keys.hasMoreElements()) {
    		String parm = keys.nextElement();
    		Map<String,String> map = null;
    		int i = -1; 
    		
        	// For example, "parm2" parses to 2 and selects the third row, while "parmx" fails to
        	// parse and leaves i at -1. Keys such as "prompt2" or "transport" are skipped.
        	if (parm.startsWith("parm")) {
        		try {
        			i = Integer.valueOf(parm.substring("parm".length()));
        		} catch (NumberFormatException nfe) {
        		}
        	}
        	if (i > -1)
        		map = list.get(i);
        	
    		if (map != null) {
    			// Only the presence of "promptN" counts, checkbox style: any value gives "Y", and
    			// a missing key gives "N".
    			String prompt = rparms.get("prompt"+i);
    			
    			if (prompt != null)
    				prompt = "Y";
    			else 
    				prompt = "N";
    			
    			// The stored order is kept; if it is missing or not numeric, the order falls back
    			// to 1.
    			int j = 1;
    			try{
       				j = Integer.valueOf(map.get("parameterorder"));
       			} catch (Exception e){
       			}
    			
    			try {
    				// The row is rewritten using its stored metadata; only the value and the
    				// prompt flag come from the request.
    				parmtable.setParameter(entry.getObjectId(), 
    						map.get("parametername"), 
    						map.get("parametertype"),
    						rparms.get(parm),
    						entry.getCreatorId(),
    						map.get("helptext"),
    						prompt,
    						j,
    						map.get("optional"),
    						map.get("displayname"));
    			} catch (HubException ex) {
    				log.error(ex);
    			}
    		}
    	}
    	
    	//validate the feed before publishing it
    	if (!TDIGenerator.validateFeed(entry)) {
    		ajaxViewBean.setText(i18n.getString("form.validation.error"));
    		ajaxViewBean.setCode(String.valueOf(15));
    		return ajaxViewBean;
    	}
    	
    	//set the URL and make the entry available
    	try {
	    	// Publishing errors are only logged, and the response still reports that the
	    	// parameters were saved.
	    	entry.generateURL(rdata.getBaseUrl(),getId());
	    	entry.publish();
    	} catch (HubException ex) {
    		log.error(ex);
    	}

		ajaxViewBean.setText(i18n.getString("form.parameters.saved"));
		return ajaxViewBean;
    }
    
    @Override
    public void install() {
        // No request exists at install time, so the JVM default locale supplies the sample texts.
        ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.plugin.ldap.nls.ldap",Locale.getDefault());
        String creator = PluginHelper.getUserNameForInstall();

        String title = i18n.getString("sample.slf.title");
        String description = i18n.getString("sample.slf.desc");
        String tag = i18n.getString("sample.slf.tags");
        String pluginid = getId();
        ObjectTable objTable = new ObjectTable();
        try {
        	//create the sample ldap feed in the library
            String objectid = PluginHelper.createObject(creator,title,description,"1.0",tag,pluginid,true);
            // The URL takes the form base URL +
            // /plugin/generate/pluginid/<pluginid>/entryid/<objectid>.
            String url = ConfigFileHelper.getBaseURL()+"/plugin/generate/pluginid/"+pluginid+"/entryid/"+objectid;
            objTable.updateUrl(objectid, url);
            objTable.setSaved(objectid, 1);
	        PlugindataTable pdtable = new PlugindataTable();        
        	// This tags the sample as an LDAP TDI feed, the same attribute renderEditor writes.
        	// Because parameters are stored below, renderEditor will not reseed it.
        	pdtable.setAttribute(objectid, pluginid, creator, TDIEditor.TDI_FEED_TYPE, "LDAP");
        	
        	ParametersTable parmtable = new ParametersTable();
        	// The sample gets four parameters with orders 1, 2, 2 and 3, and none of them prompts.
        	parmtable.setParameter(objectid,
        						   "ldapUrl",
        						   "string",
        						   "ldap://ldap.yo-linux.com",
        						   creator,
        						   i18n.getString("sample.slf.param.url.helptext"),
        						   "N",
        						   1,
        						   "N",
        						   i18n.getString("sample.slf.param.url.displayname"));
        	
        	parmtable.setParameter(objectid,
				   "ldapSearchBase",
				   "string",
				   "o=stooges",
				   creator,
				   i18n.getString("sample.slf.param.searchbase.helptext"),
				   "N",
				   2,
				   "N",
				   i18n.getString("sample.slf.param.searchbase.displayname"));
        	
        	// The search filter is the only parameter marked optional ("Y"), and its default is
        	// empty.
        	parmtable.setParameter(objectid,
				   "ldapSearchFilter",
				   "string",
				   "",
				   creator,
				   i18n.getString("sample.slf.param.searchfilter.helptext"),
				   "N",
				   2,
				   "Y",
				   i18n.getString("sample.slf.param.searchfilter.displayname"));

        	// The result count is stored as a string parameter with default "5".
        	parmtable.setParameter(objectid,
				   "numResults",
				   "string",
				   "5",
				   creator,
				   i18n.getString("sample.slf.param.numresults.helptext"),
				   "N",
				   3,
				   "N",
				   i18n.getString("sample.slf.param.numresults.displayname"));        			
        			
        } catch (Exception e) { 
        }
    }    
}
