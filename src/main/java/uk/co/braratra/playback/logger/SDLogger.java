/*
 * Declares the logging calls the library makes: one debug form and two error forms, the second
 * carrying a throwable.
 */
package uk.co.braratra.playback.logger;

/**
 * Logger of the download and stream library, so the library does not log through Android
 * directly.
 */
public interface SDLogger {

    void debug(String tag, String message);

    void error(String tag, String message);

    void error(String tag, String message, Throwable throwable);
}
