/*
 * Delegates both calls to SDIDownloadStreamTrackJob, so catalogue tracks are cached in exactly the
 * stream formats and follow any change to them.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.eo.SDIFormat;

/**
 * The formats catalogue tracks are cached in: the stream formats.
 */
public final class SDIDownloadCatalogTrackJob {

    private SDIDownloadCatalogTrackJob() {
    }

    @NonNull
    public static SDIFormat getFormat(final boolean wifiEnabled, @Nullable final SQLiteDatabase db) {
        // On Wi-Fi this gives getStreamFormat; otherwise it gives getThirdStreamFormat.
        return SDIDownloadStreamTrackJob.getFormat(wifiEnabled, db);
    }

    @NonNull
    public static SDIFormat[] getSupportedFormats(@Nullable final SQLiteDatabase db) {
        return SDIDownloadStreamTrackJob.getSupportedFormats(db);
    }

}
