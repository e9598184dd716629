/*
 * Produces an LDAP entry's feed by handing the request and entry to TDIHelper.generateFeed, the
 * TDI path whose feed type and parameters LDAPEditor stores on the entry.
 */
package com.ibm.mashuphub.plugin.ldap;

import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

public class LDAPGenerator extends BaseGeneratorPlugin {
	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
		+ "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
		+ "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}
	
	@Override
	public FeedContent generateFeed(RequestData rdata, Entry entry) {
		return TDIHelper.generateFeed(rdata, entry);
	}
}
