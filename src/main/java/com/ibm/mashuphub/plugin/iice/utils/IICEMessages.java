package com.ibm.mashuphub.plugin.iice.utils;

import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.plugin.iice.IICEPluginConstants;

import java.util.Locale;

/**
 * The messages of the plug-in's error codes (bundle com.ibm.mashuphub.plugin.iice.nls.iice).
 */
public class IICEMessages {

	/** For example 1503 gives CDHFD1503E. */
	public static String getMessageId(int code) {
		return "CDHFD" + code + "E"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The id and the text of the code's message, for example "CDHFD1503E: Could not connect ...". */
	public static String getErrorMessage(int code, Locale locale) {
		String id = getMessageId(code);
		return id + ": " + Messages.createMsg(IICEPluginConstants.I18N_BUNDLE_LOCATION, locale).getString(id); //$NON-NLS-1$
	}
}
