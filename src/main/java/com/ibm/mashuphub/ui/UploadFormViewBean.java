package com.ibm.mashuphub.ui;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The upload form of the old-generation plug-ins: a file, or a URL to fetch it from. The new
 * generation's form is <code>core.ui.UploadFormViewBean</code>.
 */
public class UploadFormViewBean extends ViewBean {

    public static final String PARAM_FILEDATA = "filedata"; //$NON-NLS-1$
    public static final String PARAM_KEY_FILEDATA = "keyfiledata"; //$NON-NLS-1$
    public static final String PARAM_UPLOAD_OPTION = "uploadOption"; //$NON-NLS-1$
    public static final String PARAM_URL = "url"; //$NON-NLS-1$
    public static final String PARAM_EDIT_UPLOAD = "editupload"; //$NON-NLS-1$
    public static final String VALUE_URL = "url"; //$NON-NLS-1$
    public static final String VALUE_UPLOAD = "upload"; //$NON-NLS-1$

    private String suffix = "form"; //$NON-NLS-1$
    private String help = null;

    public UploadFormViewBean() {
        setI18NProperties("com.ibm.mashuphub.ui.nls.uploadform"); //$NON-NLS-1$
    }

    public String getJSPPath() {
        return "/server/ui/plugin/controls/uploadform.jsp"; //$NON-NLS-1$
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }
}
