/*
 * Holds form state for a page that adds an iWidget either as a package file or by URL: a fixed JSP
 * path, a message bundle chosen in the constructor, and plain string properties the page reads and
 * sets through getters and setters.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.mashuphub.model.ViewBean;

public class IWidgetViewBean extends ViewBean {
	static final  java.lang.String copyright() { 
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; 
	}
	/**
	 * Defaults to "iwidget" and can be replaced through setSuffix.
	 */
	private String suffix = "iwidget";
	
	private String widgetFilePath = null;
	private String widgetUrl = null;
	private String packageHelp = null;
	private String urlHelp = null;
	/**
	 * These two and the two display fields below are stored as given; this class gives them no
	 * meaning beyond storage.
	 */
	private String checkedFilePath = null;
	private String checkedUrl = null;
	
	private String filepathDivDisplay = null;
	private String urlDivDisplay = null;
	
	
	
	public String getFilepathDivDisplay() {
		return filepathDivDisplay;
	}

	public void setFilepathDivDisplay(String filepathDivDisplay) {
		this.filepathDivDisplay = filepathDivDisplay;
	}

	public String getUrlDivDisplay() {
		return urlDivDisplay;
	}

	public void setUrlDivDisplay(String urlDivDisplay) {
		this.urlDivDisplay = urlDivDisplay;
	}

	public IWidgetViewBean() {
		super();
		// The bundle base name is set on every instance so the page can resolve its localized
		// labels.
		setI18NProperties("com.ibm.mashuphub.plugin.iwidgets.nls.uploadiwidget");
	}
	
	@Override
	public String getJSPPath() {
		// The NON-NLS marker tells string-externalization tooling that this path is not text to
		// translate.
		return "/server/plugins/com.ibm.mashuphub.plugin.iwidgets/iwidget.jsp"; //$NON-NLS-1$
	}

	public String getSuffix() {
		return this.suffix;
	}
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public String getPackageHelp() {
		return packageHelp;
	}

	public void setPackageHelp(String packageHelp) { 
		this.packageHelp = packageHelp;
	}

	public String getUrlHelp() {
		return urlHelp;
	}

	public void setUrlHelp(String urlHelp) {
		this.urlHelp = urlHelp;
	}


	public String getWidgetFilePath() {
		return widgetFilePath;
	}

	public void setWidgetFilePath(String widgetFilePath) {
		this.widgetFilePath = widgetFilePath;
	}

	public String getWidgetUrl() {
		return widgetUrl;
	}

	public void setWidgetUrl(String widgetUrl) {
		this.widgetUrl = widgetUrl;
	}

	public String getCheckedFilePath() {
		return checkedFilePath;
	}

	public void setCheckedFilePath(String checkedFilePath) {
		this.checkedFilePath = checkedFilePath;
	}

	public String getCheckedUrl() {
		return checkedUrl;
	}

	public void setCheckedUrl(String checkedUrl) {
		this.checkedUrl = checkedUrl;
	}
	
}
