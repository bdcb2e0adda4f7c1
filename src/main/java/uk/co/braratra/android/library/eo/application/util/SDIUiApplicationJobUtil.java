/*
 * Declares intent services for push-notification jobs through a private base class that takes a
 * job class rather than an instance. Each service is built with a maximum number of active jobs
 * and a third argument that is 30000L during an active trial and 0L otherwise, checked when the
 * service is constructed.
 */
package uk.co.braratra.android.library.eo.application.util;

import android.content.Context;
import android.content.Intent;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.job.SDIProcessPushNotificationJob;
import uk.co.braratra.android.library.eo.application.job.SDIUpdatePushNotificationTagsJob;

public class SDIUiApplicationJobUtil {

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        /**
         * Defaults to at most one active job.
         */
        LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass) {
            super(jobClass, 1, SDIApplication.isTrialActive() ? 30000L : 0L);
        }

        LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> jobClass, int maxActiveJobs) {
            super(jobClass, maxActiveJobs, SDIApplication.isTrialActive() ? 30000L : 0L);
        }
    }

    public static class UpdatePushNotificationTagsIntentService extends LoggedBackgroundJobIntentService {

        public UpdatePushNotificationTagsIntentService() {
            super(SDIUpdatePushNotificationTagsJob.class);
            // Tag updates get a retry limit of 1; launch starts the service with no arguments.
            setRetryLimit(1);
        }

        public static void launch(Context context) {
            start(context, UpdatePushNotificationTagsIntentService.class);
        }
    }

    public static class ProcessPushNotificationIntentService extends LoggedBackgroundJobIntentService {

        public ProcessPushNotificationIntentService() {
            // No retry limit is set here, unlike the tag service.
            super(SDIProcessPushNotificationJob.class);
        }

        /**
         * The push intent is turned into the job's arguments by
         * SDIProcessPushNotificationJob.buildArguments before the service starts.
         */
        public static void launch(Context context, Intent pushIntent) {
            start(context, ProcessPushNotificationIntentService.class, SDIProcessPushNotificationJob.buildArguments(pushIntent));
        }
    }
}
