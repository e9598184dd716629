package com.ibm.mashuphub.util.http;

/**
 * A file posted in a multipart request.
 */
public class FileData {

	private final String fileName;
	private final String contentType;
	private final byte[] byteData;

	public FileData(String fileName, String contentType, byte[] byteData) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.byteData = byteData;
	}

	/**
	 * Returns the file's name without the client's folders.
	 */
	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getByteData() {
		return byteData;
	}
}
