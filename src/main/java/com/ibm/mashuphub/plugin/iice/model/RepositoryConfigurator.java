package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.iice.IICEPluginConstants;
import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfiguration;
import com.ibm.mashuphub.plugin.iice.utils.Util;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.InvalidRepositoryException;
import com.venetica.vbr.client.LogonException;
import com.venetica.vbr.client.Property;
import com.venetica.vbr.client.Query;
import com.venetica.vbr.client.QueryExpressionException;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.User;
import com.venetica.vbr.client.UserNotInitializedException;
import com.venetica.vbr.client.VeniceBridgeException;
import com.venetica.vbr.configuration.BridgeConfig;
import com.venetica.vbr.sso.RepositoryLoginCredential;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Connects the plug-in to one kind of content repository: reads the connection from the entry's
 * attributes, makes the connector, logs on, and makes the queries the {@link ContentManager} runs.
 */
public abstract class RepositoryConfigurator {

	private final RepositoryConfiguration configuration;
	private final HashMap<String, String> iiceProps;
	private final IICEHelper iiceHelper = new IICEHelper();
	private Repository repository;

	public RepositoryConfigurator(RepositoryConfiguration configuration, HashMap<String, String> iiceProps) {
		this.configuration = configuration;
		this.iiceProps = iiceProps;
	}

	/** Reads the connection from the entry attributes (or request parameters) of these names. */
	protected abstract void initialize(Map<String, String> attributes);

	protected abstract Repository basicGetRepository(User repoUser)
			throws InvalidRepositoryException, UserNotInitializedException, RemoteException;

	protected abstract BridgeConfig createRepositoryBridge() throws IOException, ClassNotFoundException;

	protected abstract void logon(Repository repo) throws LogonException;

	public abstract RepositoryLoginCredential createLoginCredencials();

	protected abstract String getRepositoryName();

	/** @return the connection parameters of the request that are missing, with their messages */
	public abstract HashMap<String, String> getInvalidParameters(RequestData rData);

	public abstract JSONObject createJsonData();

	public abstract String createConnectionName();

	/** @return 0 the same connection, 1 the same repository otherwise set, -1 another one */
	public abstract int isSameConnection(JSONObject connection);

	public abstract void saveDataToEntry(Entry entry, String pluginId) throws HubException;

	/** The connector, the user, the repository, the logon. */
	public Repository configureRepository() throws Exception {
		User user = new User(createRepositoryBridge());
		repository = basicGetRepository(user);
		logon(repository);
		return repository;
	}

	public RepositoryConfiguration getConfiguration() {
		return configuration;
	}

	protected Repository getRepository() {
		return repository;
	}

	protected IICEHelper getIICEHelper() {
		return iiceHelper;
	}

	protected String getIiceProperty(String key) {
		return iiceProps.get(key);
	}

	protected String getIiceProperty(String key, String defaultValue) {
		String value = iiceProps.get(key);
		return value != null ? value : defaultValue;
	}

	/** Whether the repository configuration (use.labels) asks for the properties' labels. */
	public boolean getUseLabels() {
		return Boolean.parseBoolean(String.valueOf(configuration.getConfiguration().get(IICEPluginConstants.PROPERTY_USE_LABELS)));
	}

	/** Whether the items of one folder may be of several item types (supportMultipleItemTypes). */
	public boolean getSupportMultipleItemTypes() {
		return Boolean.parseBoolean(String.valueOf(configuration.getConfiguration().get("supportMultipleItemTypes"))); //$NON-NLS-1$
	}

	/**
	 * @return the names of params that the request leaves empty, each with the text saying so
	 */
	protected HashMap<String, String> getSpecificInvalidParameters(RequestData rdata, List<String> params) {
		HashMap<String, String> invalid = new HashMap<String, String>();
		for (String param : params) {
			if (Util.isEmpty(rdata.getParameter(param))) {
				invalid.put(param, Util.formatMessage("{0} is required", param)); //$NON-NLS-1$
			}
		}
		return invalid;
	}

