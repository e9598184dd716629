/*
 * Sorts editors by their name label in one locale, using that locale's Collator; a null locale
 * means the JVM default.
 */
package com.ibm.mashuphub.util;

import com.ibm.mashuphub.core.internal.extension.EditorInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders editors by their name in the given locale.
 */
public class EditorInfoComparator implements Comparator<EditorInfo> {

	private final Locale locale;
	private final Collator collator;

	public EditorInfoComparator(Locale locale) {
		this.locale = locale != null ? locale : Locale.getDefault();
		this.collator = Collator.getInstance(this.locale);
	}

	public int compare(EditorInfo e1, EditorInfo e2) {
		// String.valueOf turns a null label into "null", which then sorts as that text.
		return collator.compare(String.valueOf(e1.getNameLabel(locale)), String.valueOf(e2.getNameLabel(locale)));
	}
}
