package com.ibm.mashuphub.plugin.spacetemplate.utils;

import java.util.Locale;

/**
 * The texts of the space template plug-in (bundle
 * com.ibm.mashuphub.plugin.spacetemplate.nls.spacetemplate), by the ids of MessageKeys.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.mashuphub.plugin.spacetemplate.nls.spacetemplate"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		return getString(key, Locale.getDefault());
	}

	public static String getString(String key, Locale locale) {
		return com.ibm.mashuphub.i18n.Messages.createMsg(BUNDLE_NAME, locale).getString(key);
	}
}
