/*
 * Serves the repository feed editor's requests in order: renderEditor draws the folder selection
 * from folders already stored on the entry, connect validates and stores the connection and then
 * records the folders it offers, columns lists a chosen folder's properties, and saveQuery stores
 * the query plus a property-to-label mapping and a subfolder count. The entry's attributes are the
 * shared state between these calls. Each folder offered by connect becomes an attribute keyed by
 * the folders prefix plus the folder's name, and columns and saveQuery later resolve a name to its
 * URN through the same attributes, so connect must run first. Every call answers through respond,
 * with code 15 for a failure and -3 for a success.
 */
package com.ibm.mashuphub.plugin.iice;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.BaseEditorPlugin;
import com.ibm.mashuphub.plugin.iice.model.ContentManager;
import com.ibm.mashuphub.plugin.iice.model.ContentManager.FolderWrapper;
import com.ibm.mashuphub.plugin.iice.model.IICEProperty;
import com.ibm.mashuphub.plugin.iice.model.IICERuntimeException;
import com.ibm.mashuphub.plugin.iice.model.RepositoryConfigurator;
import com.ibm.mashuphub.plugin.iice.model.RepositoryConfiguratorFactory;
import com.ibm.mashuphub.plugin.iice.utils.IICEConfigurationManager;
import com.ibm.mashuphub.plugin.iice.utils.IICEMessages;
import com.ibm.mashuphub.plugin.iice.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor of content repository feeds: connects to a repository (connect), offers its folders,
 * lists the properties of the chosen one (columns), and keeps the folder, the properties to
 * collect, the row limit, the sort and the filters (saveQuery) for the generator.
 */
public class IICEEditorPlugin extends BaseEditorPlugin {

	private static final Log log = LogFactory.getLog(IICEEditorPlugin.class);

	private static final String HELPPATH = "doc/userhelp/feedhelp/help_feeds_iice.htm"; //$NON-NLS-1$

	/**
	 * One factory and one helper per plug-in instance, shared by every request; each request still
	 * opens its own content manager.
	 */
	private final RepositoryConfiguratorFactory factory = new RepositoryConfiguratorFactory();
	private final EditorHelper editorHelper = new EditorHelper();

	@Override
	public Object renderEditor(RequestData rdata, Entry entry) {
		Messages i18n = Messages.createMsg(IICEPluginConstants.I18N_BUNDLE_LOCATION, rdata.getLocale());
		IICEFolderSelectionViewBean selection = new IICEFolderSelectionViewBean();
		selection.setPluginId(getId());
		selection.setEntry(entry);
		selection.setI18NProperties(IICEPluginConstants.I18N_BUNDLE_LOCATION);
		// A stored repository type selects the form's fields; an entry with none yet shows the
		// FileNet P8 form.
		String type = entry.getAttribute(IICEPluginConstants.PARAM_REPO_ID);
		selection.setDbType(type != null ? type : IICEPluginConstants.REPO_ID_FILENET_P8);
		// The selection list comes only from the entry's stored folder attributes, so before a
		// successful connect it is empty.
		selection.setTables(offeredFolders(entry));
		IICEFolderSelectionFrameViewBean frame = new IICEFolderSelectionFrameViewBean();
		frame.setPluginId(getId());
		frame.addComponent(selection);
		frame.setLabel(entry.getTitle());
		frame.setTitle(i18n.getString("frame.legend")); //$NON-NLS-1$
		frame.setEntry(entry);
		frame.setHelpPath(HELPPATH);
		return frame;
	}

