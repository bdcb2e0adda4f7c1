/*
 * A static helper rather than a background job: the caller supplies the database and the thread.
 * The reset itself is done by SDIDownloadTrack.resetErroredBySources, and only a change is
 * broadcast.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * Puts the failed downloads of the given sources back in the waiting state, so the downloader
 * tries them again.
 */
public final class SDIRestoreFailedDownloadsJob {

    private SDIRestoreFailedDownloadsJob() {
    }

    /** Returns the number of downloads restored. */
    public static int restoreFailedDownloads(@NonNull final Context context, @NonNull final SQLiteDatabase db,
                                             @NonNull final SDIDownloadTrack.DownloadSource[] downloadSources) {
        final int restored = SDIDownloadTrack.resetErroredBySources(db, downloadSources);
        // Listeners hear download_queue_modified only when at least one download changed state.
        if (restored != 0) JSABroadcastSender.sendAction(context, "download_queue_modified");
        return restored;
    }

}
