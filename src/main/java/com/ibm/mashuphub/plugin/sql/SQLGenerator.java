/*
 * Runs a stored SQL statement against the database profile with alias "sqlplugin_connection" and
 * returns the result as feed content. generateFeed reads the entry's sql, markersql, parmorder,
 * typeorder and json attributes, rebuilds any missing marker SQL with SQLParamUtil, and binds
 * request parameters by position. A query's rows are typed through extractMetaData, capped through
 * getMaxRowsToRetrieve and streamed through BaseFeedWriter; an INSERT, UPDATE or DELETE goes to
 * handleInsertUpdate, which returns a small XML body with a row count and error text instead.
 * getCacheKey builds the cache key from the entry id, the parameter-order attributes, entry
 * parameters, request parameters and resources.
 */
package com.ibm.mashuphub.plugin.sql;

import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.GeneratorRuntimeException;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.dataobject.Parameter;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;
import com.ibm.mashuphub.util.Util;
import com.ibm.mashuphub.util.feed.BaseFeedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * SQL Generator plugin.
 */
public class SQLGenerator extends BaseGeneratorPlugin
{

    /**
     * Gets the copyright statement.
     * 
     * @return the copyright statement
     */
    static final String copyright()
    {
        return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n"
                + "(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - "
                + "Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    }

    private static final Log log = LogFactory.getLog(SQLGenerator.class);
    /**
     * Both flags are read once when the class loads, so a later change of log level does not
     * affect them.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private static boolean isTrace = log.isTraceEnabled();

    /**
     * These tags frame the XML body written by handleInsertUpdate: the root element holds a row
     * count followed by the error text.
     */
    public static final String BTAG_ROOT = "<executionresult xmlns=\"http://hub.example/mhub\">";
    public static final String ETAG_ROOT = "</executionresult>";
    public static final String BTAG_COUNT = "<rowcount>";
    public static final String ETAG_COUNT = "</rowcount>";
    public static final String BTAG_ERROR = "<systemmsg>";
    public static final String ETAG_ERROR = "</systemmsg>";

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mashuphub.core.extension.IGeneratorPlugin#generateFeed(com.ibm.mashuphub.model.RequestData,
     *      com.ibm.mashuphub.model.dataobject.Entry)
     */
    @Override
    public FeedContent generateFeed(RequestData rdata, Entry entry)
    {

        if (isTrace)
            log.trace("SQLGenerator: Entering generateFeed()");

        SQLParamUtil parmUtil = new SQLParamUtil();
        // markersql, parmorder and typeorder are a precomputed form of sql; when markersql is
        // absent, all three are rebuilt from sql below.
        String sql = (String) entry.getAttributes().get("sql");
        String sqlWithMarker = (String) entry.getAttributes().get("markersql");
        String json = (String) entry.getAttributes().get("json");
        String parmOrderedList = (String) entry.getAttributes().get("parmorder");
        String typeOrderedList = (String) entry.getAttributes().get("typeorder");

        // A missing sql attribute ends the call before any database work is done.
        if (sql == null)
        {
            // sql -- cannot be null
            String msg = "SQL is null";
            log.error(msg);
            if (isTrace)
                log.trace("SQLGenerator: Exiting generateFeed()");
            throw new IllegalStateException(msg);
        }

        // Example: for sql "select * from t where a=':name' and b=:id", the marker SQL is "select
        // * from t where a=? and b=?", parmorder is "name'id" and typeorder is "string'int". The
        // three values must stay aligned because binding is purely positional.
        if (sqlWithMarker == null)
        {
            List<SQLParamUtil.SQLParam> allParams = parmUtil.parseAdvancedSQL(sql);
            sqlWithMarker = parmUtil.replaceParmWithMarker(allParams, sql);
            parmOrderedList = parmUtil.serializeNameAsString(allParams);
            typeOrderedList = parmUtil.serializeTypeAsString(allParams);
        }// end if (sqlWithMarker == null)

        // A json attribute that is absent or fails to parse is only logged; the statement still
        // runs with no limit.
        JSONObject jsonObj = null;
        if (json != null)
        {
            try
            {
                jsonObj = JSONObject.parse(json);
            } catch (Exception e)
            {
                log.error("Error creating JSON object: '" + json + "'", e);
            }
        } else
        {
            log.error("JSON object is null");
        }

        // -1 means no limit. For "25" the limit is 25; "abc" leaves -1. For "-3", -3 stays in
        // ilimit after the catch, but every later check treats a negative value as no limit. A
        // limit that is not a String fails the cast and is logged at debug level only.
        int ilimit = -1;
        if (jsonObj != null)
        {
            try
            {
                String limit = (String) jsonObj.get("limit");
                if (limit != null && !"".equals(limit.trim()))
                {
                    try
                    {
                        ilimit = Integer.parseInt(limit.trim());
                        if (ilimit < 0)
                        {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ex)
                    {
                        log.error("Invalid limit value: " + limit);
                    }
                }
            } catch (Exception e)
            {
                if (isDebug)
                    log.debug("Error getting JSON string: " + e.toString());
            }
        }// end if (jsonObj != null)

        // Values are looked up by name in jdbcSetParam; a name missing from this map binds SQL
        // NULL.
        Map<String, String> params = rdata.getAllParameters();

        DBConnectionHelper connHelper = entry.getDBConnectionHelper();
        Map<String, String> connMap = null;
        Map<String, String> connParams;
        try
        {
            // When the profile lookup fails the method returns null, whereas the later failure
            // paths return an empty FeedContent.
            connParams = connHelper.getDBConnectionProfileByAlias("sqlplugin_connection");
        } catch (HubException e1)
        {
            log.error("Failed to get connection parameters", e1);
            if (isTrace)
                log.trace("SQLGenerator: Exiting generateFeed()");
            return null;
        }
        String dbType = entry.getDBConnectionHelper().getDBType(connParams);
        // The vendor implementation chosen from the profile's database type opens the connection
        // and maps column types in extractMetaData.
        VendorSpecificBase dbimpl = VendorSpecificBase.getVendorSpecificImpl(dbType);

        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BaseFeedWriter baseWriter = new BaseFeedWriter(out, false);

        try
        {
            conn = dbimpl.connect(connParams);
            pStmt = conn.prepareStatement(sqlWithMarker);
            // The value bound at position i+1 is the i-th name in parmOrderedList, which must
            // match the order of the ? markers in sqlWithMarker.
            parmUtil.jdbcSetParam(pStmt, parmOrderedList, typeOrderedList, params);

            if (ilimit >= 0)
            {
                // The driver caps the rows it returns here, and the read loop below applies its
                // own cap through max.
                pStmt.setMaxRows(ilimit);
            }

            if (isInsertUpdateDelete(sqlWithMarker))
            {
                // The finally block still runs on this return, closing the statement and the
                // connection.
                return handleInsertUpdate(pStmt);
            }

            rs = pStmt.executeQuery();
            if (rs != null)
            {

                ArrayList<String> columns = new ArrayList<String>();
                ArrayList<Integer> types = new ArrayList<Integer>();

                // Both lists get a placeholder at index 0, so types.get(j) and colValues[j] use
                // the 1-based JDBC column index directly.
                int columnCount = extractMetaData(dbimpl, rs, columns, types);

                String title = entry.getTitle();
                String user = entry.getCreatorId();
                String url = entry.getUrl();
                baseWriter.writeDefaultAtomElements(url, title, url, entry.getDescription());

                int rowNum = 0;
                int entriesCount = 0;
                // The loop stops once this many rows have been accepted by the writer.
                int max = getMaxRowsToRetrieve(rdata, ilimit);
                // The array is sized columnCount + 1 to match the list, placeholder included, so
                // it is filled without reallocation.
                baseWriter.setColumnHeaders(columns.toArray(new String[columnCount + 1]));

                String[] colValues = new String[columnCount + 1];
                boolean[] escapeCol = new boolean[columnCount + 1];

                while (rs.next() && entriesCount < max)
                {
                    try
                    {

                        for (int j = 1; j <= columnCount; j++)
                        {
                            // Both values are reset for each column so that nothing carries over
                            // from the previous row.
                            escapeCol[j] = true;
                            colValues[j] = "";

                            switch (types.get(j).intValue())
                            {

                            // Binary column kinds are sent as Base64 text, which needs no
                            // escaping. For example, the bytes 1, 2, 3 become "AQID"; a null value
                            // stays "".
                            case java.sql.Types.LONGVARBINARY:
                            case java.sql.Types.VARBINARY:
                            case java.sql.Types.BINARY:
                            case java.sql.Types.JAVA_OBJECT:
                            case java.sql.Types.BLOB:
                                byte[] bdata = rs.getBytes(j);
                                if (bdata != null)
                                {
                                    Base64.Encoder encoder = Base64.getEncoder();
                                    colValues[j] = encoder.encodeToString(bdata);
                                } // ENDIF
                                escapeCol[j] = false;
                                break;

                            // SQLXML content is taken as a string like the default case but is not
                            // escaped.
                            case java.sql.Types.SQLXML:
                                escapeCol[j] = false;
                                // No break. Use getString() for content

                            default:
                                colValues[j] = rs.getString(j);
                                if (colValues[j] == null)
                                    colValues[j] = "";
                                break;
                            }// end switch (types.get(j))

                        }

                        // rowNum is zero-based while the label is one-based, so row 0 is written
                        // as "Item 1". Only rows for which the writer returns true count toward
                        // max.
                        if (baseWriter.writeFeedRow("Item " + (rowNum + 1), user, rowNum,
                                colValues, escapeCol, 1, columnCount + 1))
                        {
                            entriesCount++; // written to output
                        }
                        rowNum++;

                    } catch (IOException ioe)
                    {
                        // A write failure skips only this row. Because rowNum is not advanced, the
                        // next row reuses the same item label.
                        log.warn("Failed to write column data for entry '" + "Item "
                                + (rowNum + 1) + "'", ioe);

                    } catch (Throwable e)
                    {
                        // Any other failure while reading or writing one row skips that row, and
                        // reading continues with the next row.
                        log.warn("A row was skipped because of the following error: " + e.getMessage());
                    }
                }

                // The feed is finalized before toByteArray is called so that the returned bytes
                // hold the complete document.
                baseWriter.finalizeFeed();
                baseWriter = null;

                if (isTrace)
                    log.trace("SQLGenerator: Exiting generateFeed()");
                // The return value is built before the finally block closes the stream, so the
                // bytes are already copied.
                return new FeedContent(out.toByteArray(), entry.getLifeTime());
            }// end if (rs != null)

        } catch (GeneratorException e)
        {
            // A GeneratorException is turned into a localized message in the caller's locale and
            // rethrown; every other Throwable is only logged.
            Messages i18n = Messages.createMsg(SQLMsgCodes.RESOURCE_BUNDLE_NAME, rdata.getLocale());
            String msgId = "";
            try
            {
                // If the exception's code has no message id, the fallback is the generic code 899.
                msgId = SQLMsgCodes.getMessageId(e.getCode(), "E");
            } catch (Exception ex)
            {
                // Which means that the error code thrown by plugin is unknown.
                msgId = SQLMsgCodes.getMessageId(SQLMsgCodes.SQL_ERROR_UNKNOWN, "E");
            }
            String msg = i18n.getDisplayableMsg(msgId);
            log.error(msg + " : " + e.getMessage());
            // The original code travels with the runtime exception, and the finally block still
            // releases the JDBC resources.
            throw new GeneratorRuntimeException(e.getCode(), msg);
        } catch (Throwable e)
        {
            // catch db exception and log it
            log.error("Error occurred.", e);
        } finally
        {
            // The resources are closed in the reverse order of opening: result set, then
            // statement, then connection.
            DBConnectionHelper.close(rs);
            DBConnectionHelper.close(pStmt);
            DBConnectionHelper.close(conn);
            if (out != null)
            {
                try
                {
                    // Closing a ByteArrayOutputStream has no effect, so the ignored exception
                    // cannot lose data.
                    out.close();
                } catch (IOException e)
                {
                }
            }
            out = null;
        }

        if (isTrace)
            log.trace("SQLGenerator: Exiting generateFeed()");
        // Reached when executeQuery gives no result set or a non-GeneratorException error
        // occurred; the caller gets empty content instead of an exception.
        return new FeedContent(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.mashuphub.core.extension.IGeneratorPlugin#getCacheKey(com.ibm.mashuphub.model.dataobject.Entry,
     *      java.util.Map)
     */
    @Override
    public String getCacheKey(Entry entry, Map<String, String> parameters)
    {
        // A lifetime of 0 disables caching for this entry.
        if (entry.getLifeTime() == 0)
            return null; // No caching for 0 (i.e. disabled)

        StringBuffer key = new StringBuffer();
        key.append(entry.getObjectId()).append("_");

        // Add the plugin's attributes
        key.append("a_");
        Map<String, String> attributes = entry.getAttributes();
        // Of the plugin attributes, only parmorder and typeorder are added to the key.
        for (String name : attributes.keySet())
        {
            // add only the adv sql marked param/type order to cache key
            if (name.contentEquals("parmorder")
                    || name.contentEquals("typeorder"))
            {
                key.append(name).append(":").append(attributes.get(name)).append("_");
            }
        }

        // Add in the SHALLOW entry parameters key
        key.append("ep_");
        Map<String, Parameter> params = entry.getParameters();
        for (String name : params.keySet())
        {
            // Entry parameters contribute their id and timestamp, so a changed parameter
            // definition produces a new key.
            key.append(params.get(name).getId()).append(":").append(params.get(name).getTimestamp()).append("_");
        }

        // Add in the RequestData parameters key
        key.append("rp_");
        for (String name : parameters.keySet())
        {
            // Request parameters contribute name and value. For example, q=x adds "q:x_", so each
            // distinct value gets its own cache entry.
            key.append(name).append(":").append(parameters.get(name)).append("_");
        }

        // Add in the SHALLOW embedded resources key
        key.append("r_");
        Map<String, Resource> resources = entry.getResources();
        for (String name : resources.keySet())
        {
            key.append(resources.get(name).getId()).append(":").append(resources.get(name).getTimestamp()).append("_");
        }
        if (log.isDebugEnabled())
            log.debug("Default cache key: " + key);
        return key.toString();
    }

    /**
     * 
     * This method determines the max number of records to be retrieved: the lower of the maximum number of entries
     * and the user specified limit, if one is given.
     * 
     * @param userSpecifiedLimit int, negative if no limit was given
     * 
     */
    public int getMaxRowsToRetrieve(RequestData rdata, int userSpecifiedLimit)
    {
        // Example: if the entry maximum is 100, a limit of 25 gives 25 and a limit of -1 gives
        // 100.
        int n = getMaxNumberOfEntriesParam(rdata);
        if (userSpecifiedLimit >= 0)
            n = Math.min(userSpecifiedLimit, n);
        return n;
    }

    public int extractMetaData(VendorSpecificBase dbimpl, ResultSet rs, List<String> columns, List<Integer> types)
            throws SQLException
    {
        // Fills columns and types at indexes 1..columnCount and returns that count. The caller
        // passes lists that must start empty, or the placeholder would not land at index 0.
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();

        // index 0 is a placeholder so that list indexes match the 1-based column indexes
        columns.add("");
        types.add(-1);

        for (int i = 1; i <= columnCount; i++)
        {
            types.add(dbimpl.determineSQLType(rsmd, i));
            // store the column names
            String cname = normalizeColumnName(rsmd.getColumnName(i));
            // Duplicate names get the first free numeric suffix: three columns named ID become
            // "id", "id1" and "id2".
            if (columns.contains(cname))
            {
                int suffix = 1;
                while (columns.contains(cname + suffix))
                {
                    suffix++;
                }
                columns.add(cname + suffix);
            } else
            {
                columns.add(cname);
            }
        }// end for (i=1..columnCount)

        return columnCount;
    }

    String normalizeColumnName(String cname)
    {

        // A null name from the driver is returned as null without encoding.
        if (cname == null)
            return null;
        String n = cname.toLowerCase();

        // encode the name, using '_' as the replacement character
        n = SQLConvert.encodeName(n, '_');
        return n;
    }

    public static boolean isInsertUpdateDelete(String sqlWithMarker)
    {
        // Only the leading keyword is checked after trimming and lowercasing, so "  UPDATE t SET
        // x=1" is true and "select 1" is false.
        String lcSql = sqlWithMarker.trim().toLowerCase();

        if (lcSql.startsWith("insert") || lcSql.startsWith("update") || lcSql.startsWith("delete"))
        {
            return true;
        }

        return false;
    }

    protected FeedContent handleInsertUpdate(PreparedStatement pStmt)
    {
        // -1 stays as the reported count when executeUpdate fails.
        int n = -1;
        String sError = "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            try
            {
                // A failure is recorded as message text rather than thrown, so the caller always
                // gets an XML result.
                n = pStmt.executeUpdate();
            } catch (SQLException sqle)
            {
                sError = sqle.getMessage();
            }
        } finally
        {
            try
            {
                if (pStmt != null)
                {
                    pStmt.close();
                }
            } catch (SQLException sqle)
            {
            }

        }

        try
        {
            // The body is written as UTF-8, and closing the writer flushes it into out before
            // toByteArray is called.
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(BTAG_ROOT);
            writer.write(BTAG_COUNT);
            writer.write(Integer.valueOf(n).toString());
            writer.write(ETAG_COUNT);
            writer.write(BTAG_ERROR);
            // The error text is HTML-escaped before being placed in the element; a null driver
            // message is written as the text "null".
            writer.write(Util.escapeHtmlString(String.valueOf(sError)));
            writer.write(ETAG_ERROR);
            writer.write(ETAG_ROOT);
            writer.close();
        } catch (IOException ioe)
        {
        }

        // A lifetime of 0 is passed with the result of the write statement.
        return new FeedContent(out.toByteArray(), 0);

    }

}
