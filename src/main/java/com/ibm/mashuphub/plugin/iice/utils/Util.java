package com.ibm.mashuphub.plugin.iice.utils;

import com.ibm.mashuphub.model.dataobject.Entry;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Helpers of the content repository plug-in.
 * <p>
 * Filters with parameters: a parameter is written into a filter between two separators, "$" (a
 * text or number parameter) or "#" (a date parameter), each repeated as often as the length that
 * starts the filter says, for example <code>2:(Author = $$who$$)</code>. The length is one more
 * than the longest run of either character in the filter's text, so no separator can be mistaken
 * for text.
 */
public class Util {

	private static final char STRING_SEPARATOR = '$';
	private static final char DATE_SEPARATOR = '#';
	private static final Pattern HEADER = Pattern.compile("^(\\d+):"); //$NON-NLS-1$

	public static String getStringSafe(Entry entry, String key) {
		String value = entry.getAttribute(key);
		return value != null ? value : ""; //$NON-NLS-1$
	}

	public static String getStringSafe(Map<String, ?> map, String key) {
		Object value = map.get(key);
		return value != null ? value.toString() : ""; //$NON-NLS-1$
	}

	/** The comma-separated names, trimmed, the empty ones left out. */
	public static List<String> convertToList(String csv) {
		List<String> list = new ArrayList<String>();
		if (csv != null) {
			for (String s : csv.split(",")) { //$NON-NLS-1$
				if (s.trim().length() > 0) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}

	public static String convertToCSV(List<String> list) {
		return String.join(",", list); //$NON-NLS-1$
	}

	/** A filter constant, its quotes doubled. */
	public static String escape(String value) {
		return value.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The parts of a property of a complex property, for example "Address.City". */
	public static String[] splitPropertyNames(String name) {
		return name.split("\\."); //$NON-NLS-1$
	}

	public static String formatMessage(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}

	/**
	 * @return the value as a number; def for no value or one that is no number, max for a
	 *         larger one
	 */
	public static int getInteger(String value, String name, int def, int max, Log log) {
		if (isEmpty(value)) {
			return def;
		}
		try {
			return Math.min(Integer.parseInt(value.trim()), max);
		} catch (NumberFormatException e) {
			log.warn(name + " is not a number: " + value); //$NON-NLS-1$
			return def;
		}
	}

	/** The separator length for the filters of this text. */
	public static int getVariableSeparatorLength(String text) {
		int longest = 0;
		int run = 0;
		char last = 0;
		for (char c : text.toCharArray()) {
			run = (c == STRING_SEPARATOR || c == DATE_SEPARATOR) && c == last ? run + 1
					: (c == STRING_SEPARATOR || c == DATE_SEPARATOR) ? 1 : 0;
			last = c;
			longest = Math.max(longest, run);
		}
		return longest + 1;
	}

	public static String getStringVariableSeparator(int length) {
		return repeat(STRING_SEPARATOR, length);
	}

	public static String getDateVariableSeparator(int length) {
		return repeat(DATE_SEPARATOR, length);
	}

	private static String repeat(char c, int length) {
		return String.valueOf(c).repeat(length);
	}

	/** The filters with the separator length in front, or "" for no filters. */
	public static String addVariableSeparatorLengthHeader(String filters, int length) {
		return isEmpty(filters) ? "" : length + ":" + filters; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts the parameters' values into the filters, quoted (a date as epoch milliseconds), and
	 * takes the separator length away.
	 * @throws IllegalArgumentException for a parameter without a value or a date that cannot be read
	 */
	public static String insertParametersVaues(String filters, HashMap<String, String> parameters, Locale locale) {
		Matcher header = HEADER.matcher(filters);
		if (!header.find()) {
			return filters;
		}
		int length = Integer.parseInt(header.group(1));
		String text = filters.substring(header.end());
		for (char sep : new char[] { STRING_SEPARATOR, DATE_SEPARATOR }) {
			String s = Pattern.quote(repeat(sep, length));
			Matcher m = Pattern.compile(s + "(.*?)" + s).matcher(text); //$NON-NLS-1$
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = parameters.get(m.group(1));
				if (value == null) {
					throw new IllegalArgumentException("No value for the parameter " + m.group(1)); //$NON-NLS-1$
				}
				value = sep == DATE_SEPARATOR ? String.valueOf(parseDateString(value, locale)) : escape(value);
				m.appendReplacement(sb, Matcher.quoteReplacement("'" + value + "'")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			m.appendTail(sb);
			text = sb.toString();
		}
		return text;
	}

	/**
	 * A date as epoch milliseconds: a number as it is, else a date in the locale's short form or
	 * as yyyy-MM-dd.
	 * @throws IllegalArgumentException for a text that is none of these
	 */
	public static long parseDateString(String value, Locale locale) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			// not epoch milliseconds
		}
		for (DateFormat format : new DateFormat[] { DateFormat.getDateInstance(DateFormat.SHORT, locale != null ? locale : Locale.getDefault()),
				new SimpleDateFormat("yyyy-MM-dd") }) { //$NON-NLS-1$
			try {
				format.setLenient(false);
				return format.parse(value.trim()).getTime();
			} catch (ParseException e) {
				// the next form
			}
		}
		throw new IllegalArgumentException("Not a date: " + value); //$NON-NLS-1$
	}

	/** Whether the text holds a character that XML 1.0 does not allow. */
	public static boolean hasIllegalXMLCharacters(String text) {
		for (char c : text.toCharArray()) {
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' || c == 0xFFFE || c == 0xFFFF) {
				return true;
			}
		}
		return false;
	}

	/** Epoch milliseconds as a Date; null for no value. */
	public static Date getAsDateValue(String value) {
		return isEmpty(value) ? null : new Date(Long.parseLong(value.trim()));
	}

	public static Date[] getAsDateValues(String[] values) {
		if (values == null) {
			return null;
		}
		Date[] dates = new Date[values.length];
		for (int i = 0; i < values.length; i++) {
			dates[i] = getAsDateValue(values[i]);
		}
		return dates;
	}
}
