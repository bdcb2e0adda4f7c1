/*
 * Forwards each level of the logger interface to the matching android.util.Log call through one
 * shared instance. Extra logX names delegate to the interface methods.
 */
package nz.co.meldavia.android.log;

import android.util.Log;

/**
 * {@link JSALogger} that writes to the Android log.
 */
public class JSAAndroidLogger implements JSALogger {

    private static final JSAAndroidLogger instance = new JSAAndroidLogger();

    public static JSAAndroidLogger getInstance() {
        return instance;
    }

    @Override
    public void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches the platform
        // log.
        Log.d(tag, String.valueOf(message));
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    @Override
    public void log(String tag, String message, Throwable throwable) {
        // The generic log method writes at warning level, together with the throwable's stack
        // trace.
        Log.w(tag, String.valueOf(message), throwable);
    }

    /**
     * Same as debug; the logX methods only give other names to the calls above.
     */
    public void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public void logError(String tag, String message) {
        error(tag, message);
    }

    public void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
