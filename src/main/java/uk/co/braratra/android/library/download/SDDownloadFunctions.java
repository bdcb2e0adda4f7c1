/*
 * Holds the functions a downloader runs per item. GeneralDownloadFunction first resolves a queued
 * item's format, download url and target file from the app database and SDIApplication. It then
 * streams the HTTP body into that file, reporting progress and checking for cancellation between
 * chunks.
 */
package uk.co.braratra.android.library.download;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.playback.SDHttpDataStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

/**
 * The functions a downloader fetches its items with.
 */
final class SDDownloadFunctions {

    /**
     * A holder of nested classes only; it is never instantiated.
     */
    private SDDownloadFunctions() {
    }

    /**
     * Fetches a queued track from its download URL into the file of its cache track.
     */
    static final class GeneralDownloadFunction implements SDDownloader.Function<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

        /**
         * Thirty seconds, passed to SDHttpDataStream.open as its timeout.
         */
        private static final int TIMEOUT_MS = 30000;

        @NonNull
        private final SDLogger logger;

        GeneralDownloadFunction(@NonNull final SDLogger logger) {
            this.logger = logger;
        }

        @Override
        public void download(@NonNull final SDDownloader.ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> progressItem) throws Exception {
            final SDIDownloadQueue.DownloadItem item = progressItem.getItem();
            final SDIDbeCacheTrack cacheTrack = item.getCacheTrack();
            final Context context = SDIApplication.getInstance();
            // The format is looked up by the cache track's format row id, and its store id goes
            // into the download url.
            final SDIFormat format = SDIFormat.getByDbId(SDIApplication.getDbHelper().getReadableDatabase(), cacheTrack.getFormatId());
            final String url = SDIDownloadTrackJob.getDownloadUrl(context, item.getTrack().getSdiId(), format.getSdiId(), item.getCacheTrackConfig());
            final File file = cacheTrack.getFile(context);
            final File directory = file.getParentFile();
            // isDirectory is checked first because mkdirs returns false for a directory that
            // already exists. Only a missing directory that cannot be made aborts the download.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create directory: " + directory);
            }
            logger.debug("SDDownloadFunctions", "downloading " + url + " to " + file);

            // try-with-resources closes both streams on success, failure or cancel.
            // FileOutputStream truncates the file, so each run rewrites it from the start.
            try (SDSizeInputStream in = SDHttpDataStream.open(url, 0, TIMEOUT_MS);
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16 * 1024];
                int read;
                // Cancellation is checked before each read, so a cancel stops within one 16 KiB
                // chunk. The partial file stays on disk and the method returns without throwing.
                while (!progressItem.isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Progress is reported as the stream's bytes read against its total size, both
                    // taken from SDSizeInputStream.
                    progressItem.setProgress(in.getBytesRead(), in.getSize());
                }
            }
        }

    }

}
