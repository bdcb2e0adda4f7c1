/*
 * Computes hash codes by boxing primitives and using their wrapper's hashCode, so results match
 * what a Double or Long key would hash to.
 */
package nz.co.meldavia.android.util;

/**
 * Hash code helpers; a null value hashes to 0.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAHashUtil {

    public static int hash(double value) {
        return Double.valueOf(value).hashCode();
    }

    public static int hash(long value) {
        return Long.valueOf(value).hashCode();
    }

    public static int hash(Object value) {
        return value != null ? value.hashCode() : 0;
    }
}
