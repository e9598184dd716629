/*
 * Stand-in for the logging toolkit's Level, as the identity agent's JNDI providers (001_ibm) use
 * it: the three debug levels they log at.
 */
package com.ibm.log;

/**
 * A named log level.
 */
public class Level {
	public static final Level DEBUG_MIN = new Level("DEBUG_MIN");
	public static final Level DEBUG_MID = new Level("DEBUG_MID");
	public static final Level DEBUG_MAX = new Level("DEBUG_MAX");

	private final String name;

	private Level(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
