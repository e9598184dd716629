package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * What the SQL feed does differently for each database product: how it connects and how it reads
 * a column's type. {@link #getVendorSpecificImpl(String)} picks the dialect of a connection
 * profile's dbtype; the base serves the products that report their types as JDBC has them
 * (Derby, MySQL, SQL Server, Informix, Optim).
 */
public class VendorSpecificBase {

    /**
     * @param dbType the dbtype of a connection profile, e.g. "derby_embedded", "db2", "oracle"
     * @return the dialect of that database product
     */
    public static VendorSpecificBase getVendorSpecificImpl(String dbType) {
        if (SQLConstants.DB2_DB_TYPE.equalsIgnoreCase(dbType)) {
            return new XmlTypeNamed("XML"); //$NON-NLS-1$
        }
        if (SQLConstants.ORACLE_DB_TYPE.equalsIgnoreCase(dbType)) {
            return new XmlTypeNamed("XMLTYPE"); //$NON-NLS-1$
        }
        return new VendorSpecificBase();
    }

    /**
     * Opens a connection to the database of a connection profile (keys dbtype, dbname, dbhost, ...).
     */
    public Connection connect(Map<String, String> params) throws SQLException, HubException {
        return DBConnectionHelper.connect(params);
    }

    /**
     * @return the java.sql.Types type of the result column (1-based)
     */
    public int determineSQLType(ResultSetMetaData rsmd, int column) throws SQLException {
        return rsmd.getColumnType(column);
    }

    /**
     * DB2 and Oracle report their XML columns as a product type (OTHER or OPAQUE) of this name:
     * they are read as SQLXML, so the feed keeps them as markup.
     */
    static class XmlTypeNamed extends VendorSpecificBase {
        private final String xmlTypeName;

        XmlTypeNamed(String xmlTypeName) {
            this.xmlTypeName = xmlTypeName;
        }

        @Override
        public int determineSQLType(ResultSetMetaData rsmd, int column) throws SQLException {
            String name = rsmd.getColumnTypeName(column);
            if (name != null && name.toUpperCase().endsWith(xmlTypeName)) {
                return Types.SQLXML;
            }
            return super.determineSQLType(rsmd, column);
        }
    }
}
