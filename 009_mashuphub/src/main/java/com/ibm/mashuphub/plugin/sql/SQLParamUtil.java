/*
 * Finds named parameters in an SQL template, rewrites them to JDBC "?" markers, records them as
 * entry parameters, and binds or registers values on prepared and callable statements.
 * parseAdvancedSQL yields SQLParam objects sorted by text position. replaceParmWithMarker,
 * storeAllParameters and the serialize methods consume that list, and addParamsFromMetaData builds
 * an equivalent list from driver metadata. Lists are flattened into apostrophe-separated strings,
 * which jdbcSetParam and getOrderedSQLParameters split again, so names, types and positions must
 * stay aligned index by index. A parameter's mode is kept in its prompt field, which
 * jdbcRegisterParam reads back to decide which OUT parameters to register.
 */
package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IParameter;
import com.ibm.mashuphub.core.model.impl.ParameterImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLParamUtil {
  static final String copyright() {
    return "\n" +
           "\nLicensed Materials - Property of Example Corp" +
           "\nPackage: com.ibm.mashuphub" +
           "\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved." + 
           "\nUS Government Users Restricted Rights - Use, duplication or" +
           "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
  }

  /**
   * Logger.
   */
  private final static Log       log          = LogFactory
                                                  .getLog(SQLParamUtil.class);

  /**
   * Read once when the class loads, so changing the log level later does not switch these debug
   * messages on or off.
   */
  private static boolean isDebug = log.isDebugEnabled();

  /**
   * The two type strings are stored as the entry parameter type and in the serialized type list;
   * jdbcSetParam binds anything that is not PARAMTYPE_INT as a string.
   */
  public static final String     PARAMTYPE_STRING  = "String";

  public static final String     PARAMTYPE_INT     = "Integer";

  /**
   * Mode strings are written into the parameter prompt by storeParameter and matched
   * case-insensitively in jdbcRegisterParam.
   */
  public static final String     PARAMMODE_IN      = "IN";

  public static final String     PARAMMODE_INOUT   = "INOUT";

  public static final String     PARAMMODE_OUT     = "OUT";

  /**
   * One parameter found in the SQL text or in driver metadata; instances order by position, so a
   * sorted list follows the statement's marker order.
   */
  public static class SQLParam implements Comparable<SQLParam> {

    String parmName;

    String parmType;
    
    /**
     * For parameters parsed from text this is the character offset of the name, just after ':';
     * for metadata parameters it is the 1-based marker index.
     */
    int parmPos;
    
    String parmMode;     // if available

    public SQLParam(String name, String type, int i) {
      this.parmName = name;
      this.parmType = type;
      this.parmPos = i;
      this.parmMode = PARAMMODE_IN;          // default mode
    }

    public SQLParam(String name, String type, int i, String mode) {
        this.parmName = name;
        this.parmType = type;
        this.parmPos = i;
        this.parmMode = mode;
    }
    
    @Override
    public int compareTo(SQLParam p) {
      // Subtraction cannot overflow here because positions are non-negative offsets or indices.
      return this.parmPos - p.parmPos;
    }
 
    public String getName() {
      return parmName;
    }

    public String getType() {
      return parmType;
    }

    public int getPosition() {
        return parmPos;
    }

    public String getMode() {
        return parmMode;
    }

  }

  /**
   * Based on input string and parameter regular expression, parse sql template
   * string to find parameters
   * 
   * @param sql
   * @return
   */
  public List<SQLParam> parseAdvancedSQL(String sql) {
    // Stays null until the first match, so a statement without parameters yields null rather than
    // an empty list.
    List<SQLParam> allParams = null;

    // parameters within single quotes will be treated as string type,
    // otherwise, parameters are integer type
    // parameters' names start with a letter or CJK character, followed by
    // letters, digits, underscores or CJK characters, and have ":" as prefix
    Pattern patternStringParam = Pattern
        .compile("':([a-zA-Z\u4e00-\u9fa5][a-zA-Z_0-9\u4e00-\u9fa5]*)\\'");
    // quoted literals and the "db2-fn:" prefix are matched separately so that
    // only ':' prefixed names outside of them are taken as integer parameters
    Pattern patternIntParam = Pattern
    .compile("('([^\\\\']|\\\\.)*?')|(\"([^\\\\\"]|\\\\.)*?\")|db2-fn:|:([a-zA-Z\u4e00-\u9fa5][a-zA-Z_0-9\u4e00-\u9fa5]*)");

    if (isDebug) {
      log.debug("Start extracting string parameters: ");
    }

    // Only a name enclosed directly in single quotes, as in ':nm', counts as a string parameter;
    // the recorded position is the name's first character, two past the opening quote.
    Matcher m = patternStringParam.matcher(sql);
    while (m.find()) {
      for (int i = 1; i <= m.groupCount(); i++) {
          if (isDebug) {
              log.debug("\t" + m.group(i));
          }
          // the first match for string parameter
          if (i == 1 && m.group(i) != null) {
              allParams = addParameter(allParams, m.group(i), PARAMTYPE_STRING, m.start(i));
          }
      }
    }

    if (isDebug) {
      log.debug("Start extracting integer parameters: ");
    }
    m = patternIntParam.matcher(sql);
    // Quoted literals and "db2-fn:" are consumed as whole matches, so a quoted ':nm' and the colon
    // in db2-fn: never reach group 5; group 5 is set only for a bare :name, and its start is the
    // character after the colon.
    while (m.find()) {
      for (int i = 1; i <= m.groupCount(); i++) {
          if (isDebug) {
              log.debug("\t" + i + "\t" + m.group(i));
          }
          // the last match for integer parameter
          if (i == 5 && m.group(i) != null) {
              allParams = addParameter(allParams, m.group(i), PARAMTYPE_INT, m.start(i));
          }
      }
    }

    // The two passes add parameters out of text order; sorting by position restores it, and
    // replaceParmWithMarker relies on that order.
    if (allParams != null)
      Collections.sort(allParams);

    return allParams;
  }

  /**
   * Cuts the SQL at each parameter and inserts '?': an integer drops ":name", a string drops
   * "':name'" with both quotes. Example: for SELECT * FROM T WHERE A=:id AND B=':nm', id is at 25
   * and nm at 36, so fragments 0-23 and 27-33 are kept, the next start becomes 39, the string's
   * length, and the result is SELECT * FROM T WHERE A=? AND B=?.
   */
  public String replaceParmWithMarker(List<SQLParam> allParams, String inputSql) {
      String sql = inputSql;
    final char SQLMARKER = '?';

    if (allParams == null || allParams.size() == 0) {
      return sql;
    }
    
    StringBuilder sbuf = new StringBuilder();

    int startIndex = 0;

    for (SQLParam p : allParams) {
      String fragment;
      // Types are compared by reference, so only the PARAMTYPE_INT constant itself takes the
      // integer branch; every other value is cut as a quoted string.
      if (p.parmType == PARAMTYPE_INT) {
          fragment = inputSql.substring(startIndex, p.parmPos-1);
          sbuf.append(fragment).append(SQLMARKER);
          startIndex = p.parmPos+p.parmName.length();
      } else {
          fragment = inputSql.substring(startIndex, p.parmPos-2);
          sbuf.append(fragment).append(SQLMARKER);
          startIndex = p.parmPos+p.parmName.length()+1;
      }

    }

    // last piece
    if (startIndex < inputSql.length()) {
      String fragment = inputSql.substring(startIndex);
      sbuf.append(fragment);
    }

    return sbuf.toString();
  }

  /**
   * Null or empty lists are ignored.
   */
  public void storeAllParameters(List<SQLParam> lp, IEntry entry, boolean saveParameterOrder) {
    if (lp == null || lp.size() == 0) {
      return;
    }

    for (SQLParam p : lp) {
      storeParameter(p, entry, saveParameterOrder);
    }
  }


    public void storeParameter(SQLParam sp, IEntry entry, boolean saveParameterOrder) {
        // A name already on the entry is left untouched, so a name used twice in the SQL creates
        // one entry parameter, from its first occurrence.
        if (!entry.getParameters().containsKey(sp.parmName)) {
            // parameter name does not exist, create a new MH parameter.....
            IParameter eparam = entry.createParameter();
            eparam.setName(sp.parmName);
            eparam.setType(sp.parmType);
            eparam.setHelpText(sp.parmType);

            if (sp.parmType == PARAMTYPE_INT) {
                eparam.setDefaultValue("0");
            } else {
                eparam.setDefaultValue("");
            }

            // The prompt carries the IN, INOUT or OUT mode that jdbcRegisterParam reads back.
            eparam.setPrompt(sp.parmMode);

            // Stores parmPos minus one; for metadata parameters this turns the 1-based index into
            // the zero-based order that jdbcSetParam and jdbcRegisterParam add one to.
            if (saveParameterOrder) {
                // process parameter order
                eparam.setParameterOrder(sp.parmPos - 1);
            }
          
            // ... and store it.
            try {
                // A failure is logged, not thrown, so storeAllParameters goes on with the next
                // parameter.
                entry.addParameter(eparam);
            } catch (CoreException e) {
                log.error("Error adding entry parameter.", e);
            }
        }
    }

  /**
   * Joins names with an apostrophe separator, which jdbcSetParam and getOrderedSQLParameters split
   * on; a null list gives an empty string.
   */
  public String serializeNameAsString(List<SQLParam> list) {
    StringBuilder sbuf = new StringBuilder();
    if (list != null) {
      boolean isFirst = true;
      for (SQLParam sp : list) {
        if (isFirst) {
          isFirst = false;
        } else {
          sbuf.append("'");
        }
        sbuf.append(sp.parmName);
      }
    }
    return sbuf.toString();
  }

  public String serializeTypeAsString(List<SQLParam> list) {
    StringBuilder sbuf = new StringBuilder();
    if (list != null) {
      boolean isFirst = true;
      for (SQLParam sp : list) {
        if (isFirst) {
          isFirst = false;
        } else {
          sbuf.append("'");
        }
        // MHUBLOGIN is serialized as a String type whatever type was parsed.
        if ("MHUBLOGIN".equals(sp.parmName)) {
          sbuf.append(SQLParamUtil.PARAMTYPE_STRING);
        } else {
          sbuf.append(sp.parmType);
        }
      }
    }
    return sbuf.toString();
  }

    /**
     * Positions are joined in the same order and with the same separator as names, so index i of
     * each list describes the same parameter.
     */
    public String serializeParmPositionsAsString(List<SQLParam> list) {
        StringBuilder sbuf = new StringBuilder();
        if (list != null) {
            boolean isFirst = true;
            for (SQLParam sp : list) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sbuf.append("'");
                }
                sbuf.append(sp.parmPos);
            }
        }
        return sbuf.toString();
    }
    
  public void jdbcSetParam(PreparedStatement pStmt, String parmOrderedList, String typeOrderedList,
      Map<String, String> params) throws SQLException, GeneratorException {
      jdbcSetParam(pStmt, parmOrderedList, typeOrderedList, params, null);
  }

  /**
   * Binds values by name: the i-th name and i-th type from the apostrophe lists select a value
   * from params and a setter. Without orderedParams the JDBC index is i+1; with them it is the
   * matched parameter's order plus one.
   */
  public void jdbcSetParam(PreparedStatement pStmt, String parmOrderedList, String typeOrderedList,
          Map<String, String> params, IParameter[] orderedParams) throws SQLException, GeneratorException {
    if (parmOrderedList == null || parmOrderedList.trim().length() == 0 || typeOrderedList == null
        || typeOrderedList.trim().length() == 0) {
      return;
    }

    // The type list must have at least as many entries as the name list, since allTypes is indexed
    // up to the name count.
    String[] allParams = parmOrderedList.split("'");
    String[] allTypes = typeOrderedList.split("'");
    String key;
    String value;
    String type;
    int n = (allParams == null) ? 0 : allParams.length;

    int orderedParamsIndex = 0; // index of orderedParams
    
    for (int i = 0; i < n; i++) {
        key = allParams[i];
        type = allTypes[i];

        value = params.get(key); /* get entity value */

        if (isDebug) {
            log.debug("key='" + key + "', type='" + type + "', value='" + value + "'");
        }
        
        int pos = i;
        if (orderedParams != null) {
            // the search continues after the previously matched parameter
            while (orderedParamsIndex < orderedParams.length) {
                final IParameter orderedParam = orderedParams[orderedParamsIndex++];
                if (key.equals(orderedParam.getName())) {
                    pos = orderedParam.getParameterOrder();
                    break;
                }   
            }
        }   
        
        if (PARAMTYPE_INT.equals(type) ) {                
            // Empty or "MHUBNULL" means NULL for integers. Any other text must parse as long, so
            // "12.5" throws NumberFormatException.
            if (value == null || value.length() == 0 || "MHUBNULL".equals(value)) {
                if (isDebug) {
                    log.debug("SQLParamUtil.jdbcSetParam: using setNull for integer type");
                }
                pStmt.setNull(pos + 1, Types.INTEGER); // sql type is 4 for foundation API
            } else {
                if (isDebug) {
                    log.debug("SQLParamUtil.jdbcSetParam: using setInt");
                }
                // Example: "42" fits an int and uses setInt, while "3000000000" exceeds the int
                // range and uses setLong.
                long longvalue = Long.parseLong(value);
                if (longvalue == (int) longvalue) {
                    pStmt.setInt(pos + 1, (int) longvalue);
                } else {
                    pStmt.setLong(pos + 1, longvalue);
                }
            }
        } else {
            // Unlike integers, an empty string is bound as an empty VARCHAR, not as NULL.
            if (value == null || "MHUBNULL".equals(value)) {
                if (isDebug) {
                    log.debug("SQLParamUtil.jdbcSetParam: using setNull for varchar type");
                }
                pStmt.setNull(pos + 1, Types.VARCHAR); // sql type is 12 for foundation API
            } else {
                if (isDebug) {
                    log.debug("SQLParamUtil.jdbcSetParam: using setString");
                }
                pStmt.setString(pos + 1, value);
            }
        }

    }

  }
    /**
     * Registers every OUT parameter, and INOUT ones only when dbType is oracle in any case; the
     * index is the stored order plus one, matching jdbcSetParam.
     */
    public void jdbcRegisterParam(String dbType, CallableStatement cStmt, IParameter[] params) throws SQLException {
        if (params == null) {
            return;
        }
        // register out parameter
        for (int i = 0; i < params.length; ++i) {
            if (PARAMMODE_OUT.equalsIgnoreCase(params[i].getPrompt())
                || (SQLConstants.ORACLE_DB_TYPE.equalsIgnoreCase(dbType) && PARAMMODE_INOUT.equalsIgnoreCase(params[i]
                    .getPrompt()))) {
                String type = params[i].getType();
                int pos = params[i].getParameterOrder();

                // "Integer" is the PARAMTYPE_INT value; any other type registers as VARCHAR.
                if ("Integer".equals(type)) {
                    cStmt.registerOutParameter(pos + 1, Types.INTEGER); // sql type is 4 for foundation API
                } else {
                    cStmt.registerOutParameter(pos + 1, Types.VARCHAR); // sql type is 12 for foundation
                    // API
                }
            }
        }
    }

    /**
     * Authors the SQL parameters based on the MetaData for the provided parameters
     * 
     * @param dbType database type
     * @param pmd parameter MetaData to pull the parameters from
     * @return list of SQL parameters
     * @throws SQLException on error
     */
    public List<SQLParam> addParamsFromMetaData(String dbType, ParameterMetaData pmd) throws SQLException {
        
        // Names are generated as parameter_1, parameter_2 and so on, with the 1-based marker index
        // as position.
        List<SQLParam> list = new ArrayList<SQLParam>();
        int paramCount = pmd.getParameterCount();

        for (int i = 1; i <= paramCount; i++) {
            // some drivers do not support parameter mapping
            String type = PARAMTYPE_STRING;
            String mode = PARAMMODE_IN;
            
            // An exact, case-sensitive match on the database type, unlike jdbcRegisterParam; for
            // those two types the driver is never asked for type or mode.
            if (!SQLConstants.ORACLE_DB_TYPE.equals(dbType) && !SQLConstants.OPTIM_DB_TYPE.equals(dbType)) {
                type = mapParameterType(pmd.getParameterType(i));
                mode = getParameterMode(pmd.getParameterMode(i));
            }
            // for oracle and optim, parameters default to String type and IN mode

            if (isDebug) {
                log.debug("Mapped Parameter type [" + i + "]: " + type); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug("Parameter mode [" + i + "]: " + mode); //$NON-NLS-1$ //$NON-NLS-2$
            }

            list.add(new SQLParam("parameter_" + i, type, i, mode));
        }
        return list;
    }
    
    /**
     * Based on the JDBC type value, determine if this is a String or Integer type
     * @param type JDBC type value
     * @return String or Integer depending on JDBC type value 
     */
    private String mapParameterType(int type) {
        
        // NUMERIC also maps to Integer, so jdbcSetParam parses its values with Long.parseLong;
        // DECIMAL, floating and all other types become String.
        switch (type) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.SMALLINT:
            case Types.TINYINT:
                return PARAMTYPE_INT;
            default:
                return PARAMTYPE_STRING;   
        }
    }
    
    /**
     * Based on the JDBC parameter mode value, determine the IN, INOUT or OUT mode
     * @param mode JDBC parameter mode value
     * @return IN, INOUT or OUT depending on JDBC parameter mode value, IN if unknown
     */
    private String getParameterMode(int mode) {
        
        switch (mode) {
        case ParameterMetaData.parameterModeIn:
            return PARAMMODE_IN;
        case ParameterMetaData.parameterModeInOut:
            return PARAMMODE_INOUT;
        case ParameterMetaData.parameterModeOut:
            return PARAMMODE_OUT;
        default:
            // Covers parameterModeUnknown and any other value.
            return PARAMMODE_IN;   
        }
    }
    
    private  List<SQLParam> addParameter(List<SQLParam> list,
        String name, String type, int i) {
      
      if (list == null) {
        list = new ArrayList<SQLParam>();
      }
      list.add(new SQLParam(name, type, i));
      return list;
    }
    
    public IParameter[] getOrderedSQLParameters(IEntry entry) {
        // Names, and positions when present, are read from entry attributes in
        // apostrophe-separated form and paired by index.
        String[] allParams = entry.getAttribute("parmorder").split("'");
        IParameter[] paramArray = new ParameterImpl[allParams.length];
        String paramPositionList = entry.getAttribute("parmposlist");
        String[] paramPositions = null;
        boolean gotParamPositions = true;
        
        if (paramPositionList == null || paramPositionList.length() == 0 ) {
            if (isDebug) {
                log.debug("Parameter position information not found");
            }
            gotParamPositions = false;
        } else {
            paramPositions = paramPositionList.split("'");
        }
        
        for (int i=0; i<allParams.length; i++) {
            try{
               // Copies the parameter through a serialization round trip so that setting its order
               // below changes the copy, not the entry's own parameter.
               ByteArrayOutputStream bos = new ByteArrayOutputStream();
               ObjectOutputStream oos = new ObjectOutputStream(bos);
               oos.writeObject(entry.getParameter(allParams[i]));
               oos.flush();
               oos.close();
               bos.close();
               byte[] byteData = bos.toByteArray();
       
               ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
               paramArray[i] = (ParameterImpl )new ObjectInputStream(bais).readObject();
           }catch(Exception e){
               if (isDebug) {
                log.debug("Failed to copy Parameter values. Order information in parameter array may be incorrect.");
              }
             // On any copy failure the entry's own parameter is used, so the order set below then
             // changes it in place.
             paramArray[i] = entry.getParameter(allParams[i]);
           }
           
            if (gotParamPositions) {
                // Each stored position is 1-based text turned into a zero-based order;
                // paramPositions needs an entry for every name, and each must parse as an int.
                paramArray[i].setParameterOrder(Integer.parseInt(paramPositions[i])-1);
            }
        }
        return paramArray;
    }
}
