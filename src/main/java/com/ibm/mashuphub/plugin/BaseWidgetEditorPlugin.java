package com.ibm.mashuphub.plugin;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.dataobject.Widget;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the editors of widget entries, whose widget is an uploaded file.
 */
public abstract class BaseWidgetEditorPlugin extends BaseEditorPlugin {

    private static final Log log = LogFactory.getLog(BaseWidgetEditorPlugin.class);

    /**
     * AJAX method: keeps the file uploaded with the request as the entry's widget, named by
     * the attribute <code>filename</code>.
     *
     * @return the answer: code -3 when done, 15 when no file came or it cannot be kept.
     */
    public ViewBean handleUpload(RequestData rdata, Entry entry) {
        JSONAJAXResponseViewBean viewBean = new JSONAJAXResponseViewBean();
        viewBean.setAction("message"); //$NON-NLS-1$
        viewBean.setMethod("done"); //$NON-NLS-1$
        viewBean.setTransport(rdata.getParameter("transport")); //$NON-NLS-1$
        viewBean.setCode(String.valueOf(15));
        if (rdata.getAllResources().isEmpty()) {
            viewBean.setText("No file was uploaded."); //$NON-NLS-1$
            return viewBean;
        }
        try {
            for (Resource res : rdata.getAllResources().values()) {
                entry.addResource(res.getFilename(), res);
                entry.addAttribute(Widget.FILE_ATTRIBUTE, res.getFilename(), getId());
            }
            viewBean.setCode(String.valueOf(-3));
        } catch (HubException e) {
            log.error("Failed to keep the uploaded widget", e); //$NON-NLS-1$
            viewBean.setText(e.getMessage());
        }
        return viewBean;
    }
}
