package com.ibm.mashuphub.plugin.domino;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin: 1 to 3 for specific outcomes, 99 for an internal error.
 */
public class DominoMsgCodes {

    private DominoMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 1 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
