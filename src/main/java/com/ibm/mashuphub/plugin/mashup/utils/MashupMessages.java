package com.ibm.mashuphub.plugin.mashup.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the mashup plug-in (bundle com.ibm.mashuphub.plugin.mashup.nls.mashup), with
 * {0}, {1}... replaced by the arguments.
 */
public class MashupMessages {
	private static final String BUNDLE_NAME = "com.ibm.mashuphub.plugin.mashup.nls.mashup";

	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	private MashupMessages() {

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
		return getString(key, locale, new String[0]);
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
				s = s.replace("{" + i + "}", String.valueOf(args[i]));
			}
		} catch (MissingResourceException e) {
			s = "Could not find the message for message key " + key + ".";
		}
		return s;
	}
}
