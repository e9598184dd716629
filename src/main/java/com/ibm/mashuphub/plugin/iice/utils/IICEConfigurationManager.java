/*
 * Loads the plug-in's settings once from a properties file under the hub's application path and
 * hands them out as a string map through one lazily created instance. An unreadable file is
 * logged, not thrown, so the map then holds only what was read before the failure, possibly
 * nothing.
 */
package com.ibm.mashuphub.plugin.iice.utils;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.helper.ConfigFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The plug-in's settings, read once from server/plugins/com.ibm.mashuphub.plugin.iice/classes/iice.properties
 * of the hub's folder.
 */
public class IICEConfigurationManager {

	private static final Log log = LogFactory.getLog(IICEConfigurationManager.class);

	private static IICEConfigurationManager instance;

	private final HashMap<String, String> properties = new HashMap<String, String>();

	/**
	 * The file is read only here, so changes to it take effect only after the class is loaded
	 * again.
	 */
	private IICEConfigurationManager() {
		File file = new File(ConfigFileHelper.getApplicationPath(), "server/plugins/" + HubConstants.IICE_SYSTEM_DIR + "/classes/iice.properties"); //$NON-NLS-1$ //$NON-NLS-2$
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			log.error("Cannot read the content repository plug-in settings " + file, e); //$NON-NLS-1$
		}
		for (String name : p.stringPropertyNames()) {
			properties.put(name, p.getProperty(name));
		}
	}

	/**
	 * Synchronized so that two first callers cannot both build an instance and read the file
	 * twice.
	 */
	public static synchronized IICEConfigurationManager getInstance() {
		if (instance == null) {
			instance = new IICEConfigurationManager();
		}
		return instance;
	}

	/**
	 * Returns the shared map itself, so a change by one caller is seen by every later caller.
	 */
	public HashMap<String, String> getIICEProperties() {
		return properties;
	}
}
