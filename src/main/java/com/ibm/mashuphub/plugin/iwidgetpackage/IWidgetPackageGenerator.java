package com.ibm.mashuphub.plugin.iwidgetpackage;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.iwidgets.IWidgetsGenerator;

/**
 * The feed of an iWidget package entry: as the iWidget plug-in serves it, but with a
 * deploy_service_url the package is deployed through the deploy commands.
 */
public class IWidgetPackageGenerator extends IWidgetsGenerator {

	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		if (rdata.getParameter(IWidgetDeployer.DEPLOY_SERVICE_URL) != null) {
			return new IWidgetDeployer(rdata, entry).deploy();
		}
		return super.generateFeed(rdata, entry);
	}
}
