/*
 * Serves the feed for an iWidget entry in one of three ways. A GET with action=list_widgets on a
 * package returns a JSON array of the widgets inside it. An entry whose plugin data holds
 * "definitionUrl" gets an HTML page that meta-refreshes to that URL. Otherwise the stored package
 * is deployed when the deploy-service parameter is present, or sent back as a download attachment.
 */
package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.dataobject.Widget;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.plugin.BaseWidgetGeneratorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * com.ibm.mashuphub.plugin.iwidgets.IWidgetsGenerator
 *
 */
public class IWidgetsGenerator extends BaseWidgetGeneratorPlugin {
	
	/** class specific logging property */
	private static Log log = LogFactory.getLog(IWidgetsGenerator.class);
	
	/**
	 * gets the copyright statement for this class
	 * @return the copyright statement for this file
	 */
	static final String copyright(){
		return "\n\nLicensed Materials - Property of IBM\n" +
				"Package: com.ibm.mashuphub\n" +
				"(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}

	/**
	 * generateFeed
	 */
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {

		Widget widget = new Widget(entry);

		/* This default view should not be hit */
		if (widget == null) {
			throw new IllegalArgumentException("Illegal widget specified.");
		}

		FeedContent fc = null;
		// Plugin attributes are read once by object id; only "definitionUrl" is consulted.
		HashMap<String, String> pluginData = (new PlugindataTable()).getAllAttributes(entry.getObjectId());
		if("GET".equalsIgnoreCase(rdata.getRequest().getMethod()) && "list_widgets".equalsIgnoreCase(rdata.getParameter("action"))){
			// action to get all the widgets in one single iWidget package
			IWidget iwidget = new IWidget(rdata, entry);
			// When the entry is not a package, fc stays null and null is returned.
			if(iwidget.isPackage()){
				try {
					List<Map<String, String>> widgets = iwidget.listWidgetsInPackage();
					// convert to json array
					JSONArray jsonArray = new JSONArray();
					for(Map<String, String> widgetInfo : widgets){
						JSONObject jsonObject = new JSONObject();
						// Each widget's string map becomes one JSON object in the array, keeping
						// its keys and values.
						jsonObject.putAll(widgetInfo);
						jsonArray.add(jsonObject);
					}
					fc = new FeedContent(jsonArray.toString().getBytes(), "text/json", 0);
				} catch (IWidgetValidationException e) {
					log.error(e);
					// The checked validation exception is rethrown unchecked, so this call gives
					// no partial feed.
					throw new RuntimeException(e);
				}
			}
		}else if (pluginData.containsKey("definitionUrl")){
			//if it is a "Link" then redirect to it
			fc = new FeedContent(null, "text/html", 0);
			
			StringBuilder response = new StringBuilder();
			response.append("<html><head><meta http-equiv=\"REFRESH\" content=\"0;url=");
			response.append(String.valueOf(pluginData.get("definitionUrl"))
					.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"));
			response.append("\"></head></html>");
			
			fc.setFeed(response.toString().getBytes());
			log.debug("generateFeed / definationUrl: " + pluginData.get("definitionUrl"));
		}
		else{
			// The package resource is found by the widget's file name among the entry's resources.
			Resource file = entry.getAllResources().get(widget.getFileName());
			if(rdata.getParameter(IWidgetDeployer.DEPLOY_SERVICE_URL) != null){
				// do the deploy and return the result
				IWidgetDeployer deployer = new IWidgetDeployer(rdata, entry);
				// When the deployer does not see a package, control falls through and fc stays
				// null.
				if(deployer.isPackage())
					return deployer.deploy();
			}else{
				fc = new FeedContent(file.loadResource(), file.getMimetype(), 0);
				// The raw package is returned as an attachment named after the stored file, with
				// its stored MIME type.
				fc.addHeader("Content-Disposition", "attachment; filename="
					+ file.getFilename());
			}
			log.debug("generateFeed / filename: " + file.getFilename());
		}
		
				
		return fc;
	}

}
