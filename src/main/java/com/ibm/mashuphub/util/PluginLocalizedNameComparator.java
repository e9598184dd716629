/*
 * Sorts old-generation plug-ins by name with a Collator of the given locale, or of the JVM default
 * when the locale is null.
 */
package com.ibm.mashuphub.util;

import com.ibm.mashuphub.model.Plugin;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders old-generation plug-ins by name, as the given locale sorts text.
 */
public class PluginLocalizedNameComparator implements Comparator<Plugin> {

	private final Collator collator;

	public PluginLocalizedNameComparator(Locale locale) {
		this.collator = Collator.getInstance(locale != null ? locale : Locale.getDefault());
	}

	public int compare(Plugin p1, Plugin p2) {
		// A null name compares as the text "null".
		return collator.compare(String.valueOf(p1.getName()), String.valueOf(p2.getName()));
	}
}
