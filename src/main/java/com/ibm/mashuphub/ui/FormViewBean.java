package com.ibm.mashuphub.ui;

/**
 * The editor form: its components inside one HTML form, named <code>&lt;suffix&gt;</code>, whose
 * submit runs the <code>onsubmit</code> script.
 */
public class FormViewBean extends ContainerViewBean {

	private String suffix = "form"; //$NON-NLS-1$
	private String label = ""; //$NON-NLS-1$
	private String onsubmit;
	private boolean requiredFields;
	private boolean renderSubmitButton = true;

	public FormViewBean() {
		setI18NProperties("com.ibm.mashuphub.ui.nls.form"); //$NON-NLS-1$
	}

	public String getJSPPath() {
		return "/server/ui/plugin/controls/form.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOnsubmit() {
		return onsubmit;
	}

	public void setOnsubmit(String onsubmit) {
		this.onsubmit = onsubmit;
	}

	/**
	 * Returns whether the form notes that fields marked * are required.
	 */
	public boolean isRequiredFields() {
		return requiredFields;
	}

	public void setRequiredFields(boolean requiredFields) {
		this.requiredFields = requiredFields;
	}

	public boolean isRenderSubmitButton() {
		return renderSubmitButton;
	}

	public void setRenderSubmitButton(boolean renderSubmitButton) {
		this.renderSubmitButton = renderSubmitButton;
	}
}
