package com.ibm.mashuphub.plugin.purexml;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.ViewBean;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.ui.ConnectionFormViewBean;
import com.ibm.mashuphub.ui.FormViewBean;
import com.ibm.mashuphub.ui.FrameViewBean;
import com.ibm.mashuphub.ui.JSONAJAXResponseViewBean;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PureXMLEditor extends BaseEditorPlugin
{

    /**
     * Logger to debug and trace messages.
     */
    private static final Log log = LogFactory.getLog (PureXMLEditor.class);
    private static boolean isDebug = log.isDebugEnabled ();
    private static boolean isTrace = log.isTraceEnabled ();

    /**
     * Attribute ID for the Connection ID
     */
    public static final String CONNID_ATTRIBUTE = "connId";

    /**
     * Attribute ID for the Feed ID
     */
    public static final String FEEDID_ATTRIBUTE = "feedId";

    /**
     * Attribute ID for the first run of the editor
     */
    public static final String FIRST_RUN_IDENTIFIER = "firstRun";

    /**
     * Attribute ID that holds the PureXML version
     */
    public static final String PUREXML_VERSION = "pversion";

    /**
     * PureXML version 1.x identifier
     */
    public static final String PUREXML_V1 = "1.x";

    /**
     * PureXML version 2.0 identifier
     */
    public static final String PUREXML_V2 = "2.0";

    /** Path for the editor's help file */
    private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_purexml.htm";

    /** The db2 connection alias for the purexml plugin to be used. */
    public static final String CONN_ALIAS = "purexmlplugin_connection";

    /* (non-Javadoc)
     * @see com.ibm.mashuphub.plugin.BaseEditorPlugin#renderEditor(com.ibm.mashuphub.model.RequestData, com.ibm.mashuphub.model.dataobject.Entry)
     */
    @Override
    public ViewBean renderEditor (RequestData rdata, Entry entry)
    {
        // Trace
        trace ("PureXMLEditor", 0, "renderEditor");

        // Get the language for messages.
        Messages i18n = Messages.createMsg ("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale ());

        String pluginId = this.getId ();

        // Get the existing connections for the user
        DBConnectionHelper connHelper = entry.getDBConnectionHelper ();
        List<Map<String, String>> conns = new ArrayList<Map<String, String>> ();
        Map<String, String> currentConnection = null;
        String currentUser = rdata.getUsername ();
        try
        {
            conns = connHelper.getAvailableConnectionsForUser (currentUser);
            currentConnection = connHelper.getDBConnectionProfileByAlias (CONN_ALIAS);
            if (currentConnection != null)
            {
                entry.addAttribute (CONNID_ATTRIBUTE, currentConnection.get ("id"), pluginId);
            }
        }
        catch (HubException e)
        {
            log.error ("Error getting connections from database.", e);
        }

        // Let's get the database connection UI
        ConnectionFormViewBean viewBean = new ConnectionFormViewBean ();
        viewBean.setConnections (conns);
        viewBean.setRequiredType ("db2");
        viewBean.setSuffix ("cpurexml");
        viewBean.setEntry (entry);
        viewBean.setPluginId (pluginId);
        FormViewBean form = new FormViewBean ();
        form.addComponent (viewBean);
        form.setSuffix ("cpurexml");
        form.setLabel (i18n.getString ("form.label"));
        // define the onsubmit method
        form.setOnsubmit (PluginHelper.getClientMe (pluginId, entry.getObjectId()) + ".invokeServer('saveSource',"
            + PluginHelper.getClientId (pluginId, entry.getObjectId()) + '_' + form.getSuffix () + ");");
        form.setEntry (entry);
        // get the Frame view bean
        FrameViewBean frame = new FrameViewBean ();
        frame.addComponent (form);
        frame.setLabel (entry.getTitle ());
        frame.setTitle (i18n.getString ("frame.legend"));
        frame.setEntry (entry);
        frame.setIcon32Path (this.getIcon32path ());
        frame.setHelpPath (HELPPATH);

        // Trace
        trace ("PureXMLEditor", 1, "renderEditor");

        return frame;
    }

    /**
     * Save the connection settings and render the PureXML query editor.
     * @param rdata Request data.
     * @param entry Entry to update.
     * @return Response from the server.
     */
    public ViewBean saveSource (RequestData rdata, Entry entry)
    {
        // Trace
        trace ("PureXMLEditor", 0, "saveSource");

        // Get the language for messages.
        Messages i18n = Messages.createMsg ("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale ());

        String pluginId = this.getId ();

        // Get all the parameters in the request.
        Map<String, String> params = rdata.getAllParameters ();
        // For PureXML the dbtype is always db2.
        params.put ("dbtype", "db2");

        // Check if we can connect to this db2 server.
        Connection conn = null;
        try
        {
            // Now try to connect to the database.
            conn = DBConnectionHelper.connect (params);
            // Detect which version of PureXML is being used on the DB server.
            entry.addAttribute (PUREXML_VERSION, detectPurexmlVersion (conn), pluginId);
            DBConnectionHelper.close (conn);
        }
        catch (SQLException e)
        {
            String messageId = "";
            String message = "";
            if (e.getMessage ().contains ("not found"))
            {
                messageId = PureXmlMsgCodes.getMessageId (608,"E");
                message = messageId + ": " +i18n.getString (messageId);
            }
            else
            {
                messageId = PureXmlMsgCodes.getMessageId (601,"E");
                message = messageId + ": " +i18n.getString (messageId);
            }
            log.error (message, e);
            // Trace
            trace ("PureXMLEditor", 1, "saveSource");

            return showErrorMessage (rdata, message);
        }
        catch (HubException e)
        {
            String messageId = "";
            String message = "";
            messageId = PureXmlMsgCodes.getMessageId (601, "E");
            message = messageId + ": " + i18n.getString (messageId);
            log.error (message, e);

            trace ("PureXMLEditor", 1, "saveSource");

            return showErrorMessage (rdata, message);
        }
        finally
        {
            DBConnectionHelper.close (conn);
        }
        // If connected successfully then save the connection information on the database.
        // If the connection information is already in the database, lets update the value, since
        // the user might set a different value.

        DBConnectionHelper connHelper = entry.getDBConnectionHelper ();
        Map<String, String> profile = null;
        try
        {
            profile = connHelper.getDBConnectionProfileByAlias (CONN_ALIAS);
        }
        catch (HubException e)
        {
            log.error ("Error getting connection information", e);
        }
        String connId = "";
        if (profile == null)
        {
            connId = connHelper.createConnection (params, entry.getCreatorId (), CONN_ALIAS);
        }
        else
        {
            if (connHelper.createNew (params, CONN_ALIAS))
            {
                connHelper.releaseConnection (CONN_ALIAS);
                connId = connHelper.createConnection (params, entry.getCreatorId (), CONN_ALIAS);
            }
            else
            {
                connHelper.modifyConnection (params, entry.getCreatorId (), CONN_ALIAS);
            }
        }
        if (isDebug)
        {
            log.debug ("Connection id: " + connId);
        }
        // Render the PureXMLViewBean
        PureXMLViewBean viewBean = new PureXMLViewBean ();
        viewBean.setEntry (entry);
        viewBean.setPluginId (pluginId);
        viewBean.setBaseURL (rdata.getBaseUrl ());
        viewBean.setColumn (entry.getAttribute ("column"));
        viewBean.setEntryCount (entry.getAttribute ("entryCount"));
        viewBean.setEntryCreator (entry.getAttribute ("entryAuthor"));
        viewBean.setEntryFormat (entry.getAttribute ("entryFormat"));
        viewBean.setEntrySummary (entry.getAttribute ("entrySummary"));
        viewBean.setEntryTitle (entry.getAttribute ("entryTitle"));
        viewBean.setNegation (entry.getAttribute ("negation"));
        viewBean.setOperator (entry.getAttribute ("operator"));
        viewBean.setOrSearchString (entry.getAttribute ("or_searchString"));
        viewBean.setRelation (entry.getAttribute ("relation"));
        viewBean.setSrcstring (entry.getAttribute ("searchstring"));
        viewBean.setTable (entry.getAttribute ("table"));
        viewBean.setValue (entry.getAttribute ("value"));
        viewBean.setXpath (entry.getAttribute ("xpath"));
        FormViewBean form = new FormViewBean ();
        form.addComponent (viewBean);
        form.setSuffix ("purexml");
        form.setBaseURL (rdata.getBaseUrl ());
        form.setRenderSubmitButton (false);

        // define the onsubmit method
        form.setOnsubmit (PluginHelper.getClientMe (pluginId, entry.getObjectId()) + ".invokeServer('savePureXML',"
            + PluginHelper.getClientId (pluginId, entry.getObjectId()) + '_' + form.getSuffix () + ");");
        form.setEntry (entry);
        FrameViewBean frame = new FrameViewBean ();
        frame.addComponent (form);
        frame.setTitle (i18n.getString ("frame.legend2"));
        frame.setEntry (entry);

        frame.setLabel (entry.getTitle ());

        frame.setIcon32Path (this.getIcon32path ());
        frame.setBaseURL (rdata.getBaseUrl ());
        frame.setHelpPath (HELPPATH);

        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean ();
        ajaxViewBean.setMethod ("showEditor");
        ajaxViewBean.setCode (String.valueOf (-2));
        ajaxViewBean.addComponent (frame);

        // Trace
        trace ("PureXMLEditor", 1, "saveSource");

        return ajaxViewBean;
    }

    /**
     * Save the PureXML editor to generate the feed.
     * @param rdata Request data.
     * @param entry Entry to update.
     * @return Response from the server.
     */
    public ViewBean savePureXML (RequestData rdata, Entry entry)
    {
        // Trace
        trace ("PureXMLEditor", 0, "savePureXML");

        // Get the language for messages.
        Messages i18n = Messages.createMsg ("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale ());

        // Get the pluginId
        String pluginId = this.getId ();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {

            Map<String, String> pars = rdata.getAllParameters ();

            // Get all the parameters from the POST request.
            String table = pars.get ("table");
            String column = pars.get ("column");
            String xpath = pars.get ("xpath");
            String value = pars.get ("value");
            String operator = pars.get ("operator");
            String dbstring = pluginId;
            String srcstring = pars.get ("searchstring");
            String entrySummary = pars.get ("entrySummary");
            String entryTitle = pars.get ("entryTitle");
            String entryCreator = pars.get ("entryAuthor");

            // Validate that the table parameter is filled.
            if (table == null || table.length () == 0)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, i18n.getString ("required.value.table"));
            }

            // Validate that the column parameter is filled.
            if (column == null || column.length () == 0)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, i18n.getString ("required.value.column"));
            }

            // Validate that the entry title parameter is filled.
            if (entryTitle == null || entryTitle.length () == 0)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, i18n.getString ("required.value.title"));
            }

            // Validate that the entry summary parameter is filled.
            if (entrySummary == null || entrySummary.length () == 0)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, i18n.getString ("required.value.summary"));
            }

            // Validate that the entry creator parameter is filled.
            if (entryCreator == null || entryCreator.length () == 0)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, i18n.getString ("required.value.author"));
            }

            // Keep the values in the entry object
            entry.addAttribute ("table", table, getId ());
            entry.addAttribute ("column", column, getId ());
            entry.addAttribute ("xpath", xpath, getId ());
            entry.addAttribute ("value", value, getId ());
            entry.addAttribute ("operator", operator, getId ());
            entry.addAttribute ("searchstring", srcstring, getId ());
            entry.addAttribute ("entrySummary", entrySummary, getId ());
            entry.addAttribute ("entryTitle", entryTitle, getId ());
            entry.addAttribute ("entryAuthor", entryCreator, getId ());
            entry.addAttribute ("or_searchString", pars.get ("or_searchString"), getId ());
            entry.addAttribute ("entryFormat", pars.get ("entryFormat"), getId ());
            entry.addAttribute ("entryCount", pars.get ("entryCount"), getId ());
            entry.addAttribute ("relation", pars.get ("relation"), getId ());
            entry.addAttribute ("negation", pars.get ("negation"), getId ());

            // Build the feed, document and entry URLs.
            String feedscript = ConfigFileHelper.getBaseURL () + "/plugin/generate/entryid/" + entry.getObjectId () + "/pluginid/"
                + dbstring + "/feedref/:::";
            String docscript = ConfigFileHelper.getBaseURL () + "/plugin/generate/entryid/" + entry.getObjectId () + "/pluginid/"
                + dbstring + "/xmlref/:::";
            String entryscript = ConfigFileHelper.getBaseURL () + "/plugin/generate/entryid/" + entry.getObjectId () + "/pluginid/"
                + dbstring + "/xmlref/:::";
            String title = entry.getTitle ();

            String entryCreatorURL = "\"\"";
            String entryCreatorEmail = "\"\"";

            int orsrchstr = (pars.get ("or_searchString").equals ("or") ? 1 : 0);

            int entryFormat = (pars.get ("entryFormat").equals ("linked") ? 1 : 0);

            String namespace = "ns1=\"http://posample.org\"";

            int entryCount = (new Integer (pars.get ("entryCount"))).intValue ();

            if (pars.get ("relation").equals ("exists"))
            {
                xpath = "exists(" + xpath + ")";
            }
            else if (pars.get ("relation").equals ("contains"))
            {
                // check if we have an external column to compare to
                if (!value.startsWith ("$doc/*:"))
                {
                    value = "'" + value + "'";
                }

                xpath = "contains(lower-case(" + xpath + "), lower-case(" + value + ") )";
            }
            else if (pars.get ("relation").equals ("equals"))
            {
                // compare to external element
                if (!value.startsWith ("$doc/*:"))
                {
                    value = "'" + value + "'";
                }

                xpath = "lower-case(" + xpath + ") = lower-case(" + value + ")";
            }
            else if (pars.get ("relation").equals ("comparesNumericallyTo"))
            {
                xpath = "xs:decimal(" + xpath + ") " + operator + " xs:decimal(" + value + ")";
            }

            if (pars.get ("negation").equals ("doesNot"))
            {
                xpath = "not(" + xpath + ")";
            }

            xpath = "$doc[" + xpath + "]";

            // Take the profile from the entry
            Map<String, String> profile = entry.getDBConnectionHelper ().getDBConnectionProfileByAlias (CONN_ALIAS);
            // Get the connection
            conn = DBConnectionHelper.connect (profile);

            if (conn == null)
            {
                trace ("PureXMLEditor", 1, "savePureXML");
                return showErrorMessage (rdata, DBHelper.lastError);
            }

            // Which PureXML version is in use?
            String pureVersion = entry.getAttribute (PUREXML_VERSION);
            if (pureVersion == null)
            {
                pureVersion = detectPurexmlVersion (conn);
                entry.addAttribute (PUREXML_VERSION, pureVersion, pluginId);
            }

            // Verify the data.
            boolean isValid = false;

            // Check PureXML version.
            boolean isVersion20 = pureVersion.equals (PUREXML_V2);

            if (isVersion20)
            {
                ps = conn.prepareStatement ("call IBMATOM.PREPARE_ATOM_FEED(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                // Do the processing to create the INPUT parameters.
                String[] tmp = table.split ("[.]");

                // The table name is qualified with the schema.
                String schema = tmp[0];
                table = tmp[1];

                ps.setString (1, schema);
                ps.setString (2, table);
                ps.setString (3, column);
                ps.setString (4, xpath);
                ps.setString (5, srcstring);
                ps.setInt (6, orsrchstr);
                ps.setString (7, feedscript);
                ps.setString (8, entryscript);
                ps.setString (9, docscript);
                ps.setString (10, title);
                ps.setString (11, entryTitle);
                ps.setString (12, entrySummary);
                ps.setString (13, entryCreator);
                ps.setString (14, entryCreatorURL);
                ps.setString (15, entryCreatorEmail);
                ps.setInt (16, entryFormat);
                ps.setInt (17, entryCount);

            }
            else
            {
                ps = conn.prepareStatement ("call IBMATOM.PREPARE_ATOM_FEED(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                ps.setString (1, table);
                ps.setString (2, column);
                ps.setString (3, xpath);
                ps.setString (4, srcstring);
                ps.setInt (5, orsrchstr);
                ps.setString (6, feedscript);
                ps.setString (7, entryscript);
                ps.setString (8, docscript);
                ps.setString (9, title);
                ps.setString (10, entryTitle);
                ps.setString (11, entrySummary);
                ps.setString (12, entryCreator);
                ps.setString (13, entryCreatorURL);
                ps.setString (14, entryCreatorEmail);
                ps.setInt (15, entryFormat);
                ps.setInt (16, entryCount);
                ps.setString (17, namespace);
            }
            rs = ps.executeQuery ();
            String res = "";
            if (rs.next ())
            {
                res = rs.getString (isVersion20 ? 1 : 2);
                // check for errors before rendering
                if (validateDataForFeedGeneration (conn, res, isVersion20))
                {
                    isValid = true;
                    entry.addAttribute (FEEDID_ATTRIBUTE, res, pluginId);
                }
            }

            if (!isValid)
            {
                // Throw the exception to show the error message.
                trace ("PureXMLEditor", 1, "savePureXML");
                throw new HubException ("The provided data for the PureXML feed is not correct.");
            }

            // Generate the feed URL.
            entry.generateURL (pluginId);

            entry.addAttribute (FIRST_RUN_IDENTIFIER, "0", getId ());

        }

        catch (HubException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (604,"E");
            String message = messageId + ": " +i18n.getString (messageId);
            log.error (message, e);
            // Trace
            trace ("PureXMLEditor", 1, "savePureXML");
            return showErrorMessage (rdata, message);
        }
        catch (NumberFormatException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (604,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            log.error (message, e);
            // Trace
            trace ("PureXMLEditor", 1, "savePureXML");
            return showErrorMessage (rdata, message);
        }
        catch (SQLException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (604,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            log.error (message, e);
            // Trace
            trace ("PureXMLEditor", 1, "savePureXML");
            return showErrorMessage (rdata, message);
        }
        finally
        {
            DBConnectionHelper.close (rs);
            DBConnectionHelper.close (ps);
            DBConnectionHelper.close (conn);
        }

        // Trace
        trace ("PureXMLEditor", 1, "savePureXML");
        return showMessage (rdata, i18n.getString ("form.query.saved"));
    }

    /**
     * Validate the generated feed from the PureXML plugin does not contain errors.
     *
     * @param conn Connection
     * @param feedid Feed id from DB2
     * @param isVersion20 True when using PureXML 2.0
     * @return True if the generated id is correct.
     * @throws HubException In case of errors.
     */
    private boolean validateDataForFeedGeneration (Connection conn, String feedid, boolean isVersion20)
        throws HubException
    {
        if (isVersion20)
        {
            return validateDataForFeedGeneration20 (conn, feedid);
        }
        return validateDataForFeedGeneration1x (conn, feedid);
    }

    /**
     * Check the version of PureXML is being used.
     *
     * @param conn A database connection to the PureXML server.
     * @return PUREXML_V1 for version 1.x or PUREXML_V2 for version 2.0.
     * @throws SQLException In case of errors.
     */
    private String detectPurexmlVersion (Connection conn) throws SQLException
    {
        DatabaseMetaData dmd = conn.getMetaData ();
        ResultSet rs = dmd.getColumns (null, "IBMATOM", "ATOM_FEED", "SCHEMA");
        try
        {
            if (rs.next ())
            {
                return PUREXML_V2;
            }
            else
            {
                return PUREXML_V1;
            }
        }
        finally
        {
            DBConnectionHelper.close (rs);
        }
    }

    /**
     * Validate the generated feed from the PureXML plugin does not contain errors.
     *
     * <p>IBMATOM.GET_ATOM_FEED (
        IN FEEDID INT )</p>
     * @param conn Connection
     * @param feedid Feed id from DB2
     * @return True if the generated id is correct.
     * @throws HubException In case of errors.
     */
    private boolean validateDataForFeedGeneration20 (Connection conn, String feedid)
        throws HubException
    {
        CallableStatement cs = null;
        ResultSet rs = null;

        try
        {
            String query = "call IBMATOM.GET_ATOM_FEED(?)";
            if (isDebug)
            {
                log.debug (query + " Param: " + feedid);
            }
            cs = conn.prepareCall (query);
            cs.setInt (1, Integer.parseInt (feedid));
            cs.execute ();
            // something went well
            cs.close ();

            return true;
        }
        catch (SQLException e)
        {
            if (isDebug)
            {
                log.debug ("PureXML data validation. Error generating feed. " + e);
            }
        }
        finally
        {
            DBConnectionHelper.close (rs);
            DBConnectionHelper.close (cs);
        }

        return false;
    }

    /**
     * Validate the generated feed from the PureXML plugin does not contain errors.
     *
     * <p>Vallidation for PureXML version &lt; 2.0.</p>
     * @param conn Connection
     * @param feedid Feed id from DB2
     * @return True if the generated id is correct.
     * @throws HubException In case of errors.
     */
    private boolean validateDataForFeedGeneration1x (Connection conn, String feedid)
        throws HubException
    {
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            // Extract from the feed id the DB2 feed number.
            String [] args = feedid.split ("\\/");
            String query = "call IBMATOM.GET_ATOM_FEED( "+args[12] + " )";
            // Build the query
            stmt = conn.createStatement ();
            rs = stmt.executeQuery (query);
            while (rs != null && rs.next ())
            {
                rs.getString (1);
            }
            // If we are here, then no errors. Lets return true.
            return true;
        }
        catch (SQLException e)
        {
            log.debug ("PureXML data validation. Error generating feed. " + e);
        }
        finally
        {
            DBConnectionHelper.close (rs);
            DBConnectionHelper.close (stmt);
        }
        return false;
    }

    /**
     * Function to list the tables and columns enabled for PureXML.
     * @param rdata Request data.
     * @param entry
     * @return The server response.
     */
    public ViewBean getTables (RequestData rdata, Entry entry)
    {

        // Trace
        trace ("PureXMLEditor", 0, "getTables");
        Messages i18n = Messages.createMsg ("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale ());
        String pluginId = this.getId ();
        String clientMe = PluginHelper.getClientMe (pluginId, entry.getObjectId());
        String rp = rdata.getBaseUrl () + "/plugins/com.ibm.mashuphub.plugin.purexml";

        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean ();
        ajaxViewBean.setMethod ("displaySQL2");
        ajaxViewBean.setCode (String.valueOf (-3));
        ajaxViewBean.setAction ("message");
        // check if we need to be called by iframe transport
        if ("iframe".equals (rdata.getParameter ("transport")))
        {
            ajaxViewBean.setTransport ("iframe");
        }

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            Map<String, String> profile = entry.getDBConnectionHelper ().getDBConnectionProfileByAlias (CONN_ALIAS);
            conn = DBConnectionHelper.connect (profile);
            stmt = conn.createStatement ();
            rs = stmt.executeQuery ("SELECT TABSCHEMA, TABNAME, COLNAME FROM IBMATOM.atom_c_enabled WHERE isenabled=1");
            String[] data = new String[1];
            data[0] = "<div class='pop'>";
            boolean found = false;
            while (rs.next ())
            {
                String fulltname = rs.getString ("TABSCHEMA") + "." + rs.getString ("TABNAME");
                String col = rs.getString ("COLNAME");
                String title = fulltname + "." + rs.getString ("COLNAME");
                data[0] += "<p class=\"fromSQL clickable\" title=\"" + title + "\" ";
                data[0] += "onclick=\"" + clientMe + ".purexml.settable('" + fulltname + "','" + col + "');\">";
                data[0] += "<img class=\"inline-bullet\" src=\"" + rp + "/images/ccdb.gif\"/>";
                data[0] += fulltname + "&nbsp;&gt;&nbsp;" + col + "</img></p>";
                found = true;
            }
            data[0] += "</div>";
            if (!found)
            {
                data[0] = "<p>" + i18n.getString ("database.notablesenabled") + "</p>";
            }
            ajaxViewBean.setStringArray (data);

        }
        catch (SQLException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (605,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            log.error (message, e);
            if (e.getMessage ().contains ("undefined name"))
            {
                // when table does not exist we get a different error
                message = message + " " + i18n.getString ("error.admin.task");
            }
            String[] data = new String[1];
            data[0] = "<div class='pop'>";
            data[0] += message;
            data[0] += "</div>";
            ajaxViewBean.setStringArray (data);
        }
        catch (HubException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (605,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            log.error (message, e);
            if (e.getMessage ().contains ("undefined name"))
            {
                // when table does not exist we get a different error
                message = message + " " + i18n.getString ("error.admin.task");
            }
            String[] data = new String[1];
            data[0] = "<div class='pop'>";
            data[0] += message;
            data[0] += "</div>";
            ajaxViewBean.setStringArray (data);
        }
        finally
        {
            DBConnectionHelper.close (rs);
            DBConnectionHelper.close (stmt);
            DBConnectionHelper.close (conn);
        }

        // Trace
        trace ("PureXMLEditor", 1, "getTables");
        return ajaxViewBean;
    }

    /**
     * Function to get data from a random record in the database.
     * @param rdata Request data.
     * @param entry
     * @return The server response.
     */
    public ViewBean getData (RequestData rdata, Entry entry)
    {

        // Trace
        trace ("PureXMLEditor", 0, "getData");

        Messages i18n = Messages.createMsg ("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale ());
        String pluginId = this.getId ();
        String clientMe = PluginHelper.getClientMe (pluginId, entry.getObjectId());

        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean ();
        ajaxViewBean.setMethod ("done");
        ajaxViewBean.setCode (String.valueOf (-3));
        ajaxViewBean.setAction ("message");

        HtmlViewBean viewBean = new HtmlViewBean ();
        String html = null;

        Map<String, String> pars = rdata.getAllParameters ();
        String column = pars.get ("column");
        String table = pars.get ("table");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            // Table and column are put into the SQL text, so only plain identifiers are accepted.
            if (column == null || !column.matches ("[A-Za-z0-9_$#@]+")
                || table == null || !table.matches ("[A-Za-z0-9_$#@]+(\\.[A-Za-z0-9_$#@]+)?"))
            {
                throw new SQLException ("Invalid table or column name.");
            }
            Map<String, String> profile = entry.getDBConnectionHelper ().getDBConnectionProfileByAlias (CONN_ALIAS);
            conn = DBConnectionHelper.connect (profile);
            stmt = conn.createStatement ();
            rs = stmt.executeQuery ("SELECT " + column + " FROM " + table + " ORDER BY RAND() FETCH FIRST 1 ROWS ONLY");

            while (rs.next ())
            {
                // Render the XML-to-HTML Viewer
                String row = rs.getString (column);
                if (row != null)
                {
                    Xml2Html x = new Xml2Html ();
                    html = x.start (clientMe + ".purexml.", row, rdata.getBaseUrl ());
                    viewBean.setHtml (html);
                }
                else
                {
                    String messageId = PureXmlMsgCodes.getMessageId (607,"W");
                    String message = messageId + ": " + i18n.getString (messageId);
                    html = "<div class='pop'>" + message + "</div>";
                    viewBean.setHtml (html);
                }
            }
        }
        catch (SQLException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (606,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            message = message.replace ("{0}", escapeHtml (column));
            message = message.replace ("{1}", escapeHtml (table));
            log.error (message, e);
            if (e.getMessage ().contains ("undefined name"))
            {
                // when table does not exist we get a different error
                message = message + " " + i18n.getString ("error.admin.task");
            }
            html = "<div class='pop'>" + message + "</div>";
            viewBean.setHtml (html);
        }
        catch (HubException e)
        {
            String messageId = PureXmlMsgCodes.getMessageId (606,"E");
            String message = messageId + ": " + i18n.getString (messageId);
            message = message.replace ("{0}", escapeHtml (column));
            message = message.replace ("{1}", escapeHtml (table));
            log.error (message, e);
            if (e.getMessage ().contains ("undefined name"))
            {
                // when table does not exist we get a different error
                message = message + " " + i18n.getString ("error.admin.task");
            }
            html = "<div class='pop'>" + message + "</div>";
            viewBean.setHtml (html);
        }
        finally
        {
            DBConnectionHelper.close (rs);
            DBConnectionHelper.close (stmt);
            DBConnectionHelper.close (conn);
        }

        if (viewBean.getHtml () == null)
        {
            // there are no records / it's empty
            String messageId = PureXmlMsgCodes.getMessageId (607,"W");
            String message = messageId + ": " + i18n.getString (messageId);
            html = "<div class='pop'>" + message + "</div>";
            viewBean.setHtml (html);
        }
        ajaxViewBean.addComponent (viewBean);

        // Trace
        trace ("PureXMLEditor", 1, "getData");
        return ajaxViewBean;
    }

    /**
     * Show a message
     * @param message The message to show
     * @return The server response.
     */
    protected JSONAJAXResponseViewBean showMessage (RequestData rdata, String message)
    {
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean ();
        // Set the client side method.
        ajaxViewBean.setMethod ("done");
        ajaxViewBean.setCode (String.valueOf (-3));
        ajaxViewBean.setAction ("message");
        // check if we need to be called by iframe transport
        if ("iframe".equals (rdata.getParameter ("transport")))
        {
            ajaxViewBean.setTransport ("iframe");
        }
        ajaxViewBean.setText (message);

        return ajaxViewBean;
    }

    /**
     * Show a error message
     * @param message The message to show
     * @return The server response.
     */
    protected JSONAJAXResponseViewBean showErrorMessage (RequestData rdata, String message)
    {
        JSONAJAXResponseViewBean ajaxViewBean = new JSONAJAXResponseViewBean ();
        // Set the client side method.
        ajaxViewBean.setMethod ("done");
        ajaxViewBean.setCode (String.valueOf (15));
        ajaxViewBean.setAction ("message");
        // check if we need to be called by iframe transport
        if ("iframe".equals (rdata.getParameter ("transport")))
        {
            ajaxViewBean.setTransport ("iframe");
        }
        ajaxViewBean.setText (message);

        return ajaxViewBean;
    }

    /**
     * Enable a table for PureXML feeds with the stored procedure
     * IBMATOM.ENABLE_TABLE_FOR_ATOM (&lt;table name&gt;).
     * @param conn
     * @param schema
     * @param tblname
     * @throws SQLException
     */
    private void enableTableForPureXML (Connection conn, String schema, String tblname)
        throws SQLException
    {
        String sql = "CALL IBMATOM.ENABLE_TABLE_FOR_ATOM(?)";
        if (isDebug)
        {
            log.debug (sql + " Params: " + schema + "." + tblname);
        }
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall (sql);
            cs.setString (1, schema + "." + tblname);
            cs.execute ();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            DBConnectionHelper.close (cs);
        }

    }

    /**
     * Get the SQLID from DB2
     * "SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1";
     * @param conn A connection to db2.
     * @return The current SQL id.
     * @throws SQLException
     */
    private String getCurrentSQLID (Connection conn) throws SQLException
    {
        String sql = "SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1";
        PreparedStatement getCurrentSQLId = conn.prepareStatement (sql);
        ResultSet rs = getCurrentSQLId.executeQuery ();
        String sqlid = "";
        if (rs.next ())
        {
            sqlid = rs.getString (1);
        }
        rs.close ();
        getCurrentSQLId.close ();

        return sqlid;
    }

    /**
     * Set the SQLID to a new value with the SET CURRENT SQLID statement.
     *
     * @param conn A connection to db2.
     * @param sqlid A string that contains an SQLID.
     * @throws SQLException
     */
    private void setCurrentSQLID (Connection conn, String sqlid) throws SQLException
    {
        String sql = "SET CURRENT SQLID = ?";
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall (sql);
            cs.setString (1, sqlid);
            cs.execute ();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            DBConnectionHelper.close (cs);
        }
    }

    /**
     * Utility method to trace messages.
     * @param clazz Class that provide the log.
     * @param type Type of message
     *  0 : Entering method
     *  1 : Exiting method
     * @param method Method from where the log was triggered.
     */
    public void trace (String clazz, int type, String method)
    {
        if (isTrace)
        {
            String msg = clazz + ": ";
            switch (type)
            {
                case 0:
                    msg += "Entering ";
                    break;
                case 1:
                    msg += "Exiting ";
                    break;
            }

            msg += method + "()";
            log.trace (msg);
        }
    }

    /**
     * Escape all dangerous html characters from the input string to avoid XSS when this data might
     * be rendered in any html page.
     *
     * @param input String to be escaped which contains html characters.
     * @return Escaped string which such html characters replaced according the html escape table.
     */
    private String escapeHtml (String input)
    {
        if (input == null)
        {
            return "";
        }

        StringBuffer result = new StringBuffer ();
        StringCharacterIterator iterator = new StringCharacterIterator (input);
        for (char character = iterator.current (); character != CharacterIterator.DONE; character = iterator.next ())
        {
            if (character == '<')
            {
                result.append ("&lt;");
            }
            else if (character == '>')
            {
                result.append ("&gt;");
            }
            else if (character == '\"')
            {
                result.append ("&quot;");
            }
            else if (character == '\'')
            {
                result.append ("&#039;");
            }
            else if (character == '\\')
            {
                result.append ("&#092;");
            }
            else if (character == '&')
            {
                result.append ("&amp;");
            }
            else if (character == ';')
            {
                result.append ("&#59;");
            }
            else if (character == '%')
            {
                result.append ("&#37;");
            }
            else if (character == '+')
            {
                result.append ("&#43;");
            }
            else if (character == '(')
            {
                result.append ("&#40;");
            }
            else if (character == ')')
            {
                result.append ("&#41;");
            }
            else
            {
                result.append (character);
            }
        }
        return result.toString ();
    }
}
