/*
 * Reads folders and content items from a repository and turns their properties into an
 * IICEDataModel. configure must run first: it stores the configurator and gets the Repository from
 * it, and every other method goes through those two fields until close clears them. Folder
 * listing, property discovery and subfolder lookup each ask the configurator for an
 * IICEPluginQuery, run it, walk the result rows and free the result set. For each content row, a
 * ContentProcessorClosure fetches the item and adds one row of values. Each value is read by
 * property name or, for method-type properties, through the configurator or a reflective getter on
 * Content. Failures are rethrown as IICERuntimeException with a numeric code.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfiguration;
import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfigurationProperty;
import com.ibm.mashuphub.plugin.iice.utils.Util;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.Property;
import com.venetica.vbr.client.RepoItemHandle;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.VeniceBridgeException;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 * Provides access to an underlying content repository.
 * 
 * <p>
 * The access is mediated through a {@link RepositoryConfigurator}
 * implementation.
 * 
 */
public class ContentManager {

	/**
	 * Name and URN pair returned by the root and subfolder listings; toString gives only the name,
	 * so the wrapper shows as its name wherever it is printed.
	 */
	public static class FolderWrapper {
		private String name;
		private String urn;

		public String getName() {
			return name;
		}

		public String getUrn() {
			return urn;
		}

