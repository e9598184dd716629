/*
 * Builds a feed request URL for the TDI server from an entry's stored feed type, its title and its
 * parameters, then fetches it with TDIHelper.readUrl and returns the response text. Each parameter
 * value starts as its stored default. Password-type defaults are first decrypted with PBEHelper. A
 * request parameter with the same name then overrides the value, which is URL-encoded last.
 * TDIGenerator.getFeedGenerationStatus calls this to check a configuration.
 */
package com.ibm.mashuphub.plugin.tdi;

import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.PBEHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TDIAtomGenerator
{
  static final String copyright()
  {
    return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }
  
  private final static Log log = LogFactory.getLog(TDIAtomGenerator.class);

	/**
	 * Returns whatever readUrl gives for the built URL, or null as soon as any password parameter
	 * fails to decrypt; with rdata null only stored defaults are used.
	 */
	public String generateAtomFromTDI( RequestData rdata, Entry entry)
	{
		TDIHelper.launchTDI(rdata != null ? rdata.getLocale() : null);
		
		String title = entry.getTitle();
    try
    {
      // Encoding keeps spaces or ampersands in the title from breaking the query string, e.g.
      // "Lake Levels" becomes "Lake+Levels".
      title = URLEncoder.encode(title, "UTF-8");
    } 
    catch (UnsupportedEncodingException uee)
    {
      // will not occur
    }
    
		String tdiFeedType = entry.getAttribute(TDIEditor.TDI_FEED_TYPE);
		// A feed type of "Levels" yields a path of /MIS/atom/Levels/Feed followed by the encoded
		// title.
		String url = "http://" + TDIHelper.hostname + ":" + TDIHelper.port + "/MIS/atom/" + tdiFeedType + "/Feed" + "?feedTitle=" + title;
		Parameter param;
		HashMap<String, Parameter> map = entry.getParameters();
		String value;
		String paramValue;
		// HashMap key order is not fixed, so the order of the appended query parameters can vary
		// between calls.
		Iterator<String> iterator = entry.getParameters().keySet().iterator();
		while (iterator.hasNext())
		{
			String paramName  = (String)iterator.next();
			param = (Parameter)map.get(paramName);
			value = param.getDefaultValue();

      String type = param.getType();
      try  
      {
        // Decryption happens before the request override, so a value supplied in the request is
        // sent as given and never decrypted.
        if (type.equalsIgnoreCase(TDIHelper.TDI_PASSWORD_PARAMETERTYPE))
        {
          value = PBEHelper.decrypt(value);
        }
      }
      catch (HubException e)
      {
        log.error("Failed to decrypt the password parameter", e);
        return null;
      } 

			if (rdata != null)
			{ 
				paramValue = rdata.getParameter(paramName);
				if (paramValue != null)
					value = paramValue;
			}

      try
      {
        if (value != null)
        {
          // Null values stay null and are skipped by the append below.
          value = URLEncoder.encode(value, "UTF-8");
        }
      } 
      catch (UnsupportedEncodingException uee)
      {
        // will not occur
      }
      
			// Without request data only a single result is requested
			if (rdata == null && "numResults".equals(paramName ))
			{
        // With no request data, numResults is always sent as 1, whatever its stored default, e.g.
        // the sample default 20 becomes &numResults=1.
        url += "&" + paramName + "=1";
			}
			else if (value != null && value.length() > 0)
			{
				// Blank values are omitted rather than sent as an empty parameter.
				url += "&" + paramName + "=" + value;				
			}
		}
		return TDIHelper.readUrl(url);
	}
}
