/*
 * Wraps android.util.Log with variants that build the tag from classes, log the name of the
 * calling method read from the stack, or time work per class. Many public methods are aliases with
 * the same effect, so a change to one level or tag rule has to be repeated in each. The only
 * shared state is the map of start times, guarded by locking on the map itself; tags and caller
 * names are worked out again on every call.
 */
package nz.co.meldavia.android.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Static logging helpers. Messages are tagged with the simple names of the classes passed in (or
 * the given tag), and "JSALogUtil" when none is given. The method-call helpers log the name of the
 * calling method.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSALogUtil {

    private static final String TAG = "JSALogUtil";

    /** Start times of {@link #startTiming(Class)}, by class. */
    private static final Map<Class<?>, Long> timings = new HashMap<>();

    // region tags and callers

    private static String tag(Class<?>... classes) {
        // A null or empty class list, and a list holding only nulls below, both fall back to the
        // default tag.
        if (classes == null || classes.length == 0) {
            return TAG;
        }
        StringBuilder builder = new StringBuilder();
        for (Class<?> cls : classes) {
            if (cls == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            // Names are joined with slashes and nulls skipped: (A.class, null, B.class) gives
            // "A/B".
            builder.append(cls.getSimpleName());
        }
        return builder.length() > 0 ? builder.toString() : TAG;
    }

    /**
     * Returns "Class.method" of the method {@code depth} calls up the stack: 1 is the method that
     * calls this one, 2 the method that called that one, and so on.
     */
    public static String getCallerName(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is this method
        int index = Math.max(0, Math.min(depth, stack.length - 1));
        StackTraceElement element = stack[index];
        String className = element.getClassName();
        // Cutting at the last dot drops the package, so a frame of a.b.Foo.bar gives "Foo.bar"; a
        // nested class keeps its $ part.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }

    /** The method that called the JSALogUtil method that calls this one. */
    private static String callingMethod() {
        // 1 callingMethod, 2 the JSALogUtil method, 3 its caller
        return getCallerName(3);
    }

    // endregion

    // region errors

    public static void logError(String message, Class<?>... classes) {
        // String.valueOf logs a null message as the text "null".
        Log.e(tag(classes), String.valueOf(message));
    }

    public static void logError(String message, Throwable e, Class<?>... classes) {
        Log.e(tag(classes), String.valueOf(message), e);
    }

    public static void logErrorForClass(String message, Throwable e, Class<?> cls) {
        Log.e(tag(cls), String.valueOf(message), e);
    }

    public static void error(String message, Class<?>... classes) {
        Log.e(tag(classes), String.valueOf(message));
    }

    public static void error(String message, Throwable e, Class<?>... classes) {
        Log.e(tag(classes), String.valueOf(message), e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(String message, Throwable e, Class<?>... classes) {
        Log.e(tag(classes), String.valueOf(message), e);
    }

    // endregion

    // region warnings

    public static void warning(String message, Class<?>... classes) {
        Log.w(tag(classes), String.valueOf(message));
    }

    // endregion

    // region info, debug and verbose

    public static void info(String message, Class<?>... classes) {
        Log.i(tag(classes), String.valueOf(message));
    }

    public static void logInfo(String message, Class<?>... classes) {
        Log.i(tag(classes), String.valueOf(message));
    }

    public static void logDebug(String message, Class<?>... classes) {
        Log.d(tag(classes), String.valueOf(message));
    }

    public static void logDebug(String message, String tag) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logTagged(String message, String tag) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logMessage(String message, String tag) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebugValue(String message, String value) {
        // Plain concatenation: a null message or value shows as "null", and nothing is placed
        // between the two.
        Log.d(TAG, message + value);
    }

    public static void logDebug(Throwable e) {
        Log.d(TAG, String.valueOf(e), e);
    }

    /** Logs a duration in milliseconds. */
    public static void logDuration(int durationMillis) {
        Log.d(TAG, "duration: " + durationMillis + "ms");
    }

    public static void logVerbose(String message, Class<?>... classes) {
        Log.v(tag(classes), String.valueOf(message));
    }

    /** Logs a message with the error that caused it, as a warning. */
    public static void log(String message, Throwable e) {
        // This logs at warning level under the default tag.
        Log.w(TAG, String.valueOf(message), e);
    }

    // endregion

    // region method calls

    public static void log() {
        // callingMethod must be called directly from this public method; an extra method in
        // between would shift the stack depth and log the wrong frame.
        Log.d(TAG, callingMethod());
    }

    public static void logCall() {
        Log.d(TAG, callingMethod());
    }

    public static void logCurrentMethod() {
        Log.d(TAG, callingMethod());
    }

    public static void logMethod() {
        Log.d(TAG, callingMethod());
    }

    public static void logMethodCall() {
        Log.d(TAG, callingMethod());
    }

    public static void logMethodEntry() {
        Log.d(TAG, callingMethod());
    }

    public static void trace() {
        // Same frame lookup as above, logged at verbose level.
        Log.v(TAG, callingMethod());
    }

    /** Logs the calling lifecycle method of the given class. */
    public static void logLifecycle(Class<?> cls) {
        // The tag comes from the class and the message from the stack, so onResume of Foo logs
        // "Foo.onResume" under the tag "Foo".
        Log.d(tag(cls), callingMethod());
    }

    // endregion

    // region timing

    /** Starts (or restarts) the timing of the given class. */
    public static void startTiming(Class<?> cls) {
        synchronized (timings) {
            // Entries are never removed; starting again for the same class overwrites the start
            // time.
            timings.put(cls, System.currentTimeMillis());
        }
    }

    /** Logs the message with the time passed since {@link #startTiming(Class)} for the class. */
    public static void logTiming(Class<?> cls, String message) {
        Long start;
        synchronized (timings) {
            // Only the read is locked; the elapsed time is worked out and logged outside the lock,
            // so logging never holds up startTiming.
            start = timings.get(cls);
        }
        // A class that was never started logs "untimed" instead of a duration.
        String elapsed = start != null ? JSATimeUtil.formatDuration(System.currentTimeMillis() - start, true) : "untimed";
        Log.d(tag(cls), message + " [" + elapsed + "]");
    }

    // endregion
}
