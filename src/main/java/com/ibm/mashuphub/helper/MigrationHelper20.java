/*
 * Copies a hub database's rows from an old data source into a new one over the two inherited
 * connections, `oldconn` and `newconn`. `migrateDatabase` runs the whole job. It aborts if
 * `plugins` holds ids from 4097 up, then collects the known table names from metadata (falling
 * back to `HUB_TABLES_V11`) and drops the skip list. It moves OBJECTS and PLUGINDATA to the front
 * and copies each remaining table, committing both connections after every table. OBJECTS,
 * DB_CONNS and CONNECTIONS get dedicated copy methods that rebuild identity ids in insertion
 * order, while other tables go to the inherited `migrateTable` or `migrateTableWithIdentity`. Both
 * connections and their statements are closed when `migrateDatabase` ends, whatever the outcome,
 * so an instance serves one run.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.Reader;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Works on state inherited from `MigrationHelper`: the old and new connections and statements, the
 * schemas, the data sources `ods` and `nds`, and `idmap`, which maps lower-case table names to
 * their identity column.
 */
public class MigrationHelper20 extends MigrationHelper {
	
	/**
	 * Logger shared by all instances.
	 */
	private static final Log log = LogFactory.getLog(MigrationHelper20.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * output on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();
    
    //well-known hub 1.1 tables (not depending on data in DBMD.getTables())
    private static final String HUB_TABLES_V11[] = {"OBJECTS", "PLUGINS","PLUGINDATA", "CATEGORIES","CATEGORYNAMES","COMMENTS",
        "CONNECTIONS", "DB_CONNS", "CONNECTIONS_USE", "DB_CONNS_USE", "EVENTS",
        "FAVORITES", "FEEDCONTROL", "GROUPS", "KEYWORDS", "LOG", "OBJECTDATA",
        "ACLS", "PARAMS", "ASSOCIATIONS", "PUREXMLDATA", "RATINGS", "RESOURCES",
        "SESSIONS", "SQLDATA", "SYSTEMDATA", "TAGS", "TMPOBJECTS", "TMPPARAMS",
        "TMPPLUGINDATA", "TMPCONNECTIONS_USE", "TMPDB_CONNS_USE", "TMPRC", "TMPRESOURCES",
        "TRACKEDEXTERNAL", "TRACKEDLOCAL", "TRACKINGCONFIG","URLINFO", "USERS"};
    
    /**
     * Runs after the superclass constructor, which leaves `oldconn` and `newconn` ready for use
     * here.
     */
    public MigrationHelper20(DataSrc oldds, DataSrc newds) throws SQLException {
    	super (oldds, newds);
        
        // With auto-commit off on both sides, every `inAutoCommitMode` check in the copy methods
        // is false. They therefore commit in batches of `getCommitSize()` rows plus once at the
        // end, and `migrateDatabase` can roll back only the table that fails.
        oldconn.setAutoCommit(false);
        newconn.setAutoCommit(false);
        // The user names are fetched only to appear in the debug lines below.
        String ouser = oldconn.getMetaData().getUserName();
        String nuser = newconn.getMetaData().getUserName();
        
        if (isDebug) {
	        log.debug("oldds name="+oldds.getName()+", dbtype="+oldds.getDBType()+", dbname="+oldds.getDBName()+", schema="+oldschema+", username="+ouser+", autocommit="+oldconn.getAutoCommit()+", txn iso lvl="+oldconn.getTransactionIsolation());
	        log.debug("newds name="+newds.getName()+", dbtype="+newds.getDBType()+", dbname="+newds.getDBName()+", schema="+newschema+", username="+nuser+", autocommit="+newconn.getAutoCommit()+", txn iso lvl="+newconn.getTransactionIsolation());
        }
        isUpgrade = true;
    } 
    
	/**
	 * Any failure while copying rolls back both connections and is rethrown as a `HubException`
	 * carrying the cause. The `IllegalStateException` from the plugin check is thrown before that
	 * inner try, so it escapes unwrapped. In both cases the outer finally closes the statements
	 * and connections.
	 */
	public void migrateDatabase() throws SQLException, HubException {
        if (isDebug) log.debug("migrateDatabase() enter...");
        // abort if custom plugins are installed
        try {
        checkPluginsTable();

        // The following tables should be excluded from migration
        String[] skipTables = {"CONNECTIONS_USE", "DB_CONNS_USE", "PLUGINS", "TMPCONNECTIONS_USE",
                "TMPDB_CONNS_USE", "TMPOBJECTS", "TMPPARAMS", "TMPPLUGINDATA", "TMPRESOURCES",
        };
    	
        //Get list of tables
        DatabaseMetaData dbmd = oldconn.getMetaData();
        ResultSet oldrs = null;
        
        // Only base tables are requested, so views and other object types in the old schema are
        // never considered.
        String[] tableTypes = getTableTypes(ods.getDBType());
        // For an `isIDS` source the schema pattern goes to `getTables` unchanged. For every other
        // source it is upper-cased with an English locale, so a schema given in lower case still
        // matches and no locale-specific case rules apply.
        if (ods.isIDS)
            oldrs = dbmd.getTables(null, oldschema, null, tableTypes);
        else
            oldrs = dbmd.getTables(null, oldschema.toUpperCase(Locale.ENGLISH), null, tableTypes);
        
        //collect the known hub tables present in the old database
        ArrayList<String> tables = new ArrayList<String>();
        // Rows with a null `TABLE_NAME` are ignored. Names are upper-cased so that the
        // `equals`-based removal of skip names and the later `idmap` lookups see one spelling.
        // Only names in `HUB_TABLES_V11` are kept, so any other tables in the old schema are left
        // alone.
        while (oldrs.next()) {
            String thistable = oldrs.getString("TABLE_NAME");
            if (thistable != null) {
                thistable = thistable.toUpperCase(Locale.ENGLISH);
                if (isHubTableV11(thistable))
                    tables.add(thistable);
        }}
        oldrs.close();
            
        //NOTE: if dbmd.getTables() fails/returns nothing for whatever reason, use hardcoded table list from above:
        if (tables.size() == 0) {
            // The fallback adds all 39 known names whether or not each table exists in the old
            // database.
            log.warn("No hub tables found in dbmd.getTables(), using static data...");
            for (int i=0; i < HUB_TABLES_V11.length; i++)
                tables.add(HUB_TABLES_V11[i]);
        }
        
            
        //remove tables to be skipped from the table list:
        if (skipTables != null) {
            // `ArrayList.remove(Object)` compares with `equals`, so it depends on both lists being
            // upper-case, and skip names absent from the list change nothing. With the static
            // fallback, the nine skip names leave 30 tables. CONNECTIONS_USE and DB_CONNS_USE are
            // never copied on their own; their rows are read only through the joins in
            // `migrateConnectionsTable` and `migrateDbconnsTable`.
            for (String s : skipTables) {
                if (s != null) {
                    s = s.toUpperCase(Locale.ENGLISH);
                    tables.remove(s);
            } }
        }
        if (tables.size() == 0)
            log.warn("No hub tables to process");
        // An array lets `swapString` reorder the names in place.
        String[] tableKeys = tables.toArray(new String[]{});

        try {
        	
        	// This takes the objectid of whichever row comes back first, since the query has no
        	// order. An empty objects table leaves validObjectId as it was.
        	ResultSet objIdRs = olds.executeQuery("select objectid from objects");
        	if (objIdRs.next())
        		validObjectId = objIdRs.getInt(1);
        	objIdRs.close();
         	
            //---- set OBJECTS, PLUGINDATA to position 0 and 1,  respectively, at front of array -----
            for (int i = 0; i < tableKeys.length; i++) {
            	
                // OBJECTS is placed first and PLUGINDATA second. The DB_CONNS copy later updates
                // `connId` rows in the new PLUGINDATA, and objects must exist before the rows that
                // point at them.
                if (tableKeys[i].equalsIgnoreCase("OBJECTS"))
                    swapString(tableKeys, i, 0);
                if (tableKeys[i].equalsIgnoreCase("PLUGINDATA"))
                    swapString(tableKeys, i, 1);
                
            }                       
            // MMMS tables are skipped
            int tablesProcessed = 0;
            for (String table : tableKeys) {
            	if(table.toLowerCase().contains("mmms_")){
            		continue;
            	}
            	
                // A table takes the identity path only when `idmap` has an entry under its
                // lower-case name. The OBJECTS, DB_CONNS and CONNECTIONS special cases are reached
                // only this way.
                if (idmap.get(table.toLowerCase(Locale.ENGLISH)) != null) {
                    if (isDebug) log.debug("Migrating table with identity: " + table);
                    migrateTableWithIdentity(table);
                } else {
                    if (isDebug) log.debug("Migrating table: " + table);
                    migrateTable(table);
                }
				// Committing after each table keeps finished tables even if a later one fails. The
				// rollback below then undoes only the rows the failing table inserted since its
				// last batch commit.
				newconn.commit();
				oldconn.commit();
                tablesProcessed++;
            }
            if (isDebug) log.debug("Table migration completed.  Tables processed: " + tablesProcessed);
        } catch (Exception e) {
            // The catch takes every `Exception`, runtime ones included. A failing rollback is
            // ignored so that the original error is the one reported.
            String msg = "Exception during migration of data: ";
            log.error(msg, e);
            try {
                newconn.rollback();
                oldconn.rollback();
            } catch (java.sql.SQLException ex) {}
            throw new HubException(msg + e.getLocalizedMessage(), e);
            
        }
        } finally {
            if (isDebug) log.debug("Closing db connections...");
            // Each close has its own try, so one failure is logged and the remaining resources are
            // still closed. Statements are closed before their connections.
            try { if (news != null) news.close(); } catch (SQLException ex) {log.warn("Error closing newdb stmt", ex);}
            try { if (newconn != null) newconn.close(); } catch (SQLException ex) {log.warn("Error closing newdb connection", ex);}
            try { if (olds != null) olds.close(); } catch (SQLException ex) {log.warn("Error closing olddb stmt", ex);}
            try { if (oldconn != null) oldconn.close(); } catch (SQLException ex) {log.warn("Error closing olddb connection", ex);}
        }
        if (isDebug) log.debug("migrateDatabase() exit");
    }
    
    //check table name against known list of V1.1 table names
    private boolean isHubTableV11(String tableName) {
        // Linear, case-insensitive scan over the 39 names in `HUB_TABLES_V11`.
        for (int i=0; i < HUB_TABLES_V11.length; i++) 
            if (HUB_TABLES_V11[i].equalsIgnoreCase(tableName))
                return true;
        return false;
    }
    
    //determine what table types to use in DBMD.getTables() for given db type:
    private String[] getTableTypes(String dbType) {
        // `dbType` is not consulted; every source type gets the single type `"TABLE"`.
        String[] tbls;
        tbls = new String[] {"TABLE"};
        return tbls;
    }
    
    /**
     * Ensure that there are no plugins in the database with ids from 4097 on
     * @throws SQLException
     */
	private void checkPluginsTable() throws SQLException {
    	
        // A max below 4097 means only ids under that bound are present, and the upgrade may go on.
        final int NON_SYSPLUGINID_START = 4097;
        // The trailing space lets `internSchemaForOldTables` match its `" plugins "` pattern. For
        // example, with `isDB2` and schema S the query becomes `"select max(pluginid) from
        // S.plugins "`.
        String sql = "select max(pluginid) from plugins "; 
        sql = internSchemaForOldTables(sql, "plugins");
        ResultSet oldrs = null;
        int maxId = 0;
        try {
            oldrs = olds.executeQuery(sql);
            // An aggregate query yields exactly one row, so the result of `next()` is not checked
            // before `getInt(1)`.
            if (oldrs != null) {
                oldrs.next();
                maxId = oldrs.getInt(1);
            }
        } catch (SQLException ex) {
            log.error("Fail to check plugins table", ex);
            throw ex;
        } finally {
            if (oldrs != null) {
                try {oldrs.close();} catch (SQLException ex) {}
            }
        }
        // Ids from 4097 on abort. On an empty table, max is SQL NULL, getInt returns 0, and the
        // check passes. This runs before the inner try in migrateDatabase, so that method does not
        // roll back when it throws, but still closes the connections.
        if (maxId >= NON_SYSPLUGINID_START) {
            throw new IllegalStateException("Upgrade aborted, unable to proceed with upgrade due to custom plugin(s) installed.");
        }
    }
    
    
    /**
     * Any other identity table falls through to the superclass method.
     */
    public void migrateTableWithIdentity(String table) throws SQLException, HubException {
        if ("OBJECTS".equalsIgnoreCase(table)) {
            migrateObjectsTable(table);
        } else if ("DB_CONNS".equalsIgnoreCase(table)) {
            migrateDbconnsTable(table);
        } else if ("CONNECTIONS".equalsIgnoreCase(table)) {
        	migrateConnectionsTable(table);
        } else {
        	super.migrateTableWithIdentity(table);
        }
    }
    
    /**
     * Empties the new CONNECTIONS table, resets its identity and inserts one row per joined usage
     * row in old-id order, so the new ids are regenerated by the identity column. A failed delete
     * is only logged, and the inserts then go on into whatever rows remain.
     */
    private void migrateConnectionsTable(String table) throws SQLException {
        boolean inAutoCommitMode = newconn.getAutoCommit();
        int commitSz = getCommitSize();
        int commitCount = 0;
		try {
        	news.executeUpdate("delete from " + table);
        } catch (SQLException e) {
            log.warn("Could not delete data in new table " + table, e);
        }
        resetIdentity(table);
        // With an inner join, a connection referenced by two `connections_use` rows is inserted
        // twice, once per usage row, and a connection with no usage row is not copied.
        String sql = "select * from connections_use INNER JOIN connections ON connections_use.connectionid = connections.id order by id";
        // `connections_use` and `connections` each get the source schema where delimiters surround
        // them. The delimiter patterns keep `" connections."` from matching inside
        // `"connections_use."`.
        sql = internSchemaForOldTables(sql, "connections_use");
        sql = internSchemaForOldTables(sql, "connections");
        ResultSet oldrs = olds.executeQuery(sql);
        PreparedStatement ps = null;
        String insertSql = null;
        // Quoted upper-case column names are exact-case identifiers on the target. The `isIDS`
        // target gets plain names instead.
        if (!nds.isIDS) { //note: match target q chars
        	insertSql = "INSERT INTO " + getTargetTableName("CONNECTIONS") + " (\"CREATORID\", \"OBJECTID\", \"CNAME\", \"USERNAME\", \"PASSWORD\", \"DATA\", \"TIMESTAMP\") VALUES (?, ?, ?, ?, ?, ?, ?)";
        } else {
        	insertSql = "INSERT INTO " + getTargetTableName("CONNECTIONS") + " (CREATORID, OBJECTID, CNAME, USERNAME, PASSWORD, DATA, TIMESTAMP) VALUES (?, ?, ?, ?, ?, ?, ?)";
        }
        int currentRow = 0;
        int nextRow = 0;
        if (log.isTraceEnabled()) log.trace("Prepared Statement for migration: " + insertSql);
        try {
            ps = newconn.prepareStatement(insertSql);
            while (oldrs.next()) {
                nextRow = oldrs.getInt(1);
               	migrateConnectionsRow(oldrs, ps);
               
                currentRow++;
                commitCount++;
                
                // Commits every `commitSz` rows so one large table is not held in a single
                // transaction. With auto-commit on, each insert is already committed.
                if (!inAutoCommitMode && commitCount >= commitSz) {
                    newconn.commit();
                    commitCount = 0;
                }

            }
        } catch (SQLException e) {
            log.error("Failed moving connections table", e);
            throw e;
        } finally {
            if (oldrs != null)
                oldrs.close();

            if (ps != null)
                ps.close();
        }
        if (isDebug) {
            int count = getRowCount(table);
            log.debug("Table: " + table + " " + count + " row(s)");
        }
       
        
        // After the copy, the identity is restarted one past the highest id so that new inserts do
        // not collide. This step is skipped when the returned max is 0 or less, as on an empty
        // table.
        int maxVal = getMaxIdentity(table);
        if (maxVal>0) {
        	if (isDebug) log.debug("Table: " + table + " max id=" + maxVal);
            updateIdentity(table, maxVal+1);
        }
        
        // Final commit for the rows after the last full batch. A failure here is swallowed.
        if (!inAutoCommitMode) {
            try {
                newconn.commit();
            } catch (SQLException ex) { }
        }
	}
    
    /**
     * `ps` must take one parameter, an objectid. Only the first column of the first row is
     * compared. A missing row or a null value yields false, because `connId.equals(null)` is
     * false.
     */
    private boolean isActiveConnId(PreparedStatement ps, int objectId, String connId) throws SQLException {
    	boolean result = false;
    	
    	ps.setInt(1, objectId);
    	ResultSet rs = ps.executeQuery();
    	if (rs != null) {
    		if (rs.next()) {
    			String v = rs.getString(1);
    			if (connId.equals(v)) {
    				result = true;
    			}
    		}
    		rs.close();
    	}
    	
    	return result;
    }
    
    /**
     * Parameter order, the value then the objectid, matches `updateSql` in `migrateDbconnsTable`.
     * The returned count lets the caller tell zero, one and several updated rows apart.
     */
    private int updateConnIdAttribute(PreparedStatement ps, int objectId, String connId) throws SQLException {
    	ps.setString(1, connId);
    	ps.setInt(2, objectId);
    	return ps.executeUpdate();
    }
        
    /**
     * Copies only the `db_conns` rows that an object's `connId` attribute actually points at, then
     * rewrites that attribute in the new PLUGINDATA to the new id. The code counts on the emptied,
     * reset table numbering inserts 1, 2, 3… so the Nth kept row gets id N = `currentRow+1`.
     * Example: old id 12 used by object 40 whose `connId` is "12" is the first kept row, so it
     * becomes id 1 and object 40's `connId` becomes "1". A row for object 41 whose `connId` is "9"
     * is skipped.
     */
    private void migrateDbconnsTable(String table) throws SQLException, HubException {
        boolean inAutoCommitMode = newconn.getAutoCommit();
        int commitSz = getCommitSize();
        int commitCount = 0;
        
        String sqlalias = "sqlplugin_connection";
        String purexmlalias = "purexmlplugin_connection";

                
        try {
        	news.executeUpdate("delete from " + table);
        } catch (SQLException e) {
            log.warn("Could not delete data in new table " + table, e);
        }
        resetIdentity(table);
        // `distinct` drops repeated usage rows. Joining `objects` drops usage rows whose object is
        // gone. The ordering puts each `db_conns` id's rows together, with the highest objectid
        // first.
        String sql = "select * from (select distinct * from db_conns_use) dcu INNER JOIN db_conns ON dcu.dbconnid = db_conns.id INNER JOIN objects ON dcu.objectid = objects.objectid order by id asc, dcu.objectid desc";
        sql = internSchemaForOldTables(sql, "db_conns_use");
        sql = internSchemaForOldTables(sql, "db_conns");
        sql = internSchemaForOldTables(sql, "objects");
        
        // This cursor stays open while `ops` runs a lookup on the same old connection for each
        // row. The debug block below logs both statements' holdability, type and concurrency.
        Statement oldstmt = oldconn.createStatement();
        ResultSet oldrs = oldstmt.executeQuery(sql);
        
        PreparedStatement ps = null;
        PreparedStatement ops = null;
        PreparedStatement nps = null;
        
        String insertSql = null;
        if (!nds.isIDS) { //note: match target q chars
        	insertSql = "INSERT INTO " + getTargetTableName("DB_CONNS") + " (\"CREATORID\", \"NAME\", \"ALIAS\", \"OBJECTID\", \"DBTYPE\", \"DBNAME\", \"DBHOST\", \"DBPORT\", \"DBUSR\", \"DBPWD\", \"DBSRV\", \"TIMESTAMP\", \"VERSION\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
        	insertSql = "INSERT INTO " + getTargetTableName("DB_CONNS") + " (CREATORID, NAME, ALIAS, OBJECTID, DBTYPE, DBNAME, DBHOST, DBPORT, DBUSR, DBPWD, DBSRV, TIMESTAMP, VERSION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }
        // Column 4 of `insertSql` is OBJECTID. The inherited `objectidColumn` is set to that
        // position.
        final int OBJECTIDCOLUMN=4;
        objectidColumn = OBJECTIDCOLUMN;
        objectidColumn = OBJECTIDCOLUMN;
        int currentRow = 0;
        int nextRow = 0;
        if (log.isTraceEnabled()) log.trace("Prepared Statement for migration: " + insertSql);
        // Reads an object's `connId` attribute from the old PLUGINDATA.
        String osql = "select value from plugindata where objectid = ? and name='connId'";
        osql = internSchemaForOldTables(osql, "plugindata");
        
        // Runs against the new PLUGINDATA, which was copied earlier because PLUGINDATA is moved to
        // position 1.
        String updateSql = "UPDATE " + getTargetTableName("PLUGINDATA") + " SET value=? WHERE objectid = ? AND name='connId'";
        
        
        int skipped = 0;
        int matched = 0;
        int updated = 0;
        try {
            ps = newconn.prepareStatement(insertSql);
            ops = oldconn.prepareStatement(osql);
            nps = newconn.prepareStatement(updateSql);
            if (isDebug) {
            	int outerrsHoldability = oldstmt.getResultSetHoldability();
	            int outerrsType = oldstmt.getResultSetType();
	            int outerrsConcurrency = oldstmt.getResultSetConcurrency();
	            log.debug("outer rs holdability="+outerrsHoldability+", type="+outerrsType+", concurrency="+outerrsConcurrency);
	            
	            int innerrsHoldability = ops.getResultSetHoldability();
	            int innerrsType = ops.getResultSetType();
	            int innerrsConcurrency = ops.getResultSetConcurrency();
	            log.debug("inner rs holdability="+innerrsHoldability+", type="+innerrsType+", concurrency="+innerrsConcurrency);
	        }
             while (oldrs.next()) {
                // `nextRow` holds the old `db_conns` id, which is compared as a string with the
                // stored `connId`.
                nextRow = oldrs.getInt("id");

               	int objId = oldrs.getInt("objectid");
               	//skip the row unless the plugindata row of this object refers to this conn id:
               	if (!isActiveConnId(ops, objId, Integer.toString(nextRow))) {
               		skipped++;
               		continue;
               	}
               	matched++;

               	// The alias comes from the owning object's plugin id rather than from the old row:
               	// 13 picks `purexmlalias`, and every other id picks `sqlalias`.
               	String pluginId = Integer.toString(oldrs.getInt("pluginid"));
               	String aliasToUse = sqlalias;
               	if ("13".equals(pluginId))
               		aliasToUse = purexmlalias;
               	
               	migrateDbconnsRow(oldrs, ps, aliasToUse);
               	
                //objectidColumn should stay the same,objectid of the connection object shouldn't have changed
               	int update = updateConnIdAttribute(nps, objId, Integer.toString(currentRow+1));
               	// Exactly one updated row is expected. More than one is counted in full and warned
               	// about, and none is only warned about, so the copy goes on either way.
               	if (update == 1) {
               		updated++;
               		if (isDebug)
               			log.debug("update objectId="+objId+" with connId="+(currentRow+1));
               	} else if (update > 1) {
               		log.warn("Multiple connId updated for objectId="+objId+", update="+update);
               		updated+=update;
               	} else {
               		log.warn("No update for connId for objectId="+objId);
               	}
               	
                // `currentRow` advances only for kept rows, keeping `currentRow+1` in step with
                // the next identity value.
                currentRow++;
                commitCount++;

               if (!inAutoCommitMode && commitCount >= commitSz) {
                    newconn.commit();
                    commitCount = 0;
                }
            }
        } catch (SQLException e) {
            log.error("Failed moving db_conns table", e);
            throw e;
        } finally {
            if (oldrs != null)
                oldrs.close();
            
            if (oldstmt != null)
            	oldstmt.close();
            
            if (ps != null)
                ps.close();
            
            if (nps != null)
            	nps.close();
            
            if (ops != null)
            	ops.close();
        }
        if (isDebug) {
            int count = getRowCount(table);
            log.debug("Table: " + table + " " + count + " row(s)");
        }
       
        
        int maxVal = getMaxIdentity(table);
        if (maxVal>0) {
        	if (isDebug) log.debug("Table: " + table + " max id=" + maxVal);
            updateIdentity(table, maxVal+1);
        }
        if (isDebug) {
        	log.debug("Rows skipped="+skipped+", matched="+matched+", updated="+updated);
        }
        if (!inAutoCommitMode) {
            try {
                newconn.commit();
            } catch (SQLException ex) { }
        }
    }
    
   
    /**
     * Keeps old objectids unchanged even though the new column is an identity. Rows are read in id
     * order, and any gap is filled with dummy rows that are deleted after the copy. Example: old
     * ids 1, 2 and 5 copy 1 and 2, then at 5 (`currentRow` = 2) insert dummies 3 and 4, copy 5,
     * and finally delete 3 and 4.
     */
    private void migrateObjectsTable(String table) throws SQLException, HubException {
        boolean inAutoCommitMode = newconn.getAutoCommit();
        int commitSz = getCommitSize();
        int commitCount = 0;

        String selectObjects = "select objectid, title, description, url, saved, trackedpermission, trackable, pluginid, objecttype, concept, creatorid, timestamp, version, lifetime, uuid from objects order by objectid";
        String insertObjects = null;
        if (!nds.isIDS) { //note: match target q chars
        	insertObjects = "INSERT INTO " + getTargetTableName("OBJECTS") + " (\"TITLE\", \"DESCRIPTION\", \"URL\", \"SAVED\", \"TRACKEDPERMISSION\", \"TRACKABLE\", \"PLUGINID\", \"OBJECTTYPE\", \"CONCEPT\", \"CREATORID\", \"TIMESTAMP\", \"VERSION\", \"LIFETIME\", \"UUID\", \"MIMETYPE\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
        	insertObjects = "INSERT INTO " + getTargetTableName("OBJECTS") + " (TITLE, DESCRIPTION, URL, SAVED, TRACKEDPERMISSION, TRACKABLE, PLUGINID, OBJECTTYPE, CONCEPT, CREATORID, TIMESTAMP, VERSION, LIFETIME, UUID, MIMETYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }
        ResultSet oldrs = olds.executeQuery(selectObjects);
        PreparedStatement ps = null;
        
        // objectid becomes an identity column in the new database, so the ids are re-generated in order
        String idColName = idmap.get(table.toLowerCase(Locale.ENGLISH));
        //We need to track the dummy rows we're adding in case something goes wrong
        ArrayList<Integer> emptyRows = new ArrayList<Integer>(); // this is to keep track of rows we needed to add to avoid foreign key violations
        
        int currentRow = 0;
        int nextRow = 0;

        try {
            news.executeUpdate("delete from " + table);
        } catch (SQLException e) {
            log.warn("Could not delete data in new table " + table, e);
        }
        resetIdentity(table);

        try {
            if (log.isTraceEnabled()) log.trace("Prepared Statement for migration: " + insertObjects);
        	ps = newconn.prepareStatement(insertObjects);
            while (oldrs.next()) {
                // The `order by objectid` in the select is what makes this gap check valid, since
                // each id is compared with the running count.
                nextRow = oldrs.getInt(1);
                // no gap before this objectid
                if (nextRow == currentRow + 1) {
                    // normal case
                    migrateObjectsRow(oldrs, ps);
                    // Real and dummy rows both count toward the batch size.
                    currentRow++;
                	commitCount++;
                }
                else {
                    // If we missed some objectids, then we need to add dummy/empty entries to let the migration 
                    // work.  If we don't do this, the insert on the objects table will fail when we migrate the 
                    // foreign references to the objects table.
                    // This bit of code will add the missing objects
                    while (currentRow != nextRow -1) {
                        // The dummy row takes the number the identity column will assign next,
                        // namely `currentRow + 1`.
                        insertDummyRow(oldrs, ps, idColName, currentRow + 1, table);
                        currentRow++;
                        commitCount++;
                        // Recorded so it can be deleted once all real rows are in.
                        emptyRows.add(Integer.valueOf(currentRow));
                    	if (!inAutoCommitMode && commitCount == commitSz) {
                            newconn.commit();
                            commitCount = 0;
                        }
                    }
                    // and insert the correct row.
                    migrateObjectsRow(oldrs, ps);
                    currentRow++;
                	commitCount++;
                }
                
            	if (!inAutoCommitMode && commitCount >= commitSz) {
                    newconn.commit();
                    commitCount = 0;
                }
            }
        } catch (SQLException e) {
            log.error("Failed moving objects table", e);
            throw e;
        } catch (HubException e) {
            log.error("Failed moving objects table", e);
            throw e;
        } finally {
            if (oldrs != null)
                oldrs.close();

            if (ps != null)
                ps.close();
        }

        try {
            // now go through and delete all the empty rows we've added to avoid foreign key violations
            Integer[] emptyRowArray = new Integer[0];
            // Deletes each dummy id with its own statement against the unqualified name `objects`.
            for (Integer i : emptyRows.toArray(emptyRowArray)) 
                news.executeUpdate("DELETE FROM objects WHERE objectid=" + i); 
            
        } catch (SQLException e) {
            //If we fail now, then the db's in an inconsistent state.
            log.error("Failed removing dummy rows for objects table", e);
            // Rethrown so `migrateDatabase` rolls back and reports the failure.
            throw e;
        }
        
        if (isDebug) {
            int count = getRowCount(table);
            log.debug("Table: " + table + " " + count + " row(s)");
        }
        
        // The max is read after the dummies are gone, so it is the highest real objectid.
        int maxVal = getMaxIdentity(table);
        if (maxVal>0) {
        	if (isDebug) log.debug("Table: " + table + " max id=" + maxVal);
            updateIdentity(table, maxVal+1);
        }
        
        if (!inAutoCommitMode) {
            try {
                newconn.commit();
            } catch (SQLException ex) { }
        }
    }
    
    /**
     * For the target db, return the target schema+table name
     * @param name
     */
    private String getTargetTableName(String name) {
    	// For the new data source: `isIDS` lower-cases the name, and `isIDS`, `isOracle` and
    	// `isMSSQL` leave it unqualified, while every other type is prefixed with `newschema`.
    	// Example: "DB_CONNS" with schema HUB gives "HUB.DB_CONNS", but "db_conns" on `isIDS`.
    	String fullTable = "";
    	if (nds.isIDS)
    		name = name.toLowerCase(Locale.ENGLISH);
    	if (nds.isIDS || nds.isOracle || nds.isMSSQL) {
    		fullTable = name;
    	} else {
    		fullTable = newschema + "." + name;
    	}
    	return fullTable;
    }
    
    //for DB2, qualify references to the given old table with the source schema
    private String internSchemaForOldTables(String sql, String table) {
    	// Only an `isDB2` source gets the schema prefix, and for other types the SQL comes back
    	// unchanged. A name is replaced only after a space, comma or "(" and before ".", " " or
    	// ")". For example, `"(select distinct * from db_conns_use)"` becomes `"(select distinct *
    	// from S.db_conns_use)"`, but a name at the very end of the string is left as is.
    	String fullTable = "";
    	DataSrc hubdb = ods;
    	if (hubdb.isDB2)
    		fullTable = hubdb.getSchema() + "." + table;
    	else
    		fullTable = table;
    	
    	sql = sql.replace(" "+table+".", " "+fullTable+".");
    	sql = sql.replace(","+table+".", ","+fullTable+".");
    	sql = sql.replace("("+table+".", "("+fullTable+".");
    	sql = sql.replace(" "+table+" ",  " "+fullTable+" ");
    	sql = sql.replace(" "+table+")",  " "+fullTable+")");

    	return sql;
    }
    
    
    /**
     * Copies the current row of the old objects table into the new objects table.
     * @param oldrs
     * @param ps
     * @throws SQLException
     */
    public void migrateObjectsRow(ResultSet oldrs, PreparedStatement ps) throws SQLException {
        // Binds the 15 parameters in the column order of `insertObjects`. No objectid is bound,
        // because the identity column assigns it.
        ps.setString(1, oldrs.getString("title"));
        ps.setString(2, oldrs.getString("description"));
        ps.setString(3, oldrs.getString("url"));
        ps.setInt(4, oldrs.getInt("saved"));
        ps.setInt(5, oldrs.getInt("trackedpermission"));
        ps.setInt(6, oldrs.getInt("trackable"));
        int pluginId = oldrs.getInt("pluginid");
        ps.setInt(7, pluginId);
        ps.setString(8, oldrs.getString("objecttype"));
        Clob clob = oldrs.getClob("concept");
        // For `isOracle` or `isMSSQL` targets, a non-null CLOB is passed as a character stream
        // with its length. Null values and other targets go through `setClob`.
        if ((nds.isOracle || nds.isMSSQL) && clob != null) {
        	long length = clob.length();
	        Reader reader = clob.getCharacterStream();
	        ps.setCharacterStream(9, reader, (int)length);
        } else {
        	ps.setClob(9, clob);
        }
        ps.setString(10, oldrs.getString("creatorid"));
        ps.setInt(11, oldrs.getInt("timestamp"));
        ps.setString(12, oldrs.getString("version"));
        ps.setInt(13, oldrs.getInt("lifetime"));
        ps.setString(14, oldrs.getString("uuid"));
        
        //mimetype is derived from the plugin id
        if (pluginId == 5 || pluginId == 8 || pluginId == 19)
        	ps.setString(15, "application/octet-stream"); //generic binary file
        else
        	ps.setString(15, "application/xml"); //plain xml file
        
        ps.executeUpdate();
    }
    
    /**
     * Binds the 13 parameters in the column order of the DB_CONNS insert. The alias comes from the
     * caller, and the objectid is copied unchanged from the old row.
     */
    public void migrateDbconnsRow(ResultSet oldrs, PreparedStatement ps, String aliasToUse) throws SQLException {
        ps.setString(1, oldrs.getString("creatorid"));
        ps.setString(2, oldrs.getString("name"));
        ps.setString(3, aliasToUse);
        ps.setInt(4, oldrs.getInt("objectid"));
        ps.setString(5, oldrs.getString("dbtype"));
        ps.setString(6, oldrs.getString("dbname"));
        ps.setString(7, oldrs.getString("dbhost"));
        ps.setString(8, oldrs.getString("dbport"));
        ps.setString(9, oldrs.getString("dbusr"));
        ps.setString(10, oldrs.getString("dbpwd"));
        ps.setString(11, oldrs.getString("dbsrv"));
        ps.setInt(12, oldrs.getInt("timestamp"));
        ps.setString(13, oldrs.getString("version"));
        ps.executeUpdate();
    }
    
    /**
     * Binds the 7 parameters in the column order of the CONNECTIONS insert. The `data` CLOB is
     * handled the same way as `concept` in `migrateObjectsRow`.
     */
    private void migrateConnectionsRow(ResultSet oldrs, PreparedStatement ps) throws SQLException {
        ps.setString(1, oldrs.getString("creatorid"));
        ps.setInt(2, oldrs.getInt("objectid"));
        ps.setString(3, oldrs.getString("cname"));
        ps.setString(4, oldrs.getString("username"));
        ps.setString(5, oldrs.getString("password"));
        Clob clob = oldrs.getClob("data");
        if ((nds.isOracle || nds.isMSSQL) && clob != null) {
        	long length = clob.length();
	        Reader reader = clob.getCharacterStream();
	        ps.setCharacterStream(6, reader, (int)length);
	    } else {
        	ps.setClob(6, clob);
        }
        ps.setInt(7, oldrs.getInt("timestamp"));
        ps.executeUpdate();
    }
}
