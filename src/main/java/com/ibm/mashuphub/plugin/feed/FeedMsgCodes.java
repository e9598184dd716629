package com.ibm.mashuphub.plugin.feed;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin, starting at 1700: 1701 to 1708 for specific outcomes, 1799 for
 * unknown failures.
 */
public class FeedMsgCodes {

    private FeedMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 1701 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
