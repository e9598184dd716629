package com.ibm.mashuphub.core.runtime;

/**
 * A plug-in that sets up (and removes) its own data when it is installed (uninstalled).
 */
public interface IInstallable {

	public void install();

	public void uninstall();
}
