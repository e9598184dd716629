/*
 * Turns catalog rows into Atom entries for a REST collection, building on the feed collection
 * plugin with the Apache Abdera model. fillEntry maps the current result-set row to an entry's
 * standard fields. It then builds a catalog extension element with one child per metadata column
 * and sets it as the entry's content. completeEntry runs later for a single id and rewrites the
 * catalog's downloadURL and servicedescription children with an externally reachable URL built
 * from the server name and request context path.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.atom.AbderaContext;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.plugin.feed.FeedCollectionPlugin;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.namespace.QName;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Text;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestCollectionPlugin extends FeedCollectionPlugin {
    
    /**
     * @return copyright information
     */
    static String copyright() { return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }                                                                            

    /**
     * Used only by completeEntry, to warn when no request context is available.
     */
    private static Log log = LogFactory.getLog(RestCollectionPlugin.class);

    /**
     * Reads the cursor's current row, so the caller must have positioned rs on a row; any absent
     * column raises SQLException.
     */
    @Override
    public void fillEntry ( AbderaContext context, Factory factory, ResultSet rs, Entry entry) throws SQLException { 

        entry.addAuthor("InfoSphere MashupHub Search Feed");
        entry.setTitle( "Entry " + rs.getString("name"), Text.Type.TEXT );
        entry.setSummary(rs.getString("description"),Text.Type.TEXT);
        // The timestamp column holds seconds as text and is scaled to milliseconds; "1200000000"
        // becomes 1200000000000 ms. A null or non-numeric value throws NumberFormatException from
        // parseLong.
        entry.setUpdated(new Date(1000*Long.parseLong(rs.getString("timestamp"))));

        Content content = entry.getContentElement();

        // Prefix "catalog" with local name "feed"; this element has no parent until it becomes the
        // content value at the end.
        QName catalog = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","feed","catalog");
        Element element = factory.newExtensionElement(catalog);

        QName version = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","version");
        // Passing element as parent appends each new child to the catalog element, so children
        // appear in creation order.
        Element e_version = factory.newElement(version,element);
        e_version.setText(rs.getString("version"));

        QName name = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","name");
        Element e_name = factory.newElement(name,element);
        e_name.setText(rs.getString("name"));

        QName author = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","author");
        Element e_author = factory.newElement(author,element);
        e_author.setText(rs.getString("author"));  

        QName permission = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","permission");
        Element e_permission = factory.newElement(permission,element);
        // Fixed value, not read from the row.
        e_permission.setText("custom");

        QName description = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","description");
        Element e_description = factory.newElement(description,element);
        e_description.setText(rs.getString("description"));

        QName rating = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","rating");
        Element e_rating = factory.newElement(rating,element);
        e_rating.setText(rs.getString("rating"));

        QName useCount = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","useCount");
        Element e_useCount = factory.newElement(useCount,element);
        e_useCount.setText(rs.getString("hits"));

        QName dateModified = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","dateModified");
        Element e_dateModified = factory.newElement(dateModified,element);
        e_dateModified.setText(rs.getString("timestamp"));

        QName numComments = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","numComments");
        Element e_numComments = factory.newElement(numComments,element);
        e_numComments.setText(rs.getString("numcomments"));

        // tags and categories are added as empty child elements.
        QName tags = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","tags");
        factory.newElement(tags,element);

        QName categories = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","categories");
        factory.newElement(categories,element);

        QName documentationURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","documentationURL");
        Element e_documentationURL = factory.newElement(documentationURL,element);
        e_documentationURL.setText(rs.getString("documentationURL"));

        String objectId = rs.getString("objectid");

        QName downloadURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","downloadURL");
        Element e_downloadURL = factory.newElement(downloadURL,element);
        String dUrl = rs.getString("url");

        // A null url still yields a downloadURL element, with empty text.
        if (dUrl == null){
            e_downloadURL.setText("");
        } else{
            String showURL = HubHelper.addParamsToURL(dUrl,objectId);
            e_downloadURL.setText(showURL);
        } 

        QName descriptionURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","servicedescription");
        Element e_descriptionURL = factory.newElement(descriptionURL,element);
        // Reads the same url column as downloadURL; "/hub/obj" becomes "/hub/obj/description" with
        // no query handling here, unlike completeEntry.
        String descUrl = rs.getString("url");  

        if (descUrl == null){
            e_descriptionURL.setText("");
        } else{  

            final String URL_EDIT_OPTION = "/description";    
            String showURL = descUrl + URL_EDIT_OPTION;
            e_descriptionURL.setText(showURL); 

        }

        String pluginId = rs.getString("pluginid");
        // The url child is added only for feed system plugins; a null source URL gives empty text
        // rather than a missing element.
        if(PluginHelper.isFeedSystemPlugin(pluginId)){
            QName srcURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","url");
            Element e_srcURL = factory.newElement(srcURL,element);
            String srcUrl = HubHelper.getFeedSourceUrl(objectId);
            if(srcUrl == null){
                e_srcURL.setText("");              
            }else{
                e_srcURL.setText(srcUrl);
            }
        }

        // Attaches the fully built catalog tree as the entry's content value.
        content.setValueElement(element);	
    }   

    /**
     * Complete the entry.
     *
     * @param context The abdera context
     * @param factory The abdera Factory for this implementation
     * @param id Id of the entry to complete
     * @param entry The abdera Entry
     * @param con The database Connection
     * @param namespaceURL The namespace
     *
     */
    @Override
    protected void completeEntry ( AbderaContext context, Factory factory,
                                   String id, Entry entry, Connection con, String namespaceURL) {

        // The catalog element is taken as the first child of the content element, as fillEntry
        // laid it out. This reference is grabbed before the superclass step runs.
        Element element = entry.getContentElement();		
        Element catalog = element.getFirstChild(); 

        super.completeEntry(context, factory, id, entry, con, namespaceURL); 

        QName downloadURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","downloadURL");
        // Looks the child up by its qualified name, so the namespace must match the one fillEntry
        // used.
        Element e_downloadURL = catalog.getFirstChild(downloadURL);

        String dUrl = null;    

        String serverName = com.ibm.mashuphub.util.Util.getServerName();
        String contextPath = null;        


        // With a null context, contextPath stays null and is passed on as null to URL generation.
        if ( context != null ) 
        {
            AbderaContext ctx = context;
            RequestContext rContext = ctx.getRequest();             
            contextPath = rContext.getContextPath();
        }
        else
        {
            RestCollectionPlugin.log.warn("context is not AbderaContext, and it is impossible to obtain serverName and contextPath");
        }
        // When no server name is known, dUrl stays null and both URL elements are cleared below.
        if (serverName != null ){	

            String pluginId = PluginHelper.getPluginIdByObjectId(id);
            dUrl = ObjectHelper.generateExtenalURL(serverName,contextPath,id,pluginId);

        }
        QName descURL = new QName("http://www.ibm.com/xmlns/atom/opensearch/feed/1.0/","servicedescription");
        Element e_descriptionURL = catalog.getFirstChild(descURL);

        // Both elements are overwritten, so whatever fillEntry stored there is replaced in either
        // branch.
        if (dUrl == null ){

            e_downloadURL.setText("");

            e_descriptionURL.setText("");
        } else {  

            e_downloadURL.setText(dUrl);	


            // Drop the query string before appending the description path
            int sepPos = dUrl.indexOf('?');
            if (sepPos != -1) {
                dUrl = dUrl.substring(0, sepPos);
            } 

            e_descriptionURL.setText(dUrl + "/description");

        }

    }

}
