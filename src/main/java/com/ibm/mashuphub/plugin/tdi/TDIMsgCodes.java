package com.ibm.mashuphub.plugin.tdi;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin: 901 to 903 for specific outcomes, 999 for an internal error.
 */
public class TDIMsgCodes {

    private TDIMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 901 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
