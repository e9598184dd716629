/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the configuration of one repository connector (its name and its connector properties).
 */
package com.venetica.vbr.configuration;

import java.util.Properties;
import java.util.UUID;

public class BridgeConfig {

	private String name;
	private String description;
	private String persistentID;
	private Properties properties = new Properties();
	private final Properties customProperties = new Properties();

	public static String createPersistentID() {
		return UUID.randomUUID().toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPersistentID(String persistentID) {
		this.persistentID = persistentID;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getCustomProperties() {
		return customProperties;
	}

	@Override
	public String toString() {
		return name + " (" + persistentID + "): " + description;
	}
}
