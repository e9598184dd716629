/*
 * Stores a rate limit value for feed objects in the feedcontrol table. Add, update, delete and
 * lookup all select rows by objectid, and getAllFeedControls reads with an EmptySQL condition.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.data.CompositeSQL;
import com.ibm.mashuphub.data.EmptySQL;
import com.ibm.mashuphub.data.IntParamSQL;
import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedControlTable extends HubTable
{
  protected static final String TABLE_NAME       = "feedcontrol";
  public    static final String OBJECTID_COLUMN  = "objectid";
  public    static final String RATELIMIT_COLUMN = "ratelimit";

  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }
  
  public void addRateLimit(String objectid, String ratelimit) throws HubException
  {
    Map<String, String> values = new HashMap<String, String>();
    values.put(OBJECTID_COLUMN, objectid);
    values.put(RATELIMIT_COLUMN, ratelimit);
    // The insert does not check for an existing row for this object; updateRateLimit is the call
    // that changes a stored limit.
    insert(values);
  }
  
  public void updateRateLimit(String objectid, String ratelimit) throws HubException
  {
    Map<String, String> values = new HashMap<String, String>();
    // objectid is rewritten with the same value it is matched on, so only ratelimit actually
    // changes.
    values.put(OBJECTID_COLUMN, objectid);
    values.put(RATELIMIT_COLUMN, ratelimit);
    CompositeSQL where = new CompositeSQL();
    where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
    update(values, where);
  }
  
  public void deleteRateLimitById(String objectid) throws HubException
  {
    delete(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
  }
  
  public Map<String, String> getRateLimitById(String objectid) throws HubException
  {
    CompositeSQL where = new CompositeSQL();
    where.add(new IntParamSQL(OBJECTID_COLUMN + " = ?", objectid));
    // Returns the matching row as a column-to-value map from fetchRow.
    return fetchRow(where);
  }
  
  public List<Map<String, String>> getAllFeedControls()
  {
    return fetchAll(new EmptySQL());
  }
  
}
