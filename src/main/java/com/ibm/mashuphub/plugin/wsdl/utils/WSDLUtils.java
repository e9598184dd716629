package com.ibm.mashuphub.plugin.wsdl.utils;

import com.ibm.mashuphub.util.Util;

import java.io.File;

/**
 * The temp work area of one WSDL entry: a folder under the temp dir, named by plug-in and object
 * id, where a WSDL and the files it imports are written to be parsed.
 */
public class WSDLUtils {

	private WSDLUtils() {
	}

	/**
	 * Makes the entry's work area, if it is not there.
	 */
	public static void createTempWorkAreaDir(String pluginId, String objectId) {
		new File(getTempWorkAreaDir(pluginId, objectId)).mkdirs();
	}

	/**
	 * @return the path of the entry's work area, ending in the file separator
	 */
	public static String getTempWorkAreaDir(String pluginId, String objectId) {
		return Util.getTempDir() + File.separator + "wsdl_" + pluginId + "_" + objectId + File.separator; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Deletes the entry's work area and the files left in it.
	 */
	public static void removeTempWorkAreaDir(String pluginId, String objectId) {
		File dir = new File(getTempWorkAreaDir(pluginId, objectId));
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
