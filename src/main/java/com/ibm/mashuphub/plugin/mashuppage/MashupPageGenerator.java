/*
 * Serves a mashup page entry's content in one of three ways. A URL-defined page, recognised by a
 * definitionUrl in the plugin data table, is answered with an HTML meta-refresh redirect. A
 * package-based page is deployed through MashupPageDeployer when the request names a deploy
 * service; otherwise it is returned as a file download.
 */
package com.ibm.mashuphub.plugin.mashuppage;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Page;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupPageGenerator extends BaseGeneratorPlugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Sample Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	}
	
	private static Log log = LogFactory.getLog(MashupPageGenerator.class);
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.plugin.BaseGeneratorPlugin#generateFeed(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		Page page = new Page(entry);
		
		if (page == null) {
			throw new IllegalArgumentException("Illegal page specified.");
		}
		
		FeedContent fc = null;
		
		// Plugin data is read from the table by the entry's object id.
		HashMap<String,String> PluginData = new PlugindataTable().getAllAttributes(entry.getObjectId());
		if (PluginData.containsKey("definitionUrl")){
		    fc = new FeedContent(null, "text/html", 0);
		    // Escape the URL for use inside the HTML attribute.
		    String escapedUrl = String.valueOf(PluginData.get("definitionUrl")).replace("&", "&amp;")
		            .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		    // A zero-second refresh sends the browser straight to the definition URL.
		    String response = "<html><head><meta http-equiv=\"REFRESH\" content=\"0;url=" + escapedUrl + "\"></head></html>";
		    fc.setFeed(response.getBytes());
		    log.debug("generateFeed / definationUrl: " + PluginData.get("definitionUrl"));
		} else {
		     Resource file = entry.getAllResources().get(page.getFileName());
		     
		     // The presence of the deploy service parameter turns the download into a deploy,
		     // whose JSON outcome is returned instead of the file.
		     if (rdata.getParameter(MashupPageDeployer.DEPLOY_SERVICE_URL) != null) {
		     	MashupPageDeployer deployer = new MashupPageDeployer(rdata, entry);
		     	if (deployer.canDeploy()) {
		     		return deployer.deploy();
		     	}
		     } else {
				fc = new FeedContent(file.loadResource(), file.getMimetype(), 0);
				// The attachment disposition makes browsers save the package under its stored
				// filename.
				fc.addHeader("Content-Disposition", "attachment; filename=" + file.getFilename());
		     } 
		     log.debug("generateFeed / filename: " + file.getFilename());
		}
		return fc;
	}
}
