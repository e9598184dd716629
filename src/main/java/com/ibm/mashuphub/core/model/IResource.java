package com.ibm.mashuphub.core.model;

/**
 * A file of an entry.
 */
public interface IResource {

	public String getId();

	public String getTimestamp();

	public String getFilename();

	public void setFilename(String filename);

	public String getMimetype();

	public void setMimetype(String mimetype);

	/** Returns the content: the one set, else the stored one. */
	public byte[] getBytes();

	/** Sets the content, stored when the resource is added to its entry. */
	public void setBytes(byte[] bytes);
}
