package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.plugin.iice.IICEPluginConstants;
import com.ibm.mashuphub.plugin.iice.utils.IICEConfigurationManager;
import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfiguration;
import com.ibm.mashuphub.plugin.iice.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the configurator of an entry's repository type (repoTypeID) and a content manager
 * connected through it.
 */
public class RepositoryConfiguratorFactory {

	/** @throws IICERuntimeException 1503 when the repository cannot be reached */
	public ContentManager createContentManager(Entry entry) throws IICERuntimeException {
		String type = entry.getAttribute(IICEPluginConstants.PARAM_REPO_ID);
		RepositoryConfigurator configurator = createConfigurator(type, entry.getAttributes());
		ContentManager contentManager = IICEPluginConstants.REPO_ID_CM.equals(type) ? new CMContentManager() : new ContentManager();
		contentManager.configure(configurator);
		return contentManager;
	}

	/** A configurator of the connection of these attributes (or request parameters). */
	public RepositoryConfigurator createConfigurator(String repoTypeID, Map<String, String> attributes) throws IICERuntimeException {
		RepositoryConfigurator configurator = createConfigurator(repoTypeID);
		configurator.initialize(attributes);
		return configurator;
	}

	/** @throws IICERuntimeException 1503 for a repository type without a configurator */
	public RepositoryConfigurator createConfigurator(String repoTypeID) throws IICERuntimeException {
		HashMap<String, String> props = IICEConfigurationManager.getInstance().getIICEProperties();
		if (IICEPluginConstants.REPO_ID_FILENET_P8.equals(repoTypeID)) {
			return new FilenetP8Configurator(new RepositoryConfiguration(FilenetP8Configurator.FILENET_PREFIX, props), props);
		}
		if (IICEPluginConstants.REPO_ID_CM.equals(repoTypeID)) {
			return new DB2ContentManager84(new RepositoryConfiguration("CM", props), props); //$NON-NLS-1$
		}
		throw new IICERuntimeException(Util.formatMessage("No configurator for the repository type {0}", repoTypeID), null, 1503); //$NON-NLS-1$
	}
}
