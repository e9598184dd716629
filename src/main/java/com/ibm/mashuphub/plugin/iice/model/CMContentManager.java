/*
 * Reads folder property names and folder contents from a content repository through its client
 * library. Property names come from the item class of a real folder or of an item-type container,
 * with nested complex descriptions flattened. collectFolderContents builds a query through
 * getFolderContentsAsResults and, for each non-folder row, either reads values straight from the
 * result columns or loads the full content item and hands it to a closure. The result set is freed
 * in a finally block once rows are processed.
 */
package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.mashuphub.plugin.iice.utils.RepositoryConfigurationProperty;
import com.ibm.mashuphub.plugin.iice.utils.Util;
import com.venetica.vbr.client.ColumnInfo;
import com.venetica.vbr.client.ComplexPropertyDescription;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.Folder;
import com.venetica.vbr.client.IResultSet;
import com.venetica.vbr.client.ItemClass;
import com.venetica.vbr.client.ItemNotFoundException;
import com.venetica.vbr.client.PropertyDescription;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.ResultRow;
import com.venetica.vbr.client.VeniceBridgeException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMContentManager extends ContentManager
{
	private static final Log log = LogFactory.getLog(CMContentManager.class);
	/**
	 * Read once when the class loads, so changing the log level later does not toggle these debug
	 * messages.
	 */
	private static final boolean isDebug = log.isDebugEnabled();

	/**
	 * Any failure, including a missing folder or item class, is rethrown as IICERuntimeException
	 * with code 1509. Results go through a HashSet, so equal properties are listed once and the
	 * returned order is not fixed.
	 */
	@Override
	protected List<IICEProperty> getPropertyNamesOfFolderFromRepo(String containerURN)
	{
		try
		{
			final Set<IICEProperty> result = new HashSet<IICEProperty>();
	
			String itemClassName = null;			
			// Item-type URNs name an item class directly; other URNs are treated as folders and
			// the item class is read from the folder found by the handle's item id.
			if(!ContainerItemTypeOnly.isItemType(containerURN))
			{
				//The call is for container type folder (true folder)
				ContainerFolder container = new ContainerFolder(containerURN);
				Folder folder = getRepository().getFolder(container.getFolderHandle().getItemID());
				itemClassName = folder.getItemClassName();
			}
			else
			{
				//The call is for type folder (not true folder)
				itemClassName = findItemClassName(containerURN);
			}
	
			ItemClass itemClass = getRepository().getItemClassByName(itemClassName);
	
			PropertyDescription[] descriptions = itemClass.getPropertyDescriptions();
	
			for (int i = 0; i < descriptions.length; i++)
			{
				PropertyDescription pDesc = descriptions[i];
				if (pDesc instanceof ComplexPropertyDescription)
				{
					processComplexPropDescription((ComplexPropertyDescription) pDesc,
							getRepository(), result);
				} else
				{
					IICEProperty p = createIICEProperty(pDesc);
					result.add(p);
				}
			}
	
			return new ArrayList<IICEProperty>(result);
		}
		catch (Exception e)
		{
			throw new IICERuntimeException("Error getting properties", e, //$NON-NLS-1$
					1509);
		}
	}
	
	/**
	 * When labels are enabled the description is used as the display text, otherwise the name is
	 * used for both fields.
	 */
	private IICEProperty createIICEProperty(PropertyDescription pDesc) {
		String desc = (getUseLabels())?pDesc.getDescription():pDesc.getName();
		return new IICEProperty(pDesc.getName(), desc);
	}
	
	/**
	 * Resolves the item class either from an item-type container or from the folder found by the
	 * container URN.
	 */
	private String findItemClassName(String containerURN) throws RemoteException, ItemNotFoundException, VeniceBridgeException
	{
		String itemClassName = null;
		Container container = Container.createFromURN(containerURN);
		if(ContainerItemTypeOnly.isItemType(containerURN))
		{
			itemClassName = ((ContainerItemTypeOnly)container).getItemClassName();
		}
		else
		{
			Folder folder = getRepository().getFolder(container.getURN());
			itemClassName = folder.getItemClassName();			
		}
		
		return itemClassName;
	}

	/**
	 * Recurses into nested complex descriptions to any depth, adding only leaf descriptions to
	 * result; complex descriptions themselves are never added.
	 */
	protected void processComplexPropDescription(ComplexPropertyDescription pDesc, Repository repo, Set<IICEProperty> result)
	{
		int count = pDesc.getPropertyDescriptionCount();
	
		for (int i = 0; i < count; i++)
		{
			PropertyDescription internalDesc = pDesc.getPropertyDescription(i);
			if (internalDesc instanceof ComplexPropertyDescription)
			{
				processComplexPropDescription(
						(ComplexPropertyDescription) internalDesc, repo, result);
			}
			else
			{
				IICEProperty p = createIICEProperty(internalDesc);
				result.add(p);
			}
		}
	}
	
	/**
	 * Works in two passes over propAlias. The first computes values of properties configured as
	 * methods through getDefaultPropertyValue and registers every other name with the collector;
	 * the second reads collected values only after all names are registered, returning them in
	 * propAlias order. A method property whose value is null falls through to the collector
	 * lookup, and names without a configuration entry are used as they stand.
	 */
	@Override
	protected List<Object> collectContentPropertiesFromAlises(Content content,
			ResultRow rowItem, List<String> propAlias)
	{
		Map<String, Object> methodResults = new HashMap<String, Object>();
		ICIContentItemValuesCollector collector = getRepositoryConfigurator().getICIContentItemValuesCollector(content);
		for (String propName : propAlias)
		{
			RepositoryConfigurationProperty property = getPropertyByIICEName(propName);
			if(property != null && property.isMethod()){
				if(isDebug){
					log.debug("In collectContentPropertiesFromAlises property name: "+propName+" is an IICE property");
				}
				Object value = getDefaultPropertyValue(content, rowItem, property.getIiceName());
				methodResults.put(propName, value);
				continue;
			}
			String iiceName = (property!=null)?property.getIiceName():propName;
			if(isDebug){
				log.debug("In collectContentPropertiesFromAlises property name: "+propName+" is a custom property");
				log.debug("IICE Name for the property: "+iiceName);
			}
			collector.collectValuesOfProperty(iiceName);
		}

		List<Object> result = new ArrayList<Object>(propAlias.size());
		Object value = null;
		for (String propName : propAlias)
		{
			value = methodResults.get(propName);
			if(value != null)
			{
				result.add(value);
				continue;
			}
			RepositoryConfigurationProperty property = getPropertyByIICEName(propName);
			String iiceName = (property!=null)?property.getIiceName():propName;
			value = collector.getCollectedValue(iiceName);
			result.add(value);
		}

		return result;
	}
	
	@Override
	protected void collectFolderContents(IICEDataModel output, Container container, Repository repo, ContentProcessorClosure contentClosure, int startIndex, int maxResults, String filters, String orderBy, String sortOrder, List<String> propertiesToCollect) throws VeniceBridgeException, RemoteException
	{
		// Rows before startIndex are skipped client side, so the query must return them too;
		// startIndex 10 and maxResults 20 ask for 30 rows, and the sum is done in long and capped
		// at Integer.MAX_VALUE so it cannot overflow.
		int queryMaxResults = maxResults;
		
		if (startIndex > 0)
		{
			queryMaxResults = (int) Math.min((long) maxResults + startIndex, Integer.MAX_VALUE);
		}
				
		boolean atLeastOneDefaultProperty = false;
		boolean atLeastOneComplexProperty = false;
		// The scan stops early once both a method property and a complex property, one that
		// Util.splitPropertyNames splits into more than one part, have been seen, since nothing
		// further can change the outcome.
		for(String propName : propertiesToCollect)
		{
			RepositoryConfigurationProperty property = getRepositoryConfigurator().getConfiguration().getPropertyByIICEName(propName);
			if(property != null && property.isMethod())
			{
				atLeastOneDefaultProperty = true;
				if(isDebug){
					log.debug("A default property is specified in the feed");
				}
			}
			else
			{
				String[] propKey = Util.splitPropertyNames(propName);
				if(propKey.length > 1)
				{
					atLeastOneComplexProperty = true;
					if(isDebug){
						log.debug("A complex property is specified in the feed");
					}
				}
			}
			if(atLeastOneDefaultProperty && atLeastOneComplexProperty)
			{
				break;
			}
		}
		// Values are read directly from result columns only when every property is plain;
		// otherwise each content item is loaded.
		boolean canUseSelectionProps = !atLeastOneDefaultProperty & !atLeastOneComplexProperty;
		long time = System.currentTimeMillis();
		IResultSet rs = getFolderContentsAsResults(repo, container, queryMaxResults , filters, orderBy, sortOrder, propertiesToCollect,canUseSelectionProps);		
		time = System.currentTimeMillis() - time;
		if (isDebug)
		{
			log.debug("Time taken to retrieve the folder contents (execute query + get native URLs if required): "+time);
		}
		time = System.currentTimeMillis();
		if (rs != null)
		{
			try
			{
			int count = rs.getRowCount();
			if (isDebug)
			{
				log.debug("Row count: " + count);
			}
			// Rows start at startIndex, folder rows are skipped, and the loop ends when rows run
			// out or output holds more than maxResults items.
			for (int i = startIndex; (i < count) && (output.size() <= maxResults); i++)
			{
				ResultRow row = rs.getRowAt(i);

				if (!isFolder(row))
				{
					if(canUseSelectionProps)
					{
						if(isDebug){
							log.debug("No default or complex properties specified in the feed");
						}
						String[] propsToCollectArray = new String[propertiesToCollect.size()];
						propertiesToCollect.toArray(propsToCollectArray);
						List<Object> values = new ArrayList<Object>(propertiesToCollect.size());
						// Values are read by column position j and paired with the j-th name in
						// propertiesToCollect.
						for(int j=0;j<propertiesToCollect.size();j++)
						{
							collectValues(rs, row, j, values);
						}
						output.addItem(propsToCollectArray, values);
					}
					else
					{
						if(isDebug){
							log.debug("At least one default or complex property specified in the feed");
						}
						Content content = getContentItem(repo,
								row.getItemHandle());
						contentClosure.collectContent(content, row, output);
					}
				}
			}		
			}
			finally
			{
				// Being in finally, the result set is released even if reading a row or the
				// closure throws.
				rs.freeInstance();
			}
		}
		time =  System.currentTimeMillis() - time;
		if (isDebug)
		{
			log.debug("Time taken to process the resultset from getFolderContentsAsResults: "+time);
		}
	}
	
	protected IResultSet getFolderContentsAsResults(Repository repo, Container container, int maxResults, String filters, String orderBy, String sortOrder, List<String> propertiesToCollect, boolean canUseSelectionProps) throws RemoteException, VeniceBridgeException
	{
		IResultSet rs = null;
		String propertiesToCollectStr = Util.convertToCSV(propertiesToCollect);
		// The configurator builds the query from all settings, after which container, limit and
		// filters are set on it again; selection properties are added only on the direct-read
		// path, while the sort specification is always added.
		IICEPluginQuery query = getRepositoryConfigurator().createGetFolderContentsQuery(container, maxResults, filters, orderBy, sortOrder, propertiesToCollectStr);
		query.setSearchContainer(container);
		query.setMaxResults(maxResults);
		query.setSelectionCriteria(filters);
		if(canUseSelectionProps)
		{
			query.addSelectionProperties(propertiesToCollectStr);
		}
		query.addSortSpecification(orderBy,sortOrder);
		rs = query.execute();
	
		return rs;
	}
	
	private void collectValues(IResultSet rs, ResultRow row, int pos, List<Object> values)
	{
		// Date and time columns become Date values, or Date arrays for multi-valued columns; other
		// columns keep their string or string array values.
		boolean isDate = isDateType(rs, pos);
		if(isDate){
			getDateValues(row, pos, values);
		}
		else{
			getValues(row, pos, values);
		}
	}
	
	private boolean isDateType(IResultSet rs, int pos)
	{
		ColumnInfo colInfo = rs.getColumnInfoAt(pos);
		int dataType = colInfo.getDataType();
		// data types 6 and 18 are the repository's date/time column types
		if(dataType==6 || (dataType==18)){
			return true;
		}
		return false;	
	}
	
	private void getDateValues(ResultRow row, int pos, List<Object> values)
	{
		if(row.getContainsMultiValues(pos))
		{
			String[] propValueArray = row.getColumnMultiValues(pos);
			Date[] dateValueArray = Util.getAsDateValues(propValueArray);
			values.add(dateValueArray);
		}
		else
		{
			String propValue = row.getColumnValue(pos);
			Date dateValue = Util.getAsDateValue(propValue);
			values.add(dateValue);
		}
	}
	
	private void getValues(ResultRow row, int pos, List<Object> values)
	{
		if(row.getContainsMultiValues(pos))
		{
			String[] propValueArray = row.getColumnMultiValues(pos);
			values.add(propValueArray);
		}
		else
		{
			String propValue = row.getColumnValue(pos);
			values.add(propValue);
		}
	}


}
