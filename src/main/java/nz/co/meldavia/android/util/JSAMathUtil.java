/*
 * Wraps values into ranges and converts degrees to radians.
 */
package nz.co.meldavia.android.util;

/**
 * Math helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAMathUtil {

    /** The value wrapped into [min, max), e.g. an angle into [0, 2 pi). */
    public static double wrap(double value, double min, double max) {
        double range = max - min;
        double wrapped = (value - min) % range;
        if (wrapped < 0) {
            // Java's % keeps the sign of the dividend, so wrap(-30, 0, 360) first gives -30, and
            // adding the range gives 330.
            wrapped += range;
        }
        return wrapped + min;
    }

    /** The value wrapped into [min, max). */
    public static float wrap(float value, float min, float max) {
        return (float) wrap((double) value, min, max);
    }

    /** The index wrapped into [0, size): -1 becomes size - 1, size becomes 0. */
    public static int wrapIndex(int index, int size) {
        int wrapped = index % size;
        // Same sign rule: wrapIndex(-1, 5) gives -1 % 5 = -1, then 4; a size of 0 throws
        // ArithmeticException.
        return wrapped < 0 ? wrapped + size : wrapped;
    }

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }
}
