/*
 * Holds one dependency between two catalog entries as fixed values: the dependent's id, the
 * provider's id and title, a creator id, and whether the link is direct.
 */
package com.ibm.mashuphub.core.depends;

/**
 * One dependency: the dependent entry reads the provider entry, directly or through others.
 */
public class Dependency {

	private final String dependentId;
	private final String providerId;
	private final String providerTitle;
	private final String creatorId;
	/**
	 * False when the dependent reaches the provider only through other entries.
	 */
	private final boolean direct;

	public Dependency(String dependentId, String providerId, String providerTitle, String creatorId, boolean direct) {
		this.dependentId = dependentId;
		this.providerId = providerId;
		this.providerTitle = providerTitle;
		this.creatorId = creatorId;
		this.direct = direct;
	}

	public String getDependentId() {
		return dependentId;
	}

	public String getProviderId() {
		return providerId;
	}

	public String getProviderTitle() {
		return providerTitle;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public boolean isDirect() {
		return direct;
	}
}
