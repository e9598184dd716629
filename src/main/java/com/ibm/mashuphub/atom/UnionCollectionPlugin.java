package com.ibm.mashuphub.atom;

import com.ibm.mashuphub.core.extension.ICollectionMetaInfo;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;

/**
 * The union of several catalog collections under one name: a search answers with the entries of
 * all of them; an entry is looked up, changed and deleted in the first that has it, and a new one
 * made in the first.
 */
public class UnionCollectionPlugin implements CollectionPlugin {

	private final List<CollectionPlugin> plugins = new ArrayList<CollectionPlugin>();
	private final ICollectionMetaInfo metaInfo;

	/**
	 * @param plugins the collections.
	 * @param name the request name.
	 * @param title the title.
	 */
	public UnionCollectionPlugin(List<CollectionPlugin> plugins, String name, String title) {
		this.plugins.addAll(plugins);
		metaInfo = new CollectionMetaInfo(name, title, CollectionMetaInfo.SEARCH_TYPES);
	}

	public void addPlugin(CollectionPlugin... plugin) {
		plugins.addAll(Arrays.asList(plugin));
	}

	public ICollectionMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public String getFeed(AbderaContext context) throws HubException {
		Feed union = null;
		for (CollectionPlugin plugin : plugins) {
			String xml = plugin.getFeed(context);
			if (xml == null) {
				continue;
			}
			Document<Feed> doc = Abdera.getInstance().getParser().parse(new StringReader(xml));
			if (union == null) {
				union = doc.getRoot();
			} else {
				for (Entry entry : doc.getRoot().getEntries()) {
					union.addEntry(entry);
				}
			}
		}
		return union == null ? null : union.toString();
	}

	public String getEntry(AbderaContext context, String id) throws HubException {
		for (CollectionPlugin plugin : plugins) {
			String entry = plugin.getEntry(context, id);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

	public String createEntry(CreateContext context) throws HubException {
		return plugins.isEmpty() ? null : plugins.get(0).createEntry(context);
	}

	public int updateEntry(AbderaContext context, String id, Entry entry) throws HubException {
		for (CollectionPlugin plugin : plugins) {
			int changed = plugin.updateEntry(context, id, entry);
			if (changed > 0) {
				return changed;
			}
		}
		return 0;
	}

	public boolean deleteEntry(AbderaContext context, String id) throws HubException {
		for (CollectionPlugin plugin : plugins) {
			if (plugin.deleteEntry(context, id)) {
				return true;
			}
		}
		return false;
	}
}
