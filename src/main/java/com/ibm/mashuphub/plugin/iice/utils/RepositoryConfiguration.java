package com.ibm.mashuphub.plugin.iice.utils;

import com.ibm.mashuphub.plugin.iice.model.IICEProperty;
import com.venetica.vbr.configuration.BridgeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one repository type: the plug-in properties named "&lt;prefix&gt;.&lt;setting&gt;"
 * (for example FilenetP8.use.labels), and the method properties every item has
 * ("&lt;prefix&gt;.methodProperties", comma-separated).
 */
public class RepositoryConfiguration {

	private final Map<String, Object> configuration = new HashMap<String, Object>();
	private final Map<String, RepositoryConfigurationProperty> properties = new LinkedHashMap<String, RepositoryConfigurationProperty>();

	public RepositoryConfiguration(String prefix, Map<String, String> iiceProps) {
		for (Map.Entry<String, String> e : iiceProps.entrySet()) {
			if (e.getKey().startsWith(prefix + ".")) { //$NON-NLS-1$
				configuration.put(e.getKey().substring(prefix.length() + 1), e.getValue());
			}
		}
		for (String name : Util.convertToList((String) configuration.get("methodProperties"))) { //$NON-NLS-1$
			properties.put(name, new RepositoryConfigurationProperty(name, true));
		}
	}

	public Map<String, Object> getConfiguration() {
		return configuration;
	}

	/** A new connector configuration for a repository of this type. */
	public BridgeConfig getBridgeConfig() {
		return new BridgeConfig();
	}

	/** The configured property of this name, or null. */
	public RepositoryConfigurationProperty getPropertyByIICEName(String name) {
		return properties.get(name);
	}

	/** The given properties, but those the configuration names, followed by the configured ones. */
	public List<IICEProperty> filterAndAddProperties(List<IICEProperty> found) {
		List<IICEProperty> result = new ArrayList<IICEProperty>();
		for (IICEProperty p : found) {
			if (!properties.containsKey(p.getName())) {
				result.add(p);
			}
		}
		for (String name : properties.keySet()) {
			result.add(new IICEProperty(name, name));
		}
		return result;
	}
}
