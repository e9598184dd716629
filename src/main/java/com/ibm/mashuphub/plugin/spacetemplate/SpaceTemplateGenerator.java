package com.ibm.mashuphub.plugin.spacetemplate;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

/**
 * The feed of a space template entry (its downloadURL): the template's package as an attachment.
 */
public class SpaceTemplateGenerator extends BaseGeneratorPlugin {

	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		Resource file = entry.getResource(new SpaceTemplate(entry).getFileName());
		FeedContent fc = new FeedContent(file.loadResource(), file.getMimetype(), 0);
		fc.addHeader("Content-Disposition", "attachment; filename=" + file.getFilename()); //$NON-NLS-1$ //$NON-NLS-2$
		return fc;
	}
}
