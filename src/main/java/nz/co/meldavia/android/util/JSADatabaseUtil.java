/*
 * Closes a cursor while tolerating null, an already closed cursor and runtime errors raised during
 * close.
 */
package nz.co.meldavia.android.util;

import android.database.Cursor;

/**
 * Database helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSADatabaseUtil {

    /** Closes the cursor unless it is null or already closed; an error while closing is logged. */
    public static void closeCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        try {
            cursor.close();
        } catch (RuntimeException e) {
            JSALogUtil.logError("error closing cursor", e, JSADatabaseUtil.class);
        }
    }
}
