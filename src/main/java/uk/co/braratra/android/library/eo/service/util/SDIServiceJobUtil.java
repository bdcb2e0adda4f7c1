/*
 * Groups the start-up entry points for jobs that use Android services. The media scan service runs
 * SDIScanWithMediaScannerJob through the shared background-job IntentService, and both schedule
 * methods end in the same start call. The partner details entry only logs, because this build has
 * nothing to fetch.
 */
package uk.co.braratra.android.library.eo.service.util;

import android.content.Context;
import android.support.annotation.NonNull;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.eo.service.job.SDIScanWithMediaScannerJob;

/**
 * The services that run the jobs working with Android's own services in the background.
 */
public final class SDIServiceJobUtil {

    /**
     * A holder of nested classes and is never created.
     */
    private SDIServiceJobUtil() {
    }

    /**
     * Runs {@link SDIScanWithMediaScannerJob}, one scan at a time.
     */
    public static class ScanWithMediaScannerIntentService extends JSABackgroundJobIntentService<SDIScanWithMediaScannerJob> {

        public ScanWithMediaScannerIntentService() {
            // The job class passed here is the one the base service runs for every intent it
            // receives.
            super(SDIScanWithMediaScannerJob.class, 1, 0);
        }

        /** Scans a file. */
        public static void scheduleScan(@NonNull final Context context, @NonNull final String filePath) {
            JSABackgroundJobIntentService.start(context, ScanWithMediaScannerIntentService.class, SDIScanWithMediaScannerJob.createArgs(filePath));
        }

        /** Scans every file under a directory. */
        public static void scheduleScanPath(@NonNull final Context context, @NonNull final String path) {
            // Identical to scheduleScan: the job itself recurses when the path is a directory.
            scheduleScan(context, path);
        }

    }

    /**
     * The update of a partner build's partner details. This build has no partner
     * ({@code SDIRuntimeConfig.hasPartner()} is false), so there are no details to fetch.
     */
    public static class UpdatePartnerDetailsIntentService {

        public static void schedulePartnerDetailsUpdate(@NonNull final Context context) {
            // Does nothing but log, so calling it is always harmless.
            JSALogUtil.logDebug("no partner details to update: this build has no partner");
        }
    }

}
