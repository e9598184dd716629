/*
 * Builds the editing form for a spreadsheet-backed feed entry and processes what it submits.
 * renderEditor nests an upload component and an ExcelViewBean, preloaded with the entry's sheet,
 * headerRow and range attributes, inside a form inside a frame; the form's submit script calls
 * handleUpload on the server over an iframe transport. handleUpload validates those three
 * parameters and stores them as entry attributes, then picks the source resource and
 * test-generates a feed from it. On success it regenerates the entry URL and deletes the entry's
 * other resources. install creates three sample entries from bundled workbooks with preset
 * attributes.
 */
package com.ibm.mashuphub.plugin.excel;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.ui.UploadFormViewBean;
import com.ibm.mashuphub.util.Util;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcelEditorPlugin extends BaseEditorPlugin {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n"
				+ "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(ExcelEditorPlugin.class);
	/**
	 * Both flags are read once when the class loads, so a log level changed later does not affect
	 * which debug and trace calls run.
	 */
	private static boolean isDebug = log.isDebugEnabled();
	private static boolean isTrace = log.isTraceEnabled();

	private static final String EXCEL_MIME_TYPE = "application/vnd.ms-excel";
	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_excel.htm";
  	
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		if (isTrace) log.trace("ExcelEditorPlugin: Entering renderEditor()");

		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.excel.nls.excel", rdata.getLocale());
		String pluginId = getId();
		
		ExcelViewBean  excel = new ExcelViewBean();
		excel.setEntry(entry);
		// The attribute names read here are the same ones handleUpload writes, so a reopened
		// editor shows the last submitted values.
		excel.setHeaderrow(entry.getAttribute("headerRow"));
		excel.setRange(entry.getAttribute("range"));
		excel.setSheetnum(entry.getAttribute("sheet"));
		
		UploadFormViewBean upload = new UploadFormViewBean();
		upload.setSuffix("excel");
		upload.setHelp(i18n.getString("form.upload.tip"));
		upload.setEntry(entry);

		FormViewBean form = new FormViewBean();
		form.setPluginId(pluginId);
		form.setSuffix("excel");
		form.addComponent(upload);
		form.addComponent(excel);
		form.setLabel(i18n.getString("form.submit.label"));
		// The script calls the client object's invokeServer with the method name handleUpload, the
		// form's client element id (client id plus "_" plus the "excel" suffix) and the 'iframe'
		// transport that handleUpload checks for.
		form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId())+".invokeServer(\'handleUpload\', "+PluginHelper.getClientId(pluginId, entry.getObjectId())+"_"+form.getSuffix()+",\'iframe\');");
		form.setEntry(entry);

		FrameViewBean frame = new FrameViewBean();		
		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.title"));
		frame.setEntry(entry);
		
		frame.setHelpPath(HELPPATH);			
		
		if (isTrace) log.trace("ExcelEditorPlugin: Exiting renderEditor()");
		return frame;
	}

	public ViewBean handleUpload(RequestData rdata, Entry entry) {
		if (isTrace) log.trace("ExcelEditorPlugin: Entering handleUpload()");

		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.excel.nls.excel", rdata.getLocale());
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();	
		ajaxViewBean.setMethod("done");
		ajaxViewBean.setAction("message");
    	// The iframe transport is echoed so that the response goes back through the same channel
    	// the form used to submit.
    	if ("iframe".equals(rdata.getParameter("transport"))) {
    		ajaxViewBean.setTransport("iframe");
    	}
    	
		String message = "";
		// The code stays -3 only when generation succeeds, and every failure path sets 15.
		int code = -3;
		AtomGenerator generator = new AtomGenerator();
		try {

			
			//Update the sheet attribute
			int sheet = -1;
			// A missing or blank parameter keeps -1. " 2 " trims to 2. "abc" returns message 110
			// with code 15 before any attribute is written.
			String param = rdata.getParameter("sheet");
			if (param != null && !"".equals(param)) {
				try {
					sheet = Integer.parseInt(param.trim());
				} catch (Exception e) {
					String messageId = ExcelMsgCodes.getMessageId(110, "E");
					message = messageId+": "+i18n.getString(messageId);
					if (isDebug) log.debug(message, e);				
					ajaxViewBean.setText(message);
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
					return ajaxViewBean;
				}
			}
			entry.addAttribute("sheet", String.valueOf(sheet), getId());


			
			//Update the header row attribute
			int headerRow = -1;
			// Sheet has already been stored by this point, so a bad header row returns message 108
			// with the new sheet attribute kept.
			String title = rdata.getParameter("headerRow");
			if (title != null && !"".equals(title)) {
				try {
					headerRow = Integer.parseInt(title.trim());
				} catch (Exception e) {
					String messageId = ExcelMsgCodes.getMessageId(108, "E");
					message = messageId+": "+i18n.getString(messageId);
					if (isDebug) log.debug(message, e);				
					ajaxViewBean.setText(message);
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
					return ajaxViewBean;
				}
			}
			entry.addAttribute("headerRow", String.valueOf(headerRow), getId());	
			
			
			
			//Update the range attribute
			String arange = "-1";
			Range range = null;
			param = rdata.getParameter("range");
			param = param != null? param.trim() : null;
			if (param != null && param.length() > 0) {
				try {
					// The Range constructor both parses and validates the text, and any exception
					// it throws becomes message 109.
					range = new Range(param);
					arange = param;
				} catch (Exception e) {
					String messageId = ExcelMsgCodes.getMessageId(109, "E");
					message = messageId+": "+i18n.getString(messageId);
					if (isDebug) log.debug(message, e);				
					ajaxViewBean.setText(message);
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
					return ajaxViewBean;
				}
			}
			entry.addAttribute("range", arange, getId());

			
			//Ensure that a valid file exists for this mashup entry.
			Resource res = null;
			// Takes the first non-null resource, in the map's iteration order, other than the
			// cached generated feed.
			for (String key : rdata.getAllResources().keySet()) {
				if ("__mhub_generated_feed".equals(key)) continue;
				res = rdata.getAllResources().get(key);
				if (res != null) break;
			}
			if (res == null) {
				String messageId = ExcelMsgCodes.getMessageId(107, "E");
				message = messageId+": "+i18n.getString(messageId);
				if (isDebug) log.debug(message);				
				ajaxViewBean.setText(message);
				ajaxViewBean.setCode(String.valueOf(15));
				if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
				return ajaxViewBean;
			}
			String filename = null;



			//Record the source url or the uploaded file name for this mashup entry.
			if ("url".equals(rdata.getParameter("uploadOption"))) {
				filename = rdata.getParameter("url");
				entry.addAttribute("url", filename, getId());				
			} else {
				filename = res.getFilename();
				entry.addAttribute("filedata", filename, getId());				
			}

			
			
			//Ensure that the file name is not empty
			if (filename != null) {
				filename = filename.trim();
				if ("".equals(filename)) {				
					String messageId = ExcelMsgCodes.getMessageId(106, "E");
					message = messageId+": "+i18n.getString(messageId);
					if (isDebug) log.debug(message);
					ajaxViewBean.setText(message);
					ajaxViewBean.setCode(String.valueOf(15));
					if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
					return ajaxViewBean;
				}
			}
			if (isDebug) log.debug("Excel file name: "+filename);

			
			//Ensure that all uploaded documents are of an acceptable type (i.e. xls).
			entry.addAttribute("uploadOption", rdata.getParameter("uploadOption"), getId());
			// The extension is checked only for uploads and ignores case, so "Data.XLS" passes
			// while "data.xlsx" gets message 104.
			if ("upload".equals(rdata.getParameter("uploadOption")) && !filename.toLowerCase().endsWith(".xls")) {
				String messageId = ExcelMsgCodes.getMessageId(104, "E");
				message = messageId+": "+i18n.getString(messageId);
				if (isDebug) log.debug(message);
				code = 15;
			} else {

				//Get the contents of the resource
				byte[] data = res.loadResource();
				try {
					
					//Generate the Feed
					FeedContent fc = generator.generateAtomFromExcelFile(data, range, headerRow, sheet, entry, Integer.MAX_VALUE);
					data = null;
					// A missing feed is turned into GeneratorException 199 so that it takes the
					// same message path as other generator errors.
					if (fc == null || fc.getFeed() == null) {
						if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
						throw new GeneratorException(199);
					}

					//Clear the returned FeedContent because we don't need it.
					fc.clear();
					fc = null;
				
					
					//Update the URL to reflect the new feed location.
					entry.generateURL(getId());
					
					//Delete any existing resources from the database (e.g. those uploaded
					//prior to this operation).
					if (res != null) {
						// Every resource whose file name differs from the chosen one is deleted.
						// That includes the cached feed named "__mhub_generated_feed", so the next
						// request regenerates it from the new data and settings.
						Map<String, Resource> resources = entry.getResources();
						for (Resource res_old : resources.values()) {
							if (res.getFilename().equals(res_old.getFilename())) continue;
							res_old.deleteResource();
						}
					}
					message = i18n.getString("form.submit.success.xls");

				} catch (GeneratorException e) {
					// The generator's numeric code is mapped to an "E" message id. For example, a
					// code of 104 looks up the same text as the extension check.
					String messageId = ExcelMsgCodes.getMessageId(e.getCode(), "E");
					message = messageId+": "+i18n.getString(messageId);
					log.error(message, e);
					code = 15;
				}
			}
		} catch (Throwable e) {
			String messageId = ExcelMsgCodes.getMessageId(199, "E");
			message = messageId+": "+i18n.getString(messageId);
			log.error(message, e);
			code = 15;
		}
		ajaxViewBean.setCode(String.valueOf(code));
		ajaxViewBean.setText(message);

		if (isTrace) log.trace("ExcelEditorPlugin: Exiting handleUpload()");
	    
		return ajaxViewBean;
	}

	@Override
	public void install() {
		if (isTrace) log.trace("ExcelEditorPlugin: Entering install()");
		
		// There is no request at install time, so sample titles, descriptions and tags come from
		// the default locale.
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.excel.nls.excel", Locale.getDefault());

		
		//Adds the sample entries
		String[] titles = new String[] {i18n.getString("sample.mcl.title"), i18n.getString("sample.vc.title"), i18n.getString("sample.restaurants.title")};
		String[] descriptions = new String[] {i18n.getString("sample.mcl.desc"), i18n.getString("sample.vc.desc"), i18n.getString("sample.restaurants.desc")};
		String[] tags = new String[] {i18n.getString("sample.mcl.tags"), i18n.getString("sample.vc.tags"), i18n.getString("sample.restaurants.tags")};
		// These names line up by index with titles, descriptions and tags, and name the workbooks
		// under the plugin's sample directory.
		String[] filenames = new String[] {"CustomerList.xls", "clients.xls", "Restaurants.xls"};
		for (int i = 0; i < titles.length; i++) {
			String title = titles[i];
			// Each sample is wrapped in its own try, so one failed sample is logged and the
			// remaining ones are still installed.
			try {
				String pluginid = getId();
				String user = PluginHelper.getUserNameForInstall();				
				String objectid = PluginHelper.createObject(user, title, descriptions[i], "1.0", tags[i], pluginid, true);
				String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(), objectid, pluginid);
			
				//Directly update OBJECT.url and mark the object as saved.
				ObjectTable objTable = new ObjectTable();
				objTable.updateUrl(objectid, url);
				objTable.setSaved(objectid, 1);
				
				//Save the file as a resource
				String filename = filenames[i];
				String file = "/server/plugins/"+getDir()+"/sample/"+filename;
				byte[] content = Util.readBytesFromResource(file);
				Resource r = new Resource();
				r.setFilename(filename);
				r.setObjectid(objectid);
				r.setMimetype(EXCEL_MIME_TYPE);
				r.uploadResource(content);

				PlugindataTable pdtable = new PlugindataTable();
				// Attributes are written straight to the table. No range attribute is set, which
				// the generator treats as no range, and headerRow 1 is used.
				pdtable.setAttribute(objectid, pluginid, user, "sheet", "-1");
				pdtable.setAttribute(objectid, pluginid, user, "headerRow", "1");
				pdtable.setAttribute(objectid, pluginid, user, "filedata", filename);
				pdtable.setAttribute(objectid, pluginid, user, "uploadOption", "upload");
				
				Util.saveObjectDetailsForSamples(objectid);
			} catch (Exception e) {
				log.error("Install failure:  ("+title+"): ", e);
			}
		}
		
		if (isTrace) log.trace("ExcelEditorPlugin: Exiting install()");
	}
}
