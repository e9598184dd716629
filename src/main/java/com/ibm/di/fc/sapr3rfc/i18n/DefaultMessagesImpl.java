/*
 * Looks up message text by key from a named resource bundle, held in one ResourceHash built by the
 * constructor and shared by both getMessage forms.
 */
package com.ibm.di.fc.sapr3rfc.i18n;

import com.ibm.di.server.ResourceHash;

import java.util.MissingResourceException;

public final class DefaultMessagesImpl implements Messages {

	private static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Holdings \n" +
		"(c) Copyright Example Holdings 2003, 2006     All Rights Reserved. \n" +
		"US Government Users Restricted Rights - Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n";

	// ResourceHash instance
	private ResourceHash bundle = null;
	
	/**
	 * The bundle is loaded once here, so every later lookup uses the bundle name given at
	 * construction.
	 */
	public DefaultMessagesImpl(String bundleName) throws MissingResourceException {
		bundle = new ResourceHash(bundleName);
		if (bundle == null) {
			throw new MissingResourceException("Failed to load bundle",
					getClass().getName(), bundleName);
		}
	}

	/**
	 * The key and the argument array are passed as they are to ResourceHash, which builds the
	 * resulting string.
	 */
	public String getMessage(String key, Object[] arguments) {
		return bundle.getString(key, arguments);
	}

	public String getMessage(String key) {
		return bundle.getString(key);
	}

}
