/*
 * Wraps the two application model jobs in intent services built on JSABackgroundJobIntentService.
 * Each constructor names the job class that the base service creates and runs. Only the
 * storage-folder service has a static start helper here; the download-queue service has none of
 * its own.
 */
package uk.co.braratra.android.library.eo.model.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;
import uk.co.braratra.android.library.eo.model.job.SDIUpdateModelDownloadReleaseJob;

/**
 * The services that run the jobs keeping the application model up to date in the background.
 */
public final class SDIModelJobUtil {

    /**
     * Private, so the class serves only as a holder for the nested services.
     */
    private SDIModelJobUtil() {
    }

    /**
     * Runs {@link SDICacheStorageFolderStatesJob}, one at a time.
     */
    public static class CacheStorageFolderStatesIntentService extends JSABackgroundJobIntentService<SDICacheStorageFolderStatesJob> {

        public CacheStorageFolderStatesIntentService() {
            // The base service creates this job and runs its execute method on each start.
            super(SDICacheStorageFolderStatesJob.class, 1, 0);
        }

        public static void startCacheStorageFolderStates(final Context context) {
            // The work happens in SDICacheStorageFolderStatesJob.execute, which ends by
            // broadcasting that the states are cached.
            JSABackgroundJobIntentService.start(context, CacheStorageFolderStatesIntentService.class);
        }

    }

    /**
     * Runs {@link SDIUpdateModelDownloadReleaseJob}, one at a time.
     */
    public static class UpdateModelDownloadReleaseIntentService extends JSABackgroundJobIntentService<SDIUpdateModelDownloadReleaseJob> {

        public UpdateModelDownloadReleaseIntentService() {
            // Runs SDIUpdateModelDownloadReleaseJob, which tells model listeners the ids of the
            // queued tracks.
            super(SDIUpdateModelDownloadReleaseJob.class, 1, 0);
        }

    }

}
