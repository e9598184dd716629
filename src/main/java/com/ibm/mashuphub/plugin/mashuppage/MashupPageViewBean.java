package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.mashuphub.plugin.iwidgets.IWidgetViewBean;

/**
 * The mashup page editor's form: a page file to upload or the URL of a page definition, shown
 * by the iWidget upload form.
 */
public class MashupPageViewBean extends IWidgetViewBean {

	public void setPageFilepath(String pageFilepath) {
		setWidgetFilePath(pageFilepath);
	}

	public void setPageUrl(String pageUrl) {
		setWidgetUrl(pageUrl);
	}
}
