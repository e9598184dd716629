package com.ibm.mashuphub.plugin.purexml;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes of the pureXML plug-in (601 to 609); their texts are in the plug-in's bundle.
 */
public class PureXmlMsgCodes {

    private PureXmlMsgCodes() {
    }

    /**
     * Builds the id of the message text for a code and severity, for example 601 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
