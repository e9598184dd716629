package com.ibm.mashuphub.plugin.iwidgeturl.utils;

import java.util.Locale;

import com.ibm.mashuphub.i18n.Messages;

/**
 * The texts of the iWidget URL plug-in (bundle com.ibm.mashuphub.plugin.iwidgeturl.nls.iwidgeturl),
 * with {0}, {1}... filled from the arguments.
 */
public class IWidgetMessages {
	private static final String BUNDLE_NAME = "com.ibm.mashuphub.plugin.iwidgeturl.nls.iwidgeturl"; //$NON-NLS-1$

	private IWidgetMessages() {
	}

	public static String getString(String key) {
		return getString(key, Locale.getDefault());
	}

	public static String getString(String key, Locale locale, String... args) {
		return Messages.createMsg(BUNDLE_NAME, locale).getString(key, (Object[]) args);
	}
}
