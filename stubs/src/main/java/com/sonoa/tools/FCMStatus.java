/*
 * Stand-in for the feed control module (FCM) client library: the state of an FCM server.
 */
package com.sonoa.tools;

public enum FCMStatus {
	RUNNING, STOPPED
}
