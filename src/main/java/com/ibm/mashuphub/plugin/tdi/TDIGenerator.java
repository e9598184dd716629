/*
 * Generator plugin that hands feed generation to TDIHelper and supplies the status check the
 * editor runs before publishing. getFeedGenerationStatus fetches the feed through one shared
 * TDIAtomGenerator instance and reads the MIS status element of the response. It returns "ok" when
 * that element holds exactly ok, and the element's text for any other status. It returns "error"
 * when the response is null, empty, has no "<feed" or has no status start tag.
 */
package com.ibm.mashuphub.plugin.tdi;

import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

public class TDIGenerator extends BaseGeneratorPlugin
{
  static final String copyright()
  {
    return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }
  
	final static TDIAtomGenerator generator = new TDIAtomGenerator();

	private static String MIS_START_TAG = "<MIS:status>";
	private static String MIS_END_TAG = "</MIS:status>";
	public static String VALIDATION_SUCCESS = "ok";
	public static String VALIDATION_INTERNAL_ERROR= "error";
	/**
	 * Equals "<MIS:status>ok</MIS:status>"; this match is case-sensitive, while callers compare
	 * the returned status ignoring case.
	 */
	private static String MIS_STATUS_OK = MIS_START_TAG + VALIDATION_SUCCESS + MIS_END_TAG;

	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry)
	{
		return TDIHelper.generateFeed(rdata, entry);
	}
	
	public static String getFeedGenerationStatus(RequestData rdata, Entry entry)
	{
		String result = generator.generateAtomFromTDI(rdata, entry);
		String status = VALIDATION_INTERNAL_ERROR; 
		
		if ( result == null )
		  return status;
		
		if ( result.length() == 0 )
			return status;
		
		if ( result.indexOf("<feed") == -1 )
			return status;
		
		if ( result.indexOf(MIS_START_TAG) == -1 )
			return status;

		if ( result.indexOf(MIS_STATUS_OK) != -1 )
			status = VALIDATION_SUCCESS;
		else
		{
			// Status text reported by the TDI server between the MIS status tags
			int startPos = result.indexOf(MIS_START_TAG) + MIS_START_TAG.length();
			// E.g. "<MIS:status>bad port</MIS:status>" returns "bad port".
			int endPos = result.indexOf(MIS_END_TAG);
			status = result.substring(startPos, endPos);				
		}

		return status;
	}
}
