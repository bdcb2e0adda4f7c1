/*
 * Gives the single preview format and a cache subfolder for previews. The format is the stored row
 * with PREVIEW_FORMAT_SDI_ID when a database is given and the row exists, and otherwise it is
 * built from the values passed here.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import uk.co.braratra.android.library.eo.SDIFormat;

/**
 * The format track previews are fetched in, and the folder their cache tracks are kept in.
 */
public final class SDIDownloadPreviewTrackJob {

    private static final long PREVIEW_FORMAT_SDI_ID = 1;

    private SDIDownloadPreviewTrackJob() {
    }

    @NonNull
    public static File getPreviewFolder(@NonNull final Context context) {
        // Lives under the app's cache directory, which Android may clear, so previews can
        // disappear at any time.
        return new File(context.getCacheDir(), "preview");
    }

    @NonNull
    public static SDIFormat getPreviewFormat(@Nullable final SQLiteDatabase db) {
        // With a null database or no stored row, a new format with bitrate 96 and file format MP3
        // is built.
        return SDIDownloadTrackJob.builtInFormat(db, PREVIEW_FORMAT_SDI_ID, 96, "MP3");
    }

    @NonNull
    public static SDIFormat getFormat(@Nullable final SQLiteDatabase db) {
        return getPreviewFormat(db);
    }

    @NonNull
    public static SDIFormat[] getSupportedFormats(@Nullable final SQLiteDatabase db) {
        // An array of one, so previews are supported in that format only.
        return new SDIFormat[]{getPreviewFormat(db)};
    }

}
