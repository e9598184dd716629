/*
 * Frame-level view bean that points the UI framework at a fixed JSP page for folder selection and
 * carries a suffix string that callers may replace.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.ui.FrameViewBean;

public class IICEFolderSelectionFrameViewBean extends FrameViewBean{

   static final String	copyright() {
            return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub.plugin.iice\n(C) Copyright Example Vendor 2009. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";}

	/**
	 * Starts at this default; getSuffix returns whatever setSuffix stored last, including null.
	 */
	private String suffix =  "iice_folder_selection_frame";

    public String getJSPPath() { 
		return "/server/plugins/com.ibm.mashuphub.plugin.iice/iiceFolderSelectionFrame.jsp";
	}
	
	
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix)
    {
		this.suffix = suffix;
    }
	
}
