package com.ibm.mashuphub.plugin.iwidgeturl;

import com.ibm.mashuphub.plugin.iwidgets.IWidgetViewBean;

/**
 * The iWidget URL editor's form: the URL of the widget definition.
 */
public class IWidgetURLViewBean extends IWidgetViewBean {

	@Override
	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.iwidgeturl/iwidgeturl.jsp"; //$NON-NLS-1$
	}
}
