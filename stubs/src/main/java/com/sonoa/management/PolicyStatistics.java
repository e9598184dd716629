/*
 * Stand-in for the feed control module (FCM) client library: the statistics of a global policy.
 */
package com.sonoa.management;

public class PolicyStatistics {

	private final String policyName;
	private final boolean enabled;

	public PolicyStatistics(String policyName, boolean enabled) {
		this.policyName = policyName;
		this.enabled = enabled;
	}

	public String getPolicyName() {
		return policyName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** @return the requests the policy acted on; no feed traffic passes through the stand-in. */
	public long getRequestCount() {
		return 0;
	}
}
