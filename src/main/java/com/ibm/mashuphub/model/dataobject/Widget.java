package com.ibm.mashuphub.model.dataobject;

/**
 * A widget entry: an entry whose uploaded file (attribute <code>filename</code>) is the widget.
 */
public class Widget {

	/** The attribute that names the uploaded file. */
	public static final String FILE_ATTRIBUTE = "filename"; //$NON-NLS-1$

	protected Entry entry;

	protected String fileName;

	public Widget(Entry entry) {
		this.entry = entry;
		this.fileName = entry.getAttribute(FILE_ATTRIBUTE);
	}

	public String getFileName() {
		return fileName;
	}
}
