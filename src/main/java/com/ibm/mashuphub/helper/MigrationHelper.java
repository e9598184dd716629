/*
 * Migrates data in a fixed order of calls. The constructor opens one connection to each database
 * and records every target table's auto-increment column. migrateDatabase then picks the tables
 * both sides share, empties them children first and refills them parents first, committing after
 * each table. Each table is copied by migrateTable, or by migrateTableWithIdentity when it has an
 * identity column. Both methods read through the shared source and target statements.
 * migrateDatabase closes both connections when it ends, so an instance can migrate only once.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies the hub tables from the database of one data source into that of another, where the
 * tables already exist (same schema). Rows of a target table are replaced. Identity ids are kept:
 * gaps are filled with dummy rows while copying and removed afterwards, and the identity is
 * reseeded past the highest id. The mmms_* tables are left to com.ibm.mmms.data.Migration.
 */
public class MigrationHelper {

    private static final Log log = LogFactory.getLog(MigrationHelper.class);
    /**
     * Read once when the class loads, so a later change of the log level does not switch the debug
     * messages on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();

    private static boolean migrationInProgress = false;

    /**
     * The data sources decide each dialect branch: join quotes for the source when selecting and
     * for the target when inserting, and updateIdentity picks its statement by the target's flags.
     */
    protected DataSrc ods, nds;
    protected Connection oldconn, newconn;
    protected Statement olds, news;
    protected String oldschema, newschema;
    /** lower-case table name of the target to its identity column */
    protected Map<String, String> idmap = new HashMap<String, String>();
    protected boolean isUpgrade = false;
    /** 1-based parameter of the insert that holds an objectid (dummy rows get validObjectId), or -1 */
    protected int objectidColumn = -1;
    /**
     * Set by migrateDatabase to min(objectid) of the source objects table; an empty table gives a
     * NULL minimum, which getInt turns into 0.
     */
    protected int validObjectId = 0;

