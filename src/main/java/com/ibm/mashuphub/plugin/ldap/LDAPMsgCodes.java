package com.ibm.mashuphub.plugin.ldap;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin: 301 to 303 for specific outcomes, 399 for an internal error.
 */
public class LDAPMsgCodes {

    private LDAPMsgCodes() {}

    /**
     * Builds the id of the message text for a code and severity, for example 301 with "E".
     */
    public static String getMessageId(int code, String severity) {
        return MessageUtils.createSysPluginMsgId(code, severity, false);
    }
}
