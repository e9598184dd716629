/*
 * Stand-in for the identity agent's logger, as the JNDI providers (001_ibm) call it. It hands
 * the text to commons-logging: DEBUG_MIN and DEBUG_MID at debug, DEBUG_MAX at trace.
 */
package com.ibm.itimagent.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.log.Level;

/**
 * The agent's single logger.
 */
public class Logger {
	private static final Logger instance = new Logger();
	private static final Log log = LogFactory.getLog("com.ibm.itimagent");

	public static Logger getInstance() {
		return instance;
	}

	public void logText(Level level, Object source, String method, String text) {
		logException(level, source, method, null, text);
	}

	public void logException(Level level, Object source, String method, Throwable t, String text) {
		String msg = source.getClass().getName() + "." + method + ": " + text;
		if (level == Level.DEBUG_MAX) {
			log.trace(msg, t);
		}
		else {
			log.debug(msg, t);
		}
	}
}
