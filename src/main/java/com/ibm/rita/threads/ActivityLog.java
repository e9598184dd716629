/*
 * Stores each queued record log call as one row of its service table, pulling work from
 * Database._depreciatedlog on a daemon thread for as long as Database._threadStatus stays true.
 * run takes the calls one at a time, and save builds a parameterised INSERT from the call's column
 * map. A negative result from Database.update counts as a failed store.
 */
package com.ibm.rita.threads;

import com.ibm.rita.data.Database;
import com.ibm.rita.models.objects.DepreciatedLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the record log calls pushed with Database.pushLog into their service tables while
 * Database._threadStatus is true. A failed insert is logged and sets the thread error status.
 */
public class ActivityLog extends Thread {

	private static final Log log = LogFactory.getLog(ActivityLog.class);

	public ActivityLog() {
		super("mmms-activitylog");
		setDaemon(true);
	}

	/**
	 * Polling with a one-second timeout instead of blocking lets the loop see _threadStatus turn
	 * false within about a second; an interrupt ends the thread at once.
	 */
	public void run() {
		while(Database._threadStatus) {
			DepreciatedLog dl;
			try {
				dl = Database._depreciatedlog.poll(1, TimeUnit.SECONDS);
			}catch(InterruptedException e) {
				return;
			}
			if(dl != null && save(dl) < 0) {
				Database._threadErrorStatus = true;
				log.error("Failed to store a record for service " + dl.getSid());
			}
		}
	}

	private static int save(DepreciatedLog dl) {
		// The column names and the value array both come from iterating the same map, so each
		// placeholder lines up with its value, e.g. {a=1, b=2} gives "(A, B) VALUES (?, ?)" with
		// the values 1 and 2, where A and B are what buildServiceColumnNames returns.
		StringBuffer cols = new StringBuffer(), marks = new StringBuffer();
		for(String col : dl.getValues().keySet()) {
			if(cols.length() > 0) {
				cols.append(", ");
				marks.append(", ");
			}
			cols.append(Database.buildServiceColumnNames(col));
			marks.append("?");
		}
		Map<String, Object> values = dl.getValues();
		return Database.update("INSERT INTO " + Database.buildServiceTableName(dl.getSid()) +
				" (" + cols + ") VALUES (" + marks + ")", values.values().toArray());
	}
}
