package com.ibm.mashuphub.util;

import java.util.Locale;

import com.ibm.mashuphub.Copyright;
import com.ibm.mashuphub.i18n.Messages;

/**
 * The messages of one resource bundle in the default locale, for code that runs without a
 * request (the command-line tools and the upgrade). Arguments fill {0}, {1}, ...; a key the
 * bundle lacks gives the key itself.
 */
public class NLSMessages {

	static final String copyright() {
		return Copyright.copyright;
	}

	private final Messages messages;

	/**
	 * @param baseName base name of the resource bundle, e.g. "com.ibm.mashuphub.helper.nls.upgrade"
	 */
	public NLSMessages(String baseName) {
		this.messages = Messages.createMsg(baseName, Locale.getDefault());
	}

	public String getString(String key, String... args) {
		return messages.getString(key, (Object[]) args);
	}
}
