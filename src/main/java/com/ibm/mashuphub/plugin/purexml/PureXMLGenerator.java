package com.ibm.mashuphub.plugin.purexml;

import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.GeneratorRuntimeException;
import com.ibm.mashuphub.helper.DBConnectionHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseGeneratorPlugin;

import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PureXMLGenerator extends BaseGeneratorPlugin {
    static final String copyright() {return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";}
    
    private static final Log log = LogFactory.getLog(PureXMLGenerator.class);
    private static final boolean isDebug = log.isDebugEnabled();
    private static final boolean isTrace = log.isTraceEnabled();
    
    @Override
    public FeedContent generateFeed (RequestData rdata, Entry entry) {
        if (isTrace)
            log.trace("PureXMLGenerator: Entering generateFeed()");
        
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.plugin.purexml.nls.purexml", rdata.getLocale());
        
        DBConnectionHelper connHelper = entry.getDBConnectionHelper();
        Map<String, String> connMap = null;
        try {
            // Without connection parameters no feed can be built, so null is returned.
            connMap = connHelper.getDBConnectionProfileByAlias("purexmlplugin_connection");
        } catch(HubException ex) {
            log.error("Failed to get connection parameters.",ex);
            if (isTrace)
                log.trace("PureXMLGenerator: Exiting generateFeed()");
            return null;
        }
        
        Connection conn = null;
        ResultSet rs = null;
        CallableStatement cs = null;
        
        try {
            conn = DBConnectionHelper.connect(connMap);
            
            // the feedId attribute is either a URL path containing the pureXML feed id
            // in one of its segments, or simply the pureXML feed id - so we have to handle both.
            String feedid = entry.getAttributes().get("feedId");
            String feedtype = "";
            String id = "-1";
            // check the att to see if this feed had been generated before.
            String firstRun = entry.getAttribute("firstRun");
            // True unless feedId is a URL path. It decides below whether an XML declaration is
            // prepended.
            boolean isVersion20 = true;
            // check to see if plugin is to generate atom content instead of feed (for a single entry)
            // if so, the input xmlref value does not have to be an integer
            if (rdata.getParameters().get("xmlref") != null) {
                // retrieve the input content ref id from the request data
                id = rdata.getParameters().get("xmlref").toString();
                // set query type
                feedtype = "xml";            
                if (isDebug)
                    log.debug("Feed generated for individual content entry (xmlref: " + id + ")");
            } else {
                // determine whether the feed id is given as a URL path or directly
                if (feedid.contains("http")) {
                    isVersion20 = false;
                    String[] args = feedid.split("\\/");
                    if (args[11].equals("feedref")) {
                        id = args[12];
                    }
                } else {
                    id = feedid;
                }
                // if this is the first time generating a feed for this entry, update the title
                // in the underlying atom feed
                if (firstRun == null || "0".equals(firstRun)) {
                    // The title is updated before the flag is set. If updateTitle throws, firstRun
                    // stays unset and the update is retried on the next request.
                    updateTitle(conn, id, entry.getTitle());
                    entry.addAttribute("firstRun", "1", getId());
                }
                // set default feed type (full atom feed)
                feedtype="full";
                if (isDebug) 
                    log.debug("Feed generated is full atom feed (feedref: " + id + ")");
            }
            
            String query = "";
            
            // this wrapper can get a full atom feed or content element based on what was set above
            if (feedtype.equals("full")) {
                query = "call IBMATOM.GET_ATOM_FEED(?)";
                         
            } else if (feedtype.equals("xml")) {
                query = "call IBMATOM.GET_ATOM_CONTENT(?)";
            }                          
                             
            // The query is never empty here, because feedtype is always either "full" or "xml".
            cs = conn.prepareCall(query);
                         
            if (feedtype.equals("full")) {
                // feed references are int values
                cs.setInt(1, Integer.parseInt(id));
            } else {
                // content references are string values
                cs.setString(1, id);
            }
            
            if (isDebug) log.debug(query + " id: " + id);
    
            rs = cs.executeQuery();
            if (rs != null && rs.next()) {

                StringWriter sw = new StringWriter();
                // need to have header when the feed id was not given as a URL path
                if (isVersion20) {
                    // This declaration names UTF-8, which must match the getBytes("UTF-8")
                    // encoding below.
                    sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    sw.flush();
                }
                   
                String result = rs.getString(1);
        
                sw.write(result);
                sw.flush();
                   
                // The finally block closes the result set, statement and connection before this
                // value reaches the caller.
                return new FeedContent(sw.toString().getBytes("UTF-8"), entry.getLifeTime());
            }
    
            else {
                // No row for the id is the only failure passed to the caller; it is rethrown below
                // as a GeneratorRuntimeException. Every other failure is logged and returns null.
                throw new GeneratorException(609, i18n.getDisplayableMsg(PureXmlMsgCodes.getMessageId(609, "E")));
            }
        } catch (GeneratorException e) {
            throw new GeneratorRuntimeException(e.getCode(), e.getMessage());        
        } catch (SQLException e) {
            log.error("Error generating feed." + e);
        } catch (Exception e) {
            log.error("Error generating feed." + e);
        } finally {
            DBConnectionHelper.close(rs);
            DBConnectionHelper.close(cs);
            DBConnectionHelper.close(conn);
        }
        
        if (isTrace)
            log.trace("PureXMLGenerator: Exiting generateFeed()");
        return null;
    }
    
    /**
     * Only SQLException is caught. A NumberFormatException from a non-integer feed id propagates
     * to generateFeed.
     */
    private void updateTitle(Connection conn, String feedid, String title) {
        String query = "UPDATE IBMATOM.ATOM_FEED SET TITLE = ? WHERE ID = ?";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(query);
            ps.setString(1, title);
            ps.setInt(2, Integer.parseInt(feedid));
            ps.execute();
        } catch(SQLException e) {
            log.error(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch(SQLException e) {
                    log.error(e);
                }
            }
        }
    }
}
