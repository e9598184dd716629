/*
 * Stand-in for the feed control module (FCM) client library: a client IP filter rule of a domain.
 */
package com.sonoa.tools;

public class MatchRuleData {

	private final String ip;
	private final int mask;
	private final String action;

	MatchRuleData(String ip, int mask, String action) {
		this.ip = ip;
		this.mask = mask;
		this.action = action;
	}

	public String getSourceAddressIP() {
		return ip;
	}

	/** @return the number of leading one bits of the subnet mask. */
	public int getMask() {
		return mask;
	}

	/** @return "allow" or "deny". */
	public String getAction() {
		return action;
	}
}
