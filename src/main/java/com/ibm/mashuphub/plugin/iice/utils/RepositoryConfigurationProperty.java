package com.ibm.mashuphub.plugin.iice.utils;

/**
 * A property that the repository configuration names: read from the items under its name, or,
 * for a method property, computed (Content.get&lt;name&gt;(), NativeContentURL, ParentFolder).
 */
public class RepositoryConfigurationProperty {

	private final String iiceName;
	private final boolean method;

	public RepositoryConfigurationProperty(String iiceName, boolean method) {
		this.iiceName = iiceName;
		this.method = method;
	}

	public String getIiceName() {
		return iiceName;
	}

	public boolean isMethod() {
		return method;
	}
}
