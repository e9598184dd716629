/*
 * Stand-in for the feed control module (FCM) client library: a policy domain of a server, kept in
 * memory, with its per-feed rate limits, data filters, client IP filters and policy switches.
 */
package com.sonoa.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Domain {

	public enum FeedType {
		atom, rss, xml
	}

	final String name;
	final Map<String, Integer> rateLimits = new LinkedHashMap<String, Integer>();
	final Map<String, Boolean> policies = new LinkedHashMap<String, Boolean>();
	private final List<DataFilter> filters = new ArrayList<DataFilter>();
	private final List<MatchRuleData> ipFilters = new ArrayList<MatchRuleData>();
	private int nextId = 1;

	Domain(String name) {
		this.name = name;
		policies.put("MDOSAttackDetector", Boolean.FALSE);
	}

	public synchronized void addRateLimit(String feedId, int limit) throws SonoaClientException {
		if (rateLimits.containsKey(feedId)) {
			throw new SonoaClientException("A rate limit exists for feed " + feedId);
		}
		rateLimits.put(feedId, limit);
	}

	public synchronized void updateRateLimit(String feedId, int limit) throws SonoaClientException {
		if (!rateLimits.containsKey(feedId)) {
			throw new SonoaClientException("No rate limit for feed " + feedId);
		}
		rateLimits.put(feedId, limit);
	}

	public synchronized void removeRateLimit(String feedId) throws SonoaClientException {
		if (rateLimits.remove(feedId) == null) {
			throw new SonoaClientException("No rate limit for feed " + feedId);
		}
	}

	public synchronized void addElementFilter(FeedType type, String element, String mask, boolean maskAllAttributes)
			throws SonoaClientException {
		if (find(DataFilter.FILTER_TYPE.ELEMENT, type, element) != null) {
			throw new SonoaClientException("The filter exists: " + element);
		}
		filters.add(new DataFilter(String.valueOf(nextId++), DataFilter.FILTER_TYPE.ELEMENT, type, element, mask,
				maskAllAttributes));
	}

	public synchronized void deleteElementFilter(String filterId) throws SonoaClientException {
		for (Iterator<DataFilter> it = filters.iterator(); it.hasNext();) {
			if (it.next().id.equals(filterId)) {
				it.remove();
				return;
			}
		}
		throw new SonoaClientException("No filter " + filterId);
	}

	public synchronized void deleteElementFilter(FeedType type, String element) throws SonoaClientException {
		remove(find(DataFilter.FILTER_TYPE.ELEMENT, type, element), element);
	}

	public synchronized void addGlobalFilter(FeedType type, String search, String replace) throws SonoaClientException {
		if (find(DataFilter.FILTER_TYPE.GLOBAL, type, search) != null) {
			throw new SonoaClientException("The filter exists: " + search);
		}
		filters.add(new DataFilter(String.valueOf(nextId++), DataFilter.FILTER_TYPE.GLOBAL, type, search, replace, false));
	}

	public synchronized void deleteGlobalFilter(FeedType type, String search) throws SonoaClientException {
		remove(find(DataFilter.FILTER_TYPE.GLOBAL, type, search), search);
	}

	public synchronized void addClientIPFilter(String ip, int mask, boolean allow) throws SonoaClientException {
		for (MatchRuleData rule : ipFilters) {
			if (rule.getSourceAddressIP().equals(ip)) {
				throw new SonoaClientException("The IP filter exists: " + ip);
			}
		}
		ipFilters.add(new MatchRuleData(ip, mask, allow ? "allow" : "deny"));
	}

	public synchronized void deleteClientIPFilter(String ip) throws SonoaClientException {
		for (Iterator<MatchRuleData> it = ipFilters.iterator(); it.hasNext();) {
			if (it.next().getSourceAddressIP().equals(ip)) {
				it.remove();
				return;
			}
		}
		throw new SonoaClientException("No IP filter for " + ip);
	}

	public synchronized ArrayList<DataFilter> getAllDataFilters() {
		return new ArrayList<DataFilter>(filters);
	}

	public synchronized List<MatchRuleData> getAllClientIPFilters() {
		return new ArrayList<MatchRuleData>(ipFilters);
	}

	public synchronized boolean isPolicyEnabled(String policy) throws SonoaClientException {
		Boolean enabled = policies.get(policy);
		if (enabled == null) {
			throw new SonoaClientException("No policy " + policy);
		}
		return enabled.booleanValue();
	}

	public synchronized void enableDisablePolicy(String policy, boolean enable) throws SonoaClientException {
		isPolicyEnabled(policy);
		policies.put(policy, enable);
	}

	private DataFilter find(DataFilter.FILTER_TYPE kind, FeedType type, String target) {
		for (DataFilter f : filters) {
			if (f.getFilterType() == kind && f.getFeedType() == type && f.getFilter().equals(target)) {
				return f;
			}
		}
		return null;
	}

	private void remove(DataFilter filter, String target) throws SonoaClientException {
		if (filter == null) {
			throw new SonoaClientException("No filter for " + target);
		}
		filters.remove(filter);
	}
}
