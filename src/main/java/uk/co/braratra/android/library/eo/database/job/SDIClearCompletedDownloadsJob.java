/*
 * createArgs stores the sources as their enum names, since the Bundle holds them as a string
 * array, and execute turns the names back into DownloadSource values. The delete goes through
 * SDIDownloadTrack.deleteCompletedBySources on the writable database. download_queue_modified is
 * broadcast only when something was removed.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;

/**
 * Removes the completed downloads of the given download sources from the download queue. The
 * result is the number of rows removed.
 */
public class SDIClearCompletedDownloadsJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

    private static final String ARG_DOWNLOAD_SOURCES = "download_sources";

    @NonNull
    public static Bundle createArgs(@NonNull final SDIDownloadTrack.DownloadSource[] downloadSources) {
        final String[] names = new String[downloadSources.length];
        for (int i = 0; i < downloadSources.length; i++) names[i] = downloadSources[i].name();
        final Bundle args = new Bundle();
        args.putStringArray(ARG_DOWNLOAD_SOURCES, names);
        return args;
    }

    @Override
    public Integer execute(final Context context, final Bundle params, final Handler handler) throws Exception {
        // params must hold the array made by createArgs; a null params or a missing array throws
        // NullPointerException here or on the next line.
        final String[] names = params.getStringArray(ARG_DOWNLOAD_SOURCES);
        final SDIDownloadTrack.DownloadSource[] downloadSources = new SDIDownloadTrack.DownloadSource[names.length];
        // valueOf throws IllegalArgumentException for a name that matches no DownloadSource
        // constant.
        for (int i = 0; i < names.length; i++) downloadSources[i] = SDIDownloadTrack.DownloadSource.valueOf(names[i]);

        final int removed = SDIDownloadTrack.deleteCompletedBySources(SDIApplication.getDbHelper().getWritableDatabase(), downloadSources);
        // Nothing is broadcast when no row was removed, so listeners aren't woken for an unchanged
        // queue.
        if (removed != 0) JSABroadcastSender.sendAction(context, "download_queue_modified");
        return removed;
    }

}
