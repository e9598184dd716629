/*
 * Holds JDBC driver settings keyed by database product name: driver class, URL format, properties,
 * jar file names and a driversupport flag. Reads either look up one product by exact name or list
 * the rows whose driversupport is "1" or "0".
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDriversTable extends HubTable {

    protected static final String TABLE_NAME = "jdbcdrivers";
    public static final String DBPRODUCTNAME_COLUMN = "dbproductname";
    public static final String DRIVERCLASS_COLUMN = "driverclass";
    public static final String URLFORMAT_COLUMN = "urlformat";
    public static final String DBPROPERTIES_COLUMN = "dbproperties";
    public static final String JARFILENAMES_COLUMN = "jarfilenames";
    public static final String DRIVERSUPPORT_COLUMN = "driversupport";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public void addJdbcDriverDetail(String dbProductName, String driverClassName,
            String urlFormat, String dbProperties, String jarFileNames, String driverSupport)
            throws HubException {
        Map<String, String> values = new HashMap<String, String>();
        values.put(DBPRODUCTNAME_COLUMN, dbProductName);
        values.put(DRIVERCLASS_COLUMN, driverClassName);
        values.put(URLFORMAT_COLUMN, urlFormat);
        values.put(DBPROPERTIES_COLUMN, dbProperties);
        values.put(JARFILENAMES_COLUMN, jarFileNames);
        values.put(DRIVERSUPPORT_COLUMN, driverSupport);
        // No duplicate check is made on the product name; dbProductNameExists is a separate lookup
        // by the same name.
        insert(values);
    }

    public Map<String, String> getJdbcDriverDetail(String dbProductName) {
        CompositeSQL where = new CompositeSQL();
        where.add(new StringParamSQL(DBPRODUCTNAME_COLUMN + " = ?", dbProductName));
        // Returns the row for the exact product name, as fetchRow gives it.
        return fetchRow(where);
    }

    public boolean dbProductNameExists(String dbProductName) {
        CompositeSQL where = new CompositeSQL();
        where.add(new StringParamSQL(DBPRODUCTNAME_COLUMN + " = ?", dbProductName));
        Map<String, String> map = fetchRow(where);
        // Both a null result and an empty map count as not found.
        if (map != null && !map.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    
    public List<Map<String, String>> getCustomJdbcDrivers() {
        CompositeSQL where = new CompositeSQL();
        where.add(new StringParamSQL(DRIVERSUPPORT_COLUMN + " = ?", "1"));
        // Custom drivers are the rows whose driversupport is the string "1", and
        // getSystemJdbcDrivers takes "0". A row with any other value appears in neither list.
        return fetchAll(where);
    }
    
    public List<Map<String, String>> getSystemJdbcDrivers() {
        CompositeSQL where = new CompositeSQL();
        where.add(new StringParamSQL(DRIVERSUPPORT_COLUMN + " = ?", "0"));
        return fetchAll(where);
    }
                  
}
