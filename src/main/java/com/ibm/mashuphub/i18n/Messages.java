package com.ibm.mashuphub.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.mashuphub.Copyright;

/**
 * The messages of one resource bundle in one locale. Messages are looked up by key; a message id
 * (see MessageUtils) is a key too. Arguments fill the {0}, {1}, ... places of the text.
 * A key the bundle does not hold gives the key itself, so a missing text never breaks a reply.
 */
public class Messages {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final Log log = LogFactory.getLog(Messages.class);

	private final ResourceBundle bundle;
	private final Locale locale;

	protected Messages(ResourceBundle bundle, Locale locale) {
		this.bundle = bundle;
		this.locale = locale;
	}

	/**
	 * @param bundleName base name of the resource bundle, e.g.
	 *            "com.ibm.mashuphub.controller.nls.PluginController"
	 * @param locale the locale of the texts; null means the default locale
	 */
	public static Messages createMsg(String bundleName, Locale locale) {
		Locale loc = (locale == null) ? Locale.getDefault() : locale;
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(bundleName, loc);
		} catch (MissingResourceException e) {
			log.error("Resource bundle not found: " + bundleName, e); //$NON-NLS-1$
		}
		return new Messages(rb, loc);
	}

	public Locale getLocale() {
		return locale;
	}

	/** The text of a key, or the key when the bundle lacks it. */
	public String getString(String key) {
		if (bundle != null && key != null) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
				log.warn("Message key not found: " + key); //$NON-NLS-1$
			}
		}
		return key;
	}

	/** The text of a key with its places filled from args. */
	public String getString(String key, Object... args) {
		String text = getString(key);
		if (args == null || args.length == 0 || text == null) {
			return text;
		}
		return new MessageFormat(text, locale).format(args);
	}

	/** The text of a message id, without the id. */
	public String getMsg(String msgId, Object... args) {
		return getString(msgId, args);
	}

	/** The text of a message id for showing to a user: "id: text". */
	public String getDisplayableMsg(String msgId, Object... args) {
		return msgId + ": " + getString(msgId, args); //$NON-NLS-1$
	}
}
