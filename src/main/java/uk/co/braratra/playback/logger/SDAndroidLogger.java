/*
 * Keeps one shared logger that sends every SDLogger call straight to android.util.Log: debug goes
 * to Log.d, and both error forms go to Log.e with any throwable passed along.
 */
package uk.co.braratra.playback.logger;

import android.util.Log;

/**
 * The logger that writes to the Android log.
 */
public final class SDAndroidLogger implements SDLogger {

    private static final SDAndroidLogger INSTANCE = new SDAndroidLogger();

    /**
     * The constructor is private, so INSTANCE is the only object and callers reach it through
     * getInstance.
     */
    private SDAndroidLogger() {
    }

    public static SDAndroidLogger getInstance() {
        return INSTANCE;
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
