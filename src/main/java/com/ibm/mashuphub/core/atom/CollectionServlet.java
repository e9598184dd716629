/*
 * Routes each Atom request to a catalog collection and writes its document, or an XML error
 * document, as the response. service reads the collection name and id from the request path and
 * asks CollectionDelegator for an adapter. A new-generation ICollection goes to one serve
 * overload; an old CollectionPlugin goes to the other, taken from the adapter or else looked up by
 * collection name. Both overloads choose the action from the HTTP method and answer through write
 * or writeError. A database connection opened during the request is closed when it ends.
 */
package com.ibm.mashuphub.core.atom;

import com.ibm.mashuphub.atom.AbderaContext;
import com.ibm.mashuphub.atom.CollectionPlugin;
import com.ibm.mashuphub.atom.CreateContext;
import com.ibm.mashuphub.atom.Parameters;
import com.ibm.mashuphub.core.atom.document.ErrorDocument;
import com.ibm.mashuphub.core.compatibility.CollectionAdapter;
import com.ibm.mashuphub.core.extension.ICollection;
import com.ibm.mashuphub.core.internal.extension.ExtensionManager;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.helper.PluginHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.impl.DefaultProvider;
import org.apache.abdera.protocol.server.servlet.ServletRequestContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the catalog's collections at <code>/client/atom/&lt;collection&gt;[/&lt;id&gt;]</code>:
 * GET searches a collection (an Atom feed) or reads an entry; POST makes an entry from the Atom
 * entry sent, PUT changes and DELETE deletes one (Atom Publishing Protocol). The collection is the
 * one {@link CollectionDelegator} routes the name to, else the union or common meta information
 * collection of that name (ui.all, ui.feeds, ...) the plug-ins were registered in.
 */
