/*
 * Backs the SAP feed editor: renderEditor shows the parameter form, and saveTypeAndParams stores
 * what that form submits. renderEditor first loads the entry's parameters through TDIHelper if the
 * entry has none. It then nests an SAPViewBean in a form, and the form's submit script calls
 * saveTypeAndParams over the iframe transport. saveTypeAndParams tags the entry with the "SAP"
 * feed type and matches the submitted parmN, sNameN and promptN fields against the entry's ordered
 * parameters. It then validates, generates the URL and publishes, in that order. Each failure
 * stops the run and returns an error text in a JSON AJAX response.
 */
package com.ibm.mashuphub.plugin.sap;

import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.tdi.TDIEditor;
import com.ibm.mashuphub.plugin.tdi.TDIGenerator;
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAPEditor extends BaseEditorPlugin
{

	static final String copyright ()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * Value written as the entry's feed-type attribute and passed to TDIHelper when parameters are
	 * loaded.
	 */
	public static String SAP_FEED_TYPE = "SAP";

	/** Relative path to the feed help page for this plugin */
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_sap.htm";

	private static Log log = LogFactory.getLog(SAPEditor.class);
	/**
	 * Cached log level flags.
	 */
	private static boolean isDebug, isTrace;
	/**
	 * Log levels are read once, when the class loads, so later level changes do not affect the
	 * trace calls.
	 */
	static
	{
		isDebug = log.isDebugEnabled();
		isTrace = log.isTraceEnabled();
	}

	public SAPEditor ()
	{
		super();
	}

	/**
	 * Renders the SAP editor
	 * 
	 * @return ViewBean containing the SAP editor
	 * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData,
	 *      com.ibm.mashuphub.model.dataobject.Entry)
	 */
	public ViewBean renderEditor (RequestData rdata, Entry entry)
	{
		if (isTrace)
		{
			log.trace("SAPEditor: Entering renderEditor()");
		}
		Messages i18n = Messages.createMsg(
				"com.ibm.mashuphub.plugin.sap.nls.sap", rdata.getLocale());
		String pluginId = getId();
		// An empty map means parameters were never read for this entry; if loading fails, the
		// error is only logged and the editor still renders.
		HashMap<String, Parameter> paramMap = entry.getParameters();
		// check hashmap if parameters have been read yet
		if (paramMap.size() == 0)
		{
			log.debug("Parameters not available - read from TDI server");
			// read parameters from TDI server
			try
			{
				TDIHelper.setParameters(SAP_FEED_TYPE, entry, rdata);
			} catch (HubException ex)
			{
				log.error(ex);
			}
		}

		SAPViewBean sap = new SAPViewBean();
		sap.setEntry(entry);

		FormViewBean form = new FormViewBean();
		form.addComponent(sap);

		// The client script posts the form, identified as clientId_suffix, to saveTypeAndParams
		// with 'iframe' transport, which ties this view to the save method below.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId,
				entry.getObjectId())
				+ ".invokeServer('saveTypeAndParams', "
				+ PluginHelper.getClientId(pluginId, entry
						.getObjectId())
				+ "_" + form.getSuffix() + ",'iframe');");
		form.setEntry(entry);

		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.title"));
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		if (isTrace)
		{
			log.trace("SAPEditor: Exiting renderEditor()");
		}
		return frame;
	}

	/**
	 * Save the parameter values to the entry
	 * 
	 * @param rdata
	 * @param entry
	 * @return ViewBean
	 */
	public ViewBean saveTypeAndParams (RequestData rdata, Entry entry)
	{
		if (isTrace)
		{
			log.trace("SAPEditor: Entering saveTypeAndParams()");
		}
		Messages i18n = Messages.createMsg(
				"com.ibm.mashuphub.plugin.sap.nls.sap", rdata.getLocale());
		String pluginId = getId();

		String feedType = entry.getAttribute(TDIEditor.TDI_FEED_TYPE);
		// The attribute is rewritten only when it is missing or different; deleting first keeps
		// the entry at a single feed-type value.
		if (feedType == null || !feedType.equals(SAP_FEED_TYPE))
		{

			// set feed type attribute
			try
			{
				entry.deleteAttribute(TDIEditor.TDI_FEED_TYPE, pluginId);
				entry.addAttribute(TDIEditor.TDI_FEED_TYPE, SAP_FEED_TYPE,
						pluginId);
			} catch (HubException ex)
			{
				log.error("Failed to set tdi_feed_type attribute.", ex);
			}

		}

		// Enumerating this copy of the request parameters drives the save loop below.
		Hashtable<String, String> rparms = new Hashtable<String, String>(rdata
				.getAllParameters());
		Parameter[] params = entry.getOrderedParameters();
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		// Success leaves this code as set here; every error path replaces it with 15.
		ajaxViewBean.setCode(String
				.valueOf(-3));
		ajaxViewBean.setAction("message");

		// Echoing the transport lets the response reach the iframe the form posted through.
		if ("iframe".equals(rdata.getParameter("transport")))
		{
			ajaxViewBean.setTransport("iframe");
		}

		// Remove SAP parameters that were not submitted
		for (int i = 0; i < params.length; i++)
		{
			Parameter param = params[i];

			if ((param.getName().startsWith("sap"))
					&& (rparms.get("parm" + i) == null))
			{
				try
				{
					entry.deleteParameter(param.getName());
				} catch (HubException e)
				{
					log.error(e);
				}
			}
		}// End remove

		Enumeration<String> keys = rparms.keys();
		while (keys.hasMoreElements())
		{
			String parm = keys.nextElement();
			Parameter param = null;
			int i = -1;
			// "parm12" yields index 12; a non-numeric suffix such as "parmX" leaves the index at
			// -1, so the key is ignored.
			if (parm.startsWith("parm"))
			{
				try
				{
					i = Integer.valueOf(parm
							.substring("parm".length())).intValue();
				} catch (NumberFormatException nfe)
				{
				}
			}
			String sName = null;
			if (i > -1)
			{
				try
				{
					// An index past the end of the array leaves param null, so only a matching
					// sNameN field can still add a parameter.
					param = params[i];
				} catch (Exception e)
				{
				}
				sName = rparms.get("sName" + i);
			}

			// The prompt flag is "Y" whenever a promptN field was submitted at all, whatever its
			// value.
			String prompt = rparms.get("prompt" + i);
			if (prompt != null)
				prompt = "Y";
			else
				prompt = "N";
			if (param != null)
			{
				try
				{

					String value = rparms.get(parm);
					String type = param.getType();
					// Password-type values are encrypted with PBEHelper before they are stored as
					// the default value.
					if (type
							.equalsIgnoreCase(TDIHelper.TDI_PASSWORD_PARAMETERTYPE))
					{
						value = PBEHelper.encrypt(value);
					}
					param.setDefaultValue(value);
					param.setPrompt(prompt);
					entry.addParameter(param.getName(), param);
				} catch (HubException ex)
				{
					log.error(ex);
					ajaxViewBean.setText(i18n.getDisplayableMsg(SAPMsgCodes
							.getMessageId(799, "E")));
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace)
						log.trace("SAPEditor: Exiting saveTypeAndParams()");
					return ajaxViewBean;
				}

			} else if (sName != null)
			{
				try
				{
					// New parameters are named "sap" plus the submitted name and are typed
					// "string"; the position passed is i - 1, so parm3 with sName3 "X" gives
					// "sapX" at 2.
					TDIHelper.addParameter(entry, "sap"
							+ sName, "string",
							rparms.get(parm),
							"RFC parameter.", prompt, i - 1,
							"N", sName);
				} catch (HubException ex)
				{
					log.error(ex);
					ajaxViewBean.setText(i18n.getDisplayableMsg(SAPMsgCodes
							.getMessageId(799, "E")));
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace)
						log.trace("SAPEditor: Exiting saveTypeAndParams()");
					return ajaxViewBean;
				}

			}
		}// while

		// Only a status equal, ignoring case, to VALIDATION_SUCCESS continues; an internal-error
		// status is shown as message 799, and any other status is inserted into message 701.
		String status = TDIGenerator.getFeedGenerationStatus(rdata, entry);
		if (!TDIGenerator.VALIDATION_SUCCESS.equalsIgnoreCase(status))
		{
			if (TDIGenerator.VALIDATION_INTERNAL_ERROR
					.equalsIgnoreCase(status))
			{
				status = i18n
						.getDisplayableMsg(SAPMsgCodes
								.getMessageId(799, "E"));
			}
			String message = i18n.getDisplayableMsg(
					SAPMsgCodes.getMessageId(701, "E"), status);
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			if (isTrace)
				log.trace("SAPEditor: Exiting saveTypeAndParams()");
			return ajaxViewBean;
		}
		try
		{
			// The URL is generated before publishing; each failure returns its own message (702 or
			// 703).
			entry.generateURL(getId());
		} catch (HubException ex)
		{
			log.error(ex);
			String message = i18n.getDisplayableMsg(
					SAPMsgCodes.getMessageId(702, "E"));
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			if (isTrace)
				log.trace("SAPEditor: Exiting saveTypeAndParams()");
			return ajaxViewBean;
		}
		try
		{
			entry.publish();
		} catch (HubException ex)
		{
			log.error(ex);
			String message = i18n.getDisplayableMsg(
					SAPMsgCodes.getMessageId(703, "E"));
			ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));
			if (isTrace)
				log.trace("SAPEditor: Exiting saveTypeAndParams()");
			return ajaxViewBean;
		}

		ajaxViewBean.setText(i18n.getString("form.parameters.saved"));
		if (isTrace)
		{
			log.trace("SAPEditor: Exiting saveTypeAndParams()");
		}
		return ajaxViewBean;
	}

}
