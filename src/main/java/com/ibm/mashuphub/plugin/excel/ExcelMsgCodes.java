package com.ibm.mashuphub.plugin.excel;

import com.ibm.mashuphub.i18n.MessageUtils;

/**
 * Message codes for this plugin, starting at 100: 101 to 115 for specific outcomes (the editor's
 * checks and the workbook's reading), 199 for unknown failures.
 */
public class ExcelMsgCodes {

	private ExcelMsgCodes() {}

	/**
	 * Builds the id of the message text for a code and severity, for example 104 with "E".
	 */
	public static String getMessageId(int code, String severity) {
		return MessageUtils.createSysPluginMsgId(code, severity, false);
	}
}
