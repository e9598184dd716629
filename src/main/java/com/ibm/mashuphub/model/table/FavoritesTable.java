/*
 * Tracks which objects each user has marked as a favorite, one row per user and object pair
 * matched on creatorid and objectid. hasObject is the existence check that addObjectForUser and
 * swapObjectForUser run before writing. deleteObject removes rows using the same two-column
 * condition.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.data.StringParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesTable extends HubTable
{
  protected static final String TABLE_NAME      = "favorites";
  public    static final String OBJECTID_COLUMN = "objectid";
  public    static final String CREATORID_COLUMN = "creatorid";
  public    static final String VERSION_COLUMN  = "version";

  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }
  
  public boolean addObjectForUser(String user_id, String object_id) throws HubException
  {
    // If the pair is already stored, nothing is written and the call returns false, so repeated
    // adds leave one row.
    if (hasObject(user_id, object_id)) {
        return false;
    }
    else {
        Map<String, String> values = new HashMap<String, String>();
        values.put(OBJECTID_COLUMN, String.valueOf(object_id));
        values.put(CREATORID_COLUMN,  user_id);
        // Every favorite row gets the fixed version "1.0".
        values.put(VERSION_COLUMN,    "1.0");
        insert(values);
        return true;
    }
  }
  
  public boolean swapObjectForUser(String user_id, String object_id) throws HubException
  {
    // Toggles the pair. An existing favorite is removed and false is returned; otherwise it is
    // inserted and true is returned, so the result tells whether the object is a favorite
    // afterwards.
    if (hasObject(user_id, object_id)) {
        deleteObject(user_id, object_id);
        return false;
    }
    else {
        Map<String, String> values = new HashMap<String, String>();
        values.put(OBJECTID_COLUMN, String.valueOf(object_id));
        values.put(CREATORID_COLUMN,  user_id);
        values.put(VERSION_COLUMN,    "1.0");
        insert(values);
        return true;
    }
  }
  
  public List<Map<String, String>> getObjectsByUser(String userid)
  { 
    return fetchAll(new StringParamSQL(CREATORID_COLUMN + " = ?", userid));
  }
  
  public boolean hasObject(String userid, String objectid) {
    // True when at least one row matches both the object id and the user. The object id is bound
    // through IntParamSQL and the user through StringParamSQL.
    CompositeSQL where = new CompositeSQL();
    where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
    where.add(" AND ");
    where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", userid));
    List<Map<String, String>> rows = fetchAll(where);
    return rows.size() > 0;
  }
  
  public void deleteObject(String userid, String objectid) throws HubException {
      CompositeSQL where = new CompositeSQL();
      where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
      where.add(" AND ");
      where.add(new StringParamSQL(CREATORID_COLUMN + " = ?", userid));
      delete(where);
  }
  
}
