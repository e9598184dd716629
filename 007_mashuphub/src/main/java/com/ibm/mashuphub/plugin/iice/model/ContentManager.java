package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.mashuphub.plugin.iice.IICEPluginConstants;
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

/**
 * The main class of the IICE plugin model layer.
 * Aggregates the content and different plugin configuration classes
 * In order to interact with the configurator you have to pass a RepositoryConfigurator to configure()
 */
public class ContentManager {

	public ContentManager() {
	}

	private static final int MAX_RESULTS = 200;

	private Repository repository;

	private RepositoryConfigurator repositoryConfigurator;

	/**
	 * Gets the Folder content. This method implements the public API of the model layer.
	 *  the subFoldersNumber is a hint to how many subfolders exist within the folder.
	 *  It is added to maxResults to determine the internal number of results requested from the repository,
	 *  after which the collected output is shrunk back to maxResults.
	 * @param containerURN
	 * @param propertiesToCollect
	 * @param propertyMapping
	 * @param maxResults
	 * @param subFoldersNumberInt
	 * @param filters
	 * @param orderBy
	 * @param sortOrder
	 * @return
	 */
	public IICEDataModel getFolderContents(String containerURN, List<String> propertiesToCollect, Map<String,String> propertyMapping,int maxResults, int subFoldersNumberInt, String filters, String orderBy,
			String sortOrder) {
		Container container = Container.createFromURN(containerURN);

		// avoid overflow between maxResults Int value and the addition
		int internalMaxResult = maxResults == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxResults + subFoldersNumberInt; 
		
		return getFolderContents(container, propertiesToCollect, propertyMapping, maxResults, internalMaxResult, filters, orderBy, sortOrder);
	}
	
	/**
	 * This method actual implementing the folder contents API of the model layer
	 * @param container
	 * @param propertiesToCollect
	 * @param propertyMapping
	 * @param maxResults
	 * @param internalMaxResults
	 * @param filters
	 * @param orderBy
	 * @param sortOrder
	 * @return
	 */
	protected IICEDataModel getFolderContents(Container container, List<String> propertiesToCollect,Map<String,String> propertyMapping,
			int maxResults, int internalMaxResults, String filters, String orderBy, String sortOrder) {

		IICEDataModel output = new IICEDataModel(propertiesToCollect, propertyMapping);
		try {
			// A new closure per call, bound to this request's property list.
			ContentProcessorClosure documentsOnlyClosure = new CollectPropertiesOfContentItemClosure(propertiesToCollect);
			collectFolderContents(output, container,
					getRepository(), documentsOnlyClosure,internalMaxResults, filters, orderBy, sortOrder);
			// Collection may stop one item past internalMaxResults, so the output is trimmed to
			// the caller's limit here.
			output.shrink(maxResults);
			return output;
		} catch (Exception e) {
			String msg = "Error getting folder contents";
			int error;

			// Every exception, runtime ones included, is wrapped; 1517 is chosen only when both
			// the exception text and its cause's text match, otherwise 1509.
			if (e.toString().contains("COEN0027E") && e.getCause() != null
					&& e.getCause().toString().contains("RETRIEVE_CANT_COMPARE_TYPES")) {
				error = 1517;
			} else {
				error = 1509;
			}

			throw new IICERuntimeException(msg, e, error);
		}
	}

	
	
	
	/**
	 * Configures the repository according to the configuration using the given RepositoryConfigurator,
	 * which also becomes the current RepositoryConfigurator.
	 * @throws IICERuntimeException
	 */
	public void configure(RepositoryConfigurator configurator) throws IICERuntimeException {

		// The configurator is stored before the repository is built, so it stays current even when
		// configureRepository fails, while the repository keeps its previous value.
		this.setRepositoryConfigurator(configurator);

		try {
			this.setRepository(configurator.configureRepository());
		} catch (Exception e) {
			// A null configurator fails inside the try and is reported under this label.
			String configuratorClass = "No Repository Configurator";
			if (configurator != null) {
				configuratorClass = configurator.getClass().toString();
			}
			String msg = Util.formatMessage(
					"Error while creating repository connection for: {0}", configuratorClass);
			throw new IICERuntimeException(msg, e,
					1503);
		}
	}
	
