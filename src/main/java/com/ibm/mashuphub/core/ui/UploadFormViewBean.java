/*
 * Backs the upload form page with a form suffix and an optional help location. The constructor
 * names the message bundle, and getViewPath names the page that renders the bean. The string
 * constants are plain names and values that no method here reads.
 */
package com.ibm.mashuphub.core.ui;

public class UploadFormViewBean extends WebResourceViewBean {
    
    /**
     * The package copyright.
     * @return String copyright
     */
    static final String copyright() {
        return   "\n\nLicensed Materials - Property of Sample Vendor\n"

                + "Package: com.ibm.mashuphub\n"
                + "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }

    public static final String PARAM_FILEDATA = "filedata"; //$NON-NLS-1$
    public static final String PARAM_KEY_FILEDATA = "keyfiledata"; //$NON-NLS-1$
    public static final String PARAM_UPLOAD_OPTION = "uploadOption"; //$NON-NLS-1$
    /**
     * PARAM_URL and VALUE_URL hold the same text, "url", so comparing a raw string against both
     * cannot tell which one was meant.
     */
    public static final String PARAM_URL = "url"; //$NON-NLS-1$
    public static final String PARAM_EDIT_UPLOAD = "editupload"; //$NON-NLS-1$
    public static final String VALUE_URL = "url"; //$NON-NLS-1$
    public static final String VALUE_UPLOAD = "upload"; //$NON-NLS-1$
    
    /**
     * Starts as "form"; help stays null until setHelp runs, so getHelp can return null.
     */
    private String suffix = "form"; //$NON-NLS-1$
    private String help = null;
    
    public UploadFormViewBean()
    {
        // Only the bundle name is set here; the constructor does no other setup.
        setI18NProperties("com.ibm.mashuphub.ui.nls.uploadform"); //$NON-NLS-1$
    }
    
    public String getViewPath() {
        return "/server/ui/plugin/viewbeans/uploadform.jsp"; //$NON-NLS-1$
    }
    
    public String getSuffix() {
        return suffix;
    }
    
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
    
    /**
     * Returns the help location
     * @return the help location
     */
    public String getHelp()
    {
        return help;
    }
    
    /**
     * Set the help location.
     * 
     * @param help - the help location.
     */
    public void setHelp(String help)
    {
        // Any value is accepted, null included, with no check on the path.
        this.help = help;
    }
}
