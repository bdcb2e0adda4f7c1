/*
 * Declares intent services that each run one background job instance through a private base class.
 * The base passes the job, a maximum number of active jobs and a third argument that is 30000L
 * while the trial is active and 0L otherwise.
 */
package uk.co.braratra.android.library.eo.application.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.job.SDIDetermineCountryCodeJob;

public class SDIApplicationJobUtil {

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> backgroundJob) {
            // The trial check runs each time a service is constructed; this constructor allows one
            // active job.
            super(backgroundJob, 1, SDIApplication.isTrialActive() ? 30000L : 0L);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> backgroundJob, int maxActiveJobs) {
            super(backgroundJob, maxActiveJobs, SDIApplication.isTrialActive() ? 30000L : 0L);
        }
    }

    public static class DetermineCountryCodeIntentService extends LoggedBackgroundJobIntentService {

        public DetermineCountryCodeIntentService() {
            super(new SDIDetermineCountryCodeJob(), 1);
            // One active job and a retry limit of 1; launch starts the service by class with no
            // arguments.
            setRetryLimit(1);
        }

        public static void launch(Context context) {
            start(context, DetermineCountryCodeIntentService.class);
        }
    }
}
