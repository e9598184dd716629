package com.ibm.mashuphub.plugin.iice.model;

import com.ibm.mashuphub.plugin.iice.utils.Util;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.Property;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the values of a content item's properties: a String or String[] (several values), a
 * Date or Date[] for the date types 6 and 18, null for a property the item lacks.
 */
public class ICIContentItemValuesCollector {

	private final Content content;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public ICIContentItemValuesCollector(Content content) {
		this.content = content;
	}

	public void collectValuesOfProperty(String name) {
		Property p = content.getPropertyByName(name);
		Object value = null;
		if (p != null) {
			String[] all = p.getValues();
			boolean multi = all != null && all.length > 1;
			if (p.getType() == 6 || p.getType() == 18) {
				value = multi ? Util.getAsDateValues(all) : Util.getAsDateValue(p.getValue());
			} else {
				value = multi ? all : p.getValue();
			}
		}
		values.put(name, value);
	}

	public Object getCollectedValue(String name) {
		return values.get(name);
	}
}
