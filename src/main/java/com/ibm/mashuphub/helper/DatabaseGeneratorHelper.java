package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.TrackingConfigTable;
import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates the hub database outside the application server.
 */
public class DatabaseGeneratorHelper {
	/** true while the generator runs from a command line main, outside the application server */
	private static boolean invokedByMain = false;

	/**
	 * @return true when the database is generated from a command line main; DataSrcFactory then
	 *         connects directly instead of through the server's data source
	 */
	public static boolean isInvokedbyMain() {
		return invokedByMain;
	}

	/**
	 * Creates the usage tracking store (the mmms_* tables and its admin vendor with the key) in
	 * the hub database of the current settings, over a new tracking connection; the vendor's key
	 * is kept in mmms.config.ini, its name and key in the tracking configuration that the tracking
	 * reads.
	 */
	public static void installRitaStandalone(String appPath, String baseURL, String contextPath, Map<String, String> errors,
			String user, String password, String key) {
		Config.init(appPath);
		Database.closeConnection();
		Database.resetConnection();
		Database.init(user, password, key);
		if (!Database.isInstalledSuccessfully()) {
			errors.put("installRita", "Unable to create the usage tracking tables"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		Config.installed();
		Map<String, String> vendor = new HashMap<String, String>();
		vendor.put(TrackingConfigTable.VNAME, Config.adminuser);
		vendor.put(TrackingConfigTable.VPK, Config.key);
		try {
			new TrackingConfigTable().updateConfig(vendor);
		} catch (HubException e) {
			errors.put("installRita", e.getMessage()); //$NON-NLS-1$
		}
	}
}
