package com.ibm.mashuphub.plugin.spacetemplate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.dataobject.Widget;

/**
 * The space template of an entry: its stored package (the resource its attribute filename names).
 */
public class SpaceTemplate extends Widget {

	private RequestData rdata;

	public SpaceTemplate(Entry entry) {
		super(entry);
	}

	public SpaceTemplate(RequestData rdata, Entry entry) {
		super(entry);
		this.rdata = rdata;
	}

	public RequestData getRdata() {
		return rdata;
	}

	public Entry getEntry() {
		return entry;
	}

	/** @return the package's content, or null when the entry has none */
	public InputStream getInputStream() {
		Resource resource = fileName == null ? null : entry.getResource(fileName);
		return resource == null ? null : new ByteArrayInputStream(resource.loadResource());
	}
}
