package com.ibm.mashuphub.plugin.iwidgets.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IWidgetMessages {
	private static final String BUNDLE_NAME = "com.ibm.mashuphub.plugin.iwidgets.nls.iwidget";

	/*
     * return copyright header
     */
    final static String copyright() {
        return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	private IWidgetMessages() {

	}

	/**
	 * Create the string based on the key. The default locale is system default.
	 * 
	 * @param key 
	 * @return String
	 */
	public static String getString(String key) {
		return getString(key, DEFAULT_LOCALE);
	}

	/**
	 * Create the string based on the key and locale.
	 * @param key 
	 * @param locale 
	 * @return String
	 */
	public static String getString(String key, Locale locale) {
		String s = null;
		try {
			ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			s = i18n.getString(key);

		} catch (MissingResourceException e) {
			s = notFoundMsg(key, locale);
		}
		return s;
	}

	/**
	 * Create the string based on the key and the default locale.
	 * @param key 
	 * @return String
	 */
	public static String getString(String key, String... args) {
		return getString(key, DEFAULT_LOCALE, args);
	}

	/**
	 * Create the internationalized string based on locale, key and the
	 * arguments if exist.
	 * 
	 * @param key
	 *            The key of the specific message within bundle file.
	 * @param args
	 *            The replaceable arguments for current message.
	 * @param locale
	 * @return String
	 */
	public static String getString(String key, Locale locale, String... args) {

		String s = null;

		try {
			ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			s = i18n.getString(key);
			// Replace the arguments
			for (int i = 0; i < args.length; i++) {
				String replaceMe = "{" + i + "}";
				s = s.replace(replaceMe, args[i]);
			}
		} catch (MissingResourceException e) {
			s = notFoundMsg(key, locale);
		}

		return s;
	}

	/**
	 * Create the message based on locale and key, fill it with key name
	 * @param key
	 * @param locale
	 */
	private static String notFoundMsg(String key, Locale locale) {
		String s = null;

		try {
			ResourceBundle i18n = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			s = i18n.getString(IWidgetPropertiesKeys.MSG_NOT_FOUND_ERROR_ID);
			s = s.replace("{0}", key);
		} catch (MissingResourceException e) {
			s = "Could not find the message for message key " + key + ".";
		}
		return s;
	}

}
