/*
 * Driven by args that name an update kind. Cancelled removes the notification at once, removed
 * counts nothing as queued, and every other kind recounts from the database. It counts only the
 * user's own downloads (the USER_DOWNLOAD source) by state and sums byte progress over the
 * downloader's active downloads. It then shows one of two notifications under one fixed id, so
 * each run replaces or cancels the one before.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import nz.co.meldavia.android.background.JSABackgroundJob;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * Shows, updates or removes the notification of the user's downloads: while tracks are queued it
 * shows how many and the progress of those downloading; once none are, it tells of the failed
 * ones, if any.
 */
public class SDIUpdateDownloadNotificationJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    /**
     * One id for every notification this job posts, so notify replaces the same notification and
     * cancel removes it.
     */
    static final int NOTIFICATION_ID = 0x5d1d;

    private static final String ARG_UPDATE = "update";

    /**
     * In execute, added, progress and failed take the same path; only cancelled and removed are
     * handled differently.
     */
    private static final int UPDATE_ADDED = 1;
    private static final int UPDATE_REMOVED = 2;
    private static final int UPDATE_PROGRESS = 3;
    private static final int UPDATE_FAILED = 4;
    private static final int UPDATE_CANCELLED = 5;

    private static final SDIDownloadTrack.DownloadSource[] USER_SOURCES = {SDIDownloadTrack.DownloadSource.USER_DOWNLOAD};

    @NonNull
    public static Bundle createAddedArgs() {
        return createArgs(UPDATE_ADDED);
    }

    @NonNull
    public static Bundle createRemovedArgs() {
        return createArgs(UPDATE_REMOVED);
    }

    @NonNull
    public static Bundle createProgressArgs() {
        return createArgs(UPDATE_PROGRESS);
    }

    @NonNull
    public static Bundle createFailedArgs() {
        return createArgs(UPDATE_FAILED);
    }

    @NonNull
    public static Bundle createCancelledArgs() {
        return createArgs(UPDATE_CANCELLED);
    }

    @NonNull
    private static Bundle createArgs(final int update) {
        final Bundle args = new Bundle();
        args.putInt(ARG_UPDATE, update);
        return args;
    }

    @Override
    public Void execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // params must not be null. A missing key reads as 0, which matches no kind and so takes
        // the recount path.
        final int update = params.getInt(ARG_UPDATE);
        if (update == UPDATE_CANCELLED) {
            notificationManager.cancel(NOTIFICATION_ID);
            return null;
        }

        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        // States 0 and 2 count as queued, and -1 and -2 as failed. After a removal, queued is
        // forced to 0, so only the failed notification or none is shown.
        final int queued = update == UPDATE_REMOVED ? 0 : SDIDownloadTrack.countByStateAndSource(db, new int[]{0, 2}, USER_SOURCES);
        final int failed = SDIDownloadTrack.countByStateAndSource(db, new int[]{-1, -2}, USER_SOURCES);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (queued != 0) {
            long downloadedBytes = 0;
            long totalBytes = 0;
            for (final SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> download : SDIApplication.getDownloader().getActiveDownloads()) {
                // Downloads whose size is zero or less are left out, so they neither add to the
                // total nor lower the percentage.
                if (download.getTotalBytes() <= 0) continue;
                downloadedBytes += download.getDownloadedBytes();
                totalBytes += download.getTotalBytes();
            }
            // The percent is downloaded * 100 / total over the sized downloads: 30 of 60 MB plus
            // 10 of 40 MB gives 40. With no sized download the bar is indeterminate. The queued
            // count is passed twice, once to pick the plural form and once to fill it in. Ongoing
            // keeps the user from swiping the notification away.
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setContentTitle(context.getResources().getQuantityString(R.plurals.sdi_download_notification_queued, queued, queued))
                    .setProgress(100, totalBytes == 0 ? 0 : (int) (downloadedBytes * 100 / totalBytes), totalBytes == 0);
        } else if (failed != 0) {
            // Shown only when nothing is queued; auto-cancel removes it once it is tapped.
            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setAutoCancel(true)
                    .setContentTitle(context.getResources().getQuantityString(R.plurals.sdi_download_notification_failed, failed, failed));
        } else {
            // With nothing queued or failed, any earlier notification is removed.
            notificationManager.cancel(NOTIFICATION_ID);
            return null;
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        return null;
    }

}
