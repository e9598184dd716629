package com.ibm.mashuphub.plugin.spacetemplate;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.AjaxContent;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;

/**
 * The editor side of a space template entry. Space templates are published through the Atom
 * collection (SpaceTemplateCollectionPlugin), so there is no form to render; the entry's
 * importServiceURL (method metadata, param import_space) imports it into a mashup server.
 */
public class SpaceTemplateEditor extends BaseEditorPlugin {

	@Override
	public Object renderEditor(RequestData rdata, Entry entry) {
		return null;
	}

	/** AJAX method: with param=import_space, imports the template as the request says (SpaceTemplateImporter). */
	public AjaxContent metadata(RequestData rdata, Entry entry) {
		if (!"import_space".equals(rdata.getParameter("param"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return new AjaxContent(new SpaceTemplateImporter(rdata, entry).doImport().getFeed(), "application/json"); //$NON-NLS-1$
	}
}
