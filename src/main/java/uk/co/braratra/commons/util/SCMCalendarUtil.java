/*
 * Converts between Calendar and the server's UTC timestamp text. Parsing tries the form with
 * milliseconds first and then the one without, and formatting always writes milliseconds.
 */
package uk.co.braratra.commons.util;

import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the server's timestamps: ISO 8601 in UTC, e.g. "2026-12-05T08:00:00.000Z"
 * (milliseconds optional when reading).
 */
public final class SCMCalendarUtil {

	private static final String[] PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};

	private SCMCalendarUtil() {
	}

	/** The timestamp in {@code value}, or {@code fallback} when it is null or not a timestamp. */
	@Nullable
	public static Calendar parse(@Nullable final String value, @Nullable final Calendar fallback) {
		// Null and unparseable text both give the fallback, so no exception escapes.
		if (value == null) {
			return fallback;
		}
		for (final String pattern : PATTERNS) {
			try {
				// A new UTC Calendar and a new formatter are made on every attempt, so nothing is
				// shared between threads.
				final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
				calendar.setTime(format(pattern).parse(value));
				return calendar;
			} catch (ParseException e) {
				// try the next form
			}
		}
		return fallback;
	}

	@Nullable
	public static Calendar parseCalendar(@Nullable final String value, @Nullable final Calendar fallback) {
		return parse(value, fallback);
	}

	public static String format(final Calendar calendar) {
		// Formats with the first pattern, so the output always has three millisecond digits and is
		// in UTC, whatever zone the Calendar itself uses.
		return format(PATTERNS[0]).format(calendar.getTime());
	}

	private static SimpleDateFormat format(final String pattern) {
		final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
		// them over.
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
