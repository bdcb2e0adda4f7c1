/*
 * Converts between the store's ISO 8601 text and Date, and formats either one for display. Both
 * formatDate overloads end in the medium DateFormat of the device locale, and the String overload
 * goes through parseDate with a null fallback.
 */
package uk.co.braratra.android.library.util;

import android.support.annotation.Nullable;

import org.joda.time.format.ISODateTimeFormat;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates as the store writes them (ISO 8601, e.g. "2015-03-02" or "2015-03-02T00:00:00Z") and as the
 * screens show them (the device's medium date format, e.g. "2 Mar 2015").
 */
public final class SDIDateUtil {

	private SDIDateUtil() {
	}

	/** The store date, or {@code fallback} when it is missing or not a date. */
	public static Date parseDate(@Nullable String dateString, @Nullable Date fallback) {
		if (dateString == null || dateString.trim().length() == 0) {
			return fallback;
		}
		try {
			// dateTimeParser accepts a date alone or a date with a time and an optional offset.
			// Joda throws IllegalArgumentException on text it can't parse, which is caught below.
			return new Date(ISODateTimeFormat.dateTimeParser().parseMillis(dateString.trim()));
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/** The date in the device's medium format; "" without a date. */
	public static String formatDate(@Nullable Date date) {
		return date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
	}

	/** A store date in the device's medium format; text that is not a date is shown as it is. */
	public static String formatDate(@Nullable String dateString) {
		final Date date = parseDate(dateString, null);
		if (date == null) {
			// Text that doesn't parse, such as "soon", is shown as given; only null becomes empty.
			return dateString != null ? dateString : "";
		}
		return formatDate(date);
	}
}
