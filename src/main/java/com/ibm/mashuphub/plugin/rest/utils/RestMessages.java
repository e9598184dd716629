package com.ibm.mashuphub.plugin.rest.utils;

import com.ibm.mashuphub.i18n.Messages;

/**
 * The REST plug-in's texts (bundle com.ibm.mashuphub.plugin.rest.nls.rest) in the default locale.
 */
public class RestMessages {

	private static final String BUNDLE = "com.ibm.mashuphub.plugin.rest.nls.rest"; //$NON-NLS-1$

	/**
	 * The text of a key with its places {0}, {1}, ... filled from args.
	 */
	public static String getString(String key, String[] args) {
		return Messages.createMsg(BUNDLE, null).getString(key, (Object[]) args);
	}
}
