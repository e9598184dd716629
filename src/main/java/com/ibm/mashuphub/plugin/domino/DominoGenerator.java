/*
 * Produces feed content for a Domino entry by passing the request and entry straight to
 * TDIHelper.generateFeed and returning its result unchanged. No Domino-specific work happens here,
 * so the content depends entirely on that helper and on the entry's parameters.
 */
package com.ibm.mashuphub.plugin.domino;

import com.ibm.mashuphub.helper.tdi.TDIHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

/**
 * Generates the Domino feed content through the TDI helper.
 */
public class DominoGenerator extends BaseGeneratorPlugin {

    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    @Override
    public FeedContent generateFeed(
            RequestData rdata,
            Entry entry) {
        return TDIHelper.generateFeed(rdata, entry);
    }

}
