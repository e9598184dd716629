package com.ibm.mashuphub.plugin.sql;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.exception.HubException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * Helper for the named parameters of SQL statements.
 * 
 */
public class SQLParamUtil
{

    /**
     * Gets the copyright statement.
     * 
     * @return the copyright statement
     */
    static final String copyright()
    {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
                + "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, "
                + "duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    /**
     * A named parameter of a SQL statement with its type and position.
     */
    public static class SQLParam implements Comparable<SQLParam>
    {
        /**
         * These fields are package-visible and read directly by the methods below. parmPos is the
         * index in the SQL text of the name's first character, after the ':'.
         */
        String parmName;
        String parmType;
        int parmPos;

        public SQLParam(String name, String type, int pos)
        {
            parmName = name;
            parmType = type;
            parmPos = pos;
        }

        @Override
        public int compareTo(SQLParam p)
        {
            // Positions are string indexes, never negative, so the subtraction cannot overflow;
            // sorting puts parameters in text order.
            return parmPos - p.parmPos;
        }// end compareTo

        public String getName()
        {
            return parmName;
        }

        public String getType()
        {
            return parmType;
        }
    }

    /** The Constant log. */
    private final static Log log = LogFactory.getLog(SQLParamUtil.class);
    private static boolean isDebug = log.isDebugEnabled();

    public static final String PARAMTYPE_STRING = "string";
    public static final String PARAMTYPE_INT = "int";

    /**
     * Build the list of SQLParam from raw SQL statement.
     */
    public List<SQLParam> parseAdvancedSQL(String sql)
    {

        // Returns null, not an empty list, when the SQL has no parameters.
        List<SQLParam> allParams = null;

        // string parameters are written as ':name'
        Pattern patternStringParam = Pattern.compile("':([a-zA-Z][a-zA-Z_0-9]*)\\'");

        // this regex for integer parm skips quoted literals and db2-fn:, so that only
        // unquoted :name parameters are captured (group 5)
        Pattern patternIntParam = Pattern.compile(
                "('([^\\\\']|\\\\.)*?')|(\"([^\\\\\"]|\\\\.)*?\")|db2-fn:|:([a-zA-Z][a-zA-Z_0-9]*)");

        // Find all string parameters
        if (isDebug)
            log.debug("Start extracting string parameters: ");

        // For "':nm'", group 1 starts after the quote and colon, so the stored position points at
        // "n".
        Matcher m = patternStringParam.matcher(sql);
        while (m.find())
        { // collect all string parameter

            for (int i = 1; i <= m.groupCount(); i++)
            {
                if (isDebug)
                    log.debug("\t" + m.group(i));
                if (i == 1 && m.group(i) != null)
                {
                    allParams = addParameter(allParams, m.group(i), PARAMTYPE_STRING, m.start(i));
                }
            }
        }

        // Find all the  integer parameters
        if (isDebug)
            log.debug("Start extracting integer parameters: ");

        // Quoted literals and db2-fn: match earlier alternatives and are consumed whole. A ':name'
        // inside quotes is therefore not counted again as int, and "db2-fn:x" is not a parameter;
        // only group 5 carries a name.
        m = patternIntParam.matcher(sql);
        while (m.find())
        {

            for (int i = 1; i <= m.groupCount(); i++)
            {
                if (isDebug)
                    log.debug("\t" + i + "\t" + m.group(i));
                if (i == 5 && m.group(i) != null)
                { // ignore embedded literal or double quote
                    allParams = addParameter(allParams, m.group(i), PARAMTYPE_INT, m.start(i));
                }
            }
        }

        // Sorting by position makes the list, and so the serialized order, match the left-to-right
        // order of the ? markers.
        if (allParams != null)
            Collections.sort(allParams);
        return allParams;
    }

    /**
     * Replace the named parameters with question mark markers.
     * 
     */
    public String replaceParmWithMarker(List<SQLParam> allParams, String inputSql)
    {
        // Needs the list sorted by position, as parseAdvancedSQL returns it. Example: "where id =
        // :id and n = ':nm'" becomes "where id = ? and n = ?". Types are compared by reference, so
        // only the PARAMTYPE_INT constant itself selects the unquoted branch.
        String sql = inputSql;

        if (allParams != null && allParams.size() != 0)
        {
            StringBuilder sbuf = new StringBuilder();
            int startIndex = 0;
            for (SQLParam p : allParams)
            {

                if (p.parmType == PARAMTYPE_INT)
                { // integer param without quote

                    // drop the ':' in front of the parameter name
                    String fragment = inputSql.substring(startIndex, p.parmPos - 1);
                    sbuf.append(fragment);
                    sbuf.append('?');
                    startIndex = p.parmPos + p.parmName.length();
                }
                else
                { // string param with quotes of '

                    // drop the opening quote and ':' in front of the name
                    // and the closing quote after it
                    String fragment = inputSql.substring(startIndex, p.parmPos - 2);
                    sbuf.append(fragment);
                    sbuf.append('?');
                    // The extra 1 skips the closing quote.
                    startIndex = p.parmPos + p.parmName.length() + 1;
                }
            }// end for

            if (startIndex < inputSql.length())
            {
                String fragment = inputSql.substring(startIndex);
                sbuf.append(fragment);
            }
            return sbuf.toString();
        }
        return sql;
    }

    /**
     * Load all the new set of advanced sql Parameters into the entry.
     * 
     */
    public void storeAllParameters(List<SQLParam> lp, Entry entry)
    {
        if (lp == null || lp.size() == 0)
            return;

        for (SQLParam p : lp)
        {
            storeParameter(p, entry);
        }
    }

    /**
     * create entry parameter object and store it into entry object
     * 
     * header - name, desc - helptext, type - type
     */
    public void storeParameter(SQLParam sp, Entry entry)
    {
        // Help text is set to the type name; int parameters default to "0", string ones to "".
        Parameter eparam = new Parameter();
        eparam.setName(sp.parmName);
        eparam.setType(sp.parmType);
        eparam.setHelpText(sp.parmType);

        if (sp.parmType == PARAMTYPE_INT)
        {
            eparam.setDefaultValue("0");
        }
        else
        {
            eparam.setDefaultValue("");
        }

        eparam.setPrompt("Y");

        try
        {
            entry.addParameter(eparam.getName(), eparam);
        } catch (HubException e)
        {
            log.error("Error adding entry parameter.", e);
        }
    }

    /**
     * Serialize the names into a string to facilitate persistence. The names are separated by a single quote, like
     * "parmA'parmB'parmC"
     */
    public String serializeNameAsString(List<SQLParam> list)
    {

        // Names match [a-zA-Z][a-zA-Z_0-9]*, so they never contain the quote used as separator. A
        // null or empty list gives "".
        StringBuilder sbuf = new StringBuilder();
        if (list != null)
        {
            boolean isFirst = true;
            for (SQLParam sp : list)
            {
                if (isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sbuf.append("'");
                }
                sbuf.append(sp.parmName);
            }// end for
        }// end if

        return sbuf.toString();
    }

    /**
     * Serialize the types into a string to facilitate persistence. The types are separated by a single quote, like
     * "string'int'string"
     */
    public String serializeTypeAsString(List<SQLParam> list)
    {
        // For names id and MHUBLOGIN, both found unquoted, this gives "int'string", so MHUBLOGIN
        // is always bound with setString.
        StringBuilder sbuf = new StringBuilder();
        if (list != null)
        {
            boolean isFirst = true;
            for (SQLParam sp : list)
            {
                if (isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    sbuf.append("'");
                }

                // MHUBLOGIN is always serialized as a string parameter
                if ("MHUBLOGIN".equals(sp.parmName))
                {
                    sbuf.append(PARAMTYPE_STRING);
                }
                else
                {
                    sbuf.append(sp.parmType);
                }
            }// end for
        }// end if

        return sbuf.toString();
    }

    /**
     * pStmt - prepared statement to be set. parmOrderedList - parameter names to be exact and order parmTypes - type of
     * the parameters in the parms list params - map containing parms name and values. This will be a runtime param
     * values
     */
    public void jdbcSetParam(PreparedStatement pStmt, String parmOrderedList, String typeOrderedList,
            Map<String, String> params) throws SQLException, GeneratorException
    {

        // A null or empty list of either kind means nothing is bound. Parameter i goes to marker
        // index i+1, and typeOrderedList needs at least as many entries as parmOrderedList. A name
        // used twice has a marker per use and is bound each time.
        if (parmOrderedList == null || parmOrderedList.length() == 0 || typeOrderedList == null
                || typeOrderedList.length() == 0)
        {
            return;
        }

        String[] allParams = parmOrderedList.split("'");
        String[] allTypes = typeOrderedList.split("'");
        int n = (allParams == null) ? 0 : allParams.length;

        for (int i = 0; i < n; i++)
        {
            String key = allParams[i];
            String type = allTypes[i];

            // A missing value binds SQL NULL for an int parameter and passes null to setString
            // otherwise. A non-numeric int value throws NumberFormatException out of this method.
            String value = params.get(key);

            if ("int".equals(type))
            {
                if (value == null || value.length() == 0)
                {
                    pStmt.setNull(i + 1, java.sql.Types.INTEGER);
                }
                else
                {
                    long longvalue = Long.parseLong(value);
                    if (longvalue == (int) longvalue)
                    {
                        pStmt.setInt(i + 1, (int) longvalue);
                    }
                    else
                    {
                        pStmt.setLong(i + 1, longvalue);
                    }
                }// end (value == null ...

            }
            else
            {
                pStmt.setString(i + 1, value);
            }
        }// end for (int i=0; i<...
    }

    /**
     * Procedure for adding the parameter into a temporary parameter list. The existing list will be created on the fly
     * if it hasn't been created yet.
     */
    private List<SQLParam> addParameter(List<SQLParam> list, String name, String type, int i)
    {
        // The list is created on first use, which is why parseAdvancedSQL can return null.
        if (list == null)
            list = new ArrayList<SQLParam>();
        list.add(new SQLParam(name, type, i));
        return list;
    }
}
