/*
 * Provides a size-capped LinkedHashMap that evicts entries in insertion order.
 */
package nz.co.meldavia.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAMapUtil {

    /** A map that holds at most {@code maxSize} entries, dropping the oldest entry first. */
    public static class FixedLengthMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;

        public FixedLengthMap(int maxSize) {
            super();
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // LinkedHashMap calls this after each insert. Insertion order is kept, so putting an
            // existing key again does not make it newer; with a max size of 2, putting a, b, c
            // leaves b and c.
            return size() > maxSize;
        }
    }
}