	/**
	 * Keeps the connection of the request's parameters in the entry, connects, and offers the
	 * repository's folders (up to iice.query.maxFolders of them).
	 */
	public Object connect(RequestData rdata, Entry entry) {
		Messages i18n = Messages.createMsg(IICEPluginConstants.I18N_BUNDLE_LOCATION, rdata.getLocale());
		String type = rdata.getParameter(IICEPluginConstants.PARAM_REPO_ID);
		ContentManager contentManager = null;
		try {
			// Checks for missing parameters before anything is created or stored, so a request
			// with missing parameters leaves the entry unchanged.
			HashMap<String, String> invalid = factory.createConfigurator(type).getInvalidParameters(rdata);
			if (!invalid.isEmpty()) {
				// The messages go through a TreeSet, which sorts them and drops duplicates, so the
				// reply lists them in the same order every time; contentManager is still null
				// here, so the finally block has nothing to close.
				return respond(rdata, 15, IICEMessages.getErrorMessage(1513, rdata.getLocale()) + " " + new TreeSet<String>(invalid.values()), null); //$NON-NLS-1$
			}
			RepositoryConfigurator configurator = factory.createConfigurator(type, rdata.getParameters());
			// The connection is written to the entry before createContentManager, which takes only
			// the entry and so relies on these attributes.
			configurator.saveDataToEntry(entry, getId());
			contentManager = factory.createContentManager(entry);
			// Removes the folders offered by an earlier connect so that names from a previous
			// repository cannot stay selectable alongside the new ones.
			for (String name : offeredFolders(entry)) {
				entry.deleteAttribute(IICEPluginConstants.AVAILABLE_FOLDERS_PREFIX + name, getId());
			}
			// The cap on offered folders comes from the plug-in's properties and is parsed by
			// Util.getInteger, which is also given 100, Integer.MAX_VALUE and the log.
			String max = IICEConfigurationManager.getInstance().getIICEProperties().get(IICEPluginConstants.IICE_QUERY_MAX_FOLDERS);
			List<String> names = new ArrayList<String>();
			offer(entry, contentManager, contentManager.getRootFolders(), "", names, //$NON-NLS-1$
					Util.getInteger(max, IICEPluginConstants.IICE_QUERY_MAX_FOLDERS, 100, Integer.MAX_VALUE, log));
			// The folder names go back twice: joined into the message text and as an array the
			// client can fill its list from.
			return respond(rdata, -3, i18n.getString("msg.connected", String.join(", ", names)), names.toArray(new String[names.size()])); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IICERuntimeException e) {
			return fail(rdata, e);
		} catch (HubException e) {
			log.error(e.getMessage(), e);
			return respond(rdata, 15, e.getMessage(), null);
		} finally {
			// Runs on every path, including the exceptions above, so a content manager opened by
			// this request is always closed.
			if (contentManager != null) {
				contentManager.close();
			}
		}
	}

