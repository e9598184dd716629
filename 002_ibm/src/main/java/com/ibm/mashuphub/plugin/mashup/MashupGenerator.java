/*
 * Produces a feed for an entry by running its mashup with every request parameter and wrapping the
 * result bytes with the entry's lifetime. Failures become error XML instead of an exception to the
 * caller.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupGenerator extends BaseGeneratorPlugin {
	
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	private static final Log log = LogFactory.getLog(MashupGenerator.class);
	

	@Override
	public FeedContent generateFeed(RequestData  rdata, Entry entry) {
		Map<String, String> params = rdata.getAllParameters();
		IMashable mObj = new MashupObject(entry, this.getId(), rdata);
		MashupResult mResultObj = null;
        String result = "";
        
		try {
			mResultObj = mObj.exec(params);
			result = mResultObj.getResult();
		} catch (MashupException ex) {
			log.error(ex);
			result = MashupUtils.buildErrorXml(ex);
		} catch (Throwable t) {
			log.error(t);
			result = MashupUtils.buildErrorXml(t);
		}	

		byte[] content = MashupUtils.getBytesFromContent(result);
		
		// mResultObj stays null when exec throws, so an error reply keeps the empty mime type and
		// uses the constructor without one.
		String mimeType = "";
		if (mResultObj != null)
			mimeType = mResultObj.getMimeType(); 
		
		// Only an exact "application/json" result passes its mime type on; for example, "text/xml"
		// or "application/JSON" fall through to the constructor without a mime type.
		if ("application/json".equals(mimeType))
			return new FeedContent(content, mimeType, entry.getLifeTime());
		return new FeedContent(content, entry.getLifeTime());			
	}
}
