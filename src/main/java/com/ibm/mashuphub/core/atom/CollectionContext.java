package com.ibm.mashuphub.core.atom;

import com.ibm.mashuphub.atom.CommonMetaInfoCollectionPlugin;
import com.ibm.mashuphub.core.atom.document.FeedDocument;
import com.ibm.mashuphub.core.atom.document.XMLDocument;
import com.ibm.mashuphub.core.extension.CollectionException;
import com.ibm.mashuphub.core.extension.ICreateContext;
import com.ibm.mashuphub.core.extension.IDeleteContext;
import com.ibm.mashuphub.core.extension.IFindByIdContext;
import com.ibm.mashuphub.core.extension.IFindContext;
import com.ibm.mashuphub.core.extension.IUpdateContext;
import com.ibm.mashuphub.core.extension.OSearchConstants;
import com.ibm.mashuphub.helper.CollectionHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.AclManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.server.RequestContext;

/**
 * One catalog request to a collection of the new plug-in generation
 * ({@link com.ibm.mashuphub.core.extension.ICollection}): what it asks for, the document the
 * collection writes its answer into, and the errors it reports. {@link #delegateAction()} does
 * what the catalog does by default: search, read and delete entries by their common meta
 * information.
 */
public class CollectionContext implements ICreateContext, IUpdateContext, IDeleteContext, IFindContext,
		IFindByIdContext, CollectionHelper.ParameterSource {

	private final RequestContext rc;
	private final String path;
	private final String id;
	private final XMLDocument xmlDocument;
	private final FeedDocument feedDocument;
	private RequestEntry inputEntry;
	private int errorCode = 0;
	private String errorMessage;
	private int presentEntries = 0;

	/**
	 * @param rc the request.
	 * @param path the full collection path (feeds.csv).
	 * @param id the entry id, or null.
	 */
	public CollectionContext(RequestContext rc, String path, String id) {
		this.rc = rc;
		this.path = path;
		this.id = id;
		this.xmlDocument = new XMLDocument(rc);
		this.feedDocument = new FeedDocument(rc);
		feedDocument.declareNS(OSearchConstants.NS_OS_URI, CommonMetaInfoCollectionPlugin.OS_PREFIX);
	}

	public String getCategory() {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	public Locale getLocale() {
		Locale locale = rc.getPreferredLocale();
		return locale == null ? Locale.getDefault() : locale;
	}

	public String getFullCollectionPath() {
		return path;
	}

	public void reportError(int code, String message) {
		errorCode = code;
		errorMessage = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Searches, reads or deletes by the entries' common meta information; a request that makes or
	 * changes an entry is the collection's own work, and reported as not done (405).
	 */
	public void delegateAction() throws CollectionException {
		try {
			String method = rc.getMethod();
			if ("DELETE".equalsIgnoreCase(method)) { //$NON-NLS-1$
				if (AclManager.getInstance().canUserEditObject(id, CollectionHelper.getUser())) {
					ObjectHelper.deleteObject(id);
				} else {
					reportError(960, CollectionHelper.getErrorMessageByCode(960, getLocale()));
				}
			} else if (!"GET".equalsIgnoreCase(method)) { //$NON-NLS-1$
				reportError(405, method);
			} else if (id != null) {
				if (!CommonMetaInfoCollectionPlugin.findById(xmlDocument, id)) {
					reportError(404, id);
				}
			} else {
				CommonMetaInfoCollectionPlugin.search(feedDocument, rc, CollectionHelper.getObjectTypeSelect(path),
						CollectionHelper.retrieveAdditionalSearchParameters(this));
			}
		} catch (HubException e) {
			throw new CollectionException(e);
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the Atom entry the request sends, or null
	 */
	public RequestEntry getInputEntry() {
		if (inputEntry == null) {
			try {
				Document<Entry> doc = rc.getDocument();
				inputEntry = new RequestEntry(doc.getRoot());
			} catch (Exception e) {
				return null;
			}
		}
		return inputEntry;
	}

	public XMLDocument getXMLDocument() {
		return xmlDocument;
	}

	public FeedDocument getFeedDocument() {
		return feedDocument;
	}

	private String getParameter(String name) {
		return rc.getParameter(name);
	}

	public String getSearchTerms() {
		String term = getParameter(OSearchConstants.SEARCH_TERM);
		return term != null ? term : getParameter("searchTerms"); //$NON-NLS-1$
	}

	public String getSearchType() {
		return getParameter(OSearchConstants.SEARCH_TYPE);
	}

	private int getInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(getParameter(name));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the offset of the first entry asked for (parameter startIndex, from 1) */
	public int getSelectFrom() {
		return Math.max(getInt("startIndex", 1), 1) - 1; //$NON-NLS-1$
	}

	/** @return the offset after the last entry asked for (parameter count, 20 if not given) */
	public int getSelectTo() {
		return getSelectFrom() + getInt(OSearchConstants.COUNT, 20);
	}

	/** @return how far the result is read to count the entries present */
	public int getScrollTo() {
		return getSelectTo();
	}

	public String getSorting() {
		return getParameter(OSearchConstants.SORTING);
	}

	public boolean isAscending() {
		return "ascending".equalsIgnoreCase(getParameter(OSearchConstants.SORT_ORDER)); //$NON-NLS-1$
	}

	public void reportPresentEntry(int offset) {
		presentEntries = Math.max(presentEntries, offset + 1);
	}

	public Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();
		String[] names = rc.getParameterNames();
		if (names != null) {
			for (String name : names) {
				params.put(name, rc.getParameter(name));
			}
		}
		return params;
	}
}
