package com.ibm.mashuphub.plugin.msaccess;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class generates ATOM feeds
 */
public class AtomGen {
    static final String copyright() {
        return "\n\nLicensed Materials - Property of IBM\nPackage: com.ibm.mashuphub\n(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
    }

    private static final Log log = LogFactory.getLog(AtomGen.class);

    private static final boolean isDebug = log.isDebugEnabled();

    private static final boolean isTrace = log.isTraceEnabled();

    private static final String ERROR_OCCURED_MESSAGE = "Error occured: "; //$NON-NLS-1$

    /**
     * Holds the first column text of the row that createXMLFromFeedEntry handled most recently.
     * createAtomDoc does not read it; the entry summary takes the first column from the returned
     * row element.
     */
    private static String _firstCol = ""; //$NON-NLS-1$

    /**
     * Returns an Atom feed in the wrapper class FeedContent from the DOM document provided
     */
    public static FeedContent createAtomDoc(Document accessXML, Entry entry, int maxEntries) {
        // Writes the feed by hand: the feed header, then each row as a separate entry, then the
        // closing tag. Every row is streamed into one buffer, and maxEntries caps how many rows
        // are written.
        if (isTrace) {
            log.trace("AtomGen(Access): Entering createAtomDoc()");
        }

        XMLOutputter outputter = new XMLOutputter();

        // Get Abdera object
        Abdera abdera = new Abdera();
        // Create new feed
        Feed feed = abdera.getFactory().newFeed();
        // Expects a "dataroot" element; without one, item(0) is null and the next line throws.
        // The first element child is used, skipping any whitespace text in front of the first
        // row element.
        Element root = (Element) accessXML.getElementsByTagName("dataroot").item(0);
        //Get first child element
        Element childOfRoot = null;
        for (Node c = root.getFirstChild(); c != null && childOfRoot == null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                childOfRoot = (Element) c;
            }
        }

        // Set feed values
        try {
            // A failure while setting feed metadata ends the feed without content.
            feed.setId(entry.getUrl());
            feed.setTitle(entry.getTitle());
            feed.addLink(entry.getUrl(), "self").setMimeType("application/atom+xml"); //$NON-NLS-1$ //$NON-NLS-2$
            feed.setUpdated(new Date());
            feed.setSubtitle(entry.getDescription());
            feed.setGenerator(null, null, "InfoSphere MashupHub");
            feed.addAuthor(entry.getCreatorId());
        } catch (Exception e) {
            log.error(ERROR_OCCURED_MESSAGE, e);
            if (isTrace) {
                log.trace("AtomGen(Access): Exiting createAtomDoc()");
            }
            return new FeedContent(null);
        }

        //Use UTF-8 if available, otherwise the platform default encoding
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        Charset charset = Charset.availableCharsets().get("UTF-8");
        OutputStreamWriter writer = null;
        if (charset == null)
            writer = new OutputStreamWriter(out);
        else
            writer = new OutputStreamWriter(out, charset);

        // Write the feed start tags.
        Writer feed_writer = Util.getPrettyXMLWriter(abdera);
        String sFeed = "";
        try {
            StringWriter str_writer = new StringWriter();
            feed_writer.writeTo(feed, str_writer);
            sFeed = str_writer.toString();
            // The empty feed is serialized once and cut at the last "</feed>". For example,
            // "<feed><title>t</title></feed>" gives the head "<feed><title>t</title>" now and the
            // tail "</feed>" after the entries. If "</feed>" is missing, lastIndexOf gives -1 and
            // substring throws an unchecked exception that is not caught here.
            writer.write(sFeed.substring(0, sFeed.lastIndexOf("</feed>")));
            writer.flush();
        } catch (IOException e) {
            log.error("Failed to write the feed start tag. ", e); //$NON-NLS-1$
            if (isTrace) {
                log.trace("AtomGen(Access): Exiting createAtomDoc()");
            }
            return new FeedContent(null);
        }

        //Get Element List for populating Atom
        NodeList nl = accessXML.getElementsByTagName(childOfRoot.getTagName());

