package com.ibm.rita.threads;

import com.ibm.rita.data.Config;
import com.ibm.rita.data.Database;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the queries pushed with Database.pushRecord while Database._threadStatus is true. A query
 * that fails is appended to the backup file (Config.getFileBackupPath) and sets the thread error
 * status.
 */
public class Record extends Thread {

	private static final Log log = LogFactory.getLog(Record.class);

	public Record() {
		super("mmms-record");
		setDaemon(true);
	}

	public void run() {
		Database._threadAlive = true;
		try {
			while(Database._threadStatus) {
				String query;
				try {
					query = Database._queue.poll(1, TimeUnit.SECONDS);
				}catch(InterruptedException e) {
					break;
				}
				if(query != null && Database.update(query) < 0) {
					Database._threadErrorStatus = true;
					backup(query);
				}
			}
		}finally {
			Database._threadAlive = false;
		}
	}

	private static void backup(String query) {
		try {
			File f = new File(Config.getFileBackupPath());
			f.getParentFile().mkdirs();
			FileWriter w = new FileWriter(f, true);
			try {
				w.write(query + ";\n");
			}finally {
				w.close();
			}
		}catch(Exception e) {
			log.error("Failed to back up query: " + query, e);
		}
	}
}
