package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.FeedContent;
import com.ibm.mashuphub.plugin.iice.model.IICEDataModel;
import com.ibm.mashuphub.util.feed.BaseFeedWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the items of a content repository feed as an Atom feed: one entry an item, its
 * properties the elements of the entry's content.
 */
public class AtomFeedWriter {

	/** A feed of these rows, the values named by names. */
	public FeedContent createFeed(Entry entry, String[] names, String[][] rows) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseFeedWriter writer = start(entry, out, names);
		for (int i = 0; i < rows.length; i++) {
			writer.writeFeedRow(title(rows[i], i), entry.getCreatorId(), i, rows[i], 0, rows[i].length);
		}
		writer.finalizeFeed();
		return new FeedContent(out.toByteArray(), entry.getLifeTime());
	}

	/** A feed of the model's items, their values written by format. */
	public FeedContent createFeed(Entry entry, IICEDataModel model, ClientBasedFormatService format) throws IOException {
		List<List<Object>> items = model.getItems();
		String[][] rows = new String[items.size()][];
		for (int i = 0; i < rows.length; i++) {
			List<Object> item = items.get(i);
			rows[i] = new String[item.size()];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = format.format(item.get(j));
			}
		}
		return createFeed(entry, model.getLabels(), rows);
	}

	private BaseFeedWriter start(Entry entry, ByteArrayOutputStream out, String[] names) throws IOException {
		BaseFeedWriter writer = new BaseFeedWriter(out, false);
		String url = entry.getUrl() != null ? entry.getUrl() : ""; //$NON-NLS-1$
		writer.writeDefaultAtomElements(url, entry.getTitle(), url, entry.getDescription());
		writer.setColumnHeaders(BaseFeedWriter.initColumnNames(names, -1, -1));
		return writer;
	}

	/** The first value of the row, or "Item n". */
	private static String title(String[] row, int index) {
		return row.length > 0 && row[0] != null && row[0].length() > 0 ? row[0] : "Item " + (index + 1); //$NON-NLS-1$
	}
}
