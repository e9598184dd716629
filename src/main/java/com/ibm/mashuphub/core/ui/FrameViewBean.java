package com.ibm.mashuphub.core.ui;

/**
 * The frame around an editor: label, title, icon and help link over the components.
 */
public class FrameViewBean extends ContainerViewBean {

	private String label = ""; //$NON-NLS-1$
	private String title = ""; //$NON-NLS-1$
	private String helpPath;

	public String getViewPath() {
		return "/server/ui/plugin/viewbeans/frame.jsp"; //$NON-NLS-1$
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHelpPath() {
		return helpPath;
	}

	public void setHelpPath(String helpPath) {
		this.helpPath = helpPath;
	}
}
