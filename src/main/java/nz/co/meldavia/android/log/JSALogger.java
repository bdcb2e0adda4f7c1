/*
 * Declares tagged logging at four levels, with a throwable variant for errors and a generic one,
 * so callers depend on this interface rather than on a platform logger.
 */
package nz.co.meldavia.android.log;

/**
 * A tagged logger, so that library classes can log without naming the platform's log.
 */
public interface JSALogger {

    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);

    void error(String tag, String message, Throwable throwable);

    /** Logs a message with the error that caused it at the default level. */
    void log(String tag, String message, Throwable throwable);
}
