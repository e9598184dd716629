/*
 * Provides the editor for uploading an XML data file and checking that it converts to an Atom
 * feed. renderEditor nests an upload bean in a form in a frame, and the form's submit script calls
 * handleUpload on the server through an iframe. handleUpload delegates to validateFile, which
 * picks the uploaded resource, records upload attributes on the entry, parses the XML, runs
 * AtomGen.createAtomDoc over every row and then deletes the entry's other resources; it either
 * returns true or throws a HubException carrying a message id and a status code. handleUpload
 * turns that outcome into a JSON reply and generates the entry URL only after a successful check.
 * install creates a sample object with a bundled XML file and the attributes a file upload
 * records.
 */
package com.ibm.mashuphub.plugin.msaccess;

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
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class implements the editor UI that handles upload of MS Access data file. 
 */
public class msAccessEditor extends BaseEditorPlugin {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    private static final Log log = LogFactory.getLog(msAccessEditor.class);

    /**
     * Log levels are read once when the class loads, so changing them later does not switch the
     * trace and debug output here on or off.
     */
    private static final boolean isDebug = log.isDebugEnabled();

    private static final boolean isTrace = log.isTraceEnabled();

    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_access.htm"; //$NON-NLS-1$

    /**
     * Resource key that validateFile skips when looking for the user's uploaded file.
     */
    public static final String FILENAME_GENERATED = "feed"; //$NON-NLS-1$

