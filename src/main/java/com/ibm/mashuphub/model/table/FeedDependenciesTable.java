/*
 * Keeps the dependency graph between objects: each row says objectid0 depends on objectid1, with
 * direct = 1 for a direct link and 0 for one implied through a chain. addDependency inserts the
 * direct row and then every indirect row the new link creates. deleteDependency demotes the direct
 * row to 0 and deletes the indirect rows that no remaining direct link still supports. When the
 * data source reports isIDS, both route their queries through temporary tables instead of one
 * set-based statement. The read methods return the providers or dependents of one object, and
 * clearDependencies removes every direct link of an object.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedDependenciesTable extends HubTable
{
    protected static final String TABLE_NAME  = "feeddependencies";
    public static final String OBJECTID0_COLUMN = "objectid0";
    public static final String OBJECTID1_COLUMN = "objectid1";
    public static final String CREATORID_COLUMN = "creatorid";
    public static final String TITLE1_COLUMN  = "title1";
    public static final String DIRECT_COLUMN     = "direct";
    public static final String TIMESTAMP_COLUMN = "timestamp";
    public static final String VERSION_COLUMN   = "version";
    
    /**
     * Fixed name of the Informix temp table for addDependency; it is created and dropped within
     * one rebuildIndirectDepsForAdd call.
     */
    private static final String TMPDEPS_ADD = "tmpdeps_add";
    private static final String TMPDEPS_DEL = "tmpdeps_del";
    
    
    //  used by deleteInvalidIndirectDeps() on Informix
    private static final String TMP_OBJID0 = "tmp_objid0";
    private static final String TMP_OBJID1 = "tmp_objid1";
    private static final String TMP_OBJID2 = "tmp_objid2";
    
    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    /**
     * Returns title1, objectid1 and direct only for rows where entryid is the dependent and direct
     * = 1, that is, its direct providers.
     */
    public List<Map<String, String>> getImmediateProviders(String entryid)
    {
        CompositeSQL sql = new CompositeSQL();
        sql.add("select f.", TITLE1_COLUMN, " ,f.", OBJECTID1_COLUMN, " ,f.",
                DIRECT_COLUMN, " " + "from ", getFullTableName());
        sql.add(" f where f.", OBJECTID0_COLUMN);
        sql.add(new IntParamSQL(" = ?", entryid));
        sql.add(" and ");
        sql.add("f.", DIRECT_COLUMN);
        sql.add(new IntParamSQL(" = ?", "1"));
        List<Map<String, String>> results = DBHelper.executeQuery(sql);
        return results;
    }
    
    /**
     * Same columns as getImmediateProviders but without the direct filter, so indirect providers
     * are included. clearDependencies reads the direct value from each row.
     */
    public List<Map<String, String>> getProviders(String entryid)
    {
        CompositeSQL sql = new CompositeSQL();
        sql.add("select f.", TITLE1_COLUMN, " ,f.", OBJECTID1_COLUMN, " ,f.",
                DIRECT_COLUMN, " " + "from ", getFullTableName());
        sql.add(" f where f.", OBJECTID0_COLUMN);
        sql.add(new IntParamSQL(" = ?", entryid));
        List<Map<String, String>> results = DBHelper.executeQuery(sql);
        return results;
    }
    
    /**
     * Walks links the other way: it takes rows whose provider is entryid and joins them to the
     * object table to fetch each dependent's title. direct tells whether the dependent uses
     * entryid directly or through a chain.
     */
    public List<Map<String, String>> getDependents(String entryid)
    {
        CompositeSQL sql = new CompositeSQL();
        sql.add("select o.title, f.objectid0, f.direct from ", getFullTableName(), " f join ",
                new ObjectTable().getFullTableName());
        sql.add(" o on o.", ObjectTable.OBJECTID_COLUMN, " = f.", OBJECTID0_COLUMN);
        sql.add(" where f.", OBJECTID1_COLUMN);
        sql.add(new IntParamSQL(" = ?", entryid));
        List<Map<String, String>> results = DBHelper.executeQuery(sql);
        return results;
    }
    
    public void addDependency(String entryid0, String entryid1, String title1, String creator)
    throws HubException
    {
        // Both ids go through checkObjectId before any statement is built.
        checkObjectId(entryid0);
        checkObjectId(entryid1);
        
        // Delete old dependency with direct=0
        CompositeSQL where = new CompositeSQL();
        where.add(new IntParamSQL("objectid0 = ?", entryid0));
        where.add(" and ");
        where.add(new IntParamSQL("objectid1 = ?", entryid1));
        where.add(" and ");
        where.add(new IntParamSQL("direct = ?", 0));
        // Removes an indirect row for the same pair, so the pair is not stored twice once the
        // direct row is inserted.
        delete(where);
        
        // Insert direct dependency
        Map<String, String> values = new HashMap<String, String>();
        values.put(OBJECTID0_COLUMN, entryid0);
        values.put(OBJECTID1_COLUMN, entryid1);
        values.put(CREATORID_COLUMN, creator);
        values.put(TITLE1_COLUMN, title1);
        values.put(TIMESTAMP_COLUMN, getTimestamp());
        // The direct row must exist before the indirect insert runs: the second half of each join
        // clause in createIDependenciesSelectForAdd finds the new link itself.
        insert(values);
        
        // Insert indirect dependencies
        CompositeSQL sql = new CompositeSQL();
        if (!DataSrcFactory.getDataSource().isIDS)
        {
            // No column list is given, so the seven selected columns must line up with the table's
            // column order.
            sql.add("insert into " + getFullTableName());
            // wrap the select in () except on MSSQL
            if (!DataSrcFactory.getDataSource().isMSSQL)
                sql.add("(");
            createIDependenciesSelectForAdd(entryid0, entryid1, sql);
            if (!DataSrcFactory.getDataSource().isMSSQL)
                sql.add(")");
            DBHelper.executeUpdate(sql);
        }
        else
        {
            // On Informix go through a temp table
            rebuildIndirectDepsForAdd(entryid0, entryid1);
        }
    }
    
    /**
     * Rebuild indirect dependencies when adding a direct dependency using a temp table.
     */
    private void rebuildIndirectDepsForAdd(String entryid0, String entryid1)
    throws HubException
    {
        // create the temp table
        CompositeSQL select = new CompositeSQL();
        // Builds the same select as the other path, but materialises it with INTO TEMP, so the
        // following insert reads from the temp table rather than from the table it writes to.
        createIDependenciesSelectForAdd(entryid0, entryid1, select);
        select.add(" INTO TEMP ");
        select.add(TMPDEPS_ADD);
        DBHelper.executeQuery(select);
        
        // copy the temp table to the dependencies table
        // we knows that the dependencies table has the same schema as
        // the temp table
        CompositeSQL insert = new CompositeSQL();
        insert.add("INSERT INTO ");
        insert.add(getFullTableName());
        insert.add(" SELECT * FROM ");
        insert.add(TMPDEPS_ADD);
        // SELECT * copies columns by position, so the select's column order must match the table.
        DBHelper.executeUpdate(insert);
        
        // drop the temp table
        CompositeSQL droptable = new CompositeSQL();
        droptable.add("DROP TABLE " + TMPDEPS_ADD);
        // Dropping the temp table lets the next call create tmpdeps_add again under the same name.
        DBHelper.execute(droptable);
    }
    
    /**
     * Builds the select of new indirect rows: every object depending on dependentId, plus
     * dependentId itself, is paired with every provider of providerId, plus providerId itself.
     * Creator, title, timestamp and version come from the provider-side row d2, and direct is
     * forced to 0. Example: with A→B and C→D stored and B→C just inserted, d1 yields A and B, and
     * d2 yields D and C. Of the pairs (A,D), (A,C), (B,D) and (B,C), the last already exists, so
     * three rows are added.
     */
    private void createIDependenciesSelectForAdd(String dependentId, String providerId,
            CompositeSQL sql)
    {
        sql.add("select d1.");
        sql.add(OBJECTID0_COLUMN);
        sql.add(", d2.");
        sql.add(OBJECTID1_COLUMN);
        sql.add(", d2.");
        sql.add(CREATORID_COLUMN);
        sql.add(", d2.");
        sql.add(TITLE1_COLUMN);
        sql.add(", 0 as ");
        sql.add(DIRECT_COLUMN);
        sql.add(", d2.");
        sql.add(TIMESTAMP_COLUMN);
        sql.add(", d2.");
        sql.add(VERSION_COLUMN);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" d1 join ");
        sql.add(getFullTableName());
        sql.add(" d2 on ");
        // (d1.objectid1 = dependentId && d1.objectid0 != dependentId) ||
        // (d1.objectid0 = dependentId && d1.objectid1 = providerId)
        createIDependenciesAddClause(false, "d1", dependentId, providerId, sql);
        sql.add(" and ");
        // (d2.objectid0 = providerId && d2.objectid1 != providerId) ||
        // (d2.objectid0 = dependentId && d2.objectid1 = providerId)
        createIDependenciesAddClause(true, "d2", dependentId, providerId, sql);
        // Drops every pair whose dependent already lists that provider. This excludes the new
        // direct pair itself and any indirect row already stored.
        sql.add(" where d2.");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" not in (select ");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" where ");
        sql.add(OBJECTID0_COLUMN);
        sql.add(" = d1.");
        sql.add(OBJECTID0_COLUMN);
        sql.add(")");
    }
    
    /**
     * filterByProviders chooses which column is matched. false matches rows whose provider is
     * dependentId, so their dependent is upstream; true matches rows whose dependent is
     * providerId, so their provider is downstream. The second disjunct always admits the new
     * direct row, which brings the two ends of the link themselves into the join.
     */
    private void createIDependenciesAddClause(boolean filterByProviders, String tableAlias,
            String dependentId, String providerId, CompositeSQL sql)
    {
        // dependentId and providerId fields identify the new relationship we are creating.
        // check the provider id if this is a clause to find providers.
        String checkVal = providerId;
        String whereColA = OBJECTID0_COLUMN;
        String whereColB = OBJECTID1_COLUMN;
        if (!filterByProviders)
        {
            checkVal = dependentId;
            whereColA = OBJECTID1_COLUMN;
            whereColB = OBJECTID0_COLUMN;
        }
        // (whereColA = checkVal && whereColB != checkVal) ||
        // (objectid0 = dependentId && objectid1 = providerId)
        sql.add("(((");
        sql.add(tableAlias);
        sql.add(".");
        sql.add(new IntParamSQL(whereColA + " = ?", checkVal));
        sql.add(") and (");
        sql.add(tableAlias);
        sql.add(".");
        // Excludes self-links such as X depends on X, which would otherwise bring checkVal itself
        // in through this branch.
        sql.add(new IntParamSQL(whereColB + " != ?", checkVal));
        sql.add(")) or ((");
        sql.add(tableAlias);
        sql.add(".");
        sql.add(new IntParamSQL(OBJECTID0_COLUMN + " = ?", dependentId));
        sql.add(") and (");
        sql.add(tableAlias);
        sql.add(".");
        sql.add(new IntParamSQL(OBJECTID1_COLUMN + " = ?", providerId));
        sql.add(")))");
    }
    
    /**
     * Set direct to 0 for the direct dependency and delete the indirect
     * dependencies that are no longer valid.
     */
    public void deleteDependency(String entryid0, String entryid1)
    throws HubException
    {
        checkObjectId(entryid0);
        checkObjectId(entryid1);
        
        Map<String, String> values = new HashMap<String, String>();
        // The direct row is demoted to 0 rather than deleted, so the clause below decides its
        // fate. It is removed with the other invalid rows, unless the dependent still reaches the
        // provider through another direct link, in which case it stays as an indirect row.
        values.put(DIRECT_COLUMN, "0");
        CompositeSQL where = new CompositeSQL();
        where.add(new IntParamSQL("direct = ?", "1"));
        where.add(" and ");
        where.add(new IntParamSQL("objectid0 = ?", entryid0));
        where.add(" and ");
        where.add(new IntParamSQL("objectid1 = ?", entryid1));
        // Must run before the delete, because the invalid clause treats only direct = 1 rows as
        // remaining links.
        update(values, where);
        
        // Delete all indirect dependencies that should be invalid now
        where = new CompositeSQL();
        if (!DataSrcFactory.getDataSource().isIDS)
        {
            // delete from the dependencies table directly
            createIDependenciesDeleteClause(entryid0, entryid1, where);
            // Example: B has direct links to C and E, and both C and E provide D. Removing B→C
            // demotes (B,C). (B,D) survives because D is a provider of E. (B,C) is deleted because
            // C is neither a direct provider of B nor a provider of E.
            delete(where);
        }
        else
        {
            // On Informix go through temp tables
            deleteInvalidIndirectDeps(entryid0, entryid1);
        }
        
    }
    
    /**
     * Build the where clause selecting the indirect dependencies that became
     * invalid after removing the direct dependency.
     */
    private void createIDependenciesDeleteClause(String dependent, String provider,
            CompositeSQL sql)
    {
        // Only indirect rows are candidates, so remaining direct links are never deleted by this
        // clause.
        sql.add(new IntParamSQL("direct = ?", 0));
        sql.add(" and ");
        // The next two clauses limit the delete to rows from the dependent or its dependents, to
        // the provider or its providers. The third spares any provider still reachable from the
        // dependent.
        createIDependenciesWhereClauseForDelete(false, dependent, sql);
        sql.add(" and ");
        createIDependenciesWhereClauseForDelete(true, provider, sql);
        sql.add(" and ");
        createIDependenciesWhereInvalidClause(dependent, sql);
    }
    
    /**
     * delete invalid indirect dependencies using temp tables.
     */
    private void deleteInvalidIndirectDeps(String dependent, String provider)
    throws HubException
    {
        // create a temp table of the dependents
        CompositeSQL select = new CompositeSQL();
        // Each of the three temp tables holds the ids matching one part of the delete condition,
        // so the final delete tests membership in them.
        select.add("select ");
        select.add(OBJECTID0_COLUMN);
        select.add(" from ");
        select.add(getFullTableName());
        select.add(" where ");
        createIDependenciesWhereClauseForDelete(false, dependent, select);
        select.add(" into TEMP " + TMP_OBJID0);
        DBHelper.executeQuery(select);
        
        // create a temp table of the providers
        select = new CompositeSQL();
        select.add("select ");
        select.add(OBJECTID1_COLUMN);
        select.add(" from ");
        select.add(getFullTableName());
        select.add(" where ");
        createIDependenciesWhereClauseForDelete(true, provider, select);
        select.add(" into TEMP " + TMP_OBJID1);
        DBHelper.executeQuery(select);
        
        // create a table of collections that are invalid
        select = new CompositeSQL();
        select.add("select ");
        select.add(OBJECTID1_COLUMN);
        select.add(" from ");
        select.add(getFullTableName());
        select.add(" where ");
        createIDependenciesWhereInvalidClause(dependent, select);
        select.add(" into TEMP " + TMP_OBJID2);
        DBHelper.executeQuery(select);
        
        // run the delete command we want running
        CompositeSQL where = new CompositeSQL();
        where.add(new IntParamSQL("direct = ?", 0));
        where.add(" and objectid0 in (select objectid0 from " + TMP_OBJID0 + ")");
        where.add(" and objectid1 in (select objectid1 from " + TMP_OBJID1 + ")");
        where.add(" and objectid1 in (select objectid1 from " + TMP_OBJID2 + ")");
        // Same conditions as createIDependenciesDeleteClause, with each subquery replaced by its
        // temp table.
        delete(where);
        
        // drop the temp tables we created
        CompositeSQL droptable = new CompositeSQL();
        // The three temp names are fixed, so they are dropped after the delete for the next call
        // to create them again.
        droptable.add("DROP TABLE " + TMP_OBJID0);
        DBHelper.execute(droptable);
        droptable = new CompositeSQL();
        droptable.add("DROP TABLE " + TMP_OBJID1);
        DBHelper.execute(droptable);
        droptable = new CompositeSQL();
        droptable.add("DROP TABLE " + TMP_OBJID2);
        DBHelper.execute(droptable);
    }
    
    /**
     * Builds a condition on one column. With findProviders false it matches rows whose objectid0
     * is entryId or any object that has entryId as a provider. With true it matches rows whose
     * objectid1 is entryId or any provider of entryId. Because indirect rows are stored, the
     * one-level subquery reaches the whole chain.
     */
    private void createIDependenciesWhereClauseForDelete(boolean findProviders, String entryId,
            CompositeSQL sql)
    {
        String selectCol = OBJECTID0_COLUMN;
        String whereCol = OBJECTID1_COLUMN;
        if (findProviders)
        {
            selectCol = OBJECTID1_COLUMN;
            whereCol = OBJECTID0_COLUMN;
        }
        sql.add("((");
        sql.add(new IntParamSQL(selectCol + " = ?", entryId));
        sql.add(") or (");
        sql.add(selectCol);
        sql.add(" in (select ");
        sql.add(selectCol);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" where ");
        sql.add(new IntParamSQL(whereCol + " = ?", entryId));
        sql.add(")))");
    }
    
    /**
     * True when objectid1 is neither an object that entryId still depends on directly nor among
     * the providers, direct or indirect, of any such object.
     */
    private void createIDependenciesWhereInvalidClause(String entryId, CompositeSQL sql)
    {
        // Two checks against entryId's remaining direct providers: objectid1 must not be a
        // provider of any of them and must not be one of them. Both are tested against entryId's
        // own links, including for rows whose objectid0 is an object upstream of entryId.
        sql.add(OBJECTID1_COLUMN);
        sql.add(" not in (");
        sql.add("select ");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" where ");
        sql.add(OBJECTID0_COLUMN);
        sql.add(" in (");
        sql.add("select ");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" where ");
        sql.add(new IntParamSQL(OBJECTID0_COLUMN + " = ?", entryId));
        sql.add(" and ");
        sql.add(new IntParamSQL(DIRECT_COLUMN + " = ?", 1));
        sql.add(")) and ");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" not in (select ");
        sql.add(OBJECTID1_COLUMN);
        sql.add(" from ");
        sql.add(getFullTableName());
        sql.add(" where ");
        sql.add(new IntParamSQL(OBJECTID0_COLUMN + " = ?", entryId));
        sql.add(" and ");
        sql.add(new IntParamSQL(DIRECT_COLUMN + " = ?", 1));
        sql.add(")");
    }
    
    public void updateDependency(String entryid1, String title1)
    throws HubException
    {
        checkObjectId(entryid1);
        Map<String, String> values = new HashMap<String, String>();
        values.put(TITLE1_COLUMN, title1);
        CompositeSQL where = new CompositeSQL();
        where.add(new IntParamSQL("objectid1 = ?", entryid1));
        // The new title is written to every row naming entryid1 as provider, direct and indirect
        // alike, because each row stores its own copy of title1.
        update(values, where);
    }
    
    public void clearDependencies(String entryid)
    throws HubException
    {
        checkObjectId(entryid);
        // The provider list is read once before any change. Each deleteDependency call then
        // recomputes the invalid indirect rows against the direct links still left.
        List<Map<String, String>> providers = getProviders(entryid);
        for (Map<String, String> p : providers)
        {
            // Only direct links are deleted explicitly; the indirect rows in the list are left to
            // deleteDependency's clean-up.
            if (p.get("direct").equals("1"))
            {
                deleteDependency(entryid, p.get("objectid1"));
            }
        }
    }
    
    public List<Map<String, String>> getDependencies()
    {
        return fetchAll(new EmptySQL());
    }
}
