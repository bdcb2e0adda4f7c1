package nz.co.meldavia.android.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Set helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSASetUtil {

    /** A set that holds at most {@code maxSize} items, dropping the oldest item first. */
    public static class FixedLengthSet<T> extends LinkedHashSet<T> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;

        public FixedLengthSet(int maxSize) {
            super();
            this.maxSize = maxSize;
        }

        @Override
        public boolean add(T item) {
            boolean added = super.add(item);
            if (added && size() > maxSize) {
                Iterator<T> iterator = iterator();
                iterator.next();
                iterator.remove();
            }
            return added;
        }
    }
}
