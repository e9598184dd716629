/*
 * Reads the database rows that belong to one object, table by table, from numbered SQL templates
 * in a Properties set. Each TABLE_SQL_n template is adapted to the schema, bound to the object id
 * and run, and its rows are stored under TABLE_NAME_n in property order.
 */
package com.ibm.mashuphub.tools.export;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.IntParamSQL;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to get the rows for specified entryid i.e for a given catalog entry
 *
 *
 */
public abstract class ExportImpl implements Exportable {

	private static final Log log = LogFactory.getLog(ExportImpl.class);

	private static boolean isDebug = log.isDebugEnabled();

	private static boolean isError = log.isErrorEnabled();

	public Map<String,List<Map<String,Object>>> getDBEntries(Connection connection,Properties props,int propCount,String objectId) throws Exception{
		Map<String,List<Map<String,Object>>> exportedData = null;
		String schemaName ="";
		// A LinkedHashMap keeps tables in property-number order, which becomes the element order
		// in the exported XML.
		exportedData = new LinkedHashMap<String,List<Map<String,Object>>>();

		CompositeSQL sql = null;
		String value = "";
		String tableName = "";
		List<Map<String,Object>> rows;
		DataSrc hubdb = DataSrcFactory.getDataSource();
		if ((hubdb != null) && (hubdb.isDB2)){
		  schemaName = hubdb.getSchema();
		  if(isDebug)
				log.debug("schema name ::: " + schemaName);
		}
		for (int i=1;i<=propCount;i++) {
			value=props.getProperty("TABLE_SQL_"+i);
			tableName=props.getProperty("TABLE_NAME_"+i);
			if (value != null && !value.equals("")){

			// Only a DB2 source gives a prefix; with schema HUB, "FROM __SCHEMA_NAME__FEEDS"
			// becomes "FROM HUB.FEEDS", and without one a space is inserted.
			if (schemaName !=null && !schemaName.equals(""))
				value=value.replaceAll("__SCHEMA_NAME__".toUpperCase(),schemaName+".");
			else
				value=value.replaceAll("__SCHEMA_NAME__".toUpperCase()," ");
			sql = new CompositeSQL();
			 // The literal "= __OBJECTID__" is removed and replaced by a bound " = ?" parameter;
			 // PLUGINS templates also get a closing parenthesis.
			 value = value.replaceAll("= __OBJECTID__", "");
			sql.add(value);
			sql.add(new IntParamSQL(" = ?",objectId));
			if (tableName.equalsIgnoreCase("PLUGINS"))
				 sql.add(")");
		     rows = DBHelper.executeQuery(sql, connection, true);
		      // A null result leaves the table out of the map.
		      if(rows != null){
		    	  exportedData.put(tableName, rows);
		      }
			}
		}

		return exportedData;
	}


}
