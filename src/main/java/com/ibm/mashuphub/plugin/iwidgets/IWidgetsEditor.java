/*
 * Builds the workbench editing form for an iWidget entry and handles its two ways of supplying a
 * widget: uploading a package file or giving a definition URL. renderEditor nests an
 * IWidgetViewBean inside a form, and the form inside a frame. The form's client script calls
 * handleUpload over an iframe when the element ending in _upload_file is checked, and otherwise
 * calls handleUploadByUrl over xhr. Both handlers write the new "filename" or "definitionUrl"
 * attribute onto the entry, then validate through IWidget, and restore the earlier value if
 * validation fails. On success they regenerate the entry URL, remove the other source's data and
 * update the object table row. install seeds one sample package entry from the plugin's sample
 * directory.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.plugin.BaseWidgetEditorPlugin;
import com.ibm.mashuphub.plugin.iwidgets.utils.IWidgetMessages;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.util.Util;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plugin to render the iWidgets Mashable in the workbench.
 * 
 */
public class IWidgetsEditor extends BaseWidgetEditorPlugin {
	
	/**
	 * gets the copyright statement for this class
	 * @return the copyright statement for this file
	 */
	static final String copyright(){
		return "\n\nLicensed Materials - Property of IBM\n" +
				"Package: com.ibm.mashuphub\n" +
				"(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}
	
	/** class specific logging element */
	private static final Log log = LogFactory.getLog(IWidgetsEditor.class);
	
	/** the path to the help documentation */
	private static final String HELPPATH = "doc/userhelp/widgethelp/help_widgets_overview.htm";
	
	/**
	 * renderEditor - return the data necessary to show the mashup in the workbench
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		if (log.isDebugEnabled()) {
			log.debug("Entry id = " + entry.getObjectId());
			log.debug("Entry title = " + entry.getTitle());
		}
		
		String pluginId = getId();
		String title = entry.getTitle();
		String widgetFilepath = null;
		// An entry created from a URL carries "definitionUrl". If it is missing or empty, the
		// package option is preselected below.
		String defaultUrl = entry.getAttributes().get("definitionUrl");
		String checkedFilePath = "";
		String checkedUrl = "checked";
		String filepathDivDisplay = "none";
		String urlDivDisplay = "block";

		// An unsaved entry gets a localized new-entry title and file-path label. A saved one gets
		// its own title prefixed with "Edit " and a different label.
		if (!entry.isSaved()){
			title = IWidgetMessages.getString("CDHWI0135I", rdata.getLocale());
			widgetFilepath = IWidgetMessages.getString("CDHWI0133I", rdata.getLocale());
		}else{
			title = "Edit " + title;
			widgetFilepath = IWidgetMessages.getString("CDHWI0138I", rdata.getLocale());
		}
		if ((null == defaultUrl) || defaultUrl.equals("")){
			defaultUrl = "http://";
			
			checkedFilePath = "checked";
			checkedUrl = "";
			
			filepathDivDisplay = "block";
			urlDivDisplay = "none";			
		}
		
		IWidgetViewBean viewBean = new IWidgetViewBean();
		viewBean.setSuffix("iwidget");
		viewBean.setEntry(entry);
		viewBean.setPluginId(pluginId);
		viewBean.setWidgetFilePath(widgetFilepath);
		viewBean.setWidgetUrl(defaultUrl);
		
		viewBean.setPackageHelp(IWidgetMessages.getString("CDHWI0136I", rdata.getLocale()));
		viewBean.setUrlHelp(IWidgetMessages.getString("CDHWI0137I", rdata.getLocale()));
		
		viewBean.setCheckedFilePath(checkedFilePath);
		viewBean.setCheckedUrl(checkedUrl);
		viewBean.setFilepathDivDisplay(filepathDivDisplay);
		viewBean.setUrlDivDisplay(urlDivDisplay);
		
		// The form's suffix is set before the submit script is built, because the script refers to
		// the form by the client id plus "_" plus that suffix.
		FormViewBean form = new FormViewBean();
		
		form.setPluginId(pluginId);
		
		form.addComponent(viewBean);
		
		form.setSuffix("form");
		form.setEntry(entry);
		
		// Trace for client id X and client object M:
		// if(dojo.byId('X_upload_file').checked){M.invokeServer('handleUpload',X_form,'iframe');}else{M.invokeServer('handleUploadByUrl',X_form,'xhr');}.
		StringBuilder onsubmit = new StringBuilder();
		onsubmit.append("if(dojo.byId('").append(PluginHelper.getClientId(pluginId, entry.getObjectId()));
		onsubmit.append("_upload_file').checked){");
		onsubmit.append(PluginHelper.getClientMe(pluginId, entry.getObjectId()));
		onsubmit.append(".invokeServer('handleUpload',");
		onsubmit.append(PluginHelper.getClientId(pluginId, entry.getObjectId()));
		onsubmit.append("_").append(form.getSuffix());
		onsubmit.append(",'iframe');}else{");
		
		onsubmit.append(PluginHelper.getClientMe(pluginId, entry.getObjectId()));
		onsubmit.append(".invokeServer('handleUploadByUrl',");
		onsubmit.append(PluginHelper.getClientId(pluginId, entry.getObjectId()));
		onsubmit.append("_").append(form.getSuffix());
		onsubmit.append(",'xhr');}");
		form.setOnsubmit(onsubmit.toString());
		
		FrameViewBean frame = new FrameViewBean();
		frame.addComponent(form);
		// The label uses the raw entry title, while the title uses the computed value from above.
		frame.setLabel(entry.getTitle());
		frame.setTitle(title);
		frame.setPluginId(pluginId);
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
						
		return frame;
	}
	
	/**
	 * This method receives rdata that represents a package in multipart-content and handles it.
	 * 
	 * @param rdata The request data which contains a package
	 * 
	 * @return the AJAX response indicating the upload result
	 */
	@Override
	public ViewBean handleUpload(RequestData rdata, Entry entry) {
		
		// Code -3 is the starting value; it stays -3 on success, and every failure path below
		// replaces it with 15.
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		ajaxViewBean.setCode(String.valueOf(-3));
		ajaxViewBean.setAction("message");
		ajaxViewBean.setMethod("done");
		
		// The response transport mirrors the request's "transport" parameter, so an iframe-posted
		// upload gets an iframe-shaped reply.
		if ("iframe".equals(rdata.getParameter("transport"))) {
			ajaxViewBean.setTransport("iframe");
		}
		
		IWidget widget = null;
		
		try{									
			String oldFileName = entry.getAttribute("filename");
			String newFileName = null;
			
			Resource res = null;
			// Takes the first non-null resource in the request; its order depends on the map. With
			// no resources, newFileName and res stay null.
			for (String key : rdata.getAllResources().keySet()){
				res = rdata.getAllResources().get(key);
				if (null != res){
					newFileName = res.getFilename();
					break;
				}
			}
						
			// The attribute is rewritten only when the name changed or none existed. A failed
			// write aborts with code 15 before any validation.
			if ( (null == oldFileName) || (! oldFileName.equals(newFileName))){
				try{
//					firstly set the new entry's information into database and update it after validation
					entry.addAttribute("filename", newFileName, getId());
				}catch (Exception e) {
					log.error(IWidgetMessages.getString("CDHWI0121I"), e);
					String errorMessage = IWidgetMessages.getString("CDHWI0140E", rdata.getLocale());
					ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0121I", rdata.getLocale(), errorMessage));
					ajaxViewBean.setCode(String.valueOf(15));
					return ajaxViewBean;
				}
			}
			
			widget = new IWidget(rdata, entry);
			try{
				widget.validate();
			}catch (IWidgetValidationException validationException) {
				log.error(IWidgetMessages.getString("CDHWI0121I"), validationException);
				// Undoes the write made before validation: the attribute is removed if there was
				// no earlier name, and the old name is restored otherwise.
				if (null == oldFileName) {
					entry.deleteAttribute("filename", getId());
				} else {
					entry.addAttribute("filename", oldFileName, getId());
				}
				String errorMessage = IWidgetMessages.getString(validationException.getId(), rdata.getLocale());
				ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0121I", rdata.getLocale(), errorMessage));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;
			}						
			
			//If there is no validation exception
			entry.generateURL(rdata.getBaseUrl(), getId());
			entry.deleteAttribute("definitionUrl", getId());						
			
			//delete old resources
			if (null != res){
				Map<String, Resource> resources = entry.getResources();

				for (Resource res_old : resources.values()) {
					if (res.equals(res_old))
						continue;
					res_old.deleteResource();
				}
			}
			ObjectTable objectTable = new ObjectTable();
			objectTable.updateObject(entry.getObjectId(),
					entry.getTitle(), entry.getDescription(), entry.getVersion(), false);
		
			log.info(IWidgetMessages.getString("CDHWI0120I"));
			ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0120I", rdata.getLocale()));
			ajaxViewBean.setMethod("done");
			
		}catch (Exception e) {
			// Any other exception ends here with the generic error wrapped in the CDHWI0121I
			// message and code 15. Attribute changes already made are not undone on this path.
			log.error(IWidgetMessages.getString("CDHWI0121I"), e);
			String errorMessage = IWidgetMessages.getString("CDHWI0100E", rdata.getLocale());
			ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0121I", rdata.getLocale(), errorMessage));
			ajaxViewBean.setCode(String.valueOf(15));
		}
		
		return ajaxViewBean;
		
	}
	
	/**
	 * This function rolls back when a validation exception is found in the handleUploadByUrl AJAX request.
	 * @param entry
	 * @param oldFileName
	 * @param newFileName
	 * @throws HubException
	 */
	private void rollback(Entry entry, String oldFileName, String newFileName) throws HubException{
		// Whenever oldFileName is non-null, "filename" ends as oldFileName, and when the names
		// differ, the resource stored under newFileName is deleted if found. In the only call,
		// newFileName is null: with a non-null old name this sets it back and looks up a null
		// name, and with a null old name only the last line runs.
		if ((null == newFileName) && (null != oldFileName)) {
			entry.addAttribute("filename", oldFileName, getId());
		}
		if ((null != oldFileName) && oldFileName.equals(newFileName)) {
			Resource newPackage = entry.getResource(newFileName);
		} else if (null != oldFileName) {
			entry.addAttribute("filename", oldFileName, getId());
			Resource newPackage = entry.getResource(newFileName);
			if (null != newPackage)
			newPackage.deleteResource();
		}
		entry.addAttribute("filename", oldFileName, getId());
	}
	
	/**
	 * This method receives an URL to a package and handles it.
	 * 
	 * @param rdata The RequestData
	 * 
	 * @return the AJAX response indicating the upload result
	 */
	public ViewBean handleUploadByUrl(RequestData rdata, Entry entry) {
		
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
		
		try {			
			// The old file name is captured before anything changes, so rollback and the success
			// path can act on the previous package.
			String oldFileName = entry.getAttribute("filename");
			
			ajaxViewBean.setCode(String.valueOf(-3));
			ajaxViewBean.setAction("message");
			ajaxViewBean.setMethod("done");
			if ("iframe".equals(rdata.getParameter("transport"))) {
				ajaxViewBean.setTransport("iframe");
			}
			IWidget widget = null;
			
			// The previous definitionUrl is kept so a failed validation can restore it or remove
			// the attribute.
			String oldDefinitionUrl = entry.getAttribute("definitionUrl");
			String definitionUrl = rdata.getParameter("url");
			// The "url" parameter is stored before validation; the catch below reverses this.
			entry.addAttribute("definitionUrl", definitionUrl, getId());
			
			//validation
			widget = new IWidget(rdata, entry);
			try{
				widget.validate();
			}catch (IWidgetValidationException validationException) {
				log.error(IWidgetMessages.getString("CDHWI0121I"), validationException);
				// Rollback first restores the file name, then the definitionUrl is reset to its
				// earlier state.
				rollback(entry, oldFileName, null);
				if (null == oldDefinitionUrl) {
					entry.deleteAttribute("definitionUrl", getId());
				} else {
					entry.addAttribute("definitionUrl", oldDefinitionUrl, getId());
				}
				String errorMessage = IWidgetMessages.getString(validationException.getId(), rdata.getLocale());
				ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0121I", rdata.getLocale(), errorMessage));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;
			}
			
			//If there is no validation exception
			entry.generateURL(rdata.getBaseUrl(), getId());
			// On success the entry switches from package to link: the "filename" attribute and its
			// stored resource are removed.
			if (null != oldFileName){
				entry.deleteAttribute("filename", getId());
				Resource iwPackage = entry.getResource(oldFileName);
				if (null != iwPackage){
					iwPackage.deleteResource();
				}
			}			
			ObjectTable objectTable = new ObjectTable();
			objectTable.updateObject(entry.getObjectId(),
					entry.getTitle(), entry.getDescription(), entry.getVersion(), false);
			
			log.info(IWidgetMessages.getString("CDHWI0120I"));
			ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0120I", rdata.getLocale()));
			ajaxViewBean.setMethod("done");
			
		}catch (Exception e) {
			
			log.error(IWidgetMessages.getString("CDHWI0121I"), e);
			String errorMessage = IWidgetMessages.getString("CDHWI0100E", rdata.getLocale());
			// Unlike handleUpload, the generic message is shown as is, not wrapped in the
			// CDHWI0121I text.
			ajaxViewBean.setText(errorMessage);
			ajaxViewBean.setCode(String.valueOf(15));
		}
		
		return ajaxViewBean;
	}
	
	@Override
	public void install() {
    	// The outer Throwable catch keeps install from ever throwing. The inner catch logs each
    	// failing sample and moves on to the next.
    	try {
			String[] titles = { IWidgetMessages.getString("sample.iwidget.title") };
			String[] descriptions = { IWidgetMessages.getString("sample.iwidget.desc") };
			// titles, descriptions and packages are parallel arrays indexed by i, and the loop
			// runs over packages.length.
			String[] packages = { "HelloWorld.war" };

			String user = PluginHelper.getUserNameForInstall();
			for (int i = 0; i < packages.length; i++) {
				try {
					String pluginid = getId();
					String objectid = PluginHelper.createObject(user,
							titles[i], descriptions[i], "1.0", null, pluginid, true);
	
					Entry newentry = PluginHelper.getEntryByID(objectid);
					newentry.addAttribute("filename", packages[i], pluginid);
					
					// The sample package is read from the plugin's own sample folder, under the
					// path from getDir().
					String file = "/server/plugins/"
							+ getDir() + "/sample" + "/" + packages[i];
					byte[] content = Util.readBytesFromResource(file);

					Resource resource = new Resource();
					resource.setFilename(packages[i]);
					resource.setObjectid(objectid);
					// Package bytes are stored with a generic binary MIME type.
					resource.setMimetype("application/octet-stream");
					
					resource.uploadResource(content);
					
					newentry.generateURL(ConfigFileHelper.getBaseURL(), pluginid);
					
					ObjectTable objTable = new ObjectTable();
					// The object is marked saved only after upload and URL generation succeed. An
					// earlier exception leaves it unsaved.
					objTable.setSaved(objectid, 1);
				} catch (Exception e) {
					log.error("Install failure:  ("+titles[i]+"): ", e);
				}
			}
		} catch (Throwable e) {
			log.error("Install failure: ", e);
		}
	}
}
