/*
 * Holds free-text keywords attached to objects, with creator, timestamp and a fixed version "1.0".
 * updateKeywords replaces them by clearing the object's rows and adding one new row. Reads and
 * deletes go through the inherited per-object helpers.
 */
package com.ibm.mashuphub.model.table;

import com.ibm.mashuphub.model.exception.HubException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordsTable extends HubTable
{      
  protected static final String TABLE_NAME       = "keywords";
  public    static final String OBJECTID_COLUMN  = "objectid";
  public    static final String CREATORID_COLUMN = "creatorid";
  public    static final String KEYWORDS_COLUMN  = "keywords";
  public    static final String TIMESTAMP_COLUMN = "timestamp";
  public    static final String VERSION_COLUMN   = "version";
  
  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }
    
  public void addKeywords(String object_id, String username, String text) throws HubException
  {
    Map<String, String> values = new HashMap<String, String>();
    values.put(OBJECTID_COLUMN, object_id);
    values.put(CREATORID_COLUMN,  username);
    values.put(KEYWORDS_COLUMN,   text);
    values.put(TIMESTAMP_COLUMN, getTimestamp());
    values.put(VERSION_COLUMN,    "1.0");
    insert(values);
  }
  
  public void updateKeywords(String object_id, String username, String text) throws HubException
  {
    // The object's existing keyword rows are cleared first, whoever created them. After the call
    // the object carries only this text, under username.
    deleteAllForObject(object_id);
    addKeywords(object_id, username, text);
  }
  
  public List<Map<String, String>> getKeywordsForObject(String objectid)
  {
    // Returns the object's keyword rows from fetchAllForObjectID.
    return fetchAllForObjectID(objectid);
  }
  
  public void deleteKeywords(String objectid) throws HubException
  {
    deleteAllForObject(objectid);
  }
  
}
