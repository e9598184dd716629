/*
 * Stand-in for the feed control module (FCM) client library: the statistics of a server's
 * policies. No feed traffic passes through the stand-in, so the counts stay 0.
 */
package com.sonoa.tools;

import com.sonoa.management.PolicyStatistics;
import com.sonoa.management.Statistics;

import java.util.ArrayList;

public class StatisticsService {

	private final Server server;

	StatisticsService(Server server) {
		this.server = server;
	}

	public Statistics getRateLimitStatisticsForAFeed(String feedId) throws SonoaClientException {
		Integer limit = server.domain("Info20").rateLimits.get(feedId);
		if (limit == null) {
			throw new SonoaClientException("No rate limit for feed " + feedId);
		}
		return new Statistics();
	}

	public ArrayList<PolicyStatistics> getGlobalPolicyStatistics() {
		ArrayList<PolicyStatistics> list = new ArrayList<PolicyStatistics>();
		Domain domain = server.domain("Info20");
		for (String name : domain.policies.keySet()) {
			list.add(new PolicyStatistics(name, domain.policies.get(name).booleanValue()));
		}
		return list;
	}
}