	/**
	 * @return the repository
	 */
	private Repository getRepository() {
		return repository;
	}
	
	/**
	 * Collect Folder content. Iterates over the results received from the repository. For performance and flexibility sake we have
	 * a strategy for the actual collection and processing of the items as content
	 * @param output
	 * @param container
	 * @param contentClosure
	 * @param maxResults
	 * @throws VeniceBridgeException
	 * @throws RemoteException
	 */
	protected void collectFolderContents(IICEDataModel output,
			Container container,
			Repository repo,
			ContentProcessorClosure contentClosure,
			int maxResults, String filters, String orderBy, String sortOrder) throws VeniceBridgeException,
			RemoteException {

		IResultSet rs = getFolderContentsAsResults(repo, container, maxResults, filters, orderBy, sortOrder);

		if (rs != null) {
			try {
			int count = rs.getRowCount();
			// The check runs before each row, so the output can reach maxResults + 1 items;
			// callers shrink it afterwards.
			for (int i = 0; i < count && output.size() <= maxResults; i++) {
				ResultRow row = rs.getRowAt(i);
				// Folder rows are skipped; among the rest, only content rows are fetched and
				// collected, so output never holds folders.
				if (!isFolder(row)) {
					if (isContent(row)) {
						Content content = getContentItem(repo,
								row.getItemHandle());
						contentClosure.collectContent(content, row, output);
					}
				}
			}
			} finally {
			// Freed whether the loop completes or a row throws.
			rs.freeInstance();
			}
		}

	}

	/**
	 * Gets the Content object of with the given RepoItemHandle from the given repository
	 * @param repository
	 * @param handle
	 * @return
	 * @throws VeniceBridgeException
	 * @throws RemoteException
	 */
	protected Content getContentItem(Repository repository,
			RepoItemHandle handle) throws VeniceBridgeException,
			RemoteException {
		// The cast assumes the handle came from a row that isContent accepted.
		return (Content) repository.getRepoItem(handle);
	}

	/**
	 * Gets the folder contents, limited to MAX_RESULTS items.
	 * @param repo
	 * @param container
	 * @return IResultSet the repository query response
	 * @throws RemoteException
	 * @throws VeniceBridgeException
	 */
	protected IResultSet getFolderContentsAsResults(Repository repo,
			Container container) throws RemoteException, VeniceBridgeException {
		// Property discovery samples at most MAX_RESULTS (200) rows, with no filter or sort.
		return getSimpleFolderContentsAsResults(repo, container, MAX_RESULTS);
	}

	/**
	 * Gets all folder contents without filter or sort specifications.
	 * @param repo
	 * @param container
	 * @param maxResults
	 * @return
	 * @throws RemoteException
	 * @throws VeniceBridgeException
	 */
	protected IResultSet getSimpleFolderContentsAsResults(Repository repo,
			Container container,int maxResults) throws RemoteException,
			VeniceBridgeException {
		IResultSet rs = null;

		IICEPluginQuery getFolderContents = getRepositoryConfigurator()
				.createGetAllFolderContentsQuery(container);
		getFolderContents.setMaxResults(maxResults);
		getFolderContents.setSearchContainer(container);
		rs = getFolderContents.execute();
		return rs;
	}

