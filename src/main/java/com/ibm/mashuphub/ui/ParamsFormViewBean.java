package com.ibm.mashuphub.ui;

import com.ibm.mashuphub.model.ViewBean;

/**
 * The form that asks for the values of an entry's parameters and calls the entry's URL with
 * them.
 */
public class ParamsFormViewBean extends ViewBean {

	private String suffix = "paramform"; //$NON-NLS-1$
	private String action;
	private String label;

	public ParamsFormViewBean() {
		setI18NProperties("com.ibm.mashuphub.ui.nls.paramsform"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/ui/plugin/controls/paramsform.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Returns the URL the form calls.
	 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Returns the label of the submit button.
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
