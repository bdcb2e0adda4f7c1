/*
 * Derives loader ids from a class name's hash, with a small index packed into the low bits.
 */
package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader id helpers: each class gets its own ids, so loaders of different fragments sharing a
 * loader manager do not clash.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSALoaderUtil {

    /** The first loader id of the class. */
    public static int getLoaderId(Class<?> cls) {
        return getLoaderId(cls, 0);
    }

    /** The loader id of the class with the index, 0 to 15. */
    public static int getLoaderId(Class<?> cls, int index) {
        // The index must fit the 4 bits freed by the shift below: a hash of 1 with index 3 gives
        // 16 | 3 = 19. The shift drops the hash's top 4 bits, so names whose hashes differ only
        // there give the same ids.
        if (index < 0 || index > 15) {
            throw new IllegalArgumentException("index must be 0 to 15: " + index);
        }
        // the class name's hash with the low 4 bits holding the index, kept positive
        return ((cls.getName().hashCode() << 4) | index) & 0x7fffffff;
    }

    /** The loader ids of the class with the indexes. */
    public static List<Integer> getLoaderIds(Class<?> cls, int[] indexes) {
        List<Integer> ids = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            // Ids follow the order of the indexes; an out-of-range index throws before any list is
            // returned.
            ids.add(getLoaderId(cls, index));
        }
        return ids;
    }
}
