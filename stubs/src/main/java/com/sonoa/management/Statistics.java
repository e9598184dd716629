/*
 * Stand-in for the feed control module (FCM) client library: the rate-limit statistics of a feed.
 */
package com.sonoa.management;

public class Statistics {
}
