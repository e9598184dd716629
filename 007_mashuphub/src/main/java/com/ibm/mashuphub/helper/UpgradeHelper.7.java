package com.ibm.mashuphub.helper;

import com.ibm.damia.MashupWorkUnit;
import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.data.PlainSQL;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.SystemdataTable;
import com.ibm.mashuphub.plugin.mashup.MashupException;
import com.ibm.mashuphub.plugin.mashup.MashupObject;
import com.ibm.mashuphub.security.PBEHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.misc.BASE64Encoder;

public class UpgradeHelper {

	private static final Log log = LogFactory.getLog(UpgradeHelper.class);
	/**
	 * Captured once when the class loads, so later log-level changes do not affect the isDebug
	 * checks here.
	 */
	private static boolean isDebug = log.isDebugEnabled();
  
  private static String path;

	
	/**
	 * Helper method to build feedcontrol table definition in the db.  
	 */
	private void createFeedcontrolTable() {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		String fctSql = null;
		
		// Derby and DB2 qualify table and reference with the hub schema; the other databases use
		// unqualified names.
		if (ds.isDerby || ds.isDB2) {
			fctSql = "CREATE TABLE " + ConfigFileHelper.getHubDbSchema() + ".feedcontrol"
	      + " (objectid INTEGER NOT NULL"
    	  + ", ratelimit INTEGER NOT NULL"
        + ", FOREIGN KEY (objectid) REFERENCES " + ConfigFileHelper.getHubDbSchema() + ".objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isIDS) {
			fctSql = "CREATE TABLE feedcontrol"
            + " (objectid INTEGER NOT NULL"
            + ", ratelimit INTEGER NOT NULL"
            + ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isMSSQL) {
			fctSql = "CREATE TABLE feedcontrol"
				+ " (objectid int NOT NULL"
				+ ", ratelimit int NOT NULL"
				+ ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isOracle) {
			fctSql = "CREATE TABLE feedcontrol"
				+ " (objectid NUMBER(20) NOT NULL"
				+ ", ratelimit NUMBER(20) NOT NULL"
				+ ", FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE)";
		} else if (ds.isMysql) {
			fctSql = "CREATE TABLE `feedcontrol`"
        + " (`objectid` int(20) NOT NULL"
        + ", `ratelimit` int(20) NOT NULL"
        + ", FOREIGN KEY (`objectid`) REFERENCES objects(`objectid`) ON DELETE CASCADE) ENGINE=MyISAM  DEFAULT CHARSET=utf8";
		}
    
    // Creation is attempted only when the table is absent, so repeated runs do nothing. If it
    // still does not exist afterwards, a warning is logged but no exception is thrown.
    if (!DBHelper.checkIfTableExists("FEEDCONTROL")) {
    	DBHelper.execute(fctSql);
    	if (!DBHelper.checkIfTableExists("FEEDCONTROL")) {
				log.warn("FEEDCONTROL table was not created, run mashuphub-schema-update-1101.sql script");
    	}
    }
  }
  
	/**
	 * Helper method to move HTTP proxy properties in the configuration file into the system data table and 
	 * replace any remaining old settings in the system data table.  
	 * @throws HubException 
	 */
	private void moveProxySettingsToCatalog() throws HubException {

    SystemdataTable sysData = new SystemdataTable();
    DBHelper.getCurrentConnection();
    DBHelper.beginTransaction();

    try {

      sysData.set("admin.proxySet", String.valueOf(ConfigFileHelper.isProxySet()));
      sysData.set("admin.proxyHost", ConfigFileHelper.getProxyHost());
      sysData.set("admin.proxyPort", String.valueOf(ConfigFileHelper.getProxyPort()));
      sysData.set("admin.proxyUser", ConfigFileHelper.getProxyUser());
      
      String proxyPwd = ConfigFileHelper.getProxyPassword();
      // An absent or empty password is stored as an empty string. Otherwise it is encrypted and
      // stored Base64-encoded.
      sysData.set("admin.proxyPwd", (proxyPwd==null || proxyPwd.length() == 0) ? "" : new BASE64Encoder().encode(PBEHelper.encrypt(proxyPwd.getBytes())));	        
      
      // Populate default value for the exclude list proxy but user needs to add any additional host that needs to be excluded.
      sysData.set("admin.noProxyFor", "localhost, 127.0.0.1");

      // The transaction is committed before the configuration file is touched. If a catalog write
      // fails, it is rolled back and the old proxy properties stay in the file.
      DBHelper.endTransaction();
      DBHelper.closeCurrentConnection();
    } catch (HubException e) {
      DBHelper.rollbackTransaction();
      DBHelper.closeCurrentConnection();
      throw e;
    }	
    
    // Remove the proxy settings from the configuration file
    ConfigFileHelper.removePropertyForUpgrade("http.proxySet");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyHost");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyPort");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyUser");
    ConfigFileHelper.removePropertyForUpgrade("http.proxyPassword");
    
