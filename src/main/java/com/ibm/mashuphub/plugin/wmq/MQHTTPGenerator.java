/*
 * Turns the messages of one queue into an Atom feed. generateFeed reads the entry's url and queue
 * options and builds one GET request from them. It then parses the bridge's XML answer and writes
 * one Atom entry per message element. Each call stands alone: the only state the calls share is
 * the logger and the fixed option list.
 */
package com.ibm.mashuphub.plugin.wmq;

import com.ibm.mashuphub.core.extension.BaseGenerator;
import com.ibm.mashuphub.core.extension.GeneratorException;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.model.BasicFeedContent;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IFeedContent;
import com.ibm.mashuphub.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Feed;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the feed of a queue of the message queue's HTTP bridge: an HTTP GET of the stored
 * <code>url</code> with the queue options the collection stores (<code>queueName</code>,
 * <code>destructiveReads</code>, <code>readAll</code>) as query parameters. The bridge answers
 * <code>&lt;messages&gt;&lt;message id="..."&gt;text&lt;/message&gt;...&lt;/messages&gt;</code>; each message
 * becomes an Atom entry.
 */
public class MQHTTPGenerator extends BaseGenerator {

	private static final Log log = LogFactory.getLog(MQHTTPGenerator.class);

	/**
	 * The order here fixes the order of the query parameters, and an option the entry lacks is
	 * left out. With only queueName Q1 and readAll true stored, a url without '?' gets
	 * ?queueName=Q1&readAll=true appended.
	 */
	private static final String[] QUEUE_OPTIONS = { "queueName", "destructiveReads", "readAll" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Override
	public IFeedContent generateFeed(IGeneratorContext context) throws GeneratorException {
		IEntry entry = context.currentEntry();
		String url = entry.getAttribute("url"); //$NON-NLS-1$
		if (url == null || url.length() == 0) {
			throw new GeneratorException("No bridge URL stored for entry " + entry.getObjectId()); //$NON-NLS-1$
		}
		try {
			StringBuilder request = new StringBuilder(url);
			// A url that already has a query string is extended with '&' rather than given a
			// second '?'.
			char separator = url.indexOf('?') < 0 ? '?' : '&';
			for (String option : QUEUE_OPTIONS) {
				String value = entry.getAttribute(option);
				if (value != null) {
					request.append(separator).append(option).append('=').append(URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$
					separator = '&';
				}
			}
			URLConnection connection = Util.getURLConnectionByProxy(new URL(request.toString()));
			// Only an HTTP connection has a status to check; a connection of another URL scheme
			// goes straight to reading.
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new GeneratorException("The bridge answered " + ((HttpURLConnection) connection).getResponseCode() + " for " + request); //$NON-NLS-1$ //$NON-NLS-2$
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With this feature on, the parser rejects any answer that has a DOCTYPE declaration,
			// and the resulting exception ends up as a GeneratorException below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Document messages;
			InputStream in = connection.getInputStream();
			// The stream is closed even when parsing fails.
			try {
				messages = dbf.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}

			Feed feed = new Abdera().newFeed();
			String queue = entry.getAttribute("queueName"); //$NON-NLS-1$
			feed.setId("urn:wmq:" + entry.getObjectId()); //$NON-NLS-1$
			feed.setTitle(entry.getTitle());
			feed.setUpdated(new Date());
			feed.addAuthor(entry.getCreatorId());
			// Message elements are found at any depth, in document order; an answer with none
			// gives a feed with no entries.
			NodeList list = messages.getElementsByTagName("message"); //$NON-NLS-1$
			for (int i = 0; i < list.getLength(); i++) {
				Element message = (Element) list.item(i);
				org.apache.abdera.model.Entry atomEntry = feed.addEntry();
				atomEntry.setId("urn:wmq:" + entry.getObjectId() + ":" + message.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				atomEntry.setTitle(queue + " " + message.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
				// Every entry carries the feed's own timestamp.
				atomEntry.setUpdated(feed.getUpdated());
				atomEntry.setContent(message.getTextContent());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			feed.writeTo(out);
			return new BasicFeedContent(out.toByteArray(), "application/atom+xml"); //$NON-NLS-1$
		} catch (GeneratorException e) {
			throw e;
		} catch (Exception e) {
			log.error("The queue could not be read from " + url, e); //$NON-NLS-1$
			throw new GeneratorException("The queue could not be read from " + url, e); //$NON-NLS-1$
		}
	}
}
