/*
 * Serves an iWidget entry's feed as a small HTML page whose meta refresh sends the browser to the
 * entry's definitionUrl attribute. With no such attribute, or no attribute map, generateFeed
 * returns null. The URL is escaped before it is placed in the content attribute.
 */
package com.ibm.mashuphub.plugin.iwidgeturl;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Widget;
import com.ibm.mashuphub.plugin.BaseWidgetGeneratorPlugin;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IWidgetURLGenerator extends BaseWidgetGeneratorPlugin {
	
	private static Log log = LogFactory.getLog(IWidgetURLGenerator.class);
	
	//set logging flag to avoid expensive string building when not needed
    private static boolean isDebug;
    
	static {
		// Read once when the class loads, so a later change of log level does not affect the debug
		// output here.
		isDebug = log.isDebugEnabled();
	}
	
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
		+ "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
	
		Widget widget = new Widget(entry);
		
		if (widget == null)
			throw new IllegalArgumentException("Illegal widget specified.");
		
		FeedContent fc = null;
		
		
		HashMap<String, String> PluginData = entry.getAttributes();

		if (PluginData != null && PluginData.containsKey("definitionUrl")) {
			// Redirect to the iWidget definition URL
			fc = new FeedContent(null, "text/html", 0);

			// Example: a definitionUrl of a"b<c becomes a&quot;b&lt;c inside content="0;url=...",
			// so the value cannot close the attribute early. getBytes() encodes the page with the
			// platform default charset.
			String response = "<html><head><meta http-equiv=\"REFRESH\" content=\"0;url=" +
			escapeHtml(PluginData.get("definitionUrl")) +
			"\"></head></html>";
			fc.setFeed(response.getBytes());
			
			if(isDebug) {
			log.debug("generateFeed / definationUrl: " + PluginData.get("definitionUrl"));
			}
		}
		return fc;
	}

	// escape characters that would break out of the HTML attribute
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first; replacing it later would turn the &quot;, &lt; and &gt;
		// produced by the other replacements into &amp;quot; and the like.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