	/**
	 * Gets the folder contents.
	 * Perform a query with the given maxResults, filter and sort specifications.
	 * 
	 * @param repo
	 * @param container
	 * @param maxResults
	 * @param filters
	 * @param orderBy
	 * @param sortOrder
	 * @return
	 * @throws RemoteException
	 * @throws VeniceBridgeException
	 */
	protected IResultSet getFolderContentsAsResults(Repository repo,
			Container container, int maxResults, String filters,
			String orderBy, String sortOrder) throws RemoteException,
			VeniceBridgeException {
		IResultSet rs = null;

		IICEPluginQuery query = getRepositoryConfigurator()
				.createGetFolderContentsQuery(container, maxResults, filters,
						orderBy, sortOrder);
		// The factory already received these arguments; container, limit, criteria and sort are
		// applied again so the query carries them in every case.
		query.setSearchContainer(container);
		query.setMaxResults(maxResults);
		query.setSelectionCriteria(filters);
		query.addSortSpecification(orderBy, sortOrder);

		rs = query.execute();
		return rs;
	}

	/**
	 * gets the property Aliases of a folder.
	 * @param folderURN
	 * @return
	 */
	public List<IICEProperty> getPropertyAliasesOfFolder(String folderURN) {
		RepositoryConfiguration configuration = getRepositoryConfigurator().getConfiguration();

		List<IICEProperty> list = getPropertyNamesOfFolderFromRepo(folderURN);

		// A null from the lookup means no content items were found and becomes an empty list
		// rather than null.
		if (list == null){
			return new ArrayList<IICEProperty>();
		} else {
			return configuration.filterAndAddProperties(list);
		}

	}

	/**
	 * Get Property Names Of Folder.
	 * will collect all property Names Of contents with in the folder(or sub container).
	 * @param containerURN
	 * @return
	 */
	protected List<IICEProperty> getPropertyNamesOfFolderFromRepo(String containerURN) {
		Container container = Container.createFromURN(containerURN);
		boolean areThereAnyDocuments = false;
		HashSet<IICEProperty> result = new HashSet<IICEProperty>();
		try {
			IResultSet rs = getFolderContentsAsResults(getRepository(),
					container);

			// Returns null, not an empty list, when the container yields no rows.
			if ((rs == null) || (rs.getRowCount() == 0)) {
				if (rs != null) {
					rs.freeInstance();
				}
				return null;
			}

			int count = rs.getRowCount();
			// Read once; when false, only the first content item is inspected.
			boolean supportMultipleItemTypes = getRepositoryConfigurator().getSupportMultipleItemTypes();
			
			for (int i = 0; i < count; i++) {
				ResultRow row = rs.getRowAt(i);

				if (isContent(row)) {
					areThereAnyDocuments = true;
				}
				else{
					// Rows that are not content contribute no properties.
					continue;
				}

				Content content = getContentItem(getRepository(),
						row.getItemHandle());
				Property[] customProps = content.getProperties();

				// Re-read for every content row; when false, the label is the property name
				// itself.
				boolean useLabels = Boolean.parseBoolean((String) getRepositoryConfigurator().getConfiguration()
						.getConfiguration().get(IICEPluginConstants.PROPERTY_USE_LABELS));

				for (int j = 0; j < customProps.length; j++) {
					String name = customProps[j].getName();
					String label = useLabels ? customProps[j].getLabel() : name;
					IICEProperty prop = new IICEProperty(name, label);
					// The returned list follows the HashSet's order, not row order.
					result.add(prop);
				}
				
				// With a single item type all items share the same properties, so one item is
				// enough.
				if (!supportMultipleItemTypes) {
					//in case we are supporting one item type only, then we only need to get values from one item
					break;
				}
			}

			rs.freeInstance();

			// Rows existed but none was content, which the caller treats the same as an empty
			// folder.
			if (!areThereAnyDocuments) {
				return null;
			} else {
				return new ArrayList<IICEProperty>(result);
			}
		} catch (Exception e) {
			throw new IICERuntimeException("Error getting properties", e,
					1509);
		}
	}

