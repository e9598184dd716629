package com.ibm.mashuphub.plugin.tdi;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The feed type (the TDI server's name of the feed) of a TDI feed, in field feedtype.
 */
public class FeedTypeViewBean extends ViewBean {

	public FeedTypeViewBean() {
		setI18NProperties("com.ibm.mashuphub.plugin.tdi.nls.tdi"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.tdi/feedtype.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return "feedtype"; //$NON-NLS-1$
	}
}
