/*
 * Stores named groups with a query text each, matched on groupname. Every method first checks
 * UserManager.isAdmin and throws HubException(2) when it fails, before any SQL runs. The list
 * readers fetch a single column and return null when the fetch returns null. createGroup chooses
 * between updateGroupQuery and insert.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.SQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsTable extends HubTable
{
  protected static final String TABLE_NAME     = "groups";
  public    static final String GROUPNAME_COLUMN = "groupname";
  public    static final String QUERY_COLUMN     = "query";
  
  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }
  
  public List<String> getAllGroups() throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    // Only the groupname column is fetched; the result keeps the fetched order and any repeated
    // names.
    List<Map<String, String>> list = fetchColumnsForAll(new String[]{GROUPNAME_COLUMN}, new EmptySQL());
    if (list != null) {
      ArrayList<String> result = new ArrayList<String>();
      for (Map<String, String> tmp: list)
        result.add(tmp.get(GROUPNAME_COLUMN));

      return result;
    }
    return null;
  }
  
  public List<String> getSimilarGroups(String group) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    
    // The search text is wrapped in % on both sides for a substring match. For example, "dev"
    // becomes "%dev%" and matches a group named "webdevteam".
    SQL where = new StringParamSQL(GROUPNAME_COLUMN + " LIKE ?", "%" + group + "%");
    List<Map<String, String>> rows = fetchColumnsForAll(new String[]{GROUPNAME_COLUMN}, where);
    if (rows != null) {
      ArrayList<String> result = new ArrayList<String>();
      for (int i=0; i<rows.size(); i++) {
        result.add(rows.get(i).get(GROUPNAME_COLUMN));
      }
      return result;
    }
    return null;
  }
  
  public String getGroupQuery(String group) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    Map<String, String> row = fetchColumnsForRow(new String[]{QUERY_COLUMN}, new StringParamSQL(GROUPNAME_COLUMN + " = ?", group));
    // Returns null when no row matches. A stored null query also yields null.
    if (row != null) { return row.get(QUERY_COLUMN); }
    return null;
  }
  
  public List<String> getSimilarGroupQueries(String group) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    
    SQL where = new StringParamSQL(GROUPNAME_COLUMN + " LIKE ?", "%" + group + "%");
    // Returns the query of each group whose name contains the text, without the group names. Each
    // entry's position follows the fetched row order.
    List<Map<String, String>> rows = fetchColumnsForAll(new String[]{QUERY_COLUMN}, where);
    if (rows != null) {
      ArrayList<String> result = new ArrayList<String>();
      for (int i=0; i<rows.size(); i++) {
        result.add(rows.get(i).get(QUERY_COLUMN));
      }
      return result;
    }
    return null;
  }
  
  public void updateGroupQuery(String group, String query) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    
    HashMap<String, String> record = new HashMap<String, String>(2);
    record.put(GROUPNAME_COLUMN, group);
    // groupname is written back with the value it is matched on, so only the query changes. When
    // no row matches, nothing is created here.
    record.put(QUERY_COLUMN, query);
    update(record, new StringParamSQL(GROUPNAME_COLUMN + " = ?", group));
  }
  
  /**
   * Updates the query when a row for the group exists and otherwise inserts; the lookup and the
   * insert are separate statements.
   */
  public void createGroup(String group, String query) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    
    // update existing group or insert new one
    if (fetchColumnsForRow(new String[]{GROUPNAME_COLUMN}, new StringParamSQL(GROUPNAME_COLUMN + " = ?", group)) != null) {
      // updateGroupQuery runs the admin check again before updating.
      updateGroupQuery(group, query);
    }
    else {
      HashMap<String, String> record = new HashMap<String, String>(2);
      record.put(GROUPNAME_COLUMN, group);
      record.put(QUERY_COLUMN, query);
      insert(record);
    }
  }
  
  public void deleteGroup(String group) throws HubException
  {
    if (!UserManager.isAdmin()) throw new HubException(2);
    // Deletes rows by exact name with =, whereas the search methods use LIKE.
    delete(new StringParamSQL(GROUPNAME_COLUMN + " = ?", group));
  }
  
}
