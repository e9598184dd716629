package com.ibm.mashuphub.plugin.testold;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.FormViewBean;

/**
 * The editor of the old-generation test plug-in (its folder is this package): a form over the
 * entry, labelled with the request's title parameter.
 */
public class TestEditor extends BaseEditorPlugin {

	public Object renderEditor(RequestData rdata, Entry entry) {
		FormViewBean form = new FormViewBean();
		form.setEntry(entry);
		form.setLabel(rdata.getParameter("title"));
		return form;
	}
}
