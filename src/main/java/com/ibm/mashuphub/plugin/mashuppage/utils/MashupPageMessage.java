package com.ibm.mashuphub.plugin.mashuppage.utils;

import java.util.Locale;

import com.ibm.mashuphub.i18n.Messages;

/**
 * The texts of the mashup page plug-in (bundle com.ibm.mashuphub.plugin.mashuppage.nls.mashuppage),
 * with {0}, {1}... filled from the arguments.
 */
public class MashupPageMessage {
	private static final String BUNDLE_NAME = "com.ibm.mashuphub.plugin.mashuppage.nls.mashuppage"; //$NON-NLS-1$

	private MashupPageMessage() {
	}

	public static String getString(String key) {
		return getString(key, Locale.getDefault());
	}

	public static String getString(String key, Locale locale, String... args) {
		return Messages.createMsg(BUNDLE_NAME, locale).getString(key, (Object[]) args);
	}
}
