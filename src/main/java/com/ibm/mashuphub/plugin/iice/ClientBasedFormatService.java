package com.ibm.mashuphub.plugin.iice;

import com.ibm.mashuphub.model.RequestData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the values of a feed for the client that asked for it: dates in its locale's form,
 * several values comma-separated.
 */
public class ClientBasedFormatService {

	private final DateFormat dateFormat;

	public ClientBasedFormatService(RequestData rdata) {
		Locale locale = rdata.getLocale() != null ? rdata.getLocale() : Locale.getDefault();
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
	}

	/** The value (String, Date, or an array of them) as text; "" for null. */
	public String format(Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for (Object v : (Object[]) value) {
				sb.append(sb.length() > 0 ? ", " : "").append(format(v)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.toString();
		}
		return value instanceof Date ? dateFormat.format((Date) value) : value.toString();
	}
}
