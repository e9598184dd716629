package com.ibm.mashuphub.i18n;

import com.ibm.mashuphub.Copyright;

/**
 * Builds message ids: a product prefix, the code in four digits and the severity letter, for
 * example "CDHUB0604E" for hub code 604 or "CDHFD0801E" for system plug-in code 801. The ids are
 * also the keys of the messages in the bundles.
 */
public final class MessageUtils {

	static final String copyright() {
		return Copyright.copyright;
	}

	/** Prefix of the messages of the hub itself (controllers, tracking). */
	public static final String HUB_PREFIX = "CDHUB"; //$NON-NLS-1$
	/** Prefix of the messages of the plug-ins shipped with the hub. */
	public static final String SYS_PLUGIN_PREFIX = "CDHFD"; //$NON-NLS-1$

	private MessageUtils() {}

	/**
	 * @param code message number
	 * @param type severity: "E", "W" or "I"
	 * @return the hub message id, e.g. "CDHUB0013E"
	 */
	public static String createHubMsgId(int code, String type) {
		return createMsgId(HUB_PREFIX, code, type);
	}

	/**
	 * @param code message number
	 * @param type severity: "E", "W" or "I"
	 * @param hubMsg true for an id with the hub prefix instead of the plug-in one
	 * @return the plug-in message id, e.g. "CDHFD0801E"
	 */
	public static String createSysPluginMsgId(int code, String type, boolean hubMsg) {
		return createMsgId(hubMsg ? HUB_PREFIX : SYS_PLUGIN_PREFIX, code, type);
	}

	private static String createMsgId(String prefix, int code, String type) {
		return prefix + String.format("%04d", Integer.valueOf(code)) + (type == null ? "" : type); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
