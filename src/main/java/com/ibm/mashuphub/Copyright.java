package com.ibm.mashuphub;

/**
 * The copyright notice that the classes of the hub return from their copyright() methods.
 */
public final class Copyright {

	public static final String copyright = "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private Copyright() {}
}
