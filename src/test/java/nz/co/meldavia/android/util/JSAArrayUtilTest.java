/*
 * Checks the JSAArrayUtil helpers on small fixed inputs: filtering, indexed mapping, searching,
 * subtracting and converting to a primitive array. Every result is expected to keep the order of
 * the input.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JSAArrayUtilTest {

    @Test
    public void filtersMapsAndSearchesKeepTheOrderOfTheItems() {
        // The list holds a null, so every predicate must cope with it; the startsWith filter
        // guards against it itself.
        List<String> formats = Arrays.asList("mp3", "flac", null, "mp3-320", "aac");

        assertEquals(Arrays.asList("mp3", "mp3-320"), JSAArrayUtil.filterCollection(formats, new JSAArrayUtil.FilterFunction<String>() {
            @Override
            public boolean test(String format) {
                return format != null && format.startsWith("mp3");
            }
        }));
        // NonNullFilterFunction drops only the null and keeps the rest in order.
        assertEquals(Arrays.asList("mp3", "flac", "mp3-320", "aac"),
                JSAArrayUtil.filterCollection(formats, new JSAFilterUtil.NonNullFilterFunction<String>()));
        // The index passed to apply is the zero-based position, so "a" gets 0 and "b" gets 1.
        assertEquals(Arrays.asList("entry.0=a", "entry.1=b"), JSAArrayUtil.mapIndexedArray(new String[]{"a", "b"},
                new JSAArrayUtil.MapIndexedFunction<String, String>() {
                    @Override
                    public String apply(String value, int index) {
                        return "entry." + index + "=" + value;
                    }
                }));
        // 3 counts the null as well: mp3, flac, null, then mp3-320.
        assertEquals(3, JSAArrayUtil.indexOfMatch(formats, new JSAArrayUtil.IndexOfFunction<String>() {
            @Override
            public boolean matches(String format) {
                return "mp3-320".equals(format);
            }
        }));
        // No match gives null, not an exception.
        assertNull(JSAArrayUtil.findInCollection(formats, new JSAArrayUtil.FindFunction<String>() {
            @Override
            public boolean matches(String format) {
                return "ogg".equals(format);
            }
        }));
    }

    @Test
    public void subtractingKeepsDuplicatesOfKeptItems() {
        // Every element found in the second list is removed, both 3s are kept, and 5, which is not
        // in the first list, is ignored.
        assertEquals(Arrays.asList(1L, 3L, 3L), JSAArrayUtil.subtract(Arrays.asList(1L, 2L, 3L, 3L, 4L), Arrays.asList(2L, 4L, 5L)));
        assertArrayEquals(new boolean[]{true, false}, JSAArrayUtil.toBooleanArray(Arrays.asList(true, false)));
    }
}
