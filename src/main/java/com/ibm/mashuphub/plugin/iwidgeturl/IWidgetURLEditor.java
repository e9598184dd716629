/*
 * Lets a user register an iWidget by URL. renderEditor builds a frame holding a form, which holds
 * an IWidgetURLViewBean prefilled with the entry's stored definitionUrl, and the form's submit
 * script calls handleUploadByUrl on the server over XHR. handleUploadByUrl probes the URL through
 * a no-auth credential, stores it as the entry's definitionUrl attribute and validates it by
 * building an IWidgetURL. On success it generates the entry URL and drops any earlier filename
 * attribute and its stored resource. Each outcome is answered with a JSON bean whose code is 15 on
 * failure; the non-200 and validation-failure paths put the filename and definitionUrl attributes
 * back to their earlier values.
 */
package com.ibm.mashuphub.plugin.iwidgeturl;

import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.credentials.IHttpNoAuthCredential;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseWidgetEditorPlugin;
import com.ibm.mashuphub.plugin.iwidgets.utils.IWidgetMessages;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IWidgetURLEditor extends BaseWidgetEditorPlugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
		+ "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log	log		= LogFactory.getLog(IWidgetURLEditor.class);

	private static final String HELPPATH = "doc/userhelp/widgethelp/help_widgets_overview.htm";

	/**
	 * The title comes from message CDHWI0113I for an unsaved entry and is 'Edit ' plus the stored
	 * title otherwise, while the frame label keeps the raw stored title.
	 */
	@Override
	public ViewBean renderEditor(com.ibm.mashuphub.model.RequestData rdata, Entry entry) {
		
		if(log.isDebugEnabled()) {
		log.debug("Entry id = " + entry.getObjectId());
		log.debug("Entry title = " + entry.getTitle());
		}
		

		final String pluginId = getId();

		String title = entry.getTitle();
		String defaultUrl = (String) entry.getAttributes().get("definitionUrl");

		// Check whether entry is, in fact, new or existing
		if (!entry.isSaved())
			title = IWidgetMessages.getString("CDHWI0113I", rdata.getLocale());
		else
			title = "Edit " + title;
        
		//set default entry point for the URL Editor.
		if(null == defaultUrl || defaultUrl.equals("")) {
			defaultUrl = "http://";
		}

		// Create form body view bean
		IWidgetURLViewBean viewBean = new IWidgetURLViewBean();
		viewBean.setSuffix("iwidget");
		viewBean.setEntry(entry);
		viewBean.setPluginId(pluginId);
		viewBean.setWidgetUrl(defaultUrl);
		viewBean.setUrlHelp(IWidgetMessages.getString("CDHWI0114I", rdata.getLocale()));

		// Create form view bean
		FormViewBean form = new FormViewBean();
		form.setPluginId(pluginId);
		form.addComponent(viewBean);
		form.setSuffix("form");
		form.setEntry(entry);
		// The submit script names the client-side form by client id, an underscore and the form
		// suffix, so the suffix must already be 'form' when this string is built; it invokes
		// handleUploadByUrl with 'xhr' transport.
		final String onsubmit = PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleUploadByUrl',"
		+ PluginHelper.getClientId(pluginId, entry.getObjectId())
		+ "_" + form.getSuffix() + ",'xhr');"; 
		form.setOnsubmit(onsubmit);

		// Create frame view bean
		FrameViewBean frame = new FrameViewBean();


		frame.addComponent(form);
		frame.setLabel(entry.getTitle());
		frame.setTitle(title);
		frame.setPluginId(pluginId);
		frame.setEntry(entry);
		frame.setHelpPath(IWidgetURLEditor.HELPPATH);


		return frame;
	}
	
	/**
	 * Rollback is used to roll back the changes we made to the entry
	 * attributes by restoring the previous file name. Note that this method affects the entry!
	 */
	private void rollback(Entry entry, String oldFileName, String newFileName) throws HubException {

		// Each caller passes null for newFileName, so the old filename, when there was one, is
		// written back; with no old filename nothing changes.
		if (newFileName == null && oldFileName != null) {
			entry.addAttribute("filename", oldFileName, getId());
		}
	}
	
	
	//take the URL from the user that specifies the iWidget xml file and store it on the entry
	public ViewBean handleUploadByUrl(RequestData rdata, Entry entry) {
		JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();

		String errorMessage;
		String definitionUrl;

		try {
			String oldFileName = entry.getAttribute("filename");
			String oldDefinitionUrl = entry.getAttribute("definitionUrl");
			// The code starts at -3 and is overwritten with 15 on each failure path, so a
			// successful run returns -3.
			ajaxViewBean.setCode(String.valueOf(-3));
			ajaxViewBean.setAction("message");
			ajaxViewBean.setMethod("done");
			// Set "transport" attribute for IFRAME support
			if ("iframe".equals(rdata.getParameter("transport"))) {
				ajaxViewBean.setTransport("iframe");
			}

			IWidgetURL widget = null;
			
			definitionUrl = rdata.getParameter("url");
			
			// Open the connection through the credential service without authentication
			HubRequestContext requestContext = new HubRequestContext(rdata, entry);
			ICredentialService provider = (ICredentialService) rdata.getService(ICredentialService.class);
			// The credential is taken from the no-authentication slot, so the probe below sends no
			// user credentials.
			IHttpNoAuthCredential cred = (IHttpNoAuthCredential) provider.getCredential("NO_AUTH_SUBJECT_SLOT",
					"HttpNoAuth", null, requestContext);
			
			//check 200 response from iWidget URL
			URLConnection connection = cred.getHttpURLConnection(definitionUrl);
			// Only HTTP and HTTPS connections get the status probe; any other URLConnection kind
			// goes straight on to storing the URL. A getResponseCode failure such as an
			// IOException lands in the outer catch.
			if(connection instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) connection;
				int respCode = httpConn.getResponseCode();
				httpConn.disconnect();
				// Any status other than exactly 200, such as 204 or 404, is rejected before
				// definitionUrl is touched, so only the filename needs restoring here.
				if ( respCode != 200 ) {
					rollback(entry, oldFileName, null);
					
					//INVALID IWIDGET URI
					errorMessage = IWidgetMessages.getString("CDHWI0116E", rdata.getLocale());
					ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0111I", rdata.getLocale(), errorMessage));
					ajaxViewBean.setCode(String.valueOf(15));
					return ajaxViewBean;
				}
			}
			
			// The URL is written to the entry before IWidgetURL is built from it, so validation
			// sees the new value; the catch below undoes this write.
			entry.addAttribute("definitionUrl", definitionUrl, getId());
			widget = new IWidgetURL(rdata, entry); 
			
			//test the widget object
			try
			{
				widget.validate();
			} catch (IWidgetURLValidationException ex) {
				log.error(IWidgetMessages.getString("CDHWI0111I"), ex);
				
				//roll back the changes we've made.
				rollback(entry, oldFileName, null); 
				// With no earlier URL the attribute is deleted rather than left holding the
				// rejected one.
				if (oldDefinitionUrl != null) {
					entry.addAttribute("definitionUrl", oldDefinitionUrl, getId());
				} else {
					entry.deleteAttribute("definitionUrl", getId());
				}

				// The exception's id selects the localized reason, which is then wrapped in the
				// CDHWI0111I add-failed message.
				errorMessage = IWidgetMessages.getString(ex.getId(), rdata.getLocale());
				ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0111I", rdata.getLocale(), errorMessage));
				ajaxViewBean.setCode(String.valueOf(15));
				return ajaxViewBean;
			}

			// The entry URL is generated only after validation has passed.
			entry.generateURL(getId());
			
			// Clean up existing package reference and its stored resource.
			if (oldFileName != null) {
				entry.deleteAttribute("filename", getId());
				Resource iwPackage = entry.getResource(oldFileName);
				if (iwPackage != null) {
					iwPackage.deleteResource();
				}
			}

			log.info(IWidgetMessages.getString("CDHWI0110I"));
			ajaxViewBean.setText(IWidgetMessages.getString("CDHWI0110I", rdata.getLocale()));
			ajaxViewBean.setMethod("done");
		}
		catch (Exception e) {
			// Any unexpected exception, such as a failed connection, yields the generic CDHWI0100E
			// text with code 15.
			log.error(IWidgetMessages.getString("CDHWI0111I"), e);
			errorMessage = IWidgetMessages.getString("CDHWI0100E", rdata.getLocale());

			ajaxViewBean.setText(errorMessage);
			ajaxViewBean.setCode(String.valueOf(15));
		}
		return ajaxViewBean;
	}

	@Override
	public void install() {
	}

}
