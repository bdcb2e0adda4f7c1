package uk.co.braratra.android.library.eo.database.launcher;

import android.content.Context;
import android.text.format.DateUtils;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.database.job.SDIClearCompletedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateDownloadNotificationJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateSessionPurchasedDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;

/**
 * Convenience class that can be used to launch database-related background jobs.
 */
public class SDIDatabaseJobLauncher extends JSABackgroundJobLauncher {

	public SDIDatabaseJobLauncher(Context context) {
		super(context);
	}

	/**
	 * Base IntentService that has a timeout timer that logs warnings when the service is running for longer than 30 seconds
	 * (the timer is only set when logging is enabled).
	 */
	@SuppressWarnings({"deprecation"})
	private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

		LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> job) {
			// Logging builds get a 30 second (30 * 1000 = 30000 ms) warning timeout, other builds
			// pass 0 so no timer is set.
			super(job, 1, SDIApplication.isLoggingEnabled() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> job, int queueSize) {
			// Same timeout rule as the single-slot constructor; only the queue size is chosen by
			// the caller.
			super(job, queueSize, SDIApplication.isLoggingEnabled() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		/** @deprecated use the version that takes the job class */
		@Deprecated
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
			// Deprecated job-instance form, kept with the same queue size of 1 and the same
			// logging-only timeout.
			super(job, 1, SDIApplication.isLoggingEnabled() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		/** @deprecated use the version that takes the job class */
		@Deprecated
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int queueSize) {
			super(job, queueSize, SDIApplication.isLoggingEnabled() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}
	}

	/**
	 * Updates the session purchased download queue.
	 */
	public static class UpdateSessionPurchasedDownloadQueueIntentService extends LoggedBackgroundJobIntentService {

		public UpdateSessionPurchasedDownloadQueueIntentService() {
			// Takes a job instance rather than a class, so it goes through the deprecated
			// constructor path with a queue size of 1.
			super(new SDIUpdateSessionPurchasedDownloadQueueJob(), 1);

			// only allow one-instance to be running at a time
			a(1);
		}

		/**
		 * Starts the service.
		 * @param context used to launch service.
		 */
		public static void startUpdateSessionPurchasedDownloadQueue(Context context) {
			// Takes no arguments, so every start of this service runs the same queue update.
			a(context, UpdateSessionPurchasedDownloadQueueIntentService.class);
		}

	}

	/**
	 * Updates internal storage folders and removes storage folders that are no longer used.
	 */
	public static class UpdateStorageFoldersIntentService extends LoggedBackgroundJobIntentService {

		public UpdateStorageFoldersIntentService() {
			// Takes the job class, the non-deprecated form, with a queue size of 1.
			super(SDIUpdateStorageFoldersJob.class, 1);

			// only allow one-instance to be running at a time
			a(1);
		}

		/**
		 * Starts the service.
		 * @param context used to launch service.
		 */
		public static void startUpdateStorageFolders(Context context) {
			a(context, UpdateStorageFoldersIntentService.class);
		}

	}

	/**
	 * Update the download notification - adding it, removing it or modifying it.
	 */
	public static class UpdateDownloadNotificationIntentService extends LoggedBackgroundJobIntentService {

		public UpdateDownloadNotificationIntentService() {
			// No queue size is given, so the default of 1 applies; each start below differs only
			// in the args it passes.
			super(new SDIUpdateDownloadNotificationJob());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationAdded(Context context) {
			// The argument set built by the job decides which notification change is made; the
			// service class is the same for all five starters.
			a(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createAddedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationRemoved(Context context) {
			a(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createRemovedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationProgress(Context context) {
			a(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createProgressArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationFailed(Context context) {
			a(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createFailedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationCancelled(Context context) {
			a(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createCancelledArgs());
		}

	}

	/**
	 * Clears the completed downloads with the given download sources.
	 */
	public static class ClearCompletedDownloadsIntentService extends LoggedBackgroundJobIntentService {

		public ClearCompletedDownloadsIntentService() {
			// Uses the single-slot deprecated constructor, and unlike the two services above it
			// does not call a(1).
			super(new SDIClearCompletedDownloadsJob());
		}

		/**
		 * Starts the service.
		 * @param context to start service.
		 * @param downloadSources downloadSources to clear completed downloads of.
		 */
		public static void startClearCompletedDownloads(Context context, SDIDownloadTrack.DownloadSource[] downloadSources) {
			// The sources array is handed to the job's createArgs as given; this method does not
			// check it for null or empty.
			a(context, ClearCompletedDownloadsIntentService.class, SDIClearCompletedDownloadsJob.createArgs(downloadSources));
		}

	}

}
