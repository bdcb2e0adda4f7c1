/*
 * Wraps MediaScannerConnection.scanFile for a single file, with an optional MIME type.
 */
package nz.co.meldavia.android.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells the media store to scan a file, so it adds, updates or drops the file's entry.
 */
public abstract class JSASimpleMediaScanner {

    public static void scanFile(Context context, File file) {
        scanFileWithMimeType(context, file, null);
    }

    /** Scans the file as the MIME type; null lets the scanner tell the type from the file. */
    public static void scanFileWithMimeType(Context context, File file, String mimeType) {
        // Uses the application context so the scan does not hold on to an activity, and passes no
        // completion callback, so the caller is never told when the scan ends.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                mimeType != null ? new String[]{mimeType} : null, null);
    }
}
