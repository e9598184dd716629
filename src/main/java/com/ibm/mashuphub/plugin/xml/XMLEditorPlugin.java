package com.ibm.mashuphub.plugin.xml;

import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;
import com.ibm.mashuphub.ui.UploadFormViewBean;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Editor plugin for XML feeds.
 */
public class XMLEditorPlugin extends BaseEditorPlugin {
    static final String copyright(){return "\n\nLicensed Materials - Property of IBM\n"+
                                               "Package: com.ibm.mashuphub\n"+
                                               "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n"+
                                               "US Government Users Restricted Rights - Use, duplication or\n"+
                                               "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}

    private static final Log log = LogFactory.getLog(XMLEditorPlugin.class);
    private static boolean isDebug=XMLEditorPlugin.log.isDebugEnabled();
    private static boolean isTrace=XMLEditorPlugin.log.isTraceEnabled();
    
    public static final String  SOURCE_FILE ="file";  //$NON-NLS-1$
    
    private final static String HELPPATH = "doc/userhelp/feedhelp/help_feeds_xml.htm"; //$NON-NLS-1$
    
    /*
     *  (non-Javadoc)
     * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
     */
    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry){
        if (isTrace){
            log.trace("XMLEditorPlugin: Entering renderEditor()"); //$NON-NLS-1$
        }
        Messages i18n=Messages.createMsg("com.ibm.mashuphub.plugin.xml.nls.xml"//$NON-NLS-1$
                                            ,rdata.getLocale());
        String pluginId=getId();
        // Construct the appropriately configured View.
        UploadFormViewBean viewBean=new UploadFormViewBean();
        viewBean.setSuffix("xml"); //$NON-NLS-1$
        viewBean.setEntry(entry);
        viewBean.setPluginId(pluginId);
        // Load up the strings.
        viewBean.setHelp(i18n.getString("form.help")); //$NON-NLS-1$
        // Construct the form with the component.
        FormViewBean form=new FormViewBean();
        form.setPluginId(pluginId);
        form.addComponent(viewBean);
        // The suffix must be set before setOnsubmit below, which reads it back through getSuffix()
        // to build the client id for the handleUpload call.
        form.setSuffix("xml"); //$NON-NLS-1$
        // Set the onSubmit method to handle the form submission event.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId())+".invokeServer('handleUpload'," //$NON-NLS-1$
                         +PluginHelper.getClientId(pluginId, entry.getObjectId())+"_"+form.getSuffix()+",'iframe');");  //$NON-NLS-1$//$NON-NLS-2$
        form.setEntry(entry);
        // Set the form in the Framebox.
        FrameViewBean frame=new FrameViewBean();
        frame.setPluginId(pluginId);
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("frame.legend")); //$NON-NLS-1$
        frame.setEntry(entry);
        frame.setHelpPath(XMLEditorPlugin.HELPPATH);
        if (isTrace){
            log.trace("XMLEditorPlugin: Exiting renderEditor()"); //$NON-NLS-1$
        }
        // Return the completed View.
        return frame;
    }

    /**
     * This method takes a RequestData object(must include an XML file), and 
     * Entry object placing the Xml file(s).
     * The default action is to assume that it's an XML file.  
     * If the XML Feed has failed, then notify the user with the exact error message.
     * @param rdata request data
     * @param entry entry object
     * @return A ViewBean is returned.
     */
    public ViewBean handleUpload(RequestData rdata, Entry entry){          
    	if (isTrace) {
    		log.trace("XMLEditorPlugin: Entering handleUpload()"); //$NON-NLS-1$
    	}
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.xml.nls.xml", rdata.getLocale()); //$NON-NLS-1$
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("done"); //$NON-NLS-1$
        // Code -3 is the default and stays in place on success; every failure path sets 15.
        ajaxViewBean.setCode(String.valueOf(-3));
        ajaxViewBean.setAction("message"); //$NON-NLS-1$
        final String transport = rdata.getParameter("transport"); //$NON-NLS-1$
        // Only the value "iframe" is echoed back as the transport; any other or missing value
        // leaves it unset.
        if ("iframe".equals(transport)) {  //$NON-NLS-1$
            ajaxViewBean.setTransport("iframe"); //$NON-NLS-1$
        }
        try {
                        
            // validateFile either returns true or throws a HubException. It wraps all other
            // failures as 1198.
            if (validateFile(rdata, entry)) {   
                ajaxViewBean.setText(i18n.getString("msg.success")); //$NON-NLS-1$
            } else {
                ajaxViewBean.setText(i18n.getString("msg.not.valid")); //$NON-NLS-1$
                ajaxViewBean.setCode(String.valueOf(15));
            }
        }catch (HubException ce) {
            log.error(ce.getMessage(), ce);
            ajaxViewBean.setText(ce.getMessage());
            ajaxViewBean.setCode(String.valueOf(15));
        }catch(Exception e){
            String messageId=XMLMsgCodes.getMessageId(1199,
                                                      "E"); //$NON-NLS-1$
            String message = messageId+": "+i18n.getMsg(messageId); //$NON-NLS-1$
            log.error(message, e);
            ajaxViewBean.setText(message);
            ajaxViewBean.setCode(String.valueOf(15));
        }
        if (isTrace) {
        	log.trace("XMLEditorPlugin: Exiting handleUpload()"); //$NON-NLS-1$
        }
        return ajaxViewBean;
   }
    
    /**
     * This method validates the uploaded XML data by generating a feed from it.
     * @param rdata request data
     * @param entry entry object
     * @return true if the data is valid.
     * @throws HubException
     */
    private boolean validateFile(RequestData rdata, Entry entry) throws HubException {
        if(isTrace){
            log.trace("XMLEditorPlugin: Entering validateFile()"); //$NON-NLS-1$
        }
        Messages i18n=Messages.createMsg("com.ibm.mashuphub.plugin.xml.nls.xml", //$NON-NLS-1$
                rdata.getLocale());
        String messageId="",message="";  //$NON-NLS-1$ //$NON-NLS-2$
        try{
            Resource resource = null;
            
            // Get the first resource that's not a cached resource
            
            for (String key :rdata.getAllResources().keySet()) {
            	if (!"__mhub_generated_feed".equals(key)) { //$NON-NLS-1$
            	
            		resource=rdata.getAllResources().get(key);
            		if (resource != null) break;
            		
            	}
            }
                
            // The absence of a usable resource is reported as 1101.
            if (resource == null) {
                if (isDebug) {
                    log.debug("Failed to validate uploaded xml file."  //$NON-NLS-1$
                              +" Resource is missed in the request data."); //$NON-NLS-1$
                }
                messageId=XMLMsgCodes.getMessageId(1101, "E"); //$NON-NLS-1$
                message = messageId+": "+i18n.getMsg(messageId); //$NON-NLS-1$
                if(isTrace){
                    log.trace("XMLEditorPlugin: Exiting validateFile()");   //$NON-NLS-1$
                }
                throw new HubException(message,1101);
            }
            String filename = null;
            
            String uploadOption= rdata.getParameter("uploadOption"); //$NON-NLS-1$
            // With the "url" option the URL is recorded, otherwise the uploaded filename. Either
            // way, the document parsed below comes from the resource's bytes. A missing
            // uploadOption takes the filename branch.
            if ("url".equals(uploadOption)){ //$NON-NLS-1$
                filename = rdata.getParameter("url"); //$NON-NLS-1$
                entry.addAttribute("url", filename, getId()); //$NON-NLS-1$
            } else {
                filename = resource.getFilename();
                entry.addAttribute("filedata", filename, getId()); //$NON-NLS-1$
            }
            if (isDebug){
                log.debug("XML data collected: \nUpload option: "+uploadOption+"\n"+ //$NON-NLS-1$ //$NON-NLS-2$
                        "Filename: "+filename); //$NON-NLS-1$
            }
            entry.addAttribute("uploadOption", uploadOption, getId());//$NON-NLS-1$
            Document xmlDoc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            // This is an Apache parser feature name. A parser that rejects it makes setFeature
            // throw ParserConfigurationException, which the outer catch reports as 1198.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            try{
                // Any parse failure, including empty or malformed bytes, is reported as 1103
                // rather than 1198.
                xmlDoc = db.parse(new ByteArrayInputStream(resource.loadResource()));
            } catch (Exception e) {
                messageId = XMLMsgCodes.getMessageId(1103, "E"); //$NON-NLS-1$
                message = messageId +": "+i18n.getMsg(messageId); //$NON-NLS-1$
                if (isTrace){
                	log.trace("XMLEditorPlugin: Exiting validateFile()"); //$NON-NLS-1$
                }
                throw new HubException(message, 1103);
            }
            // Integer.MAX_VALUE lifts the entry cap so the whole document is converted as a check.
            // The resulting feed is not stored here.
            FeedContent fc = AtomGen.createAtomDoc(xmlDoc,entry.getCreatorId(), entry.getTitle(), entry.getDescription(), 
                    entry.getUrl(), Integer.MAX_VALUE, entry.getLifeTime());
            // createAtomDoc reports write failures with a FeedContent built from null; that case
            // maps to 1102.
            if ( fc ==null || fc.getFeed() == null){
            	messageId = XMLMsgCodes.getMessageId(1102, "E"); //$NON-NLS-1$
            	message = messageId +": "+i18n.getMsg(messageId); //$NON-NLS-1$
            	if (isTrace){
                	log.trace("XMLEditorPlugin: Exiting validateFile()");        //$NON-NLS-1$
                }
            	throw new HubException(message, 1102);
            }
            
            // regenerate the entry URL for this plugin
            try {
                // A failure here is only logged; the upload still counts as valid.
                entry.generateURL(getId());
            } catch (HubException e) {
                log.warn("Failed cleanup of feed generation.  .",e); //$NON-NLS-1$
            }

            // clean up any other files.
            try {
                // Every resource whose key differs from the uploaded filename is deleted, so only
                // the new upload remains. A failed delete ends the loop but not the validation.
                for (String key : entry.getAllResources().keySet()) {
                    if (!(resource.getFilename().equals(key))) {
                        entry.getResource(key).deleteResource();
                    }
                }
            } catch(HubException e) {
                log.warn("Failed to cleanup old resources",e); //$NON-NLS-1$
            }
        }catch(HubException e){
            log.warn("Failed to validate uploaded xml file.",e);  //$NON-NLS-1$
            if(isTrace){
                log.trace("XMLEditorPlugin: Exiting validateFile()");   //$NON-NLS-1$
            } 
            throw e;
        }catch(Throwable e){
            log.error("A runtime exception was thrown while validating the uploaded xml data.", e);  //$NON-NLS-1$
            messageId = XMLMsgCodes.getMessageId(1198,
                                                 "E"); //$NON-NLS-1$
            message = messageId+": "+i18n.getMsg(messageId); //$NON-NLS-1$
            if (isTrace){
                log.trace("XMLEditorPlugin: Exiting validateFile()");     //$NON-NLS-1$
            }
            throw new HubException(message, 1198);
        }
        if (isTrace){
            log.trace("XMLEditorPlugin: Exiting validateFile()");      //$NON-NLS-1$
        }
        return true;    
    }
    
	@Override
	public void install() {
		if (isTrace) {
			log.trace("XMLEditorEditor: Entering install()");  //$NON-NLS-1$
		}
		
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.xml.nls.xml", Locale.getDefault());  //$NON-NLS-1$
		
		// Sample feed titles and descriptions
		String[] titles = {
				i18n.getString("sample.cdw.title"),   //$NON-NLS-1$
				i18n.getString("sample.npx.title"),   //$NON-NLS-1$
				};  
		String[] descriptions = {
				i18n.getString("sample.cdw.desc"),   //$NON-NLS-1$
				i18n.getString("sample.npx.desc"),   //$NON-NLS-1$
				};

		// Sample feed tags
		String[] tags = {
				i18n.getString("sample.cdw.tags"),   //$NON-NLS-1$
				i18n.getString("sample.npx.tags"),   //$NON-NLS-1$
				};  
		
		String[] filenames = {
				"cd_catalog.xml",  //$NON-NLS-1$
				"NationalParkAddresses.xml" //$NON-NLS-1$
		};
		
		// titles, descriptions, tags and filenames are parallel arrays indexed by i and must keep
		// the same length and order.
		for (int i=0; i< titles.length; i++){
			// Each sample is installed in its own try, so a failure is logged and the remaining
			// samples still install.
			try{
				String pluginid = getId();
				String objectid = PluginHelper.createObject(PluginHelper.getUserNameForInstall(), 
										titles[i], descriptions[i], "1.0",  //$NON-NLS-1$
										tags[i], pluginid, true);
				// setup the generation URL
				String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(),objectid,pluginid);
				ObjectTable objTable = new ObjectTable();
				objTable.updateUrl(objectid, url);
				objTable.setSaved(objectid, 1);
				
				// Now, add the resource to this entry
				String filename = filenames[i];
				// Sample data is read from the sample folder under this plugin's directory.
				String file="/server/plugins/"+getDir()+"/sample/"+filename; //$NON-NLS-1$ //$NON-NLS-2$
				byte[] content=Util.readBytesFromResource(file);
				
				// Attach resource to Entry
	            Resource resource=new Resource();
	            resource.setFilename(filename);
	            resource.setObjectid(objectid);
	            resource.setMimetype("text/xml"); //$NON-NLS-1$
	            resource.uploadResource(content);

				// Now, set plugin data entries
	            String user = PluginHelper.getUserNameForInstall();
	    		PlugindataTable pdtable = new PlugindataTable();

	    		// These match the attributes that validateFile records. "upload" sends generation
	    		// down the uploaded-resource branch rather than the URL one.
	    		pdtable.setAttribute(objectid, pluginid, user, "filedata", filename);  //$NON-NLS-1$
	    		pdtable.setAttribute(objectid, pluginid, user, "uploadOption", "upload");	  //$NON-NLS-1$ //$NON-NLS-2$

	    		// Finally, save the object details for the sample
	    		Util.saveObjectDetailsForSamples(objectid);
			}catch(Throwable t){
				log.error("Install failure:  ("+titles[i]+"): ",t);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if(isTrace){
			log.trace("XMLEditorEditor: Exiting install()"); //$NON-NLS-1$
		}
	}


}