    public MigrationHelper(DataSrc oldds, DataSrc newds) throws SQLException {
        ods = oldds;
        nds = newds;
        // An empty schema becomes a null pattern in getTables and orderByReferences, so the
        // catalogs are searched in every schema.
        oldschema = oldds.getSchema() == null ? "" : oldds.getSchema();
        newschema = newds.getSchema() == null ? "" : newds.getSchema();
        oldconn = oldds.getConnection();
        // On failure both connections are closed here; on success they stay open for
        // migrateDatabase, which closes them.
        boolean ok = false;
        try {
            newconn = newds.getConnection();
            if (oldconn == null || newconn == null) {
                throw new SQLException("No connection to the " + (oldconn == null ? "source" : "target") + " database");
            }
            olds = oldconn.createStatement();
            news = newconn.createStatement();
            for (String table : getTables(newconn, newds, newschema)) {
                // The always-false condition returns no rows but still gives the column metadata.
                ResultSet rs = news.executeQuery("select * from " + table + " where 1=0");
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (md.isAutoIncrement(i)) {
                        // Keys and values are lower case so later lookups with lower-case table
                        // names match; if a table had two auto-increment columns the last one
                        // would win.
                        idmap.put(table.toLowerCase(Locale.ENGLISH), md.getColumnName(i).toLowerCase(Locale.ENGLISH));
                    }
                }
                rs.close();
            }
            ok = true;
        } finally {
            if (!ok) {
                if (oldconn != null) try { oldconn.close(); } catch (SQLException e) {}
                if (newconn != null) try { newconn.close(); } catch (SQLException e) {}
            }
        }
    }

    public static void setMigrationInProgress(boolean inProgress) {
        migrationInProgress = inProgress;
    }

    /**
     * Copies every table of the source that the target also has, parents before the tables that
     * refer to them, and commits each table.
     */
    public void migrateDatabase() throws SQLException, HubException {
        boolean autoCommit = newconn.getAutoCommit();
        // Autocommit is off so that the per-table and per-batch commits and the rollback take
        // effect; the old setting is put back in finally.
        newconn.setAutoCommit(false);
        try {
            Set<String> targets = new LinkedHashSet<String>();
            for (String t : getTables(newconn, nds, newschema)) {
                targets.add(t.toLowerCase(Locale.ENGLISH));
            }
            List<String> tables = new ArrayList<String>();
            for (String t : getTables(oldconn, ods, oldschema)) {
                t = t.toLowerCase(Locale.ENGLISH);
                // Source and target names are compared in lower case, since catalogs may report
                // them in upper case.
                if (targets.contains(t) && !t.startsWith("mmms_")) {
                    tables.add(t);
                }
            }
            ResultSet rs = olds.executeQuery("select min(objectid) from objects");
            if (rs.next()) {
                validObjectId = rs.getInt(1);
            }
            rs.close();
            // children first for the deletes, so walk the parent-first order backwards
            List<String> order = orderByReferences(tables);
            for (int i = order.size() - 1; i >= 0; i--) {
                news.executeUpdate("delete from " + order.get(i));
            }
            newconn.commit();
            for (String table : order) {
                if (idmap.get(table) != null) {
                    migrateTableWithIdentity(table);
                } else {
                    migrateTable(table);
                }
                // Committing per table means a later failure rolls back only the table being
                // copied; the tables committed before it stay in the target.
                newconn.commit();
            }
        } catch (SQLException e) {
            newconn.rollback();
            throw e;
        } finally {
            newconn.setAutoCommit(autoCommit);
            // These run on success and on failure, so the instance's statements and connections
            // are unusable after this call.
            olds.close();
            news.close();
            oldconn.close();
            newconn.close();
        }
    }

    /**
     * Copies the columns the target has, as they are.
     */
    public void migrateTable(String table) throws SQLException {
        if (isDebug) log.debug("Migrating table: " + table);
        try {
            // Failures of the delete are only logged, and the copy goes on into whatever rows
            // remain.
            news.executeUpdate("delete from " + table);
        } catch (SQLException e) {
            log.warn("Could not delete data in new table " + table, e);
        }
        List<String> cols = getCommonColumns(table, null);
        // The select and the insert list the same columns in the same order, so parameter i of the
        // insert takes column i of the source row.
        ResultSet oldrs = olds.executeQuery("select " + join(cols, ods) + " from " + table);
        PreparedStatement ps = newconn.prepareStatement(insertSQL(table, cols));
        int count = 0;
        try {
            while (oldrs.next()) {
                for (int i = 1; i <= cols.size(); i++) {
                    ps.setObject(i, oldrs.getObject(i));
                }
                ps.executeUpdate();
                // Commits every getCommitSize() rows when autocommit is off: 1200 rows commit
                // after rows 500 and 1000, and the last 200 rows with the table commit in
                // migrateDatabase.
                if (!newconn.getAutoCommit() && ++count % getCommitSize() == 0) {
                    newconn.commit();
                }
            }
        } finally {
            oldrs.close();
            ps.close();
        }
    }

    /**
     * Copies the rows in id order, letting the target's identity give the ids: the ids missing in
     * the source get dummy rows, which are deleted when all rows are in.
     */
    public void migrateTableWithIdentity(String table) throws SQLException, HubException {
        if (isDebug) log.debug("Migrating table with identity: " + table);
        String idCol = idmap.get(table.toLowerCase(Locale.ENGLISH));
        try {
            news.executeUpdate("delete from " + table);
        } catch (SQLException e) {
            log.warn("Could not delete data in new table " + table, e);
        }
        // Restarting the identity at 1 is what lets the running counter below predict the id each
        // insert gets.
        resetIdentity(table);
        List<String> cols = getCommonColumns(table, idCol);
        // indexOf gives -1 when there is no objectid column, so adding 1 gives 0, which is turned
        // into -1; otherwise this is the 1-based insert parameter.
        objectidColumn = cols.indexOf("objectid") + 1;
        if (objectidColumn == 0) {
            objectidColumn = -1;
        }
        // The id comes first in the select only for the gap check, which is why the data columns
        // are read at i + 1.
        ResultSet oldrs = olds.executeQuery("select " + idCol + (cols.isEmpty() ? "" : ", " + join(cols, ods)) +
                " from " + table + " order by " + idCol);
        PreparedStatement ps = newconn.prepareStatement(insertSQL(table, cols));
        List<Integer> dummies = new ArrayList<Integer>();
        int currentRow = 0;
        int count = 0;
        try {
            while (oldrs.next()) {
                int nextRow = oldrs.getInt(1);
                // With source ids 1, 2 and 5, ids 1 and 2 are inserted with no gap and currentRow
                // reaches 2. Id 5 then gets dummy rows 3 and 4 before the real row takes 5. This
                // relies on the identity giving 1, 2, 3 and so on without skipping.
                while (currentRow < nextRow - 1) {
                    insertDummyRow(oldrs, ps, idCol, ++currentRow, table);
                    dummies.add(Integer.valueOf(currentRow));
                }
                for (int i = 1; i <= cols.size(); i++) {
                    ps.setObject(i, oldrs.getObject(i + 1));
                }
                ps.executeUpdate();
                currentRow++;
                if (!newconn.getAutoCommit() && ++count % getCommitSize() == 0) {
                    newconn.commit();
                }
            }
        } finally {
            oldrs.close();
            ps.close();
        }
        // Dummy rows are removed only after all real rows are in; their ids stay used, so the real
        // rows keep the source ids.
        PreparedStatement del = newconn.prepareStatement("delete from " + table + " where " + idCol + " = ?");
        for (Integer id : dummies) {
            del.setInt(1, id.intValue());
            del.executeUpdate();
        }
        del.close();
        int maxVal = getMaxIdentity(table);
        // An empty table gives 0, and the identity is then left at 1 from resetIdentity.
        if (maxVal > 0) {
            updateIdentity(table, maxVal + 1);
        }
        if (isDebug) log.debug("Table: " + table + " " + getRowCount(table) + " row(s), max id=" + maxVal);
    }

    /**
     * Rows per intermediate commit in the copy loops; subclasses may override it.
     */
    protected int getCommitSize() {
        return 500;
    }

    protected int getMaxIdentity(String table) throws SQLException {
        ResultSet rs = news.executeQuery("select max(" + idmap.get(table.toLowerCase(Locale.ENGLISH)) + ") from " + table);
        int max = rs.next() ? rs.getInt(1) : 0;
        rs.close();
        return max;
    }

    protected int getRowCount(String table) throws SQLException {
        ResultSet rs = news.executeQuery("select count(*) from " + table);
        int count = rs.next() ? rs.getInt(1) : 0;
        rs.close();
        return count;
    }

    protected void resetIdentity(String table) throws SQLException {
        updateIdentity(table, 1);
    }

    /**
     * The next identity value of the target table becomes next.
     */
    protected void updateIdentity(String table, int next) throws SQLException {
        String idCol = idmap.get(table.toLowerCase(Locale.ENGLISH));
        // Each branch sets the identity with its own dialect's statement. SQL Server reseeds with
        // next - 1 because its next insert adds the increment to the reseed value. For Oracle the
        // sequence named after the table is dropped and created again, and the last branch uses
        // the RESTART WITH form.
        if (nds.isMysql) {
            news.executeUpdate("ALTER TABLE " + table + " AUTO_INCREMENT = " + next);
        } else if (nds.isIDS) {
            news.executeUpdate("ALTER TABLE " + table + " MODIFY (" + idCol + " SERIAL(" + next + "))");
        } else if (nds.isMSSQL) {
            news.execute("DBCC CHECKIDENT ('" + table + "', RESEED, " + (next - 1) + ")");
        } else if (nds.isOracle) {
            news.executeUpdate("DROP SEQUENCE " + table + "_seq");
            news.executeUpdate("CREATE SEQUENCE " + table + "_seq START WITH " + next + " INCREMENT BY 1 NOMAXVALUE");
        } else {
            news.executeUpdate("ALTER TABLE " + table + " ALTER COLUMN " + idCol + " RESTART WITH " + next);
        }
    }

    /**
     * Inserts a placeholder for a missing id through the insert of the real rows: the objectid
     * parameter gets validObjectId, numbers 0, text the id, binary data an empty value.
     */
    protected void insertDummyRow(ResultSet oldrs, PreparedStatement ps, String idCol, int id, String table)
            throws SQLException, HubException {
        if (isDebug) log.debug("Table " + table + ": dummy row for " + idCol + "=" + id);
        // The dummy row goes through the same prepared insert as the real rows, so it fills the
        // same parameters. Its objectid is the source's lowest objectid, and objects comes before
        // the tables that refer to it in the copy order.
        ParameterMetaData pmd = ps.getParameterMetaData();
        for (int i = 1; i <= pmd.getParameterCount(); i++) {
            if (i == objectidColumn) {
                ps.setInt(i, validObjectId);
                continue;
            }
            switch (pmd.getParameterType(i)) {
            case Types.INTEGER: case Types.SMALLINT: case Types.BIGINT: case Types.TINYINT:
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                ps.setInt(i, 0);
                break;
            case Types.BLOB: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                ps.setBytes(i, new byte[0]);
                break;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                ps.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
                break;
            // Any other type gets the id as text, cut to the parameter's precision: id 12345 into
            // a column of precision 3 becomes "123".
            default:
                String text = Integer.toString(id);
                int max = pmd.getPrecision(i);
                ps.setString(i, max > 0 && text.length() > max ? text.substring(0, max) : text);
            }
        }
        ps.executeUpdate();
    }

    protected static void swapString(String[] a, int i, int j) {
        String s = a[i];
        a[i] = a[j];
        a[j] = s;
    }

    /**
     * DB2 only: the 32K buffer pool and temporary table space that sorts over the 2.0 tables need.
     */
    public static void addHub20TmpTableSpaceAndBufferPool(DataSrc ds) {
        // Errors are logged rather than thrown; the connection is closed either way.
        Connection conn = ds.getConnection();
        try {
            Statement s = conn.createStatement();
            s.executeUpdate("CREATE BUFFERPOOL HUB20BP SIZE 1000 PAGESIZE 32K");
            s.executeUpdate("CREATE SYSTEM TEMPORARY TABLESPACE HUB20TMPTS PAGESIZE 32K BUFFERPOOL HUB20BP");
            s.close();
        } catch (SQLException e) {
            log.warn("Could not add the 2.0 temporary table space and buffer pool", e);
        } finally {
            try { conn.close(); } catch (Exception e) {}
        }
    }

    /**
     * Names of the tables in the schema (upper case for Derby and DB2 catalogs).
     */
    private static List<String> getTables(Connection conn, DataSrc ds, String schema) throws SQLException {
        DatabaseMetaData dbmd = conn.getMetaData();
        // IDS catalogs are searched with the schema as given and the others in upper case.
        String s = schema.length() == 0 ? null : (ds.isIDS ? schema : schema.toUpperCase(Locale.ENGLISH));
        ResultSet rs = dbmd.getTables(null, s, null, new String[] {"TABLE"});
        List<String> tables = new ArrayList<String>();
        while (rs.next()) {
            tables.add(rs.getString("TABLE_NAME"));
        }
        rs.close();
        return tables;
    }

    /**
     * The given tables, each after the tables its foreign keys in the target refer to.
     */
    private List<String> orderByReferences(List<String> tables) throws SQLException {
        // For each table, the listed tables its foreign keys refer to; self references and tables
        // outside the list are left out.
        Map<String, Set<String>> parents = new HashMap<String, Set<String>>();
        DatabaseMetaData dbmd = newconn.getMetaData();
        String schema = newschema.length() == 0 ? null : (nds.isIDS ? newschema : newschema.toUpperCase(Locale.ENGLISH));
        for (String t : tables) {
            Set<String> p = new LinkedHashSet<String>();
            // IDS and MySQL are asked with the lower-case name, the others in upper case as their
            // catalogs keep it.
            ResultSet rs = dbmd.getImportedKeys(null, schema, nds.isIDS || nds.isMysql ? t : t.toUpperCase(Locale.ENGLISH));
            while (rs.next()) {
                String parent = rs.getString("PKTABLE_NAME").toLowerCase(Locale.ENGLISH);
                if (!parent.equals(t) && tables.contains(parent)) {
                    p.add(parent);
                }
            }
            rs.close();
            parents.put(t, p);
        }
        List<String> order = new ArrayList<String>();
        // Each pass appends the tables whose parents are all placed. For [b, a], where b refers to
        // a, the first pass adds only a and the second adds b.
        while (order.size() < tables.size()) {
            int before = order.size();
            for (String t : tables) {
                if (!order.contains(t) && order.containsAll(parents.get(t))) {
                    order.add(t);
                }
            }
            if (order.size() == before) { // a cycle: take the rest as they come
                for (String t : tables) {
                    if (!order.contains(t)) order.add(t);
                }
            }
        }
        return order;
    }

    /**
     * Lower-case names of the columns both tables have, without the given identity column.
     */
    private List<String> getCommonColumns(String table, String idCol) throws SQLException {
        List<String> cols = new ArrayList<String>();
        // Only metadata is needed, so the always-false condition returns no rows.
        ResultSet nrs = news.executeQuery("select * from " + table + " where 1=0");
        ResultSetMetaData nmd = nrs.getMetaData();
        ResultSet ors = olds.executeQuery("select * from " + table + " where 1=0");
        ResultSetMetaData omd = ors.getMetaData();
        Set<String> old = new LinkedHashSet<String>();
        for (int i = 1; i <= omd.getColumnCount(); i++) {
            old.add(omd.getColumnName(i).toLowerCase(Locale.ENGLISH));
        }
        for (int i = 1; i <= nmd.getColumnCount(); i++) {
            String c = nmd.getColumnName(i).toLowerCase(Locale.ENGLISH);
            // Columns keep the target's order, and a column only one side has is skipped, so the
            // insert never names a column the source lacks.
            if (old.contains(c) && !c.equals(idCol)) {
                cols.add(c);
            }
        }
        nrs.close();
        ors.close();
        return cols;
    }

    private String insertSQL(String table, List<String> cols) {
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i > 0 ? ", ?" : "?");
        }
        // One placeholder per column, matching the order of the select in the copy methods.
        return "insert into " + table + " (" + join(cols, nds) + ") values (" + marks + ")";
    }

    private static String join(List<String> cols, DataSrc ds) {
        StringBuffer b = new StringBuffer();
        for (String c : cols) {
            b.append(b.length() > 0 ? ", " : "");
            // the hub's columns include reserved words such as timestamp and value
            b.append(ds.isMysql ? "`" + c + "`" : ds.isIDS ? c : "\"" + c.toUpperCase(Locale.ENGLISH) + "\"");
        }
        return b.toString();
    }
}
