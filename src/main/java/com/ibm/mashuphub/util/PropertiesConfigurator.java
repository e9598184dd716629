package com.ibm.mashuphub.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads a properties file (such as server.config.ini), lets its values be read and changed, and
 * writes it back.
 */
public class PropertiesConfigurator {
	private Properties properties = new Properties();
	private boolean changed = false;

	public void readProperties(InputStream in) throws IOException {
		properties.load(in);
	}

	public void readProperties(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			readProperties(in);
		} finally {
			in.close();
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A null value removes the key, as Properties holds no null.
	 */
	public void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		changed = true;
	}

	public void removeProperty(String key) {
		properties.remove(key);
		changed = true;
	}

	public Properties getProperties() {
		return properties;
	}

	public void writeProperties(String path) throws IOException {
		writeProperties(path, true);
	}

	/**
	 * @param force
	 *            write even when no value was changed since the file was read
	 */
	public void writeProperties(String path, boolean force) throws IOException {
		if (!force && !changed)
			return;
		OutputStream out = new FileOutputStream(path);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
		changed = false;
	}
}
