/*
 * Changes the hub database password in two places: the config file and the server's data source.
 * The password goes to the migrated or regular config entry depending on the current data source,
 * and the file is saved. The factory is reset so the next data source is built from the saved
 * settings, and that data source then pushes its properties to the server. The factory is reset
 * again at the end.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeDatabasePassword {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Vendor\nPackage: com.ibm.mashuphub\n(C) Copyright Example Vendor Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.\n\n";
	}

	/**
	 * Logs under the data source factory's category, so this class's debug output follows that
	 * logger's level.
	 */
	private static final Log log = LogFactory.getLog(DataSrcFactory.class);
    private static boolean isDebug = log.isDebugEnabled(); 

	/**
	 * Stores the new database password in the config file and updates the
	 * data source properties with it.
	 * 
	 * @param password the new database password
	 */
	public static void changeDatabasePassword(final String password) throws Exception {
		if (isDebug) {
			log.debug("Enter changeDatabasePassword");
		}

		ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.tools.nls.tools", Locale.getDefault());

		DataSrc ds = DataSrcFactory.getDataSource();
		if (ds.isMigrated()) {
			ConfigFileHelper.setHubDbMigratedPassword(password);
		} else {
			ConfigFileHelper.setHubDbPassword(password);
		}

		ConfigFileHelper.saveConfigFile(ConfigFileHelper.getApplicationPath() + HubConstants.CONFIG_FILE);

		if (isDebug) {
			log.debug("changeDatabasePassword - updated the config file");
		}

		// Without this reset the factory would return the data source built before the password
		// changed.
		DataSrcFactory.reset();

		// update the password in WebSphere data source
		try {
			ds = DataSrcFactory.getDataSource();
			ds.updateDataSourceProperties();
		} catch (Exception e) {
			log.error("Failed to update the password in WebSphere data source", e);
			// The config file has already been saved by this point, so the new password stays in
			// the file even when this step fails.
			throw e;
		}

		DataSrcFactory.reset();

		if (isDebug) {
			log.debug(i18n.getString("change.db.pwd.successful"));
		}

	}

}
