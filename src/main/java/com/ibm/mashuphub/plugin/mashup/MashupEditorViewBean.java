/*
 * Carries the resources path and current user to the mashup editor JSP; MashupEditor.render fills
 * in the entry and the resource URL.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.model.ViewBean;

public class MashupEditorViewBean extends ViewBean {
    private String resourcesPath;
    private String currentUser;

    static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
    

    /**
     * Sets the base name of the mashup plugin's message bundle for this bean.
     */
    public  MashupEditorViewBean() {
        setI18NProperties("com.ibm.mashuphub.plugin.mashup.nls.mashup");
    }
    
    /**
     * A fixed JSP under the plugin's server directory; the path depends on neither the request nor
     * the entry.
     */
    @Override
    public String getJSPPath() {
        return "/server/plugins/com.ibm.mashuphub.plugin.mashup/mashupeditor.jsp";
    }
    
    public void setResourcesPath(String path) {
    	this.resourcesPath = path;
    }
    
    public String getResourcesPath() {
    	return this.resourcesPath;
    }
 
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public String getCurrentUser() {
		return currentUser;
	}
}