	/** The folders at the root of the repository. */
	public List<Container> getRoots() {
		try {
			Query query = getIICEHelper().createContentQueryFor(getRepository(), true, false);
			IResultSet rs = new OnlyFoldersDecorator(createIICEPluginQueryFor(query, "")).execute(); //$NON-NLS-1$
			List<Container> roots = new ArrayList<Container>();
			for (int i = 0; i < rs.getRowCount(); i++) {
				ResultRow row = rs.getRowAt(i);
				roots.add(new ContainerFolder(row.getItemHandle(), row.getItemName()));
			}
			rs.freeInstance();
			return roots;
		} catch (Exception e) {
			throw new IICERuntimeException("Error getting the root folders", e, 1509); //$NON-NLS-1$
		}
	}

	public IICEPluginQuery createGetAllFolderContentsQuery(Container container) throws QueryExpressionException {
		return createIICEPluginQueryFor(getIICEHelper().createContentQueryFor(getRepository()), ""); //$NON-NLS-1$
	}

	public IICEPluginQuery createGetSubFoldersQuery(Container container) throws QueryExpressionException {
		return new OnlyFoldersDecorator(createIICEPluginQueryFor(getIICEHelper().createContentQueryFor(getRepository(), true, false), "")); //$NON-NLS-1$
	}

	public IICEPluginQuery createGetFolderContentsQuery(Container container, int maxResults, String filters,
			String orderBy, String sortOrder) throws QueryExpressionException {
		return createGetFolderContentsQuery(container, maxResults, filters, orderBy, sortOrder, ""); //$NON-NLS-1$
	}

	/**
	 * The query of a folder's items; the caller sets its container, maximum, criteria and sort.
	 * @param propertiesToCollectStr the properties the feed collects, comma-separated
	 */
	public IICEPluginQuery createGetFolderContentsQuery(Container container, int maxResults, String filters,
			String orderBy, String sortOrder, String propertiesToCollectStr) throws QueryExpressionException {
		return createIICEPluginQueryFor(getIICEHelper().createContentQueryFor(getRepository()), propertiesToCollectStr);
	}

	protected IICEPluginQuery createIICEPluginQueryFor(Query query, String propertiesToCollectStr) throws QueryExpressionException {
		return new ContentQueryAdapter(query, getRepository());
	}

	/** The URL of the item in the repository's own web application; none unless overridden. */
	protected String generateDirectDocumentURL(Content content, ResultRow row) throws RemoteException, VeniceBridgeException {
		return ""; //$NON-NLS-1$
	}

	protected String getParentFolderName(Content content) throws RemoteException, VeniceBridgeException {
		return content.getParentFolder().getName();
	}

	public ICIContentItemValuesCollector getICIContentItemValuesCollector(Content content) {
		return new ICIContentItemValuesCollector(content);
	}

	public boolean useValuesCollector() {
		return false;
	}

	/** Adds the properties of the item to result, labelled when useLabels. */
	public void collectPropertiesOfItem(HashSet<IICEProperty> result, Content content, boolean useLabels)
			throws VeniceBridgeException, RemoteException {
		for (Property p : content.getProperties()) {
			result.add(new IICEProperty(p.getName(), useLabels ? p.getLabel() : p.getName()));
		}
	}

	public void close() {
		repository = null;
	}

	/** The operators the filters of the query builder may use. */
	public List<String> getAvailableOperators() {
		return Arrays.asList("=", "<>", "<", ">", "<=", ">=", "LIKE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	/** Leaves out the properties computed by a method (they cannot be queried). */
	public List<IICEProperty> filterNonQueriableAttributes(List<IICEProperty> properties) {
		List<IICEProperty> result = new ArrayList<IICEProperty>();
		for (IICEProperty p : properties) {
			if (configuration.getPropertyByIICEName(p.getName()) == null || !configuration.getPropertyByIICEName(p.getName()).isMethod()) {
				result.add(p);
			}
		}
		return result;
	}

	/** Leaves out the properties computed by a method (they cannot be sorted by). */
	public List<IICEProperty> filterNonSortableAttributes(List<IICEProperty> properties) {
		return filterNonQueriableAttributes(properties);
	}
}
