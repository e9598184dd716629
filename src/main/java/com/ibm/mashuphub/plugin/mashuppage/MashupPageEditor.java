/*
 * Editor plugin for mashup page entries that offers two ways to define a page: uploading a page
 * package file or giving a definition URL. renderEditor builds a frame with a form whose radio
 * choice and visible section reflect which source the entry already uses. The form's submit script
 * calls handleUpload over an iframe or handleUploadByUrl over XHR. Both handlers store the new
 * attribute on the entry, validate through a fresh MashupPage, and restore the old attribute on
 * failure. On success they regenerate the entry URL, discard the other source's data and update
 * the object table.
 */
package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.mashuppage.utils.MashupPageMessage;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupPageEditor extends BaseEditorPlugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	}
	
	/**
	 * Logger for this class
	 */
	private static final Log log = LogFactory.getLog(MashupPageEditor.class);
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
	 */
	@Override
	public ViewBean renderEditor(RequestData rdata, Entry entry) {
		if (log.isDebugEnabled()) {
			log.debug("Entry id = " + entry.getObjectId());
			log.debug("Entry title = " + entry.getTitle());
		}
		
		String pluginId = this.getId();
        String title = entry.getTitle();
        
        // definitionUrl is present only for URL-defined pages; when it is missing, the file-upload
        // mode below is selected.
        String pageUrl = entry.getAttributes().get("definitionUrl");
        
        String pageFilepath = null;
        
        // The defaults describe URL mode: the URL radio is checked, the URL section is shown
        // ("block") and the file section is hidden ("none").
        String checkedFilePath = "";
        String checkedUrl = "checked";
        
        String filepathDivDisplay = "none";
        String urlDivDisplay = "block";
        
        // New entries get a localized creation title and upload prompt; saved entries get "Edit "
        // plus their title and a different prompt message.
        if(!entry.isSaved()) {
            title = MashupPageMessage.getString("CDHFD0435I", rdata.getLocale());
            pageFilepath = MashupPageMessage.getString("CDHFD0433I", rdata.getLocale());
        } else {
            title = "Edit " + title;
            pageFilepath = MashupPageMessage.getString("CDHFD0438I", rdata.getLocale());
        }
        
        if (null == pageUrl || pageUrl.equals("")) {
            pageUrl = "http://";
            checkedFilePath = "checked";
            checkedUrl = "";
            
            filepathDivDisplay = "block";
            urlDivDisplay = "none";
        }
        
        MashupPageViewBean viewBean = new MashupPageViewBean();
        viewBean.setSuffix("mashuppage");
        viewBean.setEntry(entry);
        viewBean.setPluginId(pluginId);
        
        viewBean.setPageFilepath(pageFilepath);
        viewBean.setPageUrl(pageUrl);
        viewBean.setCheckedFilePath(checkedFilePath);
        viewBean.setCheckedUrl(checkedUrl);
        viewBean.setFilepathDivDisplay(filepathDivDisplay);
        viewBean.setUrlDivDisplay(urlDivDisplay);
        viewBean.setPackageHelp(MashupPageMessage.getString("CDHFD0436I", rdata.getLocale()));
        viewBean.setUrlHelp(MashupPageMessage.getString("CDHFD0437I", rdata.getLocale()));
        
        FormViewBean form = new FormViewBean();
        form.setPluginId(pluginId);
        form.addComponent(viewBean);
        // The suffix must be set before the submit script is built, because the script refers to
        // the form by client id plus "_" plus this suffix.
        form.setSuffix("form");
        form.setEntry(entry);
        
        // The script tests the "<clientId>_upload_file" element. When it is checked, the form goes
        // to handleUpload over an iframe; otherwise it goes to handleUploadByUrl over XHR. The
        // method-name strings must match the handlers in this class.
        String onsubmit = "if(dojo.byId('"+PluginHelper.getClientId(pluginId, entry.getObjectId())+"_upload_file').checked){"+
                          PluginHelper.getClientMe(pluginId, entry.getObjectId())+".invokeServer('handleUpload',"+PluginHelper.getClientId(pluginId, entry.getObjectId())+"_"+form.getSuffix()+",'iframe');"+
                          "}else{"+
                          PluginHelper.getClientMe(pluginId, entry.getObjectId())+".invokeServer('handleUploadByUrl',"+PluginHelper.getClientId(pluginId, entry.getObjectId())+"_"+form.getSuffix()+",'xhr');"+
                          "}";
        
        form.setOnsubmit(onsubmit);
        
        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(title);
        frame.setPluginId(pluginId);
        frame.setEntry(entry);
        return frame;
	}
	
    /**
     * Accepts an uploaded page package as the entry's page source, replacing any definition URL
     * and older stored files once validation passes.
     */
    public ViewBean handleUpload(RequestData rdata, Entry entry){
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
           
        try {
            // The response starts as code -3 with method done; every failure path below switches
            // it to 15 and sets a message.
            ajaxViewBean.setCode(String.valueOf(-3));
            ajaxViewBean.setAction("message");
            ajaxViewBean.setMethod("done");
        
            // Echoes the iframe transport back so the response matches how the client sent the
            // form.
            if ("iframe".equals(rdata.getParameter("transport"))) {
            	ajaxViewBean.setTransport("iframe");
            }
            
            Resource res = null;
            MashupPage page = null;
            String newFileName = null;
            
            // Create page from uploaded file.
            for (String key : rdata.getAllResources().keySet()){
                res = rdata.getAllResources().get(key);
                if (res != null) {
                    newFileName = res.getFilename();
                    break;
                }
            }

            // The previous filename is kept so that a failed validation can restore it.
            String oldFileName = entry.getAttribute("filename");
            try {
                entry.addAttribute("filename", newFileName, this.getId());
            } catch (Exception e) {
                // A failure while storing the attribute is reported as CDHFD0440E wrapped in the
                // CDHFD0421I message.
                log.error(MashupPageMessage.getString("CDHFD0421I"), e);
                String errorMessage = MashupPageMessage.getString("CDHFD0440E", rdata.getLocale());
                ajaxViewBean.setText(MashupPageMessage.getString("CDHFD0421I", rdata.getLocale(), errorMessage));
                ajaxViewBean.setCode(String.valueOf(15));
                return ajaxViewBean;
            }
            // MashupPage captures entry state when it is constructed, so it is created only after
            // the attribute is updated.
            page = new MashupPage(rdata, entry);
            
            try {
                page.validate();
            } catch (MashupPageValidationException e) {
                log.error(MashupPageMessage.getString("CDHFD0421I"), e);
                // A filename that did not exist before is deleted; otherwise the old value is
                // written back, leaving the entry as it was.
                if (oldFileName == null) {
                    entry.deleteAttribute("filename", this.getId());
                } else {
                    entry.addAttribute("filename", oldFileName, this.getId());
                }
                String errorMessage = MashupPageMessage.getString(e.getId(), rdata.getLocale());
                ajaxViewBean.setText(MashupPageMessage.getString("CDHFD0421I", rdata.getLocale(), errorMessage));
                ajaxViewBean.setCode(String.valueOf(15));
                return ajaxViewBean;
            }
            
            // The URL is regenerated and definitionUrl removed only after validation succeeds,
            // which makes the uploaded package the page's only source.
            entry.generateURL(rdata.getBaseUrl(), this.getId());
            
            // Remove old resource file.
            entry.deleteAttribute("definitionUrl", this.getId());
            // Deletes every stored resource except the one just uploaded, matched by equals, so
            // older packages do not remain.
            if (res != null) {
                Map<String, Resource> resources = entry.getResources();

                Iterator<Resource> it = resources.values().iterator();

                while(it.hasNext()) {
                    Resource res_old = it.next();
                    if(res.equals(res_old)) {
                        continue;
                    }
                    res_old.deleteResource();
                }
            }
            ObjectTable objectTable = new ObjectTable();
            // Persists the entry's title, description and version to the object table.
            objectTable.updateObject(entry.getObjectId(), entry.getTitle(), entry.getDescription(), entry.getVersion(), false);
            // returning success
            log.info(MashupPageMessage.getString("CDHFD0420I"));
            
            ajaxViewBean.setText(MashupPageMessage.getString("CDHFD0420I", rdata.getLocale()));
            ajaxViewBean.setMethod("done");
        } catch (Exception e) {
            log.error(MashupPageMessage.getString("CDHFD0421I"), e);
            // Unexpected failures carry the plain CDHFD0400E text, unlike validation failures,
            // which are wrapped in CDHFD0421I.
            String errorMessage = MashupPageMessage.getString("CDHFD0400E", rdata.getLocale());
            ajaxViewBean.setText(errorMessage);
            ajaxViewBean.setCode(String.valueOf(15));
        }
        return ajaxViewBean;
    }
    
    /**
     * Same flow as handleUpload, with the page source taken from the "url" request parameter
     * instead of an uploaded file.
     */
    public ViewBean handleUploadByUrl(RequestData rdata, Entry entry){
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
           
        try {
            ajaxViewBean = new JSONAJAXResponseViewBean();
            ajaxViewBean.setCode(String.valueOf(-3));
            ajaxViewBean.setAction("message");
            ajaxViewBean.setMethod("done");
        
            if ("iframe".equals(rdata.getParameter("transport"))) {
                ajaxViewBean.setTransport("iframe");
            }
            
            MashupPage page = null;
            
            // Create page from url.
            String oldDefinitionUrl = entry.getAttribute("definitionUrl");
            String definitionUrl = rdata.getParameter("url");

            // Stored before MashupPage is built, because the constructor reads definitionUrl from
            // the entry.
            entry.addAttribute("definitionUrl", definitionUrl, this.getId());
            page = new MashupPage(rdata, entry);
            
            try {
                page.validate();
            } catch (MashupPageValidationException e) {
                log.error(MashupPageMessage.getString("CDHFD0447E"), e);
                // Restores the entry's definitionUrl to its state before this request.
                if (oldDefinitionUrl == null) {
                    entry.deleteAttribute("definitionUrl", this.getId());
                } else {
                    entry.addAttribute("definitionUrl", oldDefinitionUrl, this.getId());
                }
                String errorMessage = MashupPageMessage.getString(e.getId(), rdata.getLocale());
                ajaxViewBean.setText(MashupPageMessage.getString("CDHFD0421I", rdata.getLocale(), errorMessage));
                ajaxViewBean.setCode(String.valueOf(15));
                return ajaxViewBean;
            }
            
            entry.generateURL(rdata.getBaseUrl(), this.getId());
            
            // Remove old resource file.
            String oldFileName = entry.getAttribute("filename");
            
            // On success, any uploaded package is dropped: its filename attribute is removed and
            // its stored resource deleted, so the URL becomes the page's only source.
            if (oldFileName != null){
                entry.deleteAttribute("filename", this.getId());
                
                Resource pagePackage = entry.getResource(oldFileName);
                if(pagePackage != null) {
                    pagePackage.deleteResource();
                }
            }

            // Persists the entry's title, description and version to the object table.
            ObjectTable objectTable = new ObjectTable();
            objectTable.updateObject(entry.getObjectId(), entry.getTitle(), entry.getDescription(), entry.getVersion(), false);
            // returning success
            log.info(MashupPageMessage.getString("CDHFD0420I"));
            
            ajaxViewBean.setText(MashupPageMessage.getString("CDHFD0420I", rdata.getLocale()));
            ajaxViewBean.setMethod("done");
           
        } catch (Exception e) {
            log.error(MashupPageMessage.getString("CDHFD0421I"), e);
            String errorMessage = MashupPageMessage.getString("CDHFD0400E", rdata.getLocale());
            ajaxViewBean.setText(errorMessage);
            ajaxViewBean.setCode(String.valueOf(15));
        }
        return ajaxViewBean;
    }

}
