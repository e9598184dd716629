package com.ibm.mashuphub.plugin.sap;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin: 701 to 703 for specific outcomes, 799 for an internal error.
 */
public class SAPMsgCodes {

    private SAPMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 701 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
