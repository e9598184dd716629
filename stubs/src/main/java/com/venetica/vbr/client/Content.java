/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a content item: a file of the folder tree, whose properties are read from the properties file
 * beside it ("<item>.properties": name=value, several values as value|value, name.type=6 for a
 * date in epoch milliseconds, name.label=the property's label).
 */
package com.venetica.vbr.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class Content extends RepoItem {

	static final String PROPERTIES = ".properties"; //$NON-NLS-1$

	private final Property[] properties;

	Content(Repository repository, File file, String itemID) throws VeniceBridgeException {
		super(repository, file, itemID);
		Properties p = new Properties();
		File sidecar = new File(file.getPath() + PROPERTIES);
		if (sidecar.isFile()) {
			try (InputStream in = new FileInputStream(sidecar)) {
				p.load(in);
			} catch (IOException e) {
				throw new VeniceBridgeException("Cannot read " + sidecar + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		List<Property> list = new ArrayList<Property>();
		for (String name : new TreeSet<String>(p.stringPropertyNames())) {
			if (name.endsWith(".type") || name.endsWith(".label")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			int type = Integer.parseInt(p.getProperty(name + ".type", "2").trim()); //$NON-NLS-1$ //$NON-NLS-2$
			list.add(new Property(name, p.getProperty(name + ".label", name), type, p.getProperty(name).split("\\|"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		properties = list.toArray(new Property[list.size()]);
	}

	public Property[] getProperties() {
		return properties;
	}

	/** The property of this name, or null. */
	public Property getPropertyByName(String name) {
		for (Property p : properties) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The item's path under the repository's root. */
	public String getContentID() {
		return itemID;
	}

	public Folder getParentFolder() {
		int i = itemID.lastIndexOf('/');
		return new Folder(repository, file.getParentFile(), i < 0 ? "" : itemID.substring(0, i)); //$NON-NLS-1$
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<content id=\"").append(itemID).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Property p : properties) {
			sb.append("<property name=\"").append(p.getName()).append("\">").append(String.join("|", p.getValues())).append("</property>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return sb.append("</content>").toString(); //$NON-NLS-1$
	}
}
