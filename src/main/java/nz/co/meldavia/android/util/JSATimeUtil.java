package nz.co.meldavia.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formatting helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSATimeUtil {

    /** Formats a duration such as "1h 2m 3s", with seconds at least. */
    public static String formatDuration(long millis) {
        return formatDuration(millis, false);
    }

    /**
     * Formats a duration such as "1h 2m 3s", or "1h 2m 3s 45ms" with {@code includeMillis};
     * hours and minutes are left out while they are zero.
     */
    public static String formatDuration(long millis, boolean includeMillis) {
        StringBuilder builder = new StringBuilder();
        if (millis < 0) {
            builder.append('-');
            millis = -millis;
        }
        long hours = millis / 3600000L;
        long minutes = (millis / 60000L) % 60;
        long seconds = (millis / 1000L) % 60;
        if (hours > 0) {
            builder.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0) {
            builder.append(minutes).append("m ");
        }
        builder.append(seconds).append('s');
        if (includeMillis) {
            builder.append(' ').append(millis % 1000).append("ms");
        }
        return builder.toString();
    }

    /** Formats the calendar's time with the pattern in the time zone; null for a null calendar. */
    public static String formatCalendar(Calendar calendar, String pattern, TimeZone timeZone) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(calendar.getTime());
    }
}
