/*
 * Names three stream formats by their store ids and resolves each one through
 * SDIDownloadTrackJob.builtInFormat. That method prefers the stored row and otherwise builds a
 * format from the bitrate and file format given here. getFormat chooses between the first and
 * third formats by connection type. The second format appears only in getSupportedFormats.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import uk.co.braratra.android.library.eo.SDIFormat;

/**
 * The formats streamed tracks are fetched in, and the folder their cache tracks are kept in.
 */
public final class SDIDownloadStreamTrackJob {

    /**
     * STREAM_FORMAT_SDI_ID and SECOND_STREAM_FORMAT_SDI_ID hold the same ids as
     * SDIDownloadTrackJob's medium formats, so they resolve to the same stored rows.
     */
    private static final long STREAM_FORMAT_SDI_ID = 17;
    private static final long SECOND_STREAM_FORMAT_SDI_ID = 26;
    private static final long THIRD_STREAM_FORMAT_SDI_ID = 5;

    private SDIDownloadStreamTrackJob() {
    }

    @NonNull
    public static File getStreamFolder(@NonNull final Context context) {
        // A cache subfolder kept apart from the preview folder.
        return new File(context.getCacheDir(), "stream");
    }

    /** The best stream format, used on Wi-Fi. */
    @NonNull
    public static SDIFormat getStreamFormat(@Nullable final SQLiteDatabase db) {
        return SDIDownloadTrackJob.builtInFormat(db, STREAM_FORMAT_SDI_ID, 320, "MP3");
    }

    @NonNull
    public static SDIFormat getSecondStreamFormat(@Nullable final SQLiteDatabase db) {
        return SDIDownloadTrackJob.builtInFormat(db, SECOND_STREAM_FORMAT_SDI_ID, 256, "AAC");
    }

    /** The smallest stream format, used on a mobile connection. */
    @NonNull
    public static SDIFormat getThirdStreamFormat(@Nullable final SQLiteDatabase db) {
        return SDIDownloadTrackJob.builtInFormat(db, THIRD_STREAM_FORMAT_SDI_ID, 128, "MP3");
    }

    @NonNull
    public static SDIFormat getFormat(final boolean wifiEnabled, @Nullable final SQLiteDatabase db) {
        // Only the two ends are chosen: true gives the first format and false gives the third.
        return wifiEnabled ? getStreamFormat(db) : getThirdStreamFormat(db);
    }

    @NonNull
    public static SDIFormat[] getSupportedFormats(@Nullable final SQLiteDatabase db) {
        // Ordered first, second, third. Each call can query the database up to three times.
        return new SDIFormat[]{getStreamFormat(db), getSecondStreamFormat(db), getThirdStreamFormat(db)};
    }

}
