package com.ibm.mashuphub.plugin.tdi;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The parameters of a feed the TDI server makes, as the entry holds them in their order: field
 * parm&lt;i&gt; holds the value of the i-th parameter, checkbox prompt&lt;i&gt; lets the feed's URL give it.
 */
public class TDIViewBean extends ViewBean {

	public TDIViewBean() {
		setI18NProperties("com.ibm.mashuphub.plugin.tdi.nls.tdi"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.tdi/tdi.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return "tdi"; //$NON-NLS-1$
	}

	/**
	 * @return how many empty rows (name sName&lt;i&gt;, value parm&lt;i&gt;) the form offers for new parameters
	 */
	public int getNewRows() {
		return 0;
	}
}
