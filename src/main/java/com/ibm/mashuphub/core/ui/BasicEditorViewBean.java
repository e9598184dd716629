package com.ibm.mashuphub.core.ui;

/**
 * A view bean whose view path is given; its page reads the bean's attributes.
 */
public class BasicEditorViewBean extends WebResourceViewBean {

	private final String viewPath;

	public BasicEditorViewBean(String viewPath) {
		this.viewPath = viewPath;
	}

	public String getViewPath() {
		return viewPath;
	}
}
