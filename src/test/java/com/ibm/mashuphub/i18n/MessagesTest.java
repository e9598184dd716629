/*
 * Resolves a message id built by ControllerMsgCodes in the PluginController bundle for US English,
 * and checks both argument filling and what an unknown key returns.
 */
package com.ibm.mashuphub.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ibm.mashuphub.controller.ControllerMsgCodes;

class MessagesTest {

	@Test
	void pluginControllerMessageIdsResolveWithArguments() {
		Messages i18n = Messages.createMsg("com.ibm.mashuphub.controller.nls.PluginController", Locale.US);
		// Number 13 with severity E gives CDHUB0013E, the number padded to four digits.
		String msgId = ControllerMsgCodes.getMessageId(13, "E");
		assertEquals("CDHUB0013E", msgId);
		// getDisplayableMsg puts the id and a colon before the text and fills its placeholder with
		// p1.
		assertEquals("CDHUB0013E: The plug-in id p1 is not valid.", i18n.getDisplayableMsg(msgId, "p1"));
		assertEquals("The entry was deleted while you edited it.", i18n.getString("error.bad.update.deleted"));
		// a key the bundle lacks is shown as itself
		assertEquals("no.such.key", i18n.getString("no.such.key"));
	}
}
