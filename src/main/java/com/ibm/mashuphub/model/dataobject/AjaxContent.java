package com.ibm.mashuphub.model.dataobject;

/**
 * Raw bytes an editor returns to an AJAX call; written as they are, as XML unless a mime type
 * is set.
 */
public class AjaxContent {

	private byte[] data;
	private String mimeType;

	public AjaxContent(byte[] data) {
		this.data = data;
	}

	public AjaxContent(byte[] data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
