/*
 * Produces feed content for SAP entries; the feed is built by the same TDIHelper used by the
 * editor when it loads and saves parameters.
 */
package com.ibm.mashuphub.plugin.sap;

import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

public class SAPGenerator extends BaseGeneratorPlugin
{

	static final String copyright ()
	{
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	/**
	 * @see com.ibm.mashuphub.plugin.BaseGeneratorPlugin#generateFeed(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
	 */
	public FeedContent generateFeed (RequestData rdata, Entry entry)
	{
		// All generation, including any error handling, happens inside TDIHelper.generateFeed.
		return TDIHelper.generateFeed(rdata, entry);
	}
}