    /**
     * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
     */
    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry) {
        if (isTrace) {
            log.trace("msAccessEditor: Entering renderEditor()");
        }

        String pluginId = getId();
        // Messages come from the request's locale, so the help text and legend follow the user's
        // language.
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.msaccess.nls.msaccess", rdata.getLocale());

        //the actual upload bean for the jsp page
        UploadFormViewBean viewBean = new UploadFormViewBean();
        // The bean and its form share the suffix msAccess.
        viewBean.setSuffix("msAccess");
        viewBean.setEntry(entry);
        viewBean.setPluginId(pluginId);
        //set help string
        viewBean.setHelp(i18n.getString("form.help"));

        // Create form bean to contain the upload bean view bean and display it.
        FormViewBean form = new FormViewBean();
        form.setPluginId(pluginId);
        //Add the actual view bean into the array of children that get displayed in each frame
        form.addComponent(viewBean);
        // Must be set before the onsubmit script is built, because the script appends
        // form.getSuffix() to the client id, giving an argument of the form <clientId>_msAccess.
        form.setSuffix("msAccess");
        //onsubmit invokes handleUpload on the server, which runs validateFile
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId()) + ".invokeServer('handleUpload',"
                + PluginHelper.getClientId(pluginId, entry.getObjectId()) + "_" + form.getSuffix() + ",'iframe');");
        //save the reference to the top level entry object currently on display
        form.setEntry(entry);

        //add form object to frame object and return it
        FrameViewBean frame = new FrameViewBean();
        frame.setPluginId(pluginId);
        // Nesting is frame, then form, then upload bean; the frame is the outermost bean returned
        // to the caller.
        frame.addComponent(form);
        //title of the frame
        frame.setLabel(entry.getTitle());
        //main header of the editor
        frame.setTitle(i18n.getString("frame.legend"));
        //set the entry object again
        frame.setEntry(entry);
        // Path of the help page, relative to the application.
        frame.setHelpPath(HELPPATH);//help page shown by the help button

        if (isTrace) {
            log.trace("msAccessEditor: Exiting renderEditor()");
        }
        return frame;
    }

    /**
     * Handles upload event invoked. 
     */
    public ViewBean handleUpload(RequestData rdata, Entry entry) {
        if (isTrace) {
            log.trace("msAccessEditor: Entering handleUpload()");
        }
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.msaccess.nls.msaccess", rdata.getLocale());

        String pluginId = getId();

        //view bean used for rendering the JSON reply message
        JSONAJAXResponseViewBean responseVB = new JSONAJAXResponseViewBean();
        // Defaults for a successful reply; each failure path below replaces code -3 with 15.
        responseVB.setMethod("done");
        responseVB.setCode(String.valueOf(-3));
        responseVB.setAction("message");
        // Support iframe transport
        if ("iframe".equals(rdata.getParameter("transport"))) {
            responseVB.setTransport("iframe");
        }

        try {
            // validateFile either returns true or throws, so the outcome is decided by which catch
            // block runs.
            if (validateFile(rdata, entry)) {
                responseVB.setText(i18n.getString("msg.success"));//$NON-NLS-1$
            } else {
                responseVB.setText(i18n.getString("msg.not.valid"));//$NON-NLS-1$
                responseVB.setCode(String.valueOf(15));
            }
            // Runs only when validation did not throw; an exception here is also reported through
            // the catch blocks with code 15.
            entry.generateURL(pluginId);
        } catch (HubException e) {
            log.error(e.getMessage(), e);
            // The HubException message already carries the message id prefix built in
            // validateFile.
            responseVB.setText(e.getMessage());
            responseVB.setCode(String.valueOf(15));
        } catch (Exception e) {
            // Any other exception is reported as "<id>: <localized text>" using the ERROR_UNKNOWN
            // id.
            String messageId = msAccessMsgCodes.getMessageId(msAccessMsgCodes.ERROR_UNKNOWN, "E");
            String message = messageId + ": " + i18n.getMsg(messageId);
            log.error(message, e);
            responseVB.setText(message);
            responseVB.setCode(String.valueOf(15));
        }

        if (isTrace) {
            log.trace("msAccessEditor: Exiting handleUpload()");
        }
        return responseVB;
    }

    /**
     * Determines if request contains and valid set of data for generating an ATOM feed.
     */
    private boolean validateFile(RequestData rdata, Entry entry) throws HubException {
        if (isTrace) {
            log.trace("msAccessEditor: Entering validateFile()");
        }

        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.msaccess.nls.msaccess", rdata.getLocale());

        String messageId = "";
        String message = "";

        try {
            // get the Resource from the request
            Resource resource = null;
            // Takes the first non-null resource whose key is not the generated feed; if several
            // qualify, the first met in the map's iteration order wins.
            for (String key : rdata.getAllResources().keySet()) {
                if (FILENAME_GENERATED.equals(key))
                    continue; // skip generated file
                resource = (Resource) rdata.getAllResources().get(key);
                if (resource != null)
                    break;
            }

            // No uploaded file gives status 501; the outer HubException catch logs it and rethrows
            // it unchanged.
            if (resource == null) {
                if (isDebug) {
                    log
                            .debug("Failed to validate uploaded msAccess file. Resource is missed the request data."); //$NON-NLS-1$
                }
                messageId = msAccessMsgCodes.getMessageId(msAccessMsgCodes.ERROR_NO_FILE, "E");
                message = messageId + ": " + i18n.getMsg(messageId);
                if (isTrace) {
                    log.trace("msAccessEditor: Exiting validateFile()");
                }
                throw new HubException(message, 501);
            }

            //Check if resource is from URL or file, and set it accordingly.
            String filename = null;
            String uploadOption = rdata.getParameter("uploadOption");
            // Only the exact value url records the url parameter; any other value, including null,
            // records the uploaded file name under filedata. The XML parsed below always comes
            // from the request resource, whichever option was chosen.
            if ("url".equals(uploadOption)) {
                filename = rdata.getParameter("url"); // Get URL
                entry.addAttribute("url", filename, getId()); // Store URL//$NON-NLS-1$
            } else {
                filename = resource.getFilename(); //Get file's name
                entry.addAttribute("filedata", filename, getId()); //$NON-NLS-1$
            }

            if (isDebug) {
                log.debug("MS Access data collected: \nUpload option: " + uploadOption
                        + "\n" + "Filename: " + filename); //$NON-NLS-1$
            }
            // Stored as received, so a missing parameter is stored as null.
            entry.addAttribute("uploadOption", uploadOption, getId());//$NON-NLS-1$

            //Configure the XML Document parser
            Document msAccessDoc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities from the uploaded XML
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature is parser-specific; a parser that does not support it throws here, and
            // the outer Throwable catch reports status 598.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            try {
                // Any parse failure, whether malformed XML or an unreadable resource, is reported
                // as status 503.
                msAccessDoc = db.parse(new ByteArrayInputStream(resource.loadResource()));
            } catch (Exception e) {
                messageId = msAccessMsgCodes.getMessageId(msAccessMsgCodes.ERROR_PARSE_DOC, "E");
                message = messageId + ": " + i18n.getMsg(messageId);
                if (isTrace) {
                    log.trace("msAccessEditor: Exiting validateFile()");
                }
                throw new HubException(message, 503);
            }

            //call the Atom Generator class
            FeedContent fc = AtomGen.createAtomDoc(msAccessDoc, entry, Integer.MAX_VALUE);
            // A missing feed, which AtomGen returns when writing the feed fails, is reported as
            // status 502.
            if (fc == null || fc.getFeed() == null) {
                messageId = msAccessMsgCodes.getMessageId(msAccessMsgCodes.ERROR_ATOMGEN, "E");
                message = messageId + ": " + i18n.getMsg(messageId);
                if (isTrace) {
                    log.trace("msAccessEditor: Exiting validateFile()");
                }
                throw new HubException(message, 502);
            }

            //delete the previous resource
            if (resource != null) {
                Map<String, Resource> resources = entry.getResources();
                // Every resource already on the entry except the new upload is deleted, so the
                // entry keeps only the latest file. This runs only after parsing and feed
                // generation have succeeded, so a bad upload leaves the old files in place.
                for (Resource res_old : resources.values()) {
                    if (resource.equals(res_old))
                        continue;
                    res_old.deleteResource();
                }

            }
        } catch (HubException e) {
            log.warn("Failed to validate uploaded ms access file.", e); //$NON-NLS-1$

            if (isTrace) {
                log.trace("msAccessEditor: Exiting validateFile()");
            }

            // Rethrown as is, so handleUpload receives the original message and status code; this
            // catch must stay ahead of the Throwable catch.
            throw e;
        } catch (Throwable e) {
            log.error(
                    "A runtime exception was thrown while validating the uploaded ms access data.", e); //$NON-NLS-1$
            messageId = msAccessMsgCodes.getMessageId(msAccessMsgCodes.ERROR_UNKNOWN_RUNTIME, "E");
            message = messageId + ": " + i18n.getMsg(messageId);
            if (isTrace) {
                log.trace("msAccessEditor: Exiting validateFile()");
            }
            throw new HubException(message, 598);
        }

        if (isTrace) {
            log.trace("msAccessEditor: Exiting validateFile()");
        }
        // The only normal exit, so a false result never comes back from this method.
        return true;
    }

    @Override
    public void install() {
        if (isTrace) {
            log.trace("msAccessEditor: Entering install()");
        }

        // The default locale is used because install has no request to take a locale from.
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.msaccess.nls.msaccess", Locale.getDefault());

        String title = i18n.getString("sample.gq.title");
        String description = i18n.getString("sample.gq.desc");
        String tags = i18n.getString("sample.gq.tags");

        try {
            String pluginid = getId();

            // 1. Create entry
            String objectid = PluginHelper.createObject(PluginHelper.getUserNameForInstall(),
                    title, description, "1.0", tags, pluginid, true);
            // The feed URL is built from the configured base URL, the new object id and this
            // plugin's id.
            String url = PluginController.createGenerationURL(ConfigFileHelper.getBaseURL(),
                    objectid, pluginid);

            // 2. Set the URL and the saved flag
            ObjectTable objTable = new ObjectTable();
            objTable.updateUrl(objectid, url);
            // Marks the sample object as saved (flag 1).
            objTable.setSaved(objectid, 1);

            // 3. Add resource of the xml
            String filename = "GPAQuery.xml";//$NON-NLS-1$
            // The sample file is read from this plugin's sample directory under /server/plugins.
            String file = "/server/plugins/" + getDir() + "/sample/" + filename;//$NON-NLS-1$ //$NON-NLS-2$
            byte[] content = Util.readBytesFromResource(file);
            Resource r = new Resource();
            r.setFilename(filename);// file name
            r.setObjectid(objectid);

            //Set the MIME type
            r.setMimetype("text/xml");//$NON-NLS-1$
            // Stores the bundled XML as the object's resource.
            r.uploadResource(content);

            // 4. Add plugin data -> handle upload method
            String user = PluginHelper.getUserNameForInstall();
            PlugindataTable pdtable = new PlugindataTable();
            // These attributes match what validateFile records for a file upload; upload is not
            // url, so the sample counts as a file upload.
            pdtable.setAttribute(objectid, pluginid, user, "filedata", filename);//$NON-NLS-1$
            pdtable.setAttribute(objectid, pluginid, user, "uploadOption", "upload");
            // Save the object details of the sample
            Util.saveObjectDetailsForSamples(objectid);
        } catch (Throwable e) {
            // Failures are logged and swallowed, and none of the steps completed before the
            // failure is undone here.
            log.error("Install failure: (" + title + "): ", e);//$NON-NLS-1$
        }
        if (isTrace) {
            log.trace("msAccessEditor: Exiting install()");
        }
    }
}
