package com.ibm.mashuphub.model.dataobject;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.core.depends.DependencyException;
import com.ibm.mashuphub.core.depends.DependencyManager;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.ParametersTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.TmpParametersTable;
import com.ibm.mashuphub.model.table.TmpPlugindataTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A catalog entry as the old-generation plug-ins see it: the OBJECTS row with its attributes
 * (PLUGINDATA), parameters and resources. The add, delete, generate and update methods write
 * through to the database at once; an entry loaded for an application transaction writes the
 * edit session's copy in the tmp tables instead.
 */
public class Entry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String objectId;
	private String title;
	private String description;
	private String url;
	private boolean saved;
	private boolean trackedpermission;
	private boolean trackable;
	private boolean pub;
	private String concept;
	private String creatorId;
	private String timestamp;
	private String creationTime;
	private String version;
	private int lifeTime;
	private String pluginId;
	private String mimetype;
	private boolean useTmpTable;
	private boolean inAppTransaction;
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
	private HashMap<String, Resource> resources = new LinkedHashMap<String, Resource>();

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isTrackedpermission() {
		return trackedpermission;
	}

	public void setTrackedpermission(boolean trackedpermission) {
		this.trackedpermission = trackedpermission;
	}

	public boolean isTrackable() {
		return trackable;
	}

	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}

	public boolean isPub() {
		return pub;
	}

	public void setPub(boolean pub) {
		this.pub = pub;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * Returns the time of the last update.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getLifeTime() {
		return lifeTime;
	}

	public void setLifeTime(int lifeTime) {
		this.lifeTime = lifeTime;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	/**
	 * Returns whether this entry reads and writes the edit session's copy in the tmp tables.
	 */
	public boolean isUseTmpTable() {
		return useTmpTable;
	}

	public void setUseTmpTable(boolean useTmpTable) {
		this.useTmpTable = useTmpTable;
	}

	/**
	 * Returns whether the entry is edited in an application transaction.
	 */
	public boolean isInAppTransaction() {
		return inAppTransaction;
	}

	public void setAppTransaction(boolean inAppTransaction) {
		this.inAppTransaction = inAppTransaction;
	}

	/**
	 * Returns whether the entry's feed is made for the requesting user: it has the parameter
	 * <code>MHUBLOGIN</code>.
	 */
	public boolean useMHUBLOGIN() {
		return parameters.containsKey(HubConstants.kPARM_MHUBLOGIN);
	}

	// attributes

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes != null ? attributes : new HashMap<String, String>();
	}

	/**
	 * Stores an attribute, replacing its value.
	 * @throws HubException if it cannot be stored.
	 */
	public void addAttribute(String name, String value, String pluginId) throws HubException {
		if (useTmpTable) {
			new TmpPlugindataTable().setAttribute(objectId, pluginId, creatorId, name, value, editor());
		} else {
			new PlugindataTable().setAttribute(objectId, pluginId, creatorId, name, value);
		}
		attributes.put(name, value);
	}

	/**
	 * Deletes an attribute.
	 * @throws HubException if it cannot be deleted.
	 */
	public void deleteAttribute(String name, String pluginId) throws HubException {
		if (useTmpTable) {
			new TmpPlugindataTable().deleteAttribute(objectId, pluginId, name, editor());
		} else {
			new PlugindataTable().deleteAttribute(objectId, pluginId, name);
		}
		attributes.remove(name);
	}

	// parameters

	public Parameter getParameter(String name) {
		return parameters.get(name);
	}

	public HashMap<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, Parameter> parameters) {
		this.parameters = parameters != null ? parameters : new HashMap<String, Parameter>();
	}

	/**
	 * Returns the parameters sorted by their order.
	 */
	public Parameter[] getOrderedParameters() {
		List<Parameter> list = new ArrayList<Parameter>(parameters.values());
		Collections.sort(list, new Comparator<Parameter>() {
			public int compare(Parameter p1, Parameter p2) {
				return p1.getParameterOrder() - p2.getParameterOrder();
			}
		});
		return list.toArray(new Parameter[0]);
	}

	/**
	 * Stores a parameter under the given name, replacing one of that name.
	 * @throws HubException if it cannot be stored.
	 */
	public void addParameter(String name, Parameter param) throws HubException {
		param.setName(name);
		String optional = param.isOptional() ? "Y" : "N"; //$NON-NLS-1$ //$NON-NLS-2$
		if (useTmpTable) {
			new TmpParametersTable().setParameter(objectId, name, param.getType(), param.getDefaultValue(), creatorId,
					param.getHelpText(), param.getPrompt(), param.getParameterOrder(), optional, param.getDisplayName(), editor());
		} else {
			new ParametersTable().setParameter(objectId, name, param.getType(), param.getDefaultValue(), creatorId,
					param.getHelpText(), param.getPrompt(), param.getParameterOrder(), optional, param.getDisplayName());
		}
		parameters.put(name, param);
	}

	/**
	 * Deletes one parameter.
	 * @throws HubException if it cannot be deleted.
	 */
	public void deleteParameter(String name) throws HubException {
		if (useTmpTable) {
			new TmpParametersTable().deleteParameter(objectId, name, editor());
		} else {
			new ParametersTable().deleteParameter(objectId, name);
		}
		parameters.remove(name);
	}

	/**
	 * Deletes all parameters.
	 * @throws HubException if they cannot be deleted.
	 */
	public void deleteAllParameters() throws HubException {
		if (useTmpTable) {
			new TmpParametersTable().deleteRecordsFromTmpParameters(objectId, DBHelper.getCurrentConnectionAsIs(), editor());
		} else {
			new ParametersTable().deleteAllForObject(objectId);
		}
		parameters.clear();
	}

	// resources

	public Resource getResource(String name) {
		return resources.get(name);
	}

	public HashMap<String, Resource> getResources() {
		return resources;
	}

	public HashMap<String, Resource> getAllResources() {
		return resources;
	}

	/**
	 * Adds a resource to this entry's map; its content is stored by the resource itself.
	 */
	public void addResource(String name, Resource resource) {
		resources.put(name, resource);
	}

	// object row

	/**
	 * Sets the entry's URL to its generation URL on the configured base URL.
	 * @throws HubException if it cannot be stored.
	 */
	public void generateURL(String pluginId) throws HubException {
		generateURL(ConfigFileHelper.getBaseURL(), pluginId);
	}

	/**
	 * Sets the entry's URL to its generation URL on the given base URL.
	 * @throws HubException if it cannot be stored.
	 */
	public void generateURL(String baseUrl, String pluginId) throws HubException {
		updateURL(PluginController.createGenerationURL(baseUrl, objectId, pluginId));
	}

	/**
	 * Sets the entry's URL.
	 * @throws HubException if it cannot be stored.
	 */
	public void updateURL(String url) throws HubException {
		new ObjectTable().updateUrl(objectId, url);
		this.url = url;
	}

	/**
	 * Sets the cache lifetime of the entry's feed.
	 * @throws HubException if it cannot be stored.
	 */
	public void updateLifeTime(int lifeTime) throws HubException {
		new ObjectTable().updateLifeTime(objectId, lifeTime);
		this.lifeTime = lifeTime;
	}

	/**
	 * Sets the mime type the entry's feed is served with.
	 * @throws HubException if it cannot be stored.
	 */
	public void updateMimetype(String mimetype) throws HubException {
		ObjectHelper.updateMimetype(objectId, mimetype);
		this.mimetype = mimetype;
	}

	/**
	 * Marks the entry published.
	 * @throws HubException if it cannot be stored.
	 */
	public void publish() throws HubException {
		new ObjectTable().updateStatus(objectId, HubConstants.STATUS_PUB);
	}

	/**
	 * Counts one more revision of the entry.
	 * @throws HubException if it cannot be stored.
	 */
	public void updateRevision() throws HubException {
		new ObjectTable().updateRevision(objectId);
	}

	/**
	 * Returns the helper for the named connections of this entry.
	 */
	public ConnectionHelper getConnectionHelper() {
		return new ConnectionHelper(inAppTransaction, objectId, creatorId);
	}

	/**
	 * Returns the helper for the database profiles of this entry.
	 */
	public DBConnectionHelper getDBConnectionHelper() {
		return new DBConnectionHelper(inAppTransaction, objectId, creatorId);
	}

	// dependencies

	/**
	 * Returns the ids of the entries this entry reads directly.
	 */
	public List<String> getImmediateProviders() {
		return DependencyManager.getInstance().getImmediateProviders(objectId);
	}

	/**
	 * Records that this entry reads the given entry.
	 * @throws HubException if it cannot be stored.
	 */
	public void addDependencyOn(String providerId) throws HubException {
		try {
			DependencyManager.getInstance().addDependency(objectId, providerId, creatorId);
		} catch (DependencyException e) {
			throw new HubException(e);
		}
	}

	/**
	 * Drops the record that this entry reads the given entry.
	 * @throws HubException if it cannot be stored.
	 */
	public void deleteDependencyOn(String providerId) throws HubException {
		try {
			DependencyManager.getInstance().deleteDependency(objectId, providerId);
		} catch (DependencyException e) {
			throw new HubException(e);
		}
	}

	private static String editor() {
		return ObjectHelper.getEditorKeyForTmpTables();
	}
}
