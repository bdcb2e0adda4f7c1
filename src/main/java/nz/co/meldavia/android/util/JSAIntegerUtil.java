/*
 * Parses integers leniently with a fallback, and boxes int arrays into lists.
 */
package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAIntegerUtil {

    /** The text as an integer (surrounding blanks ignored), or the default when it is null or not one. */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Trimming lets " 42 " parse as 42, while "4.2" or an out-of-range "3000000000" throws
            // and yields the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static List<Integer> toList(int[] values) {
        // The list is sized to the array and keeps its order; a null array throws
        // NullPointerException.
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
