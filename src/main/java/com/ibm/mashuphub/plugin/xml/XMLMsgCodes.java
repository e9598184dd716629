package com.ibm.mashuphub.plugin.xml;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin, starting at 1100: 1101 to 1103 for specific outcomes, 1198 and
 * 1199 for unknown failures.
 */
public class XMLMsgCodes {

    private XMLMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 1101 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