	/** Lists the properties of the folder of the request's parameter table. */
	public Object columns(RequestData rdata, Entry entry) {
		Messages i18n = Messages.createMsg(IICEPluginConstants.I18N_BUNDLE_LOCATION, rdata.getLocale());
		ContentManager contentManager = null;
		try {
			// Resolves the folder name before connecting, so a name that connect did not offer
			// fails with 1508 without opening the repository.
			String urn = editorHelper.getFolderURN(entry, rdata.getParameter(IICEPluginConstants.SELECTED_TABLE_ATTRIBUTE));
			contentManager = factory.createContentManager(entry);
			List<String> names = new ArrayList<String>();
			for (IICEProperty p : contentManager.getPropertyAliasesOfFolder(urn)) {
				// A property whose label differs from its name is shown with both, for example
				// name "Title" and label "Document Title" give "Title (Document Title)".
				names.add(p.getName().equals(p.getLabel()) ? p.getName() : p.getName() + " (" + p.getLabel() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return respond(rdata, -3, i18n.getString("msg.columns", String.join(", ", names)), names.toArray(new String[names.size()])); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IICERuntimeException e) {
			return fail(rdata, e);
		} finally {
			if (contentManager != null) {
				contentManager.close();
			}
		}
	}

	/**
	 * Keeps the query of the request's parameters: table (the folder), columns (the properties,
	 * comma-separated), limit, orderby, sort and filterGroups (the query builder's filters).
	 */
	public Object saveQuery(RequestData rdata, Entry entry) {
		Messages i18n = Messages.createMsg(IICEPluginConstants.I18N_BUNDLE_LOCATION, rdata.getLocale());
		String folder = rdata.getParameter(IICEPluginConstants.SELECTED_TABLE_ATTRIBUTE);
		ContentManager contentManager = null;
		try {
			JSONObject json = new JSONObject();
			JSONArray tables = new JSONArray();
			// A missing table parameter is stored as an empty folder name rather than being left
			// out of the array.
			tables.add(folder != null ? folder : ""); //$NON-NLS-1$
			json.put(IICEPluginConstants.TABLES_ATTRIBUTE, tables);
			JSONArray columns = new JSONArray();
			columns.addAll(Util.convertToList(rdata.getParameter(IICEPluginConstants.COLUMNS_ATTRIBUTE)));
			json.put(IICEPluginConstants.COLUMNS_ATTRIBUTE, columns);
			json.put(IICEPluginConstants.LIMIT_ATTRIBUTE, rdata.getParameter(IICEPluginConstants.LIMIT_ATTRIBUTE));
			json.put(IICEPluginConstants.ORDER_BY_ATTRIBUTE, Util.getStringSafe(rdata.getParameters(), IICEPluginConstants.ORDER_BY_ATTRIBUTE));
			String sort = rdata.getParameter(IICEPluginConstants.SORT_ORDER_ATTRIBUTE);
			// An empty or missing sort order is stored as "ASC".
			json.put(IICEPluginConstants.SORT_ORDER_ATTRIBUTE, Util.isEmpty(sort) ? "ASC" : sort); //$NON-NLS-1$
			String filters = rdata.getParameter(IICEPluginConstants.IICE_QUERY_FILTER_GROUPS);
			// Missing filters become "[]" so that parse always receives array text; parse can
			// throw IOException, which is caught below.
			json.put(IICEPluginConstants.IICE_QUERY_FILTER_GROUPS, JSONArray.parse(Util.isEmpty(filters) ? "[]" : filters)); //$NON-NLS-1$

			// The query attributes are stored before the folder is resolved and the repository is
			// opened.
			new JSONHelper().saveJSONAttributes(json.toString(), entry, getId(), editorHelper, factory, rdata.getLocale());

			// the feed names each property by its label; the folder's subfolders are not counted as rows
			String urn = editorHelper.getFolderURN(entry, folder);
			contentManager = factory.createContentManager(entry);
			JSONObject mapping = new JSONObject();
			// Only the chosen columns get a mapping entry; for example, columns [Title] with label
			// "Document Title" store {"Title":"Document Title"}.
			for (IICEProperty p : contentManager.getPropertyAliasesOfFolder(urn)) {
				if (columns.contains(p.getName())) {
					mapping.put(p.getName(), p.getLabel());
				}
			}
			entry.addAttribute(IICEPluginConstants.PROPERTY_MAPPING, mapping.toString(), getId());
			// Stores how many subfolders the folder holds, as decimal text.
			entry.addAttribute(IICEPluginConstants.IICE_SUBFOLDERS_NUMBER, String.valueOf(contentManager.getSubFolders(urn).size()), getId());
			// Called after every attribute is in place, so the URL is generated from the finished
			// entry.
			entry.generateURL(getId());
			return respond(rdata, -3, i18n.getString("msg.saved", folder), null); //$NON-NLS-1$
		} catch (IICERuntimeException e) {
			return fail(rdata, e);
		} catch (IOException e) {
			// An IOException from parsing the filters or saving the attributes is reported to the
			// client as code 1508.
			return fail(rdata, new IICERuntimeException(e.getMessage(), e, 1508));
		} catch (HubException e) {
			log.error(e.getMessage(), e);
			return respond(rdata, 15, e.getMessage(), null);
		} finally {
			if (contentManager != null) {
				contentManager.close();
			}
		}
	}

	/** Offers the folders and, while fewer than max are offered, their subfolders ("a/b"). */
	private void offer(Entry entry, ContentManager contentManager, List<FolderWrapper> folders, String prefix, List<String> names,
			int max) throws HubException {
		// Walks the tree depth first and checks the cap before each folder, so no more than max
		// names are offered. For example, with max 2 and roots A (subfolder B) and C, the walk
		// offers A and then A/B, and C is skipped.
		for (FolderWrapper folder : folders) {
			if (names.size() >= max) {
				return;
			}
			String name = prefix + folder.getName();
			entry.addAttribute(IICEPluginConstants.AVAILABLE_FOLDERS_PREFIX + name, folder.getUrn(), getId());
			names.add(name);
			// The child names take the parent's full path plus "/", so nested folders get unique
			// keys such as "a/b/c".
			offer(entry, contentManager, contentManager.getSubFolders(folder.getUrn()), name + "/", names, max); //$NON-NLS-1$
		}
	}

	/** The names of the folders the entry was offered, in name order. */
	private static ArrayList<String> offeredFolders(Entry entry) {
		// The TreeSet sorts the names and removes duplicates, so both the editor list and the
		// cleanup in connect see each folder once, in name order.
		TreeSet<String> names = new TreeSet<String>();
		for (String name : entry.getAttributes().keySet()) {
			if (name.startsWith(IICEPluginConstants.AVAILABLE_FOLDERS_PREFIX)) {
				names.add(name.substring(IICEPluginConstants.AVAILABLE_FOLDERS_PREFIX.length()));
			}
		}
		return new ArrayList<String>(names);
	}

	private Object fail(RequestData rdata, IICERuntimeException e) {
		log.error(IICEMessages.getMessageId(e.getErrorCode()) + ": " + e.getMessage(), e); //$NON-NLS-1$
		// The cause's message is preferred because it carries the underlying repository error,
		// while the exception's own text is the plug-in's summary.
		String cause = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
		return respond(rdata, 15, IICEMessages.getErrorMessage(e.getErrorCode(), rdata.getLocale()) + " (" + cause + ")", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Object respond(RequestData rdata, int code, String text, String[] strings) {
		// The client's method and transport parameters are passed straight back, so the reply is
		// routed to the call that made the request.
		return respondClient(rdata.getParameter("method"), "message", code, text, strings, rdata.getParameter("transport"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
