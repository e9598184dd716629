/*
 * Edits and installs LDAP feeds that run through the TDI helpers. renderEditor shows a form of the
 * entry's parameters, first seeding them from the TDI server when the entry has none, and the form
 * submits over an iframe to saveTypeAndParams. That method marks the entry's feed type as LDAP and
 * copies posted parmN and promptN values onto the entry's ordered parameters. It then asks
 * TDIGenerator to validate, generates the entry URL and publishes, in that order, stopping with an
 * error bean at the first step that fails. install writes one sample LDAP entry directly into the
 * object, plugin data and parameter tables.
 */
package com.ibm.mashuphub.plugin.ldap;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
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
import com.ibm.mashuphub.plugin.tdi.TDIEditor;
import com.ibm.mashuphub.plugin.tdi.TDIGenerator;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPEditor extends BaseEditorPlugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
		+ "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * This value is stored in the TDI feed type attribute to mark an entry as LDAP, and it is also
	 * the feed type passed to TDIHelper.setParameters.
	 */
	public static String LDAP_FEED_TYPE = "LDAP";

	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_ldap.htm";

	private static final Log log = LogFactory.getLog(LDAPEditor.class);
	
	//set logging flag to avoid expensive string building when not needed
    private static boolean isDebug = log.isDebugEnabled();
    /**
     * Both flags are fixed when the class loads, so a later log-level change is not seen by the
     * checks below.
     */
    private static boolean isTrace = log.isTraceEnabled();
	
	
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		if(isTrace) {
			log.trace("LDAPEditor: Entering renderEditor()");
		}
		
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.ldap.nls.ldap", rdata.getLocale());
		final String pluginId = getId();
		
		// first we get the parameters saved so far
		HashMap<String, Parameter> paramMap = entry.getParameters();
		// Only an entry with no parameters yet is seeded. A failure to reach the TDI server is
		// logged and the editor still renders with whatever parameters the entry then has.
		if (paramMap.size() == 0) {
			log.debug("Parameters not available - read from TDI server");

			//set default parameters from the TDI server
			try
			{
				TDIHelper.setParameters(LDAP_FEED_TYPE, entry, rdata);
			}
			catch(HubException ex)
			{
				log.error(ex);
			}
		}
				
		// put parameters in the bean
		LDAPViewBean ldap = new LDAPViewBean();
		ldap.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.addComponent(ldap);
		
		// The submit script targets the client-side form named by client id, an underscore and the
		// form's suffix, and calls saveTypeAndParams with 'iframe' transport.
		form.setOnsubmit( 
			PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('saveTypeAndParams', " +
					PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ",'iframe');");
			form.setEntry(entry);	
		
		FrameViewBean frame = new FrameViewBean();
		
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.title")); //$NON-NLS-1$
		frame.setEntry(entry);
		frame.setHelpPath(LDAPEditor.HELPPATH);

		if(isTrace) {
			log.trace("LDAPEditor: Exiting renderEditor()");
		}
		return frame;
	}
	
	public ViewBean saveTypeAndParams(RequestData rdata, Entry entry) {
		if(isTrace) {
			log.trace("LDAPEditor: Entering saveTypeAndParams()");
		}
		
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.ldap.nls.ldap", rdata.getLocale());
		final String pluginId = getId();

		// Store the feedtype
		String feedType = entry.getAttribute(TDIEditor.TDI_FEED_TYPE);
		// Delete-then-add replaces any other feed type; a failure here is only logged and the save
		// goes on.
		if (feedType == null || !feedType.equals(LDAP_FEED_TYPE)) {
			try {
				entry.deleteAttribute(TDIEditor.TDI_FEED_TYPE, pluginId);
				entry.addAttribute(TDIEditor.TDI_FEED_TYPE, LDAP_FEED_TYPE, pluginId);
			}
			catch(HubException ex)
			{
				log.error("Failed to set tdi_feed_type attribute.", ex);
			}
		}
	
		@SuppressWarnings("unchecked")
		Hashtable<String, String> rparms = new Hashtable<String, String>(rdata.getAllParameters());
		Enumeration<String> keys = rparms.keys();
		Parameter[] params = entry.getOrderedParameters();
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");	//$NON-NLS-1$ 
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");//$NON-NLS-1$
		
		// Set the "transport" attribute for iFrame support
		if ("iframe".equals(rdata.getParameter("transport"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			ajaxViewBean.setTransport("iframe"); //$NON-NLS-1$
		}
		
		while(keys.hasMoreElements()) {
			String parm = keys.nextElement();
			Parameter param = null;
			int i = -1;
			// Only keys of the form parmN select a parameter: parm3 picks params[3], while a key
			// like parmX fails to parse, leaves i at -1 and is skipped, as is any key not starting
			// with parm.
			if (parm.startsWith("parm")) {//$NON-NLS-1$
				try {
					i = Integer.valueOf(parm.substring("parm".length())).intValue();//$NON-NLS-1$
				}
				catch(NumberFormatException nfe) {
				}
			}
			if (i > -1) {
				param = params[i];
			}
			if (param != null ) {
				// A promptN key only needs to be present, and its value is ignored. Example:
				// parm2=foo with prompt2=on sets params[2] to default foo and prompt Y; without
				// prompt2 the prompt becomes N.
				String prompt = (String)rparms.get("prompt"+ i);//$NON-NLS-1$
				if (prompt != null) {
					prompt = "Y";
				}
				else {
					prompt = "N";
				}
				
				try {
					String value = rparms.get(parm);
					
					String type = param.getType();
					// Password-type parameters are stored encrypted through PBEHelper; other types
					// keep the posted text.
					if(type.equalsIgnoreCase(TDIHelper.TDI_PASSWORD_PARAMETERTYPE))
						value = PBEHelper.encrypt(value);
					
					param.setDefaultValue(value);
					param.setPrompt(prompt);
					entry.addParameter(param.getName(), param);
				} catch (HubException ex) {
					// A failure on one parameter is logged and the loop goes on with the rest.
					log.error(ex);
				}
			}
		}
		

		//Validate the params by mapping them to tdi server and getting the status
		String status = TDIGenerator.getFeedGenerationStatus(rdata , entry);
		// Any status other than the success value fails the save. An internal-error status is
		// first replaced by the localized message built from 399, then placed inside message 301.
		if(!TDIGenerator.VALIDATION_SUCCESS.equalsIgnoreCase(status)){
			
			if( TDIGenerator.VALIDATION_INTERNAL_ERROR.equalsIgnoreCase(status) )
				status = i18n.getDisplayableMsg(LDAPMsgCodes.getMessageId(399, "E"));
			
			String message = i18n.getDisplayableMsg(LDAPMsgCodes.getMessageId(301, "E"), status);
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			
			if(isTrace) {
				log.trace("LDAPEditor: Exiting saveTypeAndParams()");
			}
			return ajaxViewBean;
		}
		
		try {
			// URL generation comes after validation and before publishing; if it fails, message
			// 302 is returned and publishing is skipped.
			entry.generateURL(getId());
		}catch (HubException ex) {
			log.error(ex);
			String message = i18n.getDisplayableMsg(LDAPMsgCodes.getMessageId(302, "E"), status);
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			
			if(isTrace) {
				log.trace("LDAPEditor: Exiting saveTypeAndParams()");
			}
			return ajaxViewBean;
		}
		try{
			// Publishing is the last step. If it fails, message 303 is returned and the parameters
			// saved above stay on the entry.
			entry.publish();
		}catch(HubException ex){
			log.error(ex);
			String message = i18n.getDisplayableMsg(LDAPMsgCodes.getMessageId(303, "E"), status);
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			
			if(isTrace) {
				log.trace("LDAPEditor: Exiting saveTypeAndParams()");
			}
			return ajaxViewBean;		
		}	
			
		// Reached only when validation, URL generation and publishing have all succeeded, so the
		// code stays -3.
		ajaxViewBean.setText(i18n.getString("form.parameters.saved"));
		
		if(isTrace) {
			log.trace("LDAPEditor: Exiting saveTypeAndParams()");
		}
		
		return ajaxViewBean;
	}
	
	@Override
	public void install() {
		
		// i18n message handle
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.ldap.nls.ldap", Locale.getDefault());
		
		String creator = PluginHelper.getUserNameForInstall();
		String title = i18n.getString("sample.slf.title");
		String description = i18n.getString("sample.slf.desc");
		String tag = i18n.getString("sample.slf.tags");
		String pluginid = getId();
		ObjectTable objTable = new ObjectTable();
		try { 
			// Creates the sample's object row; the URL built next has the form base URL, then
			// /plugin/generate/pluginid/, the plugin id, /entryid/ and the new object id.
			String objectid = PluginHelper.createObject(creator, title, description, "1.0", tag, pluginid, true);
			
			String url = ConfigFileHelper.getBaseURL() + "/plugin/generate/pluginid/" + pluginid + "/entryid/" + objectid;
			objTable.updateUrl(objectid, url);
			objTable.setSaved(objectid, 1);
			
			PlugindataTable pdtable = new PlugindataTable();
			// The feed type attribute is set to LDAP here, the same value saveTypeAndParams stores
			// for edited entries.
			pdtable.setAttribute(objectid, pluginid, creator, TDIEditor.TDI_FEED_TYPE, "LDAP");	
			
			ParametersTable parmtable = new ParametersTable();
			// Four sample parameters with display orders 1, 2, 3 and 0, so numResults sorts first.
			// The search filter is the only one with an empty default and with Y as its second
			// flag.
			parmtable.setParameter(objectid,"ldapUrl", "string", "ldap://ldap.yo-linux.com:389", creator, i18n.getString("sample.slf.param.url.helptext"), 
					"N", 1, "N", i18n.getString("sample.slf.param.url.displayname"));
			parmtable.setParameter(objectid,"ldapSearchBase", "string", "o=stooges", creator, i18n.getString("sample.slf.param.searchbase.helptext"), 
					"N", 2, "N", i18n.getString("sample.slf.param.searchbase.displayname"));
			parmtable.setParameter(objectid,"ldapSearchFilter", "string", "", creator, i18n.getString("sample.slf.param.searchfilter.helptext"), 
					"N", 3, "Y", i18n.getString("sample.slf.param.searchfilter.displayname"));
			parmtable.setParameter(objectid,"numResults", "string", "5", creator, i18n.getString("sample.slf.param.numresults.helptext"), 
					"N", 0, "N", i18n.getString("sample.slf.param.numresults.displayname"));
			
			Util.saveObjectDetailsForSamples(objectid);
		}
		catch (Exception e) {
			log.error("Failed to install LDAP sample.", e);
		}
	}
}
