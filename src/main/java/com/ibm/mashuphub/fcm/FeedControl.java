/*
 * Declares the feed control operations the hub relies on: per-feed rate limits, element, global
 * and client IP filters, policy switches and statistics, the admin password, and the lifecycle and
 * configuration deployment of the controller. Each configuration and query method reports failure
 * as FeedControlException, while start, stop and status declare none.
 */
package com.ibm.mashuphub.fcm;

import com.sonoa.management.PolicyStatistics;
import com.sonoa.management.Statistics;
import com.sonoa.tools.DataFilter;
import com.sonoa.tools.MatchRuleData;

import java.util.ArrayList;
import java.util.List;

public interface FeedControl {

	public void addRateLimit(String feedId, int rateLimit)
			throws FeedControlException;

	public void updateRateLimit(String feedId, int rateLimit)
			throws FeedControlException;

	public void removeRateLimit(String feedId) throws FeedControlException;

	public void changePassword(String newPassword) throws FeedControlException;

	public Statistics getPolicyStatisticsForFeed(String feedId)
			throws FeedControlException;

	/**
	 * In FeedControlImpl, feedType must be exactly atom, rss or xml, and any other value throws.
	 */
	public void addElementFilter(String feedType, String elementName,
			String mask, boolean maskAllAttributes) throws FeedControlException;

	public void deleteElementFilter(String filterId)
			throws FeedControlException;

	public void deleteElementFilter(String feedType, String elementName)
			throws FeedControlException;

	/**
	 * FeedControlImpl matches feedType here ignoring case and does nothing for other values.
	 */
	public void addGlobalFilter(String feedType, String searchString,
			String replaceString) throws FeedControlException;

	public void deleteGlobalFilter(String feedType, String searchString)
			throws FeedControlException;

	public void addClientIPFilter(String clientIP, int mask, boolean allow)
			throws FeedControlException;

	public void deleteClientIPFilter(String clientIP)
			throws FeedControlException;

	public List<DataFilter> getAllDataFilters() throws FeedControlException;

	public List<MatchRuleData> getAllIPFilters() throws FeedControlException;

	public boolean isPolicyEnabled(String policyName)
			throws FeedControlException;

	public void enableDisablePolicy(String policyName, boolean enable)
			throws FeedControlException;

	public ArrayList<PolicyStatistics> getGlobalPolicyStatistics()
			throws FeedControlException;

	public void start();

	public void stop();

	/**
	 * True only when the controller reports itself running; a stopped or unknown status gives
	 * false.
	 */
	public boolean status();

	public void restart() throws FeedControlException;

	/**
	 * The host and port are passed in instead of being taken from the instance's configured ones.
	 */
	public void deploy(String fcmHost, int fcmMBeanConfigPort)
			throws FeedControlException;

	public void undeploy(String fcmHost, int fcmMBeanConfigPort)
			throws FeedControlException;

	public void init() throws FeedControlException;

}
