/*
 * Builds the editing screen for a Domino-type entry and handles its save. renderEditor fetches
 * parameter definitions through TDIHelper when the entry has none, then nests a DominoViewBean
 * inside a form inside a frame. The form's submit script calls back to saveTypeAndParams over an
 * iframe transport. saveTypeAndParams sets the TDI feed type attribute and copies the submitted
 * parm/prompt fields onto the entry's ordered parameters. It then validates, generates the URL and
 * publishes, in that order, and returns a JSON response whose code and text report the first step
 * that failed.
 */
package com.ibm.mashuphub.plugin.domino;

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

/**
 * Domino feed type editor adapter.
 */
public class DominoEditor extends BaseEditorPlugin {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    /**
     * Feed type name. It is written as the TDI feed type attribute and passed to TDIHelper when
     * loading parameter definitions. It is public static and not final, so other code can reassign
     * it.
     */
    public static String Domino_FEED_TYPE = "Domino";

    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_domino.htm";

    private static final Log log = LogFactory.getLog(DominoEditor.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * affect the trace calls in this class.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private static boolean isTrace = log.isTraceEnabled();

    @Override
    public ViewBean renderEditor(RequestData rdata, Entry entry) {
        if (isTrace)
            log.trace("DominoEditor: Entering renderEditor()");
        Messages i18n = Messages.createMsg(
                "com.ibm.mashuphub.plugin.domino.nls.domino", rdata
                        .getLocale());

        String pluginId = getId();
        // need to read parameter info from TDI
        HashMap<String, Parameter> paramMap = entry.getParameters();
        // Definitions are fetched only when the entry has no parameters at all. A failed fetch is
        // logged and the editor still renders, with an empty parameter set.
        if (paramMap.size() == 0) {
            // no params yet - read the parameter definitions from the TDI server
            log.debug("Parameters not available - read from TDI server");
            try {
                TDIHelper.setParameters(Domino_FEED_TYPE, entry, rdata);
            } catch (HubException ex) {
                log.error(ex);
            }
        }

        DominoViewBean domino = new DominoViewBean();
        domino.setEntry(entry);
        FormViewBean form = new FormViewBean();
        form.addComponent(domino);
        // The script calls saveTypeAndParams on this plugin's client object for the entry. It
        // passes the form's element id, built from the client id, an underscore and the form
        // suffix, and asks for the 'iframe' transport.
        form.setOnsubmit(PluginHelper.getClientMe(pluginId, entry.getObjectId())
                + ".invokeServer('saveTypeAndParams', " + PluginHelper.getClientId(pluginId, entry.getObjectId())
                + "_" + form.getSuffix() + ",'iframe');");

        form.setEntry(entry);

        FrameViewBean frame = new FrameViewBean();
        frame.addComponent(form);
        frame.setLabel(entry.getTitle());
        frame.setTitle(i18n.getString("frame.title"));
        frame.setEntry(entry);
        frame.setHelpPath(HELPPATH);

        if (isTrace)
            log.trace("DominoEditor: Exiting renderEditor()");

        return frame;

    }

    /**
     * Saves the form posted by renderEditor's submit script. A request field parmN holds the value
     * for element N of getOrderedParameters. A field promptN, if present at all, marks that
     * parameter as prompted.
     */
    public ViewBean saveTypeAndParams(RequestData rdata, Entry entry) {
        if (isTrace)
            log.trace("DominoEditor: Entering saveTypeAndParams()");
        Messages i18n = Messages.createMsg(
                "com.ibm.mashuphub.plugin.domino.nls.domino", rdata
                        .getLocale());

        String pluginId = getId();
        // first, save selected TDI feed type
        // look for attribute named "tdi_feed_type"
        String feedType = entry.getAttribute(TDIEditor.TDI_FEED_TYPE);

        // The attribute is deleted and re-added only when it is missing or holds another type, so
        // repeated saves leave a Domino entry's attribute untouched. A failure here is logged and
        // the save continues.
        if (feedType == null || !feedType.equals(Domino_FEED_TYPE)) {
            // TDI feed type attribute missing or different, so replace it
            try {
                entry.deleteAttribute(TDIEditor.TDI_FEED_TYPE, pluginId);
                entry.addAttribute(TDIEditor.TDI_FEED_TYPE,
                        Domino_FEED_TYPE, pluginId);
            } catch (HubException ex) {
                log.error("Failed to set tdi_feed_type attribute.", ex);
            }
        }

        Hashtable<String, String> rparms = new Hashtable<String, String>(
                rdata.getAllParameters());
        Enumeration<String> keys = rparms.keys();

        Parameter[] params = entry.getOrderedParameters();
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean();
        ajaxViewBean.setMethod("done");
        // The response starts with code -3. Every error path replaces it with 15 and returns at
        // once, while a full success keeps -3.
        ajaxViewBean.setCode(String.valueOf(-3));
        ajaxViewBean.setAction("message");
        if ("iframe".equals(rdata.getParameter("transport"))) {
            ajaxViewBean.setTransport("iframe");
        }

        while (keys.hasMoreElements()) {
            String parm = keys.nextElement();
            Parameter param = null;
            int i = -1;
            // The index comes from the key's suffix, so "parm2" gives 2. A key such as "parmX", or
            // one not starting with "parm", leaves i at -1. An index outside the ordered array is
            // also ignored, so stray request fields never touch a parameter.
            if (parm.startsWith("parm")) {
                try {
                    i = Integer.valueOf(parm.substring("parm".length()));
                } catch (NumberFormatException nfe) {
                }
            }
            if (i > -1 && i < params.length) {
                param = params[i];
            }
            if (param != null) {
                // Only the presence of promptN matters, not its value. A posted prompt2 of any
                // value yields "Y", and no prompt2 field yields "N".
                String prompt = rparms.get("prompt" + i);
                if (prompt != null) {
                    prompt = "Y";
                } else {
                    prompt = "N";
                }
                try {
                    String value = rparms.get(parm);
                    String type = param.getType();
                    // Parameters of the password type are stored encrypted through PBEHelper. All
                    // other types are stored exactly as posted.
                    if (type
                            .equalsIgnoreCase(TDIHelper.TDI_PASSWORD_PARAMETERTYPE)) {
                        value = PBEHelper.encrypt(value);
                    }
                    param.setDefaultValue(value);
                    param.setPrompt(prompt);
                    entry.addParameter(param.getName(), param);
                } catch (HubException e) {
                    log.error(e);
                    String message = i18n
                            .getDisplayableMsg(DominoMsgCodes.getMessageId(
                                    1,
                                    "E"), i18n.getDisplayableMsg(DominoMsgCodes.getMessageId(
                                    99,
                                    "E")));
                    ajaxViewBean.setText(message);
                    ajaxViewBean.setCode(String.valueOf(15));
                    if (isTrace)
                        log.trace("DominoEditor: Exiting saveTypeAndParams()");
                    return ajaxViewBean;
                }
            }
        }
        
        // Validation runs after every submitted value has been copied onto the entry, so it checks
        // the new values. Any status other than the success value stops the save before URL
        // generation or publishing.
        String status = TDIGenerator.getFeedGenerationStatus(
                rdata, entry);

        if (!TDIGenerator.VALIDATION_SUCCESS
        		.equalsIgnoreCase(status)) {
            // The internal-error status is replaced by the generic E99 text. Any other status is
            // inserted into the E1 message as returned.
            if (TDIGenerator.VALIDATION_INTERNAL_ERROR
            		.equalsIgnoreCase(status)) {
                status = i18n.getDisplayableMsg(DominoMsgCodes.getMessageId(
                        99,
                        "E"));
            }
            String message = i18n
                    .getDisplayableMsg(DominoMsgCodes.getMessageId(
                            1,
                            "E"), status);
            ajaxViewBean.setText(message);
            ajaxViewBean.setCode(String.valueOf(15));
            if (isTrace)
                log.trace("DominoEditor: Exiting saveTypeAndParams()");
            return ajaxViewBean;
        }
        
        // The URL must be generated before the entry is published. A failure returns code 15 with
        // message E2.
        try {
            entry.generateURL(pluginId);
        } catch (HubException ex) {
            log.error(ex);
            String message = i18n
                    .getDisplayableMsg(DominoMsgCodes.getMessageId(
                            2,
                            "E"));
            ajaxViewBean.setText(message);
            ajaxViewBean.setCode(String.valueOf(15));
            if (isTrace)
                log.trace("DominoEditor: Exiting saveTypeAndParams()");
            return ajaxViewBean;
        }

        // A publishing failure returns code 15 with message E3. On success the response keeps code
        // -3 and carries the saved confirmation text.
        try {
            entry.publish();
        } catch (HubException ex) {
            log.error(ex);
            String message = i18n
                    .getDisplayableMsg(DominoMsgCodes.getMessageId(
                            3,
                            "E"));
            ajaxViewBean.setText(message);
            ajaxViewBean.setCode(String.valueOf(15));
            if (isTrace)
                log.trace("DominoEditor: Exiting saveTypeAndParams()");
            return ajaxViewBean;
        }

        ajaxViewBean.setText(i18n.getString("form.parameters.saved"));
        if (isTrace)
            log.trace("DominoEditor: Exiting saveTypeAndParams()");

        return ajaxViewBean;
    }

}
