/*
 * Editor plugin that runs a two-step form flow for configuring a TDI feed entry. renderEditor
 * shows a feed type form whose submit invokes saveType. saveType stores the chosen type, reloading
 * the entry's parameters from the TDI server when the type changes, and returns a parameter form
 * whose submit invokes saveParam. saveParam copies the submitted values into the entry's
 * parameters and validates them with a live fetch through TDIGenerator. Only after that does it
 * generate the entry URL and publish. Failures in saveType and saveParam come back as a JSON AJAX
 * response with code 15 and a localized message. install creates a sample entry of feed type
 * Levels.
 */
package com.ibm.mashuphub.plugin.tdi;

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
import com.ibm.mashuphub.security.PBEHelper;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TDIEditor extends BaseEditorPlugin
{
  static final String copyright()
  {
    return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }
  
	/**
	 * Attribute key that holds the entry's feed type; TDIAtomGenerator reads it to build the feed
	 * path.
	 */
	public static String TDI_FEED_TYPE = "tdi_feed_type";
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_tdi.htm";
	
  private final static Log log = LogFactory.getLog(TDIEditor.class);
  /**
   * Both flags are read once when the class loads, so a later change to the log level does not
   * switch the trace calls in this class on or off.
   */
  private static boolean isDebug = log.isDebugEnabled();
  private static boolean isTrace = log.isTraceEnabled();
  
  /**
   * First step: wraps the feed type picker in a form and frame; nothing is read from or written to
   * the entry's attributes here.
   */
  @Override
	public ViewBean renderEditor(RequestData rdata, Entry entry)
	{
    if (isTrace) log.trace("TDIEditor: Entering renderEditor()");
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.tdi.nls.tdi", rdata.getLocale());
		String pluginId = getId();
		
		FeedTypeViewBean feedType = new FeedTypeViewBean();
		feedType.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.addComponent(feedType);
		form.setSuffix(feedType.getSuffix());
		
		// Client script invoking 'saveType' with the form's client id (plugin id, object id and
		// suffix) over an iframe transport; the suffix must already be copied from the feed type
		// bean because getSuffix is read here.
		form.setOnsubmit("" + PluginHelper.getClientMe(pluginId, entry.getObjectId()) 
            + ".invokeServer('saveType', " 
            + PluginHelper.getClientId(pluginId, entry.getObjectId())  
            + "_" + form.getSuffix() + ",'iframe');");
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.feedtype.title"));
		frame.setEntry(entry);
    frame.setHelpPath(HELPPATH);
    if (isTrace) log.trace("TDIEditor: Exiting renderEditor()");
		return frame;
	}
	
	/**
	 * Second step: reads the 'feedtype' request parameter and compares it with the stored type; an
	 * unchanged type skips the server call and goes straight to the parameter form.
	 */
	public ViewBean saveType(RequestData rdata, Entry entry)
	{
	  if (isTrace) log.trace("TDIEditor: Entering saveType()");
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.tdi.nls.tdi", rdata.getLocale());
		
		String pluginId = getId();
		String feedtype = (String) rdata.getAllParameters().get("feedtype");	  
		String prvtype = entry.getAttribute(TDI_FEED_TYPE);
		if (!feedtype.equals(prvtype))
		{
			log.debug("Read parameters from TDI server");
      try
      {
        // The server call comes before the attribute is replaced, so on failure the previous type
        // stays stored. Delete-then-add leaves exactly one feed type value under this plugin id.
        TDIHelper.setParameters(feedtype, entry, rdata);
        
        entry.deleteAttribute(TDIEditor.TDI_FEED_TYPE, pluginId);
        entry.addAttribute(TDIEditor.TDI_FEED_TYPE, feedtype, pluginId);
      } catch (HubException ex)
			{
				log.error(ex);
				JSONAJAXResponseViewBean errorBean = new JSONAJAXResponseViewBean();
				errorBean.setMethod("done");
				// Code 15 marks the error response; the text is the generic message 999.
				errorBean.setCode(String.valueOf(15));
				errorBean.setAction("message");
				errorBean.setTransport("iframe");
				errorBean.setText(i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(999, "E")));
				if (isTrace) log.trace("TDIEditor: Exiting saveType()");
				return errorBean;
			}
		}
		
		TDIViewBean tdi = new TDIViewBean();
		tdi.setEntry(entry);
		
		FormViewBean form = new FormViewBean();
		form.setSuffix(tdi.getSuffix());
		form.addComponent(tdi);
		
		// Same client id scheme as the type form, but it targets 'saveParam' and passes no
		// transport argument.
		form.setOnsubmit("" + PluginHelper.getClientMe(pluginId, entry.getObjectId()) 
             + ".invokeServer('saveParam', " 
             + PluginHelper.getClientId(pluginId, entry.getObjectId())
             + "_" + form.getSuffix() + ");");
		form.setEntry(entry);
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		// The chosen type is shown in the title, e.g. "... (Levels)".
		frame.setTitle(i18n.getString("frame.title") + " (" + feedtype + ")");
		frame.setEntry(entry);
		frame.setIcon32Path("/client/plugins/com.ibm.mashuphub.plugin.tdi/icons/btn32_tdi.gif");
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("showEditor");
		ajaxViewBean.setCode(String.valueOf(-2));
		ajaxViewBean.setTransport("iframe");	
		ajaxViewBean.setEntry(entry);
		ajaxViewBean.setPluginId(pluginId);
		ajaxViewBean.addComponent(frame);
    if (isTrace) log.trace("TDIEditor: Exiting saveType()");
		return ajaxViewBean;
	}
	
	/**
	 * Final step: stores the submitted parameter values, validates them against the server, then
	 * generates the URL and publishes. The response stays code -3 with a saved message only if
	 * every step succeeds.
	 */
	public ViewBean saveParam(RequestData rdata, Entry entry)
	{	
    if (isTrace) log.trace("TDIEditor: Entering saveParam()");
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.tdi.nls.tdi",  rdata.getLocale());
		
		// The keys are enumerated from a copy of the request parameters rather than from the map
		// rdata returns.
		Hashtable<String,String> rparms = new Hashtable<String,String>(rdata.getAllParameters());
		Enumeration<String>      keys   = rparms.keys();
		Parameter[] params = entry.getOrderedParameters();
	
		String prompt;

		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");

		boolean foundParm = false;
	
		while ( keys.hasMoreElements() )
		{
			String parm = (String)keys.nextElement();
			Parameter param = null;
		
			int i = -1;
			// Fields named parmN map to index N of the ordered parameters, e.g. "parm2" to
			// params[2]. Names like "parmX", indexes past the end and all other keys are ignored.
			if ( parm.startsWith("parm") )
			{
			  try
			  {
			    i = Integer.valueOf( parm.substring ("parm".length()) ).intValue();
			  }
			  catch( NumberFormatException nfe )
				{
			    i = -1;
			  }
			}
			if ( i > -1 && params != null && i < params.length )
				param = params[i];
			if ( param != null )
			{
				foundParm = true;
				// The prompt flag is "Y" when any promptN key is present, whatever its value, and
				// "N" when it is absent.
				prompt = (String)rparms.get( "prompt" + i );
				if ( prompt != null )
					prompt = "Y";
				else
					prompt = "N";

        String value;
				try
				{
          value = (String)rparms.get(parm);
				  String type = param.getType();
          if (type.equalsIgnoreCase(TDIHelper.TDI_PASSWORD_PARAMETERTYPE))
          {
            // Password values are stored encrypted; TDIAtomGenerator decrypts them again before
            // sending.
            value = PBEHelper.encrypt(value);
          }          
          param.setDefaultValue(value);

					param.setPrompt(prompt);
					entry.addParameter(param.getName(), param);
				} catch (HubException ex) 
				{
					log.error(ex);
					// An encryption failure reports message 901 with the generic 999 text
					// inserted.
					String message = i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(901, "E"), i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(999, "E")));
					ajaxViewBean.setText(message);
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace) log.trace("TDIEditor: Exiting saveParam()");
					return ajaxViewBean;
				}
			}
		}
	
		String status = null;
	
		// Validation fetches the feed with this request's data, so submitted values that share a
		// stored parameter's name override the defaults for this check.
		status = TDIGenerator.getFeedGenerationStatus( rdata, entry );

    if ( TDIGenerator.VALIDATION_SUCCESS.equalsIgnoreCase(status) == false )
		{
			// The internal "error" marker becomes the generic 999 text; any other status is
			// server-reported text and is shown inside message 901 as is.
			if ( TDIGenerator.VALIDATION_INTERNAL_ERROR.equalsIgnoreCase(status) )
			{
				status = i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(999, "E"));
			}	  
			String message = i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(901, "E"), status);
			ajaxViewBean.setText(message);
		  ajaxViewBean.setCode(String.valueOf(15));

      if (isTrace) log.trace("TDIEditor: Exiting saveParam()");
		  return ajaxViewBean;
		}
	
		try 
		{
			// URL generation runs only after validation succeeds; its failure is reported as
			// message 902.
			entry.generateURL(this.getId());
		}
		catch (HubException ex)
		{
			log.error(ex);
		  String message = i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(902, "E"));
      ajaxViewBean.setText(message);
		  ajaxViewBean.setCode(String.valueOf(15)); 

      if (isTrace) log.trace("TDIEditor: Exiting saveParam()");
		  return ajaxViewBean;
		}
	
		try 
		{
		  // Publishing comes last; its failure is reported as message 903.
		  entry.publish();
		} catch (HubException ex)
		{
			log.error(ex);
		  String message = i18n.getDisplayableMsg(TDIMsgCodes.getMessageId(903, "E"));
      ajaxViewBean.setText(message);
			ajaxViewBean.setCode(String.valueOf(15));

      if (isTrace) log.trace("TDIEditor: Exiting saveParam()");
		  return ajaxViewBean;
		}
		
		ajaxViewBean.setText(i18n.getString("form.parameters.saved"));

    if (isTrace) log.trace("TDIEditor: Exiting saveParam()");
		return ajaxViewBean;
	}
  
  /**
   * Creates the sample entry with the default locale: a saved object whose URL points at the
   * plugin generate path, feed type "Levels" and a numResults parameter defaulting to "20". Any
   * exception is logged and not rethrown, so installation continues.
   */
  @Override
  public void install()
  {
    Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.tdi.nls.tdi", Locale.getDefault());
    String creator = PluginHelper.getUserNameForInstall();
    String title = "Sample TDI Feed, Lake Levels";
    String description = "Calls the TDI server to read lake level data.  The Lake Levels assembly line is a custom data source derived from the Norwegian Water Resources and Energy Directorate website at www.nve.no";
    String tag = "levels,tdi";
    String pluginid = getId();
    
    ObjectTable objTable = new ObjectTable();
    
    try
    {
      String objectid = PluginHelper.createObject(creator, title, description, "1.0", tag, pluginid, true);
      // E.g. base URL + /plugin/generate/pluginid/<plugin id>/entryid/<object id>.
      String url = ConfigFileHelper.getBaseURL() + "/plugin/generate/pluginid/" + pluginid + "/entryid/" + objectid;
      objTable.updateUrl(objectid, url);
      objTable.setSaved(objectid, 1);
      
      PlugindataTable pdtable = new PlugindataTable();
      pdtable.setAttribute(objectid, pluginid, creator, TDI_FEED_TYPE, "Levels");
      
      ParametersTable parmtable = new ParametersTable();
      parmtable.setParameter(objectid, "numResults", "string", "20", creator, i18n.getString("tdi.numresults.helptext"), "N", 0, "N", i18n.getString("tdi.numresults.displayname"));
      Util.saveObjectDetailsForSamples(objectid);
    }
    catch (Exception e)
    {
      // Installation failure shouldn't be impacting user
      log.error("Failed to install TDI sample.", e);
    }

  }
}