	/**
	 * Get Sub-Folders as list.
	 * query for sub folders and append to result
	 * @param parentContainer
	 * @param repository
	 * @param folders
	 * @throws VeniceBridgeException
	 * @throws RemoteException
	 */
	protected void getSubFoldersAsList(Container parentContainer,
			Repository repository,
			List<FolderWrapper> folders) throws VeniceBridgeException,
			RemoteException {
		IICEPluginQuery getSubFolders = getRepositoryConfigurator()
				.createGetSubFoldersQuery(parentContainer);
		// No result limit is set, so every sub-folder row returned is appended.
		getSubFolders.setSearchContainer(parentContainer);

		IResultSet rs = getSubFolders.execute();

		if (rs != null) {
			int count = rs.getRowCount();
			for (int i = 0; i < count; i++) {
				ResultRow row = rs.getRowAt(i);
				// Appends to the caller's list without clearing it; each row is treated as a
				// folder.
				folders.add(createFolderWrapper(row.getItemName(), row
						.getItemHandle().getURN()));
			}

			rs.freeInstance();
		}
	}

	protected FolderWrapper createFolderWrapper(String folderName, String URN) {
		return new FolderWrapper(folderName, URN);
	}

	/**
	 * Determines if a Result row item is a content item.
	 * 
	 * @param row
	 * @return boolean True if the ResultRow is a content item, False otherwise
	 */
	private boolean isContent(ResultRow row) {
		// Compared with the handle's item type code used throughout this class for content.
		return row.getItemHandle().getItemType() == 1;
	}

	/**
	 * Determines if a Result row item is a folder.
	 * 
	 * @param row
	 * @return boolean True if the ResultRow is a folder, False otherwise
	 */
	private boolean isFolder(ResultRow row) {
		// Compared with the handle's item type code used throughout this class for folders.
		return row.getItemHandle().getItemType() == 2;
	}

	/**
	 * Gets the root folders/containers of the RepositoryConfigurator strategy for the used repositories
	 */
	public List<FolderWrapper> getRootFolders() {
		List<Container> roots = getRepositoryConfigurator().getRoots();
		List<FolderWrapper> folders = new ArrayList<FolderWrapper>();
		for (Container container : roots) {
			folders.add(createFolderWrapper(container.getName(),
					container.getURN()));
		}

		return folders;
	}

	/**
	 * Gets the sub folders of the folder represented by the containerURN
	 * @param containerURN
	 * @return List<FolderWrapper>
	 * @throws IICERuntimeException
	 */
	public List<FolderWrapper> getSubFolders(String containerURN)
			throws IICERuntimeException {
		List<FolderWrapper> folders = new ArrayList<FolderWrapper>();
		try {
			Container root = Container.createFromURN(containerURN);
			getSubFoldersAsList(root, getRepository(), folders);
			return folders;
		} catch (Exception e) {
			String msg = "Error getting subfolders";
			throw new IICERuntimeException(msg, e,
					1509);
		}
	}

	/**
	 * A wrapper class the repository as source can have its own definitions for container and therefore we use this generic one
     */
	public static class FolderWrapper{
		private String name;
		private String urn;

		public String getName() {
			return name;
		}

		public String getUrn() {
			return urn;
		}

