/*
 * Defines the numeric message codes for this plugin's messages, all offset from a base of 500. It
 * also turns a code plus a severity into a message id through the shared message utilities, and
 * holds only static members.
 */
package com.ibm.mashuphub.plugin.msaccess;

import com.ibm.mashuphub.i18n.MessageUtils;

public class msAccessMsgCodes {
    static final String copyright() {return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}
    public static final String RESOURCE_BUNDLE_NAME = "com.ibm.mashuphub.plugin.msaccess.nls.msaccess";
    private static final int BASE_CODE_NUMBER = 500;
    
    public static final int SUCCESS = BASE_CODE_NUMBER + 0;
    public static final int ERROR_NO_FILE = BASE_CODE_NUMBER + 1;
    public static final int ERROR_ATOMGEN = BASE_CODE_NUMBER + 2;
    public static final int ERROR_PARSE_DOC = BASE_CODE_NUMBER + 3;
    /**
     * The unknown-error codes sit at the top of the range, 500 + 98 = 598 and 500 + 99 = 599,
     * leaving a gap after 503.
     */
    public static final int ERROR_UNKNOWN_RUNTIME = BASE_CODE_NUMBER + 98;
    public static final int ERROR_UNKNOWN = BASE_CODE_NUMBER + 99;
    
    private msAccessMsgCodes() {}
    
    public static String getMessageId(int code,String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
