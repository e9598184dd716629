/*
 * Turns a JSON query description from a builder into entry settings, and turns query results and
 * errors into JSON replies. saveJSONAttributes runs parseJSON, which flattens the JSON into a map
 * with the keys tables, columns, limit, orderby, sort, filters and parameters, and then stores
 * those values as plugin attributes and prompt parameters on the entry. serializeResult packs
 * result rows into a capped list of record strings with totals, and getJSONObjectError wraps an
 * error's HTML text. No instance state is kept between calls.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.iice.model.ContentManager;
import com.ibm.mashuphub.plugin.iice.model.IICERuntimeException;
import com.ibm.mashuphub.plugin.iice.model.RepositoryConfiguratorFactory;
import com.ibm.mashuphub.plugin.iice.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JSONHelper
{	
	private static final String PARAMAMETER_SUFFIX = "param"; //$NON-NLS-1$
	private final static Log log = LogFactory.getLog(JSONHelper.class);
	
	/**
	 * Parse failures are rethrown as IICERuntimeException with code 1508 and the raw JSON in the
	 * message; failures while adding attributes or parameters become code 1513.
	 */
	protected void saveJSONAttributes(String json, Entry entry, String pluginId, EditorHelper editorHelper, 
			RepositoryConfiguratorFactory repoConfigFactory, Locale locale)
			throws IICERuntimeException
	{
		ContentManager contentManager = repoConfigFactory.createContentManager(entry);
		
		HashMap<String, Object> map;
		try 
		{
			map = parseJSON(json, contentManager, locale);
		} 
		catch (IOException e)
		{
			String msg = Util.formatMessage("Error when parsing the json string: {0}", json); //$NON-NLS-1$
			throw new IICERuntimeException(msg, e, 1508); 
		} 
		
		String tableName = Util.getStringSafe(map, "tables"); //$NON-NLS-1$
		String attributesNames = Util.getStringSafe(map, "columns"); //$NON-NLS-1$
		// parseJSON always stores an Integer here, Integer.MAX_VALUE when the JSON limit was
		// missing or not numeric, so rowLimit is then saved as "2147483647".
		Integer limit = (Integer) map.get("limit"); //$NON-NLS-1$
		String filters = Util.getStringSafe(map, "filters"); //$NON-NLS-1$
		String orderBy = Util.getStringSafe(map, "orderby"); //$NON-NLS-1$
		String sort = Util.getStringSafe(map, "sort"); //$NON-NLS-1$
		// The folder URN is resolved from the single table name that parseJSON took from the first
		// element of the tables array.
		String selectedFolder = editorHelper.getFolderURN(entry, tableName);
		@SuppressWarnings("unchecked")
		HashMap<String, Parameter> parameters = (HashMap<String, Parameter>) map.get("parameters"); //$NON-NLS-1$
			
		try
		{
			entry.addAttribute("selectedFolders", selectedFolder, pluginId); //$NON-NLS-1$
			entry.addAttribute("propertiesToCollect", attributesNames, pluginId); //$NON-NLS-1$
			entry.addAttribute("rowLimit", String.valueOf(limit), pluginId); //$NON-NLS-1$
			entry.addAttribute("filters", filters, pluginId); //$NON-NLS-1$
			entry.addAttribute("orderby", orderBy, pluginId); //$NON-NLS-1$
			entry.addAttribute("sort", sort, pluginId); //$NON-NLS-1$
			
			// Parameters are keyed by their unique names in parseJSON, so each prompt parameter is
			// added once under its own name.
			for(Parameter p : parameters.values())
			{
				entry.addParameter(p.getName(), p);
			}
		}
		catch (HubException e)
		{
			String msg = "Error when adding the entry data"; //$NON-NLS-1$
			throw new IICERuntimeException(msg, e, 1513); 
		}
	}
	
	/**
	 * The orderby, sort and filterGroups keys must be present in the JSON, because toString is
	 * called on each value directly. The locale is used to convert date constants.
	 */
	protected HashMap<String, Object> parseJSON( String json, ContentManager contentManager, Locale locale ) throws IOException
	{	
		JSONObject jsonObj = null;
		
		jsonObj = JSONObject.parse(json);
		JSONArray tables = (JSONArray)jsonObj.get( "tables" ); //$NON-NLS-1$
		// Only the first table is used; any further entries in the array are ignored.
		String tableName = (String)tables.get(0);
		
		JSONArray colums = (JSONArray)jsonObj.get( "columns" ); //$NON-NLS-1$
		StringBuffer attNames = new StringBuffer();
		for ( int i=0; i < colums.size(); i++ ){			
			String c = (String)colums.get(i);
			
			// Column entries containing an asterisk are dropped and the rest are joined with
			// commas, so ["Title","*","Author"] gives "Title,Author".
			if ( !c.contains( "*" ) ){ //$NON-NLS-1$
				if (attNames.length() > 0){
					attNames.append(","); //$NON-NLS-1$
				}
				attNames.append(c);
			}
		}
		
		// Stays Integer.MAX_VALUE when limit is absent, not a string or not a number, because any
		// exception from the cast or parse is caught and only logged.
		Integer limit = Integer.MAX_VALUE;
		try
		{
			limit = Integer.parseInt((String)jsonObj.get( "limit" )); //$NON-NLS-1$
		} 
		catch (Exception e)
		{
			log.debug("limit is null"); //$NON-NLS-1$
		}
		
		HashMap <String, Object> map = new HashMap <String, Object>();
		map.put("tables", tableName); //$NON-NLS-1$
		map.put("columns", attNames.toString()); //$NON-NLS-1$
		map.put("limit", limit); //$NON-NLS-1$
		
		String orderBy = jsonObj.get( "orderby" ).toString(); //$NON-NLS-1$
		// An empty orderby is left out of the map entirely, while sort is always stored, even when
		// empty.
		if (!orderBy.equals("")) //$NON-NLS-1$
		{
			map.put("orderby", orderBy); //$NON-NLS-1$
		}
		
		String sort = jsonObj.get( "sort" ).toString(); //$NON-NLS-1$
		map.put("sort", sort); //$NON-NLS-1$
		
		StringBuffer filterString = new StringBuffer();
		HashMap<String, Parameter> parameters = new HashMap<String, Parameter>();
		String filterGroupsString = jsonObj.get("filterGroups").toString(); //$NON-NLS-1$
		
		// The separator length is derived from the whole filterGroups text before parsing and is
		// reused for every parameter separator and for the header on the final filter string, so
		// they all agree.
		int variableSeparatorLength = Util.getVariableSeparatorLength(filterGroupsString);
		
		JSONArray filterGroups = JSONArray.parse(filterGroupsString);
		
		for ( int i = 0; i < filterGroups.size(); i ++ )
		{
			JSONObject filterGroup = (JSONObject)filterGroups.get(i);
			
			String groupCondition = filterGroup.get("condition").toString(); //$NON-NLS-1$
			JSONArray filters = (JSONArray) filterGroup.get("filters"); //$NON-NLS-1$
			
			// Each group is wrapped in parentheses and each filter is written as column, operator
			// and value; a group whose single filter has column Title, operator =, type
			// IICE_BUILDER_CONSTANT, value x and condition DONE yields (Title = 'x').
			filterString.append("("); //$NON-NLS-1$
			
			for (int j = 0; j < filters.size(); j ++)
			{
				JSONObject filter = (JSONObject) filters.get(j);
				String column = filter.get("column").toString(); //$NON-NLS-1$
				String parType = filter.get("ptype").toString(); //$NON-NLS-1$
				String parName = filter.get("comboBox").toString(); //$NON-NLS-1$
				String parValue = filter.get("pvalue").toString(); //$NON-NLS-1$
				String operator = filter.get("operator").toString(); //$NON-NLS-1$
				String condition = filter.get("condition").toString(); //$NON-NLS-1$
				
				filterString.append(column + " " + operator + " "); //$NON-NLS-1$ //$NON-NLS-2$
				
				// These three types become prompt parameters whose value is written as a named
				// variable between separators instead of a literal, with pvalue kept as the
				// default value.
				if (parType.equals("IICE_BUILDER_PARAM_STRING") || parType.equals("IICE_BUILDER_PARAM_INT") || parType.equals("IICE_BUILDER_PARAM_DATE")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					Parameter eparam = new Parameter();			
					// A blank name becomes "param" plus the column, for example paramTitle; if
					// that name is already taken in this call, a random number from 0 to 10 is
					// appended until the name is unused.
					if (parName.equals("")) //$NON-NLS-1$
					{
						parName = PARAMAMETER_SUFFIX + column;
						while(parameters.containsKey(parName))
						{
							parName = parName + Math.round(Math.random() * 10);
						}
					}
		
					eparam.setName(parName);
					eparam.setDefaultValue(parValue);
										
					String varSep = null;
					
					// INT and STRING share the string variable separator; only DATE uses the date
					// separator, while keeping type string with help text date.
					if (parType.equals("IICE_BUILDER_PARAM_INT")) //$NON-NLS-1$
					{
						eparam.setType("int"); //$NON-NLS-1$
						eparam.setHelpText("int"); //$NON-NLS-1$
						varSep = Util.getStringVariableSeparator(variableSeparatorLength);
					}
					
					if (parType.equals("IICE_BUILDER_PARAM_STRING")) //$NON-NLS-1$
					{
						eparam.setType("string"); //$NON-NLS-1$
						eparam.setHelpText("string"); //$NON-NLS-1$
						varSep = Util.getStringVariableSeparator(variableSeparatorLength);
					}
					
					if (parType.equals("IICE_BUILDER_PARAM_DATE")) //$NON-NLS-1$
					{
						eparam.setType("string"); //$NON-NLS-1$
						eparam.setHelpText("date"); //$NON-NLS-1$
						varSep = Util.getDateVariableSeparator(variableSeparatorLength);
					}
					
					filterString.append(varSep + parName + varSep);
					
					eparam.setPrompt("Y"); //$NON-NLS-1$
					parameters.put(parName, eparam);								
				}
				else if (parType.equals("IICE_BUILDER_CONSTANT")) //$NON-NLS-1$
				{
					// Plain constants are escaped and written inside single quotes.
					parValue = Util.escape(parValue);
					filterString.append("'" + parValue + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else if (parType.equals("IICE_BUILDER_CONSTANT_DATE") ) //$NON-NLS-1$
				{
					// Date constants are converted with the locale by Util.parseDateString and
					// written in quotes as that result's string form.
					parValue = String.valueOf( Util.parseDateString( parValue, locale ) );
					filterString.append("'" + parValue + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Any ptype other than the five handled adds no value after the operator. A
				// condition of DONE marks the last filter and adds no joining word; any other
				// condition text is written between spaces before the next filter.
				if (!condition.equals("DONE")) //$NON-NLS-1$
				{
					filterString.append(" " + condition + " "); //$NON-NLS-1$ //$NON-NLS-2$
				}				
			} //for filters
			
			filterString.append(")"); //$NON-NLS-1$
			
			if (!groupCondition.equals("DONE")) //$NON-NLS-1$
			{
				filterString.append(" " + groupCondition + " "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// The buffer is cleared only when it holds exactly "()", that is, when an empty group
			// with condition DONE comes before any other text; an empty group after others stays
			// as "()".
			if(filterString.toString().equals("()")) //$NON-NLS-1$
			{
				filterString.setLength(0);
			}
						
		} //for filterGroups
		
		// The header is added even when no filter text was built.
		String finalFilters = Util.addVariableSeparatorLengthHeader(filterString.toString(), variableSeparatorLength);
		map.put("filters", finalFilters); //$NON-NLS-1$
		
		map.put("parameters", parameters); //$NON-NLS-1$
		
		return map;
	}

	/**
	 * The reply holds one key, error, whose value is the HTML text from
	 * MashupHubError.buildErrorDialogHTML.
	 */
	protected JSONObject getJSONObjectError( MashupHubError error )
	{
		JSONObject result = new JSONObject();
		result.put("error", error.buildErrorDialogHTML()); //$NON-NLS-1$
		return result;
	}

	/**
	 * Each kept row becomes one string shaped like {'name':'value', 'name2':'value2'} with single
	 * quotes and HTML-escaped values, so records holds strings rather than nested objects. Values
	 * are read by column position, so each row array needs at least as many entries as propNames.
	 */
	protected JSONObject serializeResult( ArrayList<String> propNames, ArrayList<String[]> propValues, int imax)
	{
		JSONArray records = new JSONArray();
		int count = 0;
		int skipped = 0;
		
		if (propNames.size() > 0)
		{
			int columnCount = propNames.size();
									
			for (int row = 0; row < propValues.size(); row++)
			{
				// count rises for every row, kept or not, so total reports all rows: with imax 2
				// and five rows, two records are built and total is 5. Skipped rows also count
				// toward imax.
				if ( count < imax ) // dont need more than that
				{
					try
					{	
						String[] rowValues = propValues.get(row);
						StringBuffer srow = new StringBuffer();
						srow.append("{"); //$NON-NLS-1$
						
						for ( int col = 0; col < columnCount; col++ )
						{
							String value = ""; //$NON-NLS-1$
							
							value = rowValues[col];
							
							if ( value == null )
							{
								value = ""; //$NON-NLS-1$
							}
							
							// A value with an illegal XML character drops the whole row and counts
							// it in skipped rather than aborting the reply.
							if (Util.hasIllegalXMLCharacters (value))
							{
								throw new IllegalStateException("Illegal XML character."); //$NON-NLS-1$
							}
							
							srow.append("\'"); //$NON-NLS-1$
							srow.append(propNames.get(col)); 
							srow.append("\':\'"); //$NON-NLS-1$
							srow.append(com.ibm.mashuphub.util.Util.escapeHtmlString(value)); 
							srow.append("\'"); //$NON-NLS-1$
							
							if ( col != columnCount - 1  )
							{
								srow.append(", "); //$NON-NLS-1$
							}
						}
						srow.append("}"); //$NON-NLS-1$						
						
						String jVal = srow.toString();	
						records.add(jVal);
					}
					catch (IllegalStateException e)
					{
						log.warn("A row was skipped because of the Illegal XML character."); //$NON-NLS-1$
						skipped++;
					}					
				}
				
				count++;
			} //for
		}
		
		JSONObject result = new JSONObject();
		result.put("result",records); //$NON-NLS-1$
		// With no property names no rows are read, so total and skipped are both 0.
		result.put("total",count); //$NON-NLS-1$
		result.put("skipped", skipped); //$NON-NLS-1$
					
		return result;
	}
}