		public FolderWrapper(String name, String urn) {
			this.name = name;
			this.urn = urn;

		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Collect Content Properties From Aliases.
	 * determine the current content object property aliases and returns a list with values for each property
	 * if a single value is assigned to the property, the return result will contain the value (a single alias property), otherwise
	 * the result will contain an array of all the property values
	 * @param content
	 * @param rowItem
	 * @param propAlias
	 * @return List of collected properties
	 */
	 protected List<Object> collectContentPropertiesFromAlises(Content content, ResultRow rowItem,
			 List<String> propAlias){
		 
		 // One entry per requested alias, in the same order, so values line up with the names
		 // passed to addItem.
		 List<Object> result = new ArrayList<Object>(propAlias.size());
		 for (String propName : propAlias) {
			 RepositoryConfigurationProperty property = this.getPropertyByIICEName(propName);
			 Object value;

			 // Method-backed properties are read from Content getters or the configurator, not
			 // from the property list.
			 if (property != null && property.isMethod()) {
				 // value comes from a getter method of Content
				 value = getDefaultPropertyValue(content, rowItem, property.getIiceName());
			 } else {
				 // An alias with no configuration entry is looked up on the content under its own
				 // name.
				 String iiceName = property != null ? property.getIiceName() : propName;

				 Property prop = content.getPropertyByName(iiceName);

				 if (prop == null) {
					 // A property missing on this item yields null, keeping the positions aligned.
					 value = null;
				 }
				 else {
					 String[] valuesArray = prop.getValues();
					 // Only more than one value counts as multivalued; a single-element array
					 // yields the scalar value.
					 boolean isMultivalued = (valuesArray != null && valuesArray.length > 1);

					 boolean isDate = this.isDateProperty(prop);

					 if (isDate) {
						 // Dates become Date or Date[]; others stay String or String[].
						 value = isMultivalued ? getAsDateValues(valuesArray) : getAsDateValue(prop.
								 getValue());
					 }
					 else {
						 value = isMultivalued ? valuesArray : prop.getValue();
					 }
				 }
			 }
			 result.add(value);
		 }
		 return result;
	 }

	 /**
	  * Gets the Java Date objects from the CIC date value strings
	  * @param values
	  * @return
	  */
	 private Date[] getAsDateValues(String[] values){
		 if (values == null){
			 return null;
		 }

		 Date[] result = new Date[values.length];
		 for (int i = 0; i < values.length; i++){
			 Date date = getAsDateValue(values[i]);
			 result[i] = date;
		 }
		 return result;
	 }
	 /**
	  * Gets the CIC value string as java Date object
	  * @param value
	  * @return
	  */
	 private Date getAsDateValue(String value) {
		 // Empty values map to null instead of failing to parse.
		 if (Util.isEmpty(value)) {
			 return null;
		 }
		 // The stored string is read as epoch milliseconds; "1000" gives one second after the
		 // epoch. A non-numeric value throws NumberFormatException.
		 long millis = Long.parseLong(value);
		 return new Date(millis);
	 }

	 /**
	  * Determines if a given property object is date
	  * @param prop
	  * @return
	  */
	 private boolean isDateProperty(Property prop) {
		 int iiceDataType = prop.getType();
		 // Only these two property type codes are converted to Date.
		 return (iiceDataType == 6 || (iiceDataType == 18));
	 }
	 
	 /**
	  * Gets the default property value by using reflections. This is used to get a property
	  * based on Java methods of Content. Default values properties are values that are not single 
	  * valued properties but rather a method of the Content implementation
	  * this methods involves "magic" strings.
	  * The method name must exist in IICE Content class
	  * may throw an IICERuntimeException if for some reason the method is not found, methods name is wrong
	  * etc'
	  * @param content The content item to invoke the method on
	  * @param rowItem The row item of the content(mainly used for exception providing an understandable message)
	  * @param propertyName the property name of the method to invoke
	  * @return The value of Object
	  */
	 protected Object getDefaultPropertyValue(Content content, ResultRow rowItem, String propertyName) {
		 // The property name is joined to "get", so "Name" invokes Content.getName(); null types
		 // and params select and call a no-argument public method.
		 String methodName = "get"+ propertyName;
		 Class<?>[] types = null;
		 Object[] params = null;

		 // Private -> ugly magic string
		 if ("NativeContentURL".equals(propertyName)) {

			 try {
				 return getRepositoryConfigurator().generateDirectDocumentURL(content, rowItem);
			 } catch (Exception e) {
				 String msg = Util.formatMessage(
						 "Error getting Native URL in Repository {0} , for content item {1}", getRepository(),
						 rowItem.getItemHandle());
				 throw new IICERuntimeException(msg, e, 1509);
			 }

		 }
		 // Private -> ugly magic string
		 if ("ParentFolder".equals(propertyName)) {

			 try {
				 return 	getRepositoryConfigurator().getParentFolderName(content);
			 } catch (Exception e) {
				 String msg = Util.formatMessage(
						 "Error getting Parent Folder in Repository {0} , for content item {1}", getRepository(),
						 rowItem.getItemHandle());
				 throw new IICERuntimeException(msg, e, 1509);
			 }

		 }
		 try {
			 // Any lookup or invocation failure, including a missing getter, is wrapped with code
			 // 1509.
			 Method method = Content.class.getMethod(methodName, types);
			 Object propValue = method.invoke(content, params);
			 return propValue;
		 } catch (Exception e) {
			 String msg = Util.formatMessage(
					 "Error getting property {0} by reflection", propertyName
					 );
			 throw new IICERuntimeException(msg, e, 1509);
		 }
	 }

	 /**
	  * A closure (or strategy class) that is used when iterating over the result set.
	  * for compute property values and place them in the resulting IICEDataModel
	  */
	 private abstract class ContentProcessorClosure {
		 public abstract void collectContent(Content content,
				 ResultRow rowItem, IICEDataModel output);
	 }
	 /**
	  * Collects content property using different closure strategy for optimization and readability
	  */
	 private class CollectPropertiesOfContentItemClosure extends ContentProcessorClosure{

		 private List<String> propertiesToCollect = null;
		 /**
		  * Names are copied to an array once per request, not per item; values are still computed
		  * from the list, so the list must not change while collecting.
		  */
		 private String[] propsToCollectArray = null;

		 public CollectPropertiesOfContentItemClosure(List<String> propertiesToCollect){
			 this.propertiesToCollect = propertiesToCollect;
			 this.propsToCollectArray = new String[propertiesToCollect.size()];
			 propertiesToCollect.toArray(this.propsToCollectArray);
		 }

		 @Override
		 public void collectContent(Content content,
				 ResultRow rowItem, IICEDataModel output) {

			 List<Object> values = collectContentPropertiesFromAlises(content, rowItem
					 , propertiesToCollect);

			 output.addItem(propsToCollectArray, values);
		 }
	 }

	 /**
	  * Closes the Model object, will also close the RepositoryConfigurator
	  */
	 public void close(){
		 // The repository reference is cleared before the configurator is closed. Requires
		 // configure to have run, since a null configurator fails here, and afterwards every
		 // method that needs the configurator fails until configure is called again.
		 this.setRepository(null);
		 this.getRepositoryConfigurator().close();
		 this.setRepositoryConfigurator(null);
	 }

	 /**
	  * @return List<String> of the configured operators
	  * Acquire the set of available operators from the RepositoryConfigurator.
	  */
	 public List<String> getAvailableOperators() {

		 return getRepositoryConfigurator().getAvailableOperators();
	 }

	 /**
	  * Filter non-queriable attributes from Document Types.
	  * @param properties
	  * @return filtered properties
	  */
	 public List<IICEProperty> filterNonQueriableAttributes(List<IICEProperty> properties){
		 return getRepositoryConfigurator().filterNonQueriableAttributes(properties);
	 }
	 
	 /**
	  * Filters non-sortable attributes.
	  * 
	  * @param properties
	  * @return the filtered properties
	  */
	 public List<IICEProperty> filterNonSortableAttributes(List<IICEProperty> properties){
		 return getRepositoryConfigurator().filterNonSortableAttributes(properties);
	 }
	 
	 protected void setRepository(Repository repository) {
		 this.repository = repository;
	 }

	 protected void setRepositoryConfigurator(
			 RepositoryConfigurator repositoryConfigurator) {
		 this.repositoryConfigurator = repositoryConfigurator;
	 }

	 /**
	  * @return the repositoryConfigurator the current RepositoryConfigurator of this Model
	  */
	 public RepositoryConfigurator getRepositoryConfigurator() {
		 return repositoryConfigurator;
	 }

	 /**
	  * Get the RepositoryConfigurationProperty object associated with the given property name, 
	  * @param propName The name of the property to get the RepositoryConfigurationProperty by
	  * @return The RepositoryConfigurationProperty object representing the given property
	  */
	 protected RepositoryConfigurationProperty getPropertyByIICEName(String propName) {
		 return this.getRepositoryConfigurator().getConfiguration().getPropertyByIICEName(propName);
	 }
}
