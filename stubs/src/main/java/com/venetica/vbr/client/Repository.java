/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * a repository, here a folder tree on the local disk. Folders are directories, content items the
 * other files (but the "<item>.properties" files beside them, which hold their properties). An
 * optional ".users" file in the root folder (user=password) is checked at logon; without it any
 * user name is let in.
 */
package com.venetica.vbr.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.venetica.vbr.configuration.BridgeConfig;

public class Repository {

	private final BridgeConfig config;
	private final File root;

	Repository(BridgeConfig config, File root) {
		this.config = config;
		this.root = root;
	}

	public BridgeConfig getBridgeConfig() {
		return config;
	}

	public void logon(String user, String password, Object context) throws LogonException {
		if (user == null || user.length() == 0) {
			throw new LogonException("No user name given for " + config.getName()); //$NON-NLS-1$
		}
		File users = new File(root, ".users"); //$NON-NLS-1$
		if (users.isFile()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(users)) {
				p.load(in);
			} catch (IOException e) {
				throw new LogonException("Cannot read " + users + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (!p.containsKey(user) || !p.getProperty(user).equals(password)) {
				throw new LogonException("Wrong user name or password for " + config.getName()); //$NON-NLS-1$
			}
		}
	}

	public RepoItem getRepoItem(RepoItemHandle handle) throws VeniceBridgeException {
		File f = file(handle.getItemID());
		if (handle.getItemType() == 1 && f.isFile()) {
			return new Content(this, f, handle.getItemID());
		}
		if (handle.getItemType() == 2 && f.isDirectory()) {
			return new Folder(this, f, handle.getItemID());
		}
		throw new ItemNotFoundException("No item " + handle.getURN() + " in " + config.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Folder getFolder(String itemID) throws ItemNotFoundException {
		File f = file(itemID);
		if (!f.isDirectory()) {
			throw new ItemNotFoundException("No folder " + itemID + " in " + config.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Folder(this, f, itemID);
	}

	/** The names of the item classes: the names of the folders that hold content items. */
	public String[] getItemClassList(int kind) {
		Map<String, List<String>> classes = itemClasses();
		return classes.keySet().toArray(new String[classes.size()]);
	}

	public ItemClass getItemClassByName(String name) throws VeniceBridgeException {
		List<String> items = itemClasses().get(name);
		if (items == null) {
			throw new ItemNotFoundException("No item class " + name + " in " + config.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Map<String, String> labels = new LinkedHashMap<String, String>();
		for (String id : items) {
			for (Property p : new Content(this, file(id), id).getProperties()) {
				labels.put(p.getName(), p.getLabel());
			}
		}
		Map<String, List<PropertyDescription>> complex = new LinkedHashMap<String, List<PropertyDescription>>();
		List<PropertyDescription> result = new ArrayList<PropertyDescription>();
		for (String p : new TreeSet<String>(labels.keySet())) {
			int dot = p.indexOf('.');
			if (dot < 0) {
				result.add(new PropertyDescription(p, labels.get(p)));
			} else {
				if (!complex.containsKey(p.substring(0, dot))) {
					complex.put(p.substring(0, dot), new ArrayList<PropertyDescription>());
					result.add(new ComplexPropertyDescription(p.substring(0, dot), complex.get(p.substring(0, dot))));
				}
				complex.get(p.substring(0, dot)).add(new PropertyDescription(p, labels.get(p)));
			}
		}
		return new ItemClass(name, result.toArray(new PropertyDescription[result.size()]));
	}

	/** item class name to the ids of its content items */
	private Map<String, List<String>> itemClasses() {
		Map<String, List<String>> classes = new LinkedHashMap<String, List<String>>();
		for (String id : walk("")) { //$NON-NLS-1$
			if (file(id).isFile()) {
				String parent = id.lastIndexOf('/') < 0 ? config.getName() : file(id).getParentFile().getName();
				classes.computeIfAbsent(parent, k -> new ArrayList<String>()).add(id);
			}
		}
		return classes;
	}

	/** The ids of the items under the folder of this id, at all depths, in name order. */
	List<String> walk(String folderID) {
		List<String> ids = new ArrayList<String>();
		for (String id : children(folderID)) {
			ids.add(id);
			if (file(id).isDirectory()) {
				ids.addAll(walk(id));
			}
		}
		return ids;
	}

	/** The ids of the items right in the folder of this id, in name order. */
	List<String> children(String folderID) {
		List<String> ids = new ArrayList<String>();
		String[] names = file(folderID).list();
		if (names != null) {
			for (String name : new TreeSet<String>(java.util.Arrays.asList(names))) {
				if (!name.startsWith(".") && !name.endsWith(Content.PROPERTIES)) { //$NON-NLS-1$
					ids.add(folderID.length() == 0 ? name : folderID + "/" + name); //$NON-NLS-1$
				}
			}
		}
		return ids;
	}

	File file(String itemID) {
		return itemID.length() == 0 ? root : new File(root, itemID);
	}

	RepoItemHandle handle(String itemID) {
		return new RepoItemHandle((file(itemID).isDirectory() ? RepoItemHandle.FOLDER : RepoItemHandle.CONTENT) + itemID);
	}

	@Override
	public String toString() {
		return config.getName();
	}
}