		public FolderWrapper(String name, String urn) {
			super();
			this.name = name;
			this.urn = urn;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final Log log = LogFactory.getLog(ContentManager.class);

	/**
	 * Max number of results read when collecting the properties of a folder
	 */
	private static final int MAX_RESULTS = 200;

	/**
	 * Read once when the class loads, so a later change of log level does not turn these debug
	 * messages on or off.
	 */
	private static final boolean isDebug = log.isDebugEnabled();

	/**
	 * Set by configure and cleared by close; folder reads and property discovery fetch items
	 * through it.
	 */
	private Repository repository;

	/**
	 * Source of queries, configuration and the pass-through answers; it is null before configure
	 * and after close, when most methods here would fail.
	 */
	private RepositoryConfigurator repositoryConfigurator;

	public IICEDataModel getFolderContents(String containerURN,
			List<String> propertiesToCollect,
			Map<String, String> propertyMapping, int startIndex,
			int maxResults, int subFoldersNumberInt, String filters,
			String orderBy, String sortOrder) {
		Container container = Container.createFromURN(containerURN);
		// Rows are fetched for subfolders too, because folders are skipped and not counted. For
		// example, maxResults 10 with 3 subfolders asks for 13. The sum stops at
		// Integer.MAX_VALUE so it cannot overflow (an unknown subfolder number is Integer.MAX_VALUE).
		int internalMaxResult = (int) Math.min((long) maxResults + subFoldersNumberInt, Integer.MAX_VALUE);
		return getFolderContents(container, propertiesToCollect,
				propertyMapping, startIndex, maxResults, internalMaxResult,
				filters, orderBy, sortOrder);
	}

	/**
	 * Collects rows up to the larger internal limit, then shrinks the model to the caller's
	 * maxResults, so skipped folder rows do not eat into the page. Any failure, including
	 * unchecked ones, is rethrown as IICERuntimeException.
	 */
	protected IICEDataModel getFolderContents(Container container,
			List<String> propertiesToCollect,
			Map<String, String> propertyMapping, int startIndex,
			int maxResults, int internalMaxResults, String filters,
			String orderBy, String sortOrder) {

		IICEDataModel output = new IICEDataModel(propertiesToCollect,
				propertyMapping);

		try {
			ContentProcessorClosure documentsOnlyClosure = new CollectPropertiesOfContentItemClosure(
					propertiesToCollect);

			collectFolderContents(output, container, getRepository(),
					documentsOnlyClosure, startIndex
					, internalMaxResults
					, filters
					, orderBy, sortOrder, propertiesToCollect);

			output.shrink(maxResults);

			return output;
		} catch (Exception e) {
			String msg = "Error getting folder contents";
			int error;
			// Code 1517 is chosen only when the message holds COEN0027E and the cause mentions
			// RETRIEVE_CANT_COMPARE_TYPES; every other failure gets 1509.
			if (e.toString().contains("COEN0027E")
					&& e.getCause() != null
					&& e.getCause().toString()
							.contains("RETRIEVE_CANT_COMPARE_TYPES")) {
				error = 1517;
			} else {
				error = 1509;
			}
			throw new IICERuntimeException(msg, e, error);
		}
	}

	/**
	 * Requires top-level initialization method to be called immediately after
	 * this class is created
	 */
	public ContentManager() {
		// nothing required
	}

	public void configure(RepositoryConfigurator configurator)
			throws IICERuntimeException {

		// The configurator is stored before the repository is built, so it stays set even when
		// configureRepository throws.
		setRepositoryConfigurator(configurator);

		try {

			setRepository(configurator.configureRepository());

		} catch (Exception e) {
			String configuratorClass = "No Repository Configurator";
			// With a null configurator the call above throws NullPointerException, which lands
			// here and is reported as having no configurator.
			if (configurator != null) {
				configuratorClass = configurator.getClass().toString();
			}

			String msg = Util.formatMessage(
					"Error while creating repository connection for: {0}",
					configuratorClass);

			throw new IICERuntimeException(msg, e, 1503);
		}
	}

	public RepositoryConfigurator getRepositoryConfigurator() {
		return repositoryConfigurator;
	}

	protected void setRepositoryConfigurator(
			RepositoryConfigurator repositoryConfigurator) {
		this.repositoryConfigurator = repositoryConfigurator;
	}

	protected Repository getRepository() {
		return repository;
	}

	protected void setRepository(Repository repository) {
		this.repository = repository;
	}

	/**
	 * Callback run once per content row during collectFolderContents; it receives the fetched
	 * item, its result row and the model to add to.
	 */
	protected abstract class ContentProcessorClosure {

		public abstract void collectContent(Content content,
				ResultRow rowItem, IICEDataModel output);

	}

	protected class CollectPropertiesOfContentItemClosure extends
			ContentProcessorClosure {

		private List<String> propertiesToCollect = null;
		private String[] propsToCollectArray = null;

		public CollectPropertiesOfContentItemClosure(
				List<String> propertiesToCollect) {
			super();
			this.propertiesToCollect = propertiesToCollect;
			// The names are copied to an array once, so every addItem call reuses it; the values
			// come back in the same order as the list.
			propsToCollectArray = new String[propertiesToCollect.size()];
			propertiesToCollect.toArray(propsToCollectArray);
		}

		@Override
		public void collectContent(Content content, ResultRow rowItem,
				IICEDataModel output) {
			long time = System.currentTimeMillis();
			List<Object> values = collectContentPropertiesFromAlises(content,
					rowItem, propertiesToCollect);
			time = System.currentTimeMillis() - time;
			if (isDebug)
				log.debug("Time taken to collect properties: " + time);
			output.addItem(propsToCollectArray, values);
		}

	}

	protected void collectFolderContents(IICEDataModel output,
			Container container, Repository repo,
			ContentProcessorClosure contentClosure, int startIndex,
			int maxResults, String filters, String orderBy, String sortOrder,
			List<String> propertiesToCollect) throws VeniceBridgeException,
			RemoteException {

		// Rows before startIndex are still returned by the query and are skipped by index, so the
		// limit grows by startIndex. Example: startIndex 20 and maxResults 13 ask for 33 rows and
		// read indexes 20 to 32. The sum is capped at Integer.MAX_VALUE.
		int queryMaxResults = maxResults;
		if (startIndex > 0) {
			queryMaxResults = (int) Math.min((long) maxResults + startIndex, Integer.MAX_VALUE);
		}
		long time = System.currentTimeMillis();
		IResultSet rs = getFolderContentsAsResults(repo, container,
				queryMaxResults, filters, orderBy, sortOrder);
		time = System.currentTimeMillis() - time;
		if (isDebug)
			log.debug("Time taken to retrieve the folder contents (execute query + get native URLs): "
					+ time);

		time = System.currentTimeMillis();

		if (rs != null) {
			int count = rs.getRowCount();

			if (isDebug)
				log.debug("Row count: " + count);

			try {
			// Reading stops at the end of the result set or once the model holds more than
			// maxResults items; folder rows are read but add nothing.
			for (int i = startIndex; i < count && output.size() <= maxResults; i++) {
				ResultRow row = rs.getRowAt(i);
				// only content items are collected, folders are skipped
				if (!isFolder(row) && isContent(row)) {

					if (isDebug)
						log.debug("Getting item content for handle[" + i
								+ "]: " + row.getItemHandle().getURN());

					// Each content row costs one more repository call to fetch the full item
					// before its properties are read.
					Content content = getContentItem(repo, row.getItemHandle());
					if (isDebug)
						log.debug("Item content: " + content.toXML());
					contentClosure.collectContent(content, row, output);

				}

			}
			} finally {
			// The result set is released once the rows have been read or reading has failed.
			rs.freeInstance();
			}
		}
		time = System.currentTimeMillis() - time;
		if (isDebug)
			log.debug("Time taken to process the resultset from getFolderContentsAsResults: "
					+ time);
	}

	protected Content getContentItem(Repository repository,
			RepoItemHandle handle) throws VeniceBridgeException, RemoteException {

		return (Content) repository.getRepoItem(handle);

	}

	protected IResultSet getFolderContentsAsResults(Repository repo,
			Container container) throws RemoteException,
			VeniceBridgeException {

		// Property discovery uses this unfiltered, unsorted query, limited to MAX_RESULTS rows.
		return getSimpleFolderContentsAsResults(repo, container, MAX_RESULTS);
	}

	protected IResultSet getSimpleFolderContentsAsResults(Repository repo,
			Container container, int maxResults) throws RemoteException,
			VeniceBridgeException {

		IResultSet rs = null;
		IICEPluginQuery getFolderContents = getRepositoryConfigurator()
				.createGetAllFolderContentsQuery(container);

		getFolderContents.setMaxResults(maxResults);
		getFolderContents.setSearchContainer(container);
		rs = getFolderContents.execute();

		return rs;

	}

	protected IResultSet getFolderContentsAsResults(Repository repo,
			Container container, int maxResults, String filters, String orderBy,
			String sortOrder) throws RemoteException, VeniceBridgeException {

		IResultSet rs = null;
		// The configurator builds the query from all the arguments. Container, limit, filter and
		// sort are then applied again through the query interface, where ContentQueryAdapter
		// ignores empty filters and an empty orderBy.
		IICEPluginQuery query = getRepositoryConfigurator()
				.createGetFolderContentsQuery(container, maxResults, filters,
						orderBy, sortOrder);
		query.setSearchContainer(container);
		query.setMaxResults(maxResults);
		query.setSelectionCriteria(filters);
		query.addSortSpecification(orderBy, sortOrder);
		rs = query.execute();

		return rs;

	}

	/**
	 * Returns the union set of Properties of all the documents found in this
	 * folder one level deep (ie not this folder's subfolders).
	 * <p>
	 * Subclasses of ContentManager may override to provide this method some
	 * useful caching of the results.
	 */
	public List<IICEProperty> getPropertyAliasesOfFolder(String folderURN) {

		RepositoryConfiguration configuration = getRepositoryConfigurator()
				.getConfiguration();

		// A null list, meaning no rows or no content rows, becomes an empty list here; otherwise
		// the configuration filters and extends the properties found.
		List<IICEProperty> list = getPropertyNamesOfFolderFromRepo(folderURN);
		if (list == null) {
			return new ArrayList<IICEProperty>();
		}
		return configuration.filterAndAddProperties(list);
	}

	/**
	 * Extracts the property names of the documents found in this folder (only
	 * the first one unless multiple item types are supported). The values of
	 * the documents are not returned.
	 * 
	 * @param containerURN
	 * @return the collected properties, or null if the folder holds no
	 *         documents
	 */
	protected List<IICEProperty> getPropertyNamesOfFolderFromRepo(
			String containerURN) {

		Container container = Container.createFromURN(containerURN);

		boolean areThereAnyDocuments = false;
		HashSet<IICEProperty> result = new HashSet<IICEProperty>();

		try {
			IResultSet rs = getFolderContentsAsResults(getRepository(),
					container);
			try {
			// Returning inside this try still runs the finally, so the result set is freed on
			// every path.
			if (rs == null || rs.getRowCount() == 0) {
				return null;
			} else {
				int count = rs.getRowCount();

				boolean supportMultipleItemTypes = getRepositoryConfigurator()
						.getSupportMultipleItemTypes();

				for (int i = 0; i < count; i++) {
					ResultRow row = rs.getRowAt(i);

					if (isContent(row)) {
						areThereAnyDocuments = true;
						Content content = getContentItem(getRepository(),
								row.getItemHandle());
						collectPropertiesOfItem(result, content);
						// Without multiple item types, only the first content item is read.
						// Otherwise the properties of every content item among the fetched rows
						// are merged, and the set drops entries that are equal.
						if (supportMultipleItemTypes)
							; // continue looking at other items in this folder
						else
							break;
					}
				}

				if (!areThereAnyDocuments)
					return null;
				else
					return new ArrayList<IICEProperty>(result);
			}
			} finally {
				if (rs != null)
					rs.freeInstance();
			}
		} catch (Exception e) {
			throw new IICERuntimeException("Error getting properties", e,
					1509);
		}

	}

	protected void collectPropertiesOfItem(HashSet<IICEProperty> result,
			Content content) throws VeniceBridgeException, RemoteException {
		boolean useLabels = getUseLabels();
		getRepositoryConfigurator().collectPropertiesOfItem(result, content,
				useLabels);
	}

	/**
	 * Call once, after configure: the configurator is closed and then dropped, so a second call or
	 * any later use that needs the configurator fails with NullPointerException.
	 */
	public void close() {
		setRepository(null);
		getRepositoryConfigurator().close();
		setRepositoryConfigurator(null);
	}

	/*************************
	 * Pass-through methods
	 *************************/
	public List<String> getAvailableOperators() {
		return getRepositoryConfigurator().getAvailableOperators();
	}

	public List<IICEProperty> filterNonQueriableAttributes(
			List<IICEProperty> properties) {
		return getRepositoryConfigurator().filterNonQueriableAttributes(
				properties);
	}

	public List<IICEProperty> filterNonSortableAttributes(
			List<IICEProperty> properties) {
		return getRepositoryConfigurator().filterNonSortableAttributes(
				properties);
	}

	protected void getSubFoldersAsList(Container parentContainer,
			Repository repo, List<FolderWrapper> result)
			throws VeniceBridgeException, RemoteException {

		// Every row of this query is treated as a subfolder; its item name and handle URN become
		// one wrapper appended to result.
		IICEPluginQuery getSubFolders = getRepositoryConfigurator()
				.createGetSubFoldersQuery(parentContainer);
		getSubFolders.setSearchContainer(parentContainer);
		IResultSet rs = getSubFolders.execute();

		if (rs != null) {
			int count = rs.getRowCount();
			for (int i = 0; i < count; i++) {
				ResultRow row = rs.getRowAt(i);
				result.add(createFolderWrapper(row.getItemName(), row
						.getItemHandle().getURN()));
			}
			rs.freeInstance();
		}
	}

	/**
	 * Subclasses may override this to return their own FolderWrapper subtype for both the root and
	 * the subfolder listings.
	 */
	protected FolderWrapper createFolderWrapper(String folderName, String URN) {
		return new FolderWrapper(folderName, URN);
	}

	protected boolean getUseLabels() {
		return getRepositoryConfigurator().getUseLabels();
	}

	// item type 1 marks a content handle
	protected boolean isContent(ResultRow row) {
		return row.getItemHandle().getItemType() == 1;
	}

	// item type 2 marks a folder handle
	protected boolean isFolder(ResultRow row) {
		return row.getItemHandle().getItemType() == 2;
	}

	public List<FolderWrapper> getRootFolders() {
		// Roots come from the configurator rather than from a repository query, so listing them
		// makes no repository call here.
		List<Container> roots = getRepositoryConfigurator().getRoots();

		List<FolderWrapper> folders = new ArrayList<FolderWrapper>();

		for (Container container : roots) {
			folders.add(createFolderWrapper(container.getName(), container
					.getURN()));
		}

		return folders;
	}

	public List<FolderWrapper> getSubFolders(String containerURN)
			throws IICERuntimeException {

		List<FolderWrapper> folders = new ArrayList<FolderWrapper>();

		try {
			// Any failure, including one while parsing the URN, is rethrown as
			// IICERuntimeException with code 1509, and no partial list is returned.
			Container root = Container.createFromURN(containerURN);

			getSubFoldersAsList(root, getRepository(), folders);
			return folders;
		} catch (Exception e) {
			String msg = "Error getting subfolders";
			throw new IICERuntimeException(msg, e, 1509);
		}

	}

	protected List<Object> collectContentPropertiesFromAlises(Content content,
			ResultRow rowItem, List<String> propAlias) {

		// One value is added per alias, and it is null when the property is missing, so the list
		// matches propAlias index for index, as addItem's name array needs.
		List<Object> result = new ArrayList<Object>(propAlias.size());

		for (String propName : propAlias) {

			Object value;

			RepositoryConfigurationProperty property = getPropertyByIICEName(propName);

			// Method-type properties are computed through getDefaultPropertyValue instead of being
			// read from the item's properties.
			if (property != null && property.isMethod()) {

				value = getDefaultPropertyValue(content, rowItem, property
						.getIiceName());

			} else {

				// An alias with no configuration entry is used unchanged as the repository
				// property name.
				String iiceName = (property != null) ? property.getIiceName()
						: propName;

				Property prop = content.getPropertyByName(iiceName);
				if (prop == null) {
					value = null; // ignore missing property
				} else {
					String[] valuesArray = prop.getValues();
					// Only more than one value counts as multivalued, so a one-element array
					// yields a single value instead of an array.
					boolean isMultivalued = (valuesArray != null && valuesArray.length > 1) ? true
							: false;
					boolean isDate = isDateProperty(prop);
					if (isDate) {
						value = isMultivalued ? getAsDateValues(valuesArray)
								: getAsDateValue(prop.getValue());
					} else {
						// Non-date multivalued properties are returned as the raw String array;
						// single ones as the property's single value.
						value = isMultivalued ? valuesArray : prop.getValue();
					}
				}
			}
			result.add(value);

		}

		return result;

	}

	private Date[] getAsDateValues(String[] values) {
		if (values == null) {
			return null;
		}
		Date[] result = new Date[values.length];
		for (int i = 0; i < values.length; i++) {
			// Empty strings become null entries, so the array keeps the input length.
			Date date = getAsDateValue(values[i]);
			result[i] = date;
		}
		return result;
	}

	private Date getAsDateValue(String value) {
		if (Util.isEmpty(value)) {
			return null;
		}
		// Dates are held as epoch milliseconds, so "1000" becomes one second after the epoch. A
		// non-numeric string throws NumberFormatException, which getFolderContents wraps.
		long millis = Long.parseLong(value);
		return new Date(millis);
	}

	// property types 6 and 18 hold date values
	private boolean isDateProperty(Property prop) {
		int iiceDataType = prop.getType();
		return iiceDataType == 6
				|| iiceDataType == 18;
	}

	protected Object getDefaultPropertyValue(Content content,
			ResultRow rowItem, String propertyName) {
		// Two names are sent to the configurator; any other name calls the public no-argument
		// getter named "get" plus the name on Content, so "Foo" calls getFoo(). The null types and
		// params arrays mean no parameters.
		String methodName = "get" + propertyName;
		Class<?>[] types = null;
		Object[] params = null;

		// Configurator errors for this name, and for ParentFolder below, are rethrown with the
		// repository and the item handle in the message.
		if ("NativeContentURL".equals(propertyName)) {
			try {
				return getRepositoryConfigurator()
						.generateDirectDocumentURL(content, rowItem);
			} catch (Exception e) {
				String msg = Util
						.formatMessage(
								"Error getting Native URL in Repository {0} , for content item {1}",
								getRepository(), rowItem.getItemHandle());
				throw new IICERuntimeException(msg, e, 1509);
			}
		}

		if ("ParentFolder".equals(propertyName)) {
			try {
				return getRepositoryConfigurator().getParentFolderName(content);
			} catch (Exception e) {
				String msg = Util
						.formatMessage(
								"Error getting Parent Folder in Repository {0} , for content item {1}",
								getRepository(), rowItem.getItemHandle());
				throw new IICERuntimeException(msg, e, 1509);
			}
		}

		try {
			Method method = Content.class.getMethod(methodName, types);
			return method.invoke(content, params);
		} catch (Exception e) {
			String msg = Util.formatMessage(
					"Error getting property {0} by reflection", propertyName);
			throw new IICERuntimeException(msg, e, 1509);
		}

	}

	protected RepositoryConfigurationProperty getPropertyByIICEName(
			String propName) {
		// May return null when the alias has no configuration entry;
		// collectContentPropertiesFromAlises handles that case.
		return getRepositoryConfigurator().getConfiguration()
				.getPropertyByIICEName(propName);
	}

}