    // Requires the static path to have been set. The file is written only after the properties
    // above have been removed.
    ConfigFileHelper.saveConfigFile(path + File.separator + HubConstants.CONFIG_FILE);
	}
	
	private int[] getFromVersion() {
    String fromVersion = null;
    if (DBHelper.checkIfTableExists("systemdata")) {
      SystemdataTable st = new SystemdataTable();
      fromVersion = st.get("version");
    } else {
      fromVersion = "1.0";
    }
    String[] vNums = fromVersion.split("\\.");
    int[] result = new int[vNums.length];
    for (int i=0; i < result.length; i++) {
      result[i] = Integer.parseInt(vNums[i]);
    }
    return result;
	}
	
	private boolean currentVersion() {
    ProductInfo pi = ProductInfo.getInstance();
    int[] fromVersion = getFromVersion();
    // Major and minor are compared separately, and each must be at least the product's value.
    // Needs at least "major.minor" in the stored version, because index 1 is read.
    if (fromVersion[0] >= pi.getMajorVersion() && fromVersion[1] >= pi.getMinorVersion()) return true;
    return false;
	 }
  
  /**
   * Splits at the first '=' only, so "a=b=c" sets key "a" to "b=c". Arguments with no '=' or an
   * empty key (a leading '=') are ignored.
   */
  private static void processProperty(String arg) {
    if (arg.indexOf('=') > 0) {
      String key = arg.substring(0, arg.indexOf('='));
      String value = arg.substring(arg.indexOf('=') + 1, arg.length());
      System.setProperty(key, value);
    }
  }
	
	/**
	 * columnDef and constraintDef are appended verbatim after a space, so both must already be
	 * valid SQL fragments for the target database.
	 */
	private String getAddColumnSQL( String tableName, String columnName, String columnDef, String constraintDef ) {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		
		if (ds.isDerby || ds.isDB2) {
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" ADD COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` ADD COLUMN `"+columnName+"` "+columnDef+" "+constraintDef;
		}
		
		return sql;
	}
	
	private String getDropColumnSQL( String tableName, String columnName ) {
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		
		if (ds.isDerby || ds.isDB2) {
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" DROP COLUMN "+columnName;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" DROP COLUMN "+columnName;
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` DROP COLUMN `"+columnName+"`";
		}
		
		return sql;
	}
	
	/**
	 * Builds a multi-column index statement. For example, index "idx" on table "t" with columns
	 * {"a", "b"} gives "CREATE INDEX idx ON t( a,b )"; MySQL back-quotes each name, and Derby/DB2
	 * prefix the schema.
	 */
	private String getCreateIndexSQL( String indexName, String tableName, String [] columns ) {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		StringBuilder sql = new StringBuilder("CREATE INDEX ");
		if (ds.isDerby || ds.isDB2) {
			sql.append(ConfigFileHelper.getHubDbSchema()).append(".").append(indexName).append(" ON ").append(ConfigFileHelper.getHubDbSchema()).append(".").append(tableName); 
		} else if (ds.isMysql) {
			sql.append("`").append(indexName).append("`").append(" ON ").append("`").append(tableName).append("`");
		} else {
			sql.append(indexName).append(" ON ").append(tableName);
		}
		
		sql.append("( ");
		for (int i=0; i < columns.length; i++) {
			String column = columns[i];
			if (ds.isMysql) {
				sql.append("`").append(column).append("`");
			} else {
				sql.append(column);
			}
			
			if (i < columns.length - 1) {
				sql.append(",");
			}
		}
		
		sql.append(" )");
		
		return sql.toString();
	}

	
	private String getAlterColumnSQL( String tableName, String columnName, String columnDef, String constraintDef ) {
		DataSrc ds = DataSrcFactory.getDataSource();
		String sql = null;
		// A null constraint becomes empty text so it is not concatenated as "null".
		if (constraintDef == null) {
			constraintDef = "";
		}
		
		if (ds.isDerby || ds.isDB2) {
			// Derby and DB2 take only the new data type here; constraintDef is not used for them.
			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+"."+tableName+" ALTER COLUMN "+columnName+" SET DATA TYPE "+columnDef;
		}
		else if (ds.isIDS) {
			sql = "ALTER TABLE "+tableName+" MODIFY "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isMSSQL) {
			sql = "ALTER TABLE "+tableName+" ALTER COLUMN "+columnName+" "+columnDef+" "+constraintDef;
		} else if (ds.isOracle) {
			sql = "ALTER TABLE "+tableName+" MODIFY ("+columnName+" "+columnDef+" "+constraintDef+")";
		} else if (ds.isMysql) {
			sql = "ALTER TABLE `"+tableName+"` MODIFY `"+columnName+"` "+columnDef+" "+constraintDef;
		}
		
		return sql;
	}
	
	private void dropForeignKeyConstraints( String tableName ) throws HubException {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		PlainSQL constraintsql = null;
		String dropsql = null;
		
		String tname = tableName;
		// Derby, DB2 and Oracle keep unquoted identifiers in upper case in their catalogs, so the
		// name is upper-cased before the lookup.
		if (ds.isDerby) {
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constraintname from sys.sysconstraints where tableid = (select tableid from sys.systables where tablename='"+tname+"') and type = 'F'");
			dropsql = "ALTER TABLE " + tname+" DROP FOREIGN KEY ";
		} else if (ds.isDB2) {
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constname from syscat.tabconst where tabschema='"+ConfigFileHelper.getHubDbSchema()+"' and tabname='"+tname+"' and type='F'");
			dropsql = "ALTER TABLE " + ConfigFileHelper.getHubDbSchema()+"."+tname+" DROP FOREIGN KEY ";
		} else if (ds.isIDS) {
			constraintsql = new PlainSQL("SELECT constrname FROM sysconstraints WHERE tabid = (SELECT tabid FROM systables WHERE tabname = '"+tname+"') and constrtype='R'");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
		} else if (ds.isMSSQL) {
			
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints where (information_schema.table_constraints.constraint_type='FOREIGN KEY') and (information_schema.table_constraints.table_name='"+tname+"')");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
			
		} else if (ds.isOracle) {
			
			tname = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constraint_name from all_constraints where table_name='"+tname+"' and constraint_type='R'");
			dropsql = "ALTER TABLE " + tname+" DROP CONSTRAINT ";
		} else if (ds.isMysql) {
			
			tableName = tableName.toUpperCase();
			constraintsql = new PlainSQL("select constraintname from information_schema.table_constraints where constraint_type='FOREIGN KEY' and table_schema='"+ConfigFileHelper.getHubDbSchema()+"' and table_name='"+tname+"'");
			dropsql = "ALTER TABLE " + tname+" DROP FOREIGN KEY ";
			
		}
		
		// Each catalog query returns the constraint name under its own column label, so the map
		// key is chosen per database. Every foreign key found is dropped with a separate
		// statement.
		List<Map<String, String>> result = DBHelper.executeQuery(constraintsql);
		for (Map<String, String> map : result) {
			
			String cname = null;
			if (ds.isDerby) {
				cname = map.get("constraintname");
			} else if (ds.isDB2) {
				cname = map.get("constname");
			} else if (ds.isIDS) {
				cname = map.get("constrname");
			} else if (ds.isMysql) {
				cname = map.get("constraintname");
			} else if (ds.isMSSQL) {
				cname = map.get("constraint_name");
			} else if (ds.isOracle) {
				cname = map.get("constraint_name");
			}
			
			String dsql = dropsql+cname;
			if (isDebug)log.debug("Dropping foreign key constraint "+cname);
			
			PlainSQL drop = new PlainSQL(dsql);
			DBHelper.execute(drop);
		}
	}
	
	private void dropPrimaryKeyConstraint( String tableName ) throws HubException {
		
		DataSrc ds = DataSrcFactory.getDataSource();
		PlainSQL constraintsql = null;
		String dropsql = null;
		
		String tname = tableName;
		if (ds.isDerby) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isDB2) {
			dropsql = "ALTER TABLE " + ConfigFileHelper.getHubDbSchema()+"."+tname+" DROP PRIMARY KEY ";
		} else if (ds.isIDS) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isMSSQL) {
			
			// SQL Server has no DROP PRIMARY KEY, so the constraint name is looked up. If several
			// rows come back, the last one decides the statement.
			constraintsql = new PlainSQL("select constraint_name from information_schema.table_constraints where (information_schema.table_constraints.constraint_type='PRIMARY KEY') and (information_schema.table_constraints.table_name='"+tname+"')");
			List<Map<String, String>> result = DBHelper.executeQuery(constraintsql);
			for (Map<String, String> map : result) {
				String cname = map.get("constraint_name");
				dropsql =  "ALTER TABLE " + tname+" DROP CONSTRAINT "+cname;
			}
			
		} else if (ds.isOracle) {
			dropsql = "ALTER TABLE " + tname+" DROP PRIMARY KEY ";
		} else if (ds.isMysql) {
		}
		
		if (isDebug)log.debug("Dropping primary constraint on table "+tableName);
		
		PlainSQL drop = new PlainSQL(dropsql);
		DBHelper.execute(drop);
	}
	
  /**
   * Common method to recompile all the mashup's plans during an upgrade.
   *
   * @return errorList  List of objectids of mashups that encountered compilation error.. 
   *                    Empty if nothing went wrong.
   * 
   * @throws Exception 
   */
  private List<String> collectFeedDependencies(int oldHttpPort, int oldSslPort) throws Exception {

    if (isDebug) log.debug("collectFeedDependencies entered, oldHttpPort="+oldHttpPort+", oldSslPort="+oldSslPort);

    List<String> errorList = new ArrayList<String>();
    List<Map<String, String>> rows = null;

    PlugindataTable pluginDataTable = new PlugindataTable();
    rows = pluginDataTable.getAllObjectsByPluginIdAndName("10", "mashup");
    
    URL oldBaseUrl = null;
    
    try {

      URL currentBaseUrl = new URL(ConfigFileHelper.getBaseURL());
      oldBaseUrl = new URL(ConfigFileHelper.getBaseURL().replace(Integer.toString(currentBaseUrl.getPort()), Integer.toString(oldSslPort)));

      if (isDebug) {
        log.debug("currentBaseUrl=" + currentBaseUrl.toString());
        log.debug("oldBaseUrl=" + oldBaseUrl.toString());
      }

    } catch (MalformedURLException e) {
      log.error("URL is malformed.  Failed to create old base url", e);
      throw e;
    } catch (Exception e) {
      log.error("Failed to create old base url", e);
      throw e;
    }
    
    // Temporarily switch ConfigFileHelper to the old ports
    int currenth = ConfigFileHelper.getHttpPort();
    int currents = ConfigFileHelper.getSslPort();
    // The old ports stay in effect for every recompilation in the loop and are put back only after
    // it. Exceptions from each mashup are caught inside the loop, so one failure does not end the
    // run.
    ConfigFileHelper.setHttpPort(oldHttpPort);
    ConfigFileHelper.setSslPort(oldSslPort);

    if (rows != null) {

      Iterator iter = rows.iterator();

      while (iter != null && iter.hasNext()) {

        Map<String, String> curMap = (Map<String, String>) iter.next();
        String objectId = curMap.get("objectid");

        // Both the Entry and the IEntry form are needed. If either lookup returns null, the mashup
        // is recorded as an error and skipped.
        Entry mashupEntry = PluginHelper.getEntryByID(objectId);
        
        if (mashupEntry == null) {
          log.error("Unable to retrieve entry with objectid=" + objectId);
          errorList.add(objectId);
          continue;
        }

        IEntry mashupIEntry = PluginHelper.getEntryById(objectId);			

        if (mashupIEntry == null) {
          log.error("Unable to retrieve ientry with objectid=" + objectId);
          errorList.add(objectId);
          continue;
        }

        String pluginId = mashupIEntry.getPluginId();

        RequestData rdata = new RequestData();
        rdata.setBaseUrl(oldBaseUrl.toString());

        // Instantiate mashup object
        MashupObject mo = null;

        try {

          // If construction fails, mo stays null: the recompile block below is skipped, and the id
          // has already been recorded once.
          mo = new MashupObject(mashupEntry, pluginId, rdata);
        } catch (Exception e) {
          log.error("Error instantiating MashupObject, could not recompile plan for mashup id=" + objectId, e);
          errorList.add(objectId);
        }

        try {

          MashupWorkUnit plan;

          if (mo != null) {

            plan = mo.recompileAndStorePlan();

            if (plan != null) {

              if (plan.hasFatalError()) {
                log.warn("MashupWorkUnit has fatal error after plan recompilation for objectid=" + objectId, plan.getFatalError());
                errorList.add(objectId);
              }              

              // Fatal and non-fatal checks are independent, so one objectid can appear twice in
              // the returned list.
              if (plan.hasNonFatalError()) {
                log.warn("MashupWorkUnit has non-fatal error(s) after plan recompilation for objectid=" + objectId);
                errorList.add(objectId);
              }
              
            } else {
              if (isDebug) log.debug("MashupWorkUnit is null for objectid=" + objectId);
              errorList.add(objectId);
            }
          }
        } catch (MashupException e) {
          log.error("Could not recompile plan for objectid=" + objectId, e);
          errorList.add(objectId);
        } catch (Exception e) {
          log.error("Unexpected exception occur while attempting mashup plan recompilation for objectid=" + objectId, e);
          errorList.add(objectId);
        }
      }

    } else {
      if (isDebug) log.debug("collectFeedDependencies:  rows is null");
    }

    // Change back to current port
    ConfigFileHelper.setHttpPort(currenth);
    ConfigFileHelper.setSslPort(currents);
    
    if (isDebug) log.debug("collectFeedDependencies completes");
    
    return errorList;
  }
}
