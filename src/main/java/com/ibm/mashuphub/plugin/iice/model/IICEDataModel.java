package com.ibm.mashuphub.plugin.iice.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The items a feed lists: per item the values of the collected properties, in their order, and the
 * label each property gets in the feed (from the property mapping, else its name).
 */
public class IICEDataModel {

	private final List<String> properties;
	private final String[] labels;
	private final List<List<Object>> items = new ArrayList<List<Object>>();

	public IICEDataModel(List<String> properties, Map<String, String> propertyMapping) {
		this.properties = properties;
		labels = new String[properties.size()];
		for (int i = 0; i < labels.length; i++) {
			Object label = propertyMapping != null ? propertyMapping.get(properties.get(i)) : null;
			labels[i] = label != null ? label.toString() : properties.get(i);
		}
	}

	/**
	 * @param names the properties of the values, in the model's order
	 */
	public void addItem(String[] names, List<Object> values) {
		List<Object> item = new ArrayList<Object>(properties.size());
		for (String property : properties) {
			int i = java.util.Arrays.asList(names).indexOf(property);
			item.add(i >= 0 && i < values.size() ? values.get(i) : null);
		}
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	/** Drops the items after the first max. */
	public void shrink(int max) {
		while (items.size() > Math.max(max, 0)) {
			items.remove(items.size() - 1);
		}
	}

	/** Takes each of these characters out of the labels. */
	public void removeInvalidXMLCharsFromLabels(String invalidChars) {
		if (invalidChars == null) {
			return;
		}
		for (int i = 0; i < labels.length; i++) {
			for (char c : invalidChars.toCharArray()) {
				labels[i] = labels[i].replace(String.valueOf(c), ""); //$NON-NLS-1$
			}
		}
	}

	public String[] getLabels() {
		return labels;
	}

	public List<List<Object>> getItems() {
		return items;
	}
}
