/*
 * Adapts the old Entry data object to the plug-in IEntry API: most getters and setters pass
 * straight through to the wrapped entry, and each writing method wraps a HubException from the
 * entry or its resources in a CoreException. Parameters and resources passed in from outside are
 * copied into ParameterImpl or ResourceImpl objects when they are not already the kind the entry
 * stores. The allowed HTTP methods and the active content filter flag live only in this object,
 * not in the entry. The parameter and resource maps are handed out as copies, the attribute map as
 * the entry returns it.
 */
package com.ibm.mashuphub.core.model.impl;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IParameter;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link IEntry} of the plug-in API over the old {@link Entry}, which holds the data and
 * writes it through; old plug-ins reached through the adapters get that same
 * {@link #getEntry() Entry}.
 */
public class EntryImpl implements IEntry {

	private final Entry entry;
	/**
	 * Kept only here, not on the wrapped entry, and 0 until set; the same holds for the filter
	 * flag below.
	 */
	private int allowedHttpMethod;
	private boolean acfEnabled;

	public EntryImpl(Entry entry) {
		// Every delegating method dereferences this entry, so a null one fails with a
		// NullPointerException at the first such call.
		this.entry = entry;
	}

	/**
	 * Returns the old-generation entry this one wraps.
	 */
	public Entry getEntry() {
		return entry;
	}

	public String getObjectId() {
		return entry.getObjectId();
	}

	public String getTitle() {
		return entry.getTitle();
	}

	public String getDescription() {
		return entry.getDescription();
	}

	public String getUrl() {
		return entry.getUrl();
	}

	public void setUrl(String url) {
		entry.setUrl(url);
	}

	public boolean isSaved() {
		return entry.isSaved();
	}

	public boolean isTrackedpermission() {
		return entry.isTrackedpermission();
	}

	public boolean isTrackable() {
		return entry.isTrackable();
	}

	public boolean isPub() {
		return entry.isPub();
	}

	public String getCreatorId() {
		return entry.getCreatorId();
	}

	public String getVersion() {
		return entry.getVersion();
	}

	public String getCreationTime() {
		return entry.getCreationTime();
	}

	public String getLastUpdatedTime() {
		// The entry's timestamp serves as the last-updated time.
		return entry.getTimestamp();
	}

	public String getCreatorName() {
		// The author name is looked up from the object id and creator id on each call, not read
		// from the entry.
		return ObjectHelper.getObjectAuthor(entry.getObjectId(), entry.getCreatorId());
	}

	public String getPluginId() {
		return entry.getPluginId();
	}

	public String getMimetype() {
		return entry.getMimetype();
	}

	public int getLifeTime() {
		return entry.getLifeTime();
	}

	public boolean useCache() {
		// Only a lifetime of exactly 0 turns the cache off; any other value, a negative one
		// included, turns it on.
		return entry.getLifeTime() != 0;
	}

	public boolean isInAppTransaction() {
		return entry.isInAppTransaction();
	}

	public void setAppTransaction(boolean inAppTransaction) {
		entry.setAppTransaction(inAppTransaction);
	}

	/**
	 * Returns whether this entry writes the edit session's copy in the tmp tables.
	 */
	public boolean shouldUseTmpTable() {
		return entry.isUseTmpTable();
	}

	public boolean useMHUBLOGIN() {
		return entry.useMHUBLOGIN();
	}

	/**
	 * Returns the HTTP methods the feed may be called with: 1 GET, 2 POST, or both.
	 */
	public int getAllowedHttpMethod() {
		return allowedHttpMethod;
	}

	public void setAllowedHttpMethod(int allowedHttpMethod) {
		this.allowedHttpMethod = allowedHttpMethod;
	}

	/**
	 * Returns whether the feed goes through the active content filter.
	 */
	public boolean isACFEnabled() {
		return acfEnabled;
	}

	public void setACFEnabled(boolean acfEnabled) {
		this.acfEnabled = acfEnabled;
	}

	/**
	 * Drops the parameters and attributes held by this object; the stored ones stay.
	 */
	public void clear() {
		// Resources are left in place; only the parameter and attribute maps are emptied.
		entry.getParameters().clear();
		entry.getAttributes().clear();
	}

	// parameters

	public boolean hasParameters() {
		return !entry.getParameters().isEmpty();
	}

	public IParameter createParameter() {
		return new ParameterImpl();
	}

	public void addParameter(IParameter param) throws CoreException {
		Parameter p;
		// A Parameter is stored as given; any other IParameter is copied field by field into a new
		// ParameterImpl, without its id and timestamp.
		if (param instanceof Parameter) {
			p = (Parameter) param;
		} else {
			p = new ParameterImpl();
			p.setName(param.getName());
			p.setDefaultValue(param.getDefaultValue());
			p.setType(param.getType());
			p.setHelpText(param.getHelpText());
			p.setPrompt(param.getPrompt());
			p.setOptional(param.isOptional());
			p.setParameterOrder(param.getParameterOrder());
		}
		try {
			// The parameter is keyed by its name in the entry.
			entry.addParameter(p.getName(), p);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void deleteParameter(String name) throws CoreException {
		// An unknown name returns at once, so the entry's delete runs only for a parameter it
		// holds.
		if (!entry.getParameters().containsKey(name)) {
			return;
		}
		try {
			entry.deleteParameter(name);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void deleteParameters() throws CoreException {
		try {
			entry.deleteAllParameters();
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public IParameter getParameter(String name) {
		return entry.getParameter(name);
	}

	public Map<String, IParameter> getParameters() {
		// A shallow copy: adding or removing keys in the returned map leaves the entry's map
		// alone, but the parameter objects are shared.
		return new HashMap<String, IParameter>(entry.getParameters());
	}

	public boolean hasPromptableParameters() {
		// The prompt is matched against "Y" ignoring case, so "y" counts and a null prompt does
		// not.
		for (Parameter p : entry.getParameters().values()) {
			if ("Y".equalsIgnoreCase(p.getPrompt())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	// resources

	public boolean hasResources() {
		return !entry.getResources().isEmpty();
	}

	public IResource createResource() {
		// The new resource uses the same table choice as the entry and carries its object id.
		ResourceImpl res = new ResourceImpl(entry.isUseTmpTable());
		res.setObjectid(entry.getObjectId());
		return res;
	}

	public void addResource(IResource resource) throws CoreException {
		Resource res;
		// A Resource is reused only when its tmp-table flag equals the entry's; otherwise a fresh
		// one with the entry's flag gets only the filename and mimetype, while the bytes are still
		// read from the given resource.
		if (resource instanceof Resource && ((Resource) resource).isUseTmpTable() == entry.isUseTmpTable()) {
			res = (Resource) resource;
		} else {
			res = (Resource) createResource();
			res.setFilename(resource.getFilename());
			res.setMimetype(resource.getMimetype());
		}
		// Ties the resource to this entry's object id, whatever id a reused resource held before.
		res.setObjectid(entry.getObjectId());
		try {
			// The upload comes before the map insert, so a failed upload leaves the entry's
			// resource map unchanged.
			res.uploadResource(resource.getBytes());
		} catch (HubException e) {
			throw new CoreException(e);
		}
		// Keyed by filename; updateResource takes this same path.
		entry.addResource(res.getFilename(), res);
	}

	public void updateResource(IResource resource) throws CoreException {
		addResource(resource);
	}

	public IResource getResource(String key) {
		return entry.getResource(key);
	}

	public Map<String, IResource> getResources() {
		return new HashMap<String, IResource>(entry.getResources());
	}

	public void deleteResource(String name) throws CoreException {
		// A missing name returns at once; the map entry is removed only after the stored resource
		// is deleted without error.
		Resource res = entry.getResource(name);
		if (res == null) {
			return;
		}
		try {
			res.deleteResource();
		} catch (HubException e) {
			throw new CoreException(e);
		}
		entry.getResources().remove(name);
	}

	// attributes

	public boolean hasAttributes() {
		return !entry.getAttributes().isEmpty();
	}

	public void addAttribute(String name, String value) throws CoreException {
		try {
			// Attributes are written under the entry's own plug-in id.
			entry.addAttribute(name, value, entry.getPluginId());
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void deleteAttribute(String name) throws CoreException {
		try {
			entry.deleteAttribute(name, entry.getPluginId());
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void deleteAttributes() throws CoreException {
		// Loops over a copy of the names so the loop is not walking the entry's live key set while
		// each deleteAttribute call goes back to the entry.
		for (String name : new ArrayList<String>(entry.getAttributes().keySet())) {
			deleteAttribute(name);
		}
	}

	public String getAttribute(String name) {
		return entry.getAttribute(name);
	}

	public Map<String, String> getAttributes() {
		// Returned without copying here, unlike the parameter and resource maps.
		return entry.getAttributes();
	}

	// object row

	/**
	 * Sets the entry's URL to its generation URL; <code>false</code> leaves the URL as it is.
	 */
	public void generateURL(boolean value) throws CoreException {
		if (!value) {
			return;
		}
		try {
			// The URL is generated for the entry's own plug-in id.
			entry.generateURL(entry.getPluginId());
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void updateURL(String url) throws CoreException {
		try {
			entry.updateURL(url);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void updateLifeTime(String lifetime) throws CoreException {
		try {
			// The text is trimmed and parsed as a decimal int, so " 300 " gives 300 while "" or
			// "5m" ends in a CoreException; a null lifetime fails at trim with an unwrapped
			// NullPointerException.
			entry.updateLifeTime(Integer.parseInt(lifetime.trim()));
		} catch (NumberFormatException e) {
			throw new CoreException(e);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	public void updateMimetype(String mimetype) throws CoreException {
		try {
			entry.updateMimetype(mimetype);
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Marks the entry published.
	 */
	public void publish() throws CoreException {
		try {
			entry.publish();
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Counts one more revision of the entry.
	 */
	public void updateRevision() throws CoreException {
		try {
			entry.updateRevision();
		} catch (HubException e) {
			throw new CoreException(e);
		}
	}
}
