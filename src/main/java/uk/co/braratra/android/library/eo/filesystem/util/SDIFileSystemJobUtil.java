/*
 * Wraps two file system jobs in intent services. Each nested service passes its job class to
 * JSABackgroundJobIntentService in its no-argument constructor, and the base class creates and
 * runs that job. Its static methods ask the base class to start the service for a context. The
 * three start methods of the spring-clean service all end in the same base call, so calling any of
 * them has the same effect.
 */
package uk.co.braratra.android.library.eo.filesystem.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.eo.filesystem.job.SDISpringCleanCacheTracksJob;
import uk.co.braratra.android.library.eo.filesystem.job.SDITidyMediaStoreJob;

/**
 * The services that run the file system jobs in the background.
 */
public final class SDIFileSystemJobUtil {

    /**
     * Private, so the class serves only as a holder for the nested services.
     */
    private SDIFileSystemJobUtil() {
    }

    /**
     * Runs {@link SDISpringCleanCacheTracksJob}, one at a time.
     */
    public static class SpringCleanCacheTracksIntentService extends JSABackgroundJobIntentService<SDISpringCleanCacheTracksJob> {

        public SpringCleanCacheTracksIntentService() {
            // The job class given here is what the base service creates and runs on each start.
            super(SDISpringCleanCacheTracksJob.class, 1, 0);
        }

        public static void start(final Context context) {
            JSABackgroundJobIntentService.start(context, SpringCleanCacheTracksIntentService.class);
        }

        /**
         * Same effect as start(context).
         */
        public static void startSpringClean(final Context context) {
            start(context);
        }

        /**
         * Same effect as start(context).
         */
        public static void startSpringCleanCacheTracks(final Context context) {
            start(context);
        }

    }

    /**
     * Runs {@link SDITidyMediaStoreJob}, one at a time.
     */
    public static class TidyMediaStoreIntentService extends JSABackgroundJobIntentService<SDITidyMediaStoreJob> {

        public TidyMediaStoreIntentService() {
            super(SDITidyMediaStoreJob.class, 1, 0);
        }

        public static void startTidyMediaStore(final Context context) {
            JSABackgroundJobIntentService.start(context, TidyMediaStoreIntentService.class);
        }

    }

}