public class CollectionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(CollectionServlet.class);

	/**
	 * Content type of successful Atom responses; every error document is sent as XML_CONTENT_TYPE
	 * instead.
	 */
	private static final String ATOM_CONTENT_TYPE = "application/atom+xml; charset=UTF-8"; //$NON-NLS-1$
	private static final String XML_CONTENT_TYPE = "text/xml; charset=UTF-8"; //$NON-NLS-1$

	/**
	 * Made once in init and shared by all requests; each request wraps it in a
	 * ServletRequestContext so Parameters can parse the path.
	 */
	private DefaultProvider provider;

	@Override
	public void init() {
		provider = new DefaultProvider();
		provider.init(Abdera.getInstance(), new HashMap<String, String>());
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Collection name and id both come from the parsed path; either may be null, for example
		// when no id follows the collection name.
		RequestContext rc = new ServletRequestContext(provider, request, getServletContext());
		Parameters parameters = Parameters.parameters(rc);
		String name = parameters.getCollection();
		String id = parameters.getId();
		// the catalog's queries run on the thread's connection; one opened here is closed here
		boolean bound = DBHelper.getCurrentConnectionAsIs() != null;
		try {
			// the plug-ins' new-generation collections join the delegator when the extensions are first read
			ExtensionManager.getInstance();
			// With a null name the delegator is not asked, and the request ends in the 404 below.
			CollectionAdapter adapter = name == null ? null : CollectionDelegator.getInstance().getCollectionPlugin(name);
			// Only an adapter holding a new-generation collection takes this path; an adapter
			// wrapping only an old plug-in falls through to the second lookup.
			if (adapter != null && adapter.getCollection() != null) {
				serve(adapter.getCollection(), new CollectionContext(rc, name, id), request.getMethod(), response);
				return;
			}
			// When the delegator routes the name to nothing, the old plug-in is looked up by
			// collection name; a null name keeps plugin null.
			CollectionPlugin plugin = adapter != null ? adapter.getCollectionPlugin()
					: (name == null ? null : PluginHelper.getCollectionPluginByCollectionName(name));
			if (plugin == null) {
				// The HTTP status and the code in the error body are both 404 here.
				writeError(response, HttpServletResponse.SC_NOT_FOUND, 404, "Unknown collection: " + name); //$NON-NLS-1$
				return;
			}
			serve(plugin, rc, id, request.getMethod(), response);
		} catch (Exception e) {
			// Any exception, from either generation, becomes a 500 whose message is the
			// exception's message.
			log.error("Catalog request failed: " + request.getRequestURI(), e); //$NON-NLS-1$
			writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 500, e.getMessage());
		} finally {
			// Only a connection this request opened is closed; one already bound to the thread
			// when the request began stays open for the code that bound it.
			if (!bound) {
				DBHelper.closeCurrentConnection();
			}
		}
	}

	/**
	 * Serves a collection of the old plug-in generation.
	 */
	private void serve(CollectionPlugin plugin, RequestContext rc, String id, String method, HttpServletResponse response)
			throws Exception {
		AbderaContext context = new AbderaContext(rc);
		if ("GET".equals(method)) { //$NON-NLS-1$
			// Without an id GET returns the whole feed, with one a single entry; a null document
			// means not found and sends the id as the message.
			String doc = id == null ? plugin.getFeed(context) : plugin.getEntry(context, id);
			if (doc == null) {
				writeError(response, HttpServletResponse.SC_NOT_FOUND, 404, id);
			} else {
				write(response, HttpServletResponse.SC_OK, ATOM_CONTENT_TYPE, doc);
			}
		} else if ("POST".equals(method)) { //$NON-NLS-1$
			Document<Entry> input = rc.getDocument();
			// POST ignores any id in the path; the plug-in creates the entry from the posted Atom
			// entry and returns its new id, or null on failure.
			String newId = plugin.createEntry(new CreateContext(rc, input.getRoot()));
			if (newId == null) {
				writeError(response, HttpServletResponse.SC_BAD_REQUEST, 400, "The entry was not created"); //$NON-NLS-1$
			} else {
				// Location points at the new entry, built from the collection name parsed again
				// from the request and the id the plug-in returned.
				response.setHeader("Location", Parameters.createEntryURI(rc, Parameters.parameters(rc).getCollection(), newId)); //$NON-NLS-1$
				String doc = plugin.getEntry(context, newId);
				// The created entry is read back for the body; if it cannot be read, the 201 goes
				// out with an empty body.
				write(response, HttpServletResponse.SC_CREATED, ATOM_CONTENT_TYPE, doc == null ? "" : doc); //$NON-NLS-1$
			}
		} else if ("PUT".equals(method) && id != null) { //$NON-NLS-1$
			Document<Entry> input = rc.getDocument();
			// updateEntry returns a count, and only a count above zero counts as changed; zero or
			// less answers 400.
			if (plugin.updateEntry(context, id, input.getRoot()) > 0) {
				String doc = plugin.getEntry(context, id);
				write(response, HttpServletResponse.SC_OK, ATOM_CONTENT_TYPE, doc == null ? "" : doc); //$NON-NLS-1$
			} else {
				writeError(response, HttpServletResponse.SC_BAD_REQUEST, 400, "The entry was not changed"); //$NON-NLS-1$
			}
		} else if ("DELETE".equals(method) && id != null) { //$NON-NLS-1$
			if (plugin.deleteEntry(context, id)) {
				response.setStatus(HttpServletResponse.SC_OK);
			} else {
				// A false result from deleteEntry is answered as 403, not 404.
				writeError(response, HttpServletResponse.SC_FORBIDDEN, 403, "The entry was not deleted"); //$NON-NLS-1$
			}
		} else {
			// Any other method, and PUT or DELETE without an id, gets 405 with the method name as
			// the message.
			writeError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, 405, method);
		}
	}

	/**
	 * Serves a collection of the new plug-in generation.
	 */
	private void serve(ICollection collection, CollectionContext context, String method, HttpServletResponse response)
			throws Exception {
		String id = context.getId();
		String doc;
		int status = HttpServletResponse.SC_OK;
		// GET without an id runs find and serializes the feed document; the other actions
		// serialize the context's XML document.
		if ("GET".equals(method) && id == null) { //$NON-NLS-1$
			collection.find(context);
			doc = context.getFeedDocument().serialize();
		} else if ("GET".equals(method)) { //$NON-NLS-1$
			collection.findById(context);
			doc = context.getXMLDocument().serialize();
		} else if ("POST".equals(method)) { //$NON-NLS-1$
			collection.create(context);
			doc = context.getXMLDocument().serialize();
			status = HttpServletResponse.SC_CREATED;
		} else if ("PUT".equals(method) && id != null) { //$NON-NLS-1$
			collection.update(context);
			doc = context.getXMLDocument().serialize();
		} else if ("DELETE".equals(method) && id != null) { //$NON-NLS-1$
			collection.delete(context);
			// A successful DELETE answers 200 with an empty body.
			doc = ""; //$NON-NLS-1$
		} else {
			// An unsupported method is reported through the context so it goes through the same
			// error check below as a collection's own failures.
			context.reportError(405, method);
			doc = null;
		}
		// A collection reports failure by setting an error code in the context rather than by
		// throwing; a nonzero code wins over any document made.
		if (context.getErrorCode() != 0) {
			int code = context.getErrorCode();
			// Codes from 400 to 599 become the HTTP status; any other code, for example 1001, is
			// sent with status 400 while the body keeps 1001.
			writeError(response, code >= 400 && code < 600 ? code : HttpServletResponse.SC_BAD_REQUEST, code, context.getErrorMessage());
		} else {
			write(response, status, ATOM_CONTENT_TYPE, doc);
		}
	}

	/**
	 * Sets status and content type before the body is written; the body is encoded as UTF-8,
	 * matching the charset both content types declare.
	 */
	private static void write(HttpServletResponse response, int status, String contentType, String doc) throws IOException {
		response.setStatus(status);
		response.setContentType(contentType);
		response.getOutputStream().write(doc.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * The HTTP status and the code in the XML body are separate so they can differ, as for the
	 * non-HTTP codes mapped to 400 above.
	 */
	private static void writeError(HttpServletResponse response, int status, int code, String message) throws IOException {
		write(response, status, XML_CONTENT_TYPE, ErrorDocument.createErrorXML(code, message));
	}
}
