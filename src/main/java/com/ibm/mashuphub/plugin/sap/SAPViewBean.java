package com.ibm.mashuphub.plugin.sap;

import com.ibm.mashuphub.plugin.tdi.TDIViewBean;

/**
 * The parameters of an SAP feed the TDI server makes, with rows for the import parameters of the
 * function (RFC) that the feed calls.
 */
public class SAPViewBean extends TDIViewBean {

	public int getNewRows() {
		return 3;
	}
}