        // Feed entries
        for (int i = 0; i < nl.getLength() && i < maxEntries; i++) {
            // Matches every element anywhere in the document with the first row's tag name. The
            // sibling walk starts at the row's first child.
            Node n = nl.item(i).getFirstChild();
            //Create a new Entry
            feed = abdera.getFactory().newFeed();
            // A new feed is created for each row only to act as the entry's parent. It is dropped
            // after the entry is written.
            org.apache.abdera.model.Entry e = abdera.getFactory().newEntry(feed);
            org.jdom.Element r = createXMLFromFeedEntry(n);
            // Set entry fields
            e.setTitle("Item " + (i + 1));

            try {
                // Not a real UUID, just the row number
                e.setId("urn:uuid:" + (i + 1)); //$NON-NLS-1$
                // Every entry gets the same timestamp: dataroot's "generated" attribute with "Z"
                // added, so it is read as UTC. A missing attribute leaves just "Z"; the resulting
                // exception is logged and the entry is still written.
                e.setUpdated(((Element) accessXML.getElementsByTagName("dataroot").item(0)).getAttribute("generated")
                        + "Z");
                e.addAuthor(entry.getCreatorId());
                // Uses the first column of the row element built above.
                e.setSummary(
                        "Atom Feed entry " + (r.getChildren().isEmpty() ? "" //$NON-NLS-1$ //$NON-NLS-2$
                                : ((org.jdom.Element) r.getChildren().get(0)).getText()));
            } catch (Exception e1) {
                log.error(ERROR_OCCURED_MESSAGE, e1);
            }

            if (root != null) {
                e.setContent(outputter.outputString(r), Content.Type.XML);
            }

            // Append the entry to the feed.
            try {
                // A failed entry is logged and the loop goes on with the next row.
                feed_writer.writeTo(e, writer);
                out.flush();
            } catch (IOException ex) {
                log.warn(
                        "Fail to write an entry to a feed. Entry title: " + e.getTitle(), ex); //$NON-NLS-1$ 
            }

            feed = null;
            e = null;
            n = null;
        }

        // Write the feed end tags
        try {
            writer.write("\r\n");
            // Appends the tail cut off earlier, so the output ends with the closing feed tag.
            writer.write(sFeed.substring(sFeed.lastIndexOf("</feed>")));
            writer.flush();
        } catch (IOException e) {
            log.error("Failed to write the feed end tag. ", e); //$NON-NLS-1$
            if (isTrace) {
                log.trace("AtomGen(Access): Exiting createAtomDoc()");
            }
            return new FeedContent(null);
        }

        sFeed = null;

        // out is assigned once and never set to null, so this branch is always taken.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // ignore
            }
            if (isTrace) {
                log.trace("AtomGen(Access): Exiting createAtomDoc()");
            }
            return new FeedContent(out.toByteArray(), entry.getLifeTime());
        } else {
            if (isDebug) {
                log.debug("Output stream with feed bytes is null."); //$NON-NLS-1$
            }
        }

        if (isTrace) {
            log.trace("AtomGen(Access): Exiting createAtomDoc()");
        }
        return new FeedContent(null);
    }

    /**
     * Creates a JDOM Element from an imported XML DOM file that was added to the Access DB.
     */
    private static org.jdom.Element createXMLFromFeedEntry(Node n) {

        if (isTrace) {
            log.trace("AtomGen(Access): Entering createXMLFromFeedEntry()");
        }

        // Builds one "row" element in the datarow namespace from n and its following siblings.
        // Only element nodes become children, named after their tag and holding their text. For
        // example, <Name>Ann</Name><GPA>3.5</GPA> gives row/Name "Ann", row/GPA "3.5", and
        // _firstCol "Ann". An empty row leaves _firstCol as "".
        org.jdom.Element root = new org.jdom.Element("row",
                "http://www.ibm.com/xmlns/atom/content/datarow/1.0");

        boolean first = true;
        _firstCol = ""; //$NON-NLS-1$

        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (first) {
                    // Whitespace text nodes before the first element do not count, because only
                    // element nodes reach this branch.
                    _firstCol = n.getTextContent();
                }
                org.jdom.Element tmp = new org.jdom.Element(((Element) n).getTagName(),
                        "http://www.ibm.com/xmlns/atom/content/datarow/1.0");
                tmp.setText(n.getTextContent());
                root.addContent(tmp);
                first = false;
            }
            n = n.getNextSibling();
        }
        if (isTrace) {
            log.trace("AtomGen(Access): Exiting createXMLFromFeedEntry()");
        }
        return root;
    }
}
