package com.ibm.mashuphub.model.dataobject;

/**
 * A page entry: like a {@link Widget}, an entry whose uploaded file (attribute
 * <code>filename</code>) is the page.
 */
public class Page extends Widget {

	protected String objectId;

	public Page(Entry entry) {
		super(entry);
		this.objectId = entry.getObjectId();
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
}
