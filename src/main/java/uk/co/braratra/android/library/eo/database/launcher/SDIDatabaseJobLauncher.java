package uk.co.braratra.android.library.eo.database.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIClearCompletedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIRestoreFailedDownloadsJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateDownloadNotificationJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateSessionPurchasedDownloadQueueJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateStorageFoldersJob;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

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
			super(job, 1, SDIApplication.isSessionActive() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		LoggedBackgroundJobIntentService(Class<? extends JSABackgroundJob<?>> job, int queueSize) {
			// Same timeout rule as the single-slot constructor; only the queue size is chosen by
			// the caller.
			super(job, queueSize, SDIApplication.isSessionActive() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		/** @deprecated use the version that takes the job class */
		@Deprecated
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
			// Deprecated job-instance form, kept with the same queue size of 1 and the same
			// logging-only timeout.
			super(job, 1, SDIApplication.isSessionActive() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
		}

		/** @deprecated use the version that takes the job class */
		@Deprecated
		LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int queueSize) {
			super(job, queueSize, SDIApplication.isSessionActive() ? 30 * DateUtils.SECOND_IN_MILLIS : 0);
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
			setMaxQueueSize(1);
		}

		/**
		 * Starts the service.
		 * @param context used to launch service.
		 */
		public static void startUpdateSessionPurchasedDownloadQueue(Context context) {
			// Takes no arguments, so every start of this service runs the same queue update.
			start(context, UpdateSessionPurchasedDownloadQueueIntentService.class);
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
			setMaxQueueSize(1);
		}

		/**
		 * Starts the service.
		 * @param context used to launch service.
		 */
		public static void startUpdateStorageFolders(Context context) {
			start(context, UpdateStorageFoldersIntentService.class);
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
			start(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createAddedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationRemoved(Context context) {
			start(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createRemovedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationProgress(Context context) {
			start(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createProgressArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationFailed(Context context) {
			start(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createFailedArgs());
		}

		/** Trigger a download notification update. */
		public static void startUpdateNotificationCancelled(Context context) {
			start(context, UpdateDownloadNotificationIntentService.class, SDIUpdateDownloadNotificationJob.createCancelledArgs());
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
			start(context, ClearCompletedDownloadsIntentService.class, SDIClearCompletedDownloadsJob.createArgs(downloadSources));
		}

	}

	/**
	 * Counts a play of a track.
	 */
	public static class IncrementTrackPlayCountIntentService extends LoggedBackgroundJobIntentService {

		public IncrementTrackPlayCountIntentService() {
			super(IncrementTrackPlayCountJob.class);
		}

		/** Adds one to the play count of the track (by database id). */
		public static void startIncrementTrackPlayCount(Context context, long trackId) {
			final Bundle args = new Bundle();
			args.putLong(EXTRA_TRACK_ID, trackId);
			start(context, IncrementTrackPlayCountIntentService.class, args);
		}
	}

	/**
	 * Recomputes the cache state of a track after a download of it finished or failed.
	 */
	public static class UpdateTrackCacheStateIntentService extends LoggedBackgroundJobIntentService {

		public UpdateTrackCacheStateIntentService() {
			super(UpdateTrackCacheStateJob.class);
		}

		/** Updates the cache state of the track (by database id). */
		public static void startUpdate(Context context, long trackId) {
			final Bundle args = new Bundle();
			args.putLong(EXTRA_TRACK_ID, trackId);
			start(context, UpdateTrackCacheStateIntentService.class, args);
		}
	}

	/**
	 * Removes every download that has not finished from the queue.
	 */
	public static class ClearDownloadQueueIntentService extends LoggedBackgroundJobIntentService {

		public ClearDownloadQueueIntentService() {
			super(ClearDownloadQueueJob.class);
		}

		public static void start(Context context) {
			start(context, ClearDownloadQueueIntentService.class);
		}

		public static void launch(Context context) {
			start(context);
		}
	}

	/**
	 * Puts failed downloads back into the queue: one track's, or all of the given sources'.
	 */
	public static class RestoreFailedDownloadsIntentService extends LoggedBackgroundJobIntentService {

		public RestoreFailedDownloadsIntentService() {
			super(RestoreFailedDownloadsJob.class);
		}

		public static void startForTrack(Context context, long trackId) {
			final Bundle args = new Bundle();
			args.putLong(EXTRA_TRACK_ID, trackId);
			start(context, RestoreFailedDownloadsIntentService.class, args);
		}

		public static void startForSources(Context context, SDIDownloadTrack.DownloadSource[] downloadSources) {
			final Bundle args = new Bundle();
			final String[] names = new String[downloadSources.length];
			for (int i = 0; i < downloadSources.length; i++) {
				names[i] = downloadSources[i].name();
			}
			args.putStringArray(EXTRA_DOWNLOAD_SOURCES, names);
			start(context, RestoreFailedDownloadsIntentService.class, args);
		}
	}

	/**
	 * Puts tracks (by database id) into the download queue.
	 */
	public static class AddToDownloadQueueIntentService extends LoggedBackgroundJobIntentService {

		public AddToDownloadQueueIntentService() {
			super(new SDIAddToDownloadQueueJob());
		}

		/** Queues the tracks that are not downloaded yet. */
		public static void startEnqueue(Context context, boolean userAction, long[] trackIds) {
			start(context, AddToDownloadQueueIntentService.class, SDIAddToDownloadQueueJob.createTrackIdsBundle(trackIds, userAction));
		}

		/** Queues the tracks again, after their downloads failed or were removed. */
		public static void startRequeue(Context context, boolean userAction, long[] trackIds) {
			startEnqueue(context, userAction, trackIds);
		}

		/** Queues the tracks without anything else being started. */
		public static void startEnqueueOnly(Context context, boolean userAction, long[] trackIds) {
			startEnqueue(context, userAction, trackIds);
		}
	}

	/**
	 * Takes tracks (by database id) out of the download queue.
	 */
	public static class RemoveFromDownloadQueueIntentService extends LoggedBackgroundJobIntentService {

		public RemoveFromDownloadQueueIntentService() {
			super(RemoveFromDownloadQueueJob.class);
		}

		public static void startRemove(Context context, long[] trackIds) {
			final Bundle args = new Bundle();
			args.putLongArray(EXTRA_TRACK_IDS, trackIds);
			start(context, RemoveFromDownloadQueueIntentService.class, args);
		}
	}

	/**
	 * Records when a track (by database id) was downloaded.
	 */
	public static class UpdateTrackDownloadDateIntentService extends LoggedBackgroundJobIntentService {

		public UpdateTrackDownloadDateIntentService() {
			super(UpdateTrackDownloadDateJob.class);
		}

		public static void startUpdate(Context context, long trackId, Date downloadDate) {
			final Bundle args = new Bundle();
			args.putLong(EXTRA_TRACK_ID, trackId);
			args.putLong(EXTRA_DATE, downloadDate.getTime());
			start(context, UpdateTrackDownloadDateIntentService.class, args);
		}
	}

	/**
	 * Adds products (releases or tracks) to the user's wish list.
	 */
	public static class AddProductsToWishlistIntentService extends LoggedBackgroundJobIntentService {

		public AddProductsToWishlistIntentService() {
			super(SDIAddOrRemoveProductsWishlistJob.class);
		}

		/** Adds the stored track the player plays. */
		public static void start(Context context, SDIPlayableItem playableItem) {
			enqueue(context, SDIAddOrRemoveProductsWishlistJob.createAddJob(playableItem));
		}

		/** Adds the whole release. */
		public static void start(Context context, SDIPurchasableRelease release) {
			enqueue(context, SDIAddOrRemoveProductsWishlistJob.createAddJob(release));
		}

		public static void start(Context context, List<SDIWishlistProduct> products) {
			enqueue(context, SDIAddOrRemoveProductsWishlistJob.createArgs(products));
		}

		/** Runs the job with args it made earlier (kept, for one, through a login). */
		public static void enqueue(Context context, Bundle wishlistJobArgs) {
			start(context, AddProductsToWishlistIntentService.class, wishlistJobArgs);
		}
	}

	/**
	 * Takes products off the user's wish list.
	 */
	public static class RemoveProductsFromWishlistIntentService extends LoggedBackgroundJobIntentService {

		public RemoveProductsFromWishlistIntentService() {
			super(SDIAddOrRemoveProductsWishlistJob.class);
		}

		public static void start(Context context, List<SDIWishlistProduct> products) {
			start(context, RemoveProductsFromWishlistIntentService.class, SDIAddOrRemoveProductsWishlistJob.createArgs(products, true));
		}
	}

	/**
	 * Brings the wish list kept on the device up to date with the user's wish list on the server.
	 */
	public static class UpdateLocalWishlistIntentService extends LoggedBackgroundJobIntentService {

		public UpdateLocalWishlistIntentService() {
			super(SDIAddOrRemoveProductsWishlistJob.class);

			// only allow one-instance to be running at a time
			setMaxQueueSize(1);
		}

		public static void start(Context context) {
			start(context, UpdateLocalWishlistIntentService.class, new Bundle());
		}
	}

	static final String EXTRA_TRACK_IDS = "extra_track_ids";
	static final String EXTRA_DATE = "extra_date";

	/** Removes the tracks' downloads from the queue; tells of it with "download_queue_modified". */
	public static class RemoveFromDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

		@Override
		public Integer execute(Context context, Bundle params, Handler handler) {
			final long[] trackIds = params.getLongArray(EXTRA_TRACK_IDS);
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			int removed = 0;
			for (long trackId : trackIds != null ? trackIds : new long[0]) {
				if (SDIDownloadTrack.deleteByTrackId(trackId, db)) {
					removed++;
				}
			}
			if (removed != 0) {
				JSABroadcastSender.sendAction(context, "download_queue_modified");
			}
			return removed;
		}
	}

	/** Sets a track's download date. */
	public static class UpdateTrackDownloadDateJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

		@Override
		public Boolean execute(Context context, Bundle params, Handler handler) {
			final ContentValues values = new ContentValues();
			values.put("downloaddate", params.getLong(EXTRA_DATE));
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			return db.update("sditrack", values, "_id = ?", new String[]{Long.toString(params.getLong(EXTRA_TRACK_ID, -1L))}) == 1;
		}
	}

	static final String EXTRA_TRACK_ID = "extra_track_id";
	static final String EXTRA_DOWNLOAD_SOURCES = "extra_download_sources";

	/** Adds one to a track's play count. */
	public static class IncrementTrackPlayCountJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

		@Override
		public Boolean execute(Context context, Bundle params, Handler handler) {
			final long trackId = params.getLong(EXTRA_TRACK_ID, -1L);
			if (trackId == -1L) {
				return Boolean.FALSE;
			}
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			db.execSQL("UPDATE sditrack SET playcount = IFNULL(playcount, 0) + 1 WHERE _id = ?", new Object[]{trackId});
			return Boolean.TRUE;
		}
	}

	/**
	 * Sets a track's cache state from its cache tracks: downloaded when a download of it is
	 * complete, cached when a stream of it is, not cached otherwise; tells of the change with the
	 * "track_cache_state_updated" action.
	 */
	public static class UpdateTrackCacheStateJob extends JSABackgroundJob.SimpleBackgroundJob<SDITrack.CacheState> {

		@Override
		public SDITrack.CacheState execute(Context context, Bundle params, Handler handler) {
			final long trackId = params.getLong(EXTRA_TRACK_ID, -1L);
			if (trackId == -1L) {
				return null;
			}
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final SDITrack.CacheState state;
			if (hasCompleteCacheTrack(db, trackId, SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK)) {
				state = SDITrack.CacheState.COMPLETE;
			} else if (hasCompleteCacheTrack(db, trackId, SDIDbeCacheTrack.TrackSource.DOWNLOAD_STREAM_TRACK)) {
				state = SDITrack.CacheState.CACHED;
			} else {
				state = SDITrack.CacheState.NOT_CACHED;
			}
			final ContentValues values = new ContentValues();
			values.put("sditrack_cachestate", state.name());
			if (db.update("sditrack", values, "_id = ?", new String[]{Long.toString(trackId)}) != 0) {
				JSABroadcastSender.sendAction(context, "track_cache_state_updated");
			}
			return state;
		}

		private static boolean hasCompleteCacheTrack(SQLiteDatabase db, long trackId, SDIDbeCacheTrack.TrackSource source) {
			final Cursor cursor = db.rawQuery("SELECT 1 FROM sdicachetrack WHERE sdicachetrack_external_id = ? AND sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ? LIMIT 1",
					new String[]{Long.toString(trackId), source.name(), SDIDbeCacheTrack.CacheState.COMPLETE.name()});
			try {
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		}
	}

	/** Removes the downloads that have not finished; tells of it with "download_queue_modified". */
	public static class ClearDownloadQueueJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

		@Override
		public Integer execute(Context context, Bundle params, Handler handler) {
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			final int removed = db.delete(SDIDownloadTrack.TABLE_NAME, SDIDownloadTrack.DB_COLUMN_DOWNLOAD_STATE + " != ?",
					new String[]{Integer.toString(SDIDownloadTrack.DownloadState.DOWNLOADED)});
			if (removed != 0) {
				JSABroadcastSender.sendAction(context, "download_queue_modified");
			}
			return removed;
		}
	}

	/** Puts failed downloads back into the queue; returns how many. */
	public static class RestoreFailedDownloadsJob extends JSABackgroundJob.SimpleBackgroundJob<Integer> {

		@Override
		public Integer execute(Context context, Bundle params, Handler handler) {
			final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
			if (params.containsKey(EXTRA_TRACK_ID)) {
				final int restored = SDIDownloadTrack.resetStateByTrackId(db, params.getLong(EXTRA_TRACK_ID));
				if (restored != 0) {
					JSABroadcastSender.sendAction(context, "download_queue_modified");
				}
				return restored;
			}
			final String[] names = params.getStringArray(EXTRA_DOWNLOAD_SOURCES);
			final SDIDownloadTrack.DownloadSource[] sources = new SDIDownloadTrack.DownloadSource[names != null ? names.length : 0];
			for (int i = 0; i < sources.length; i++) {
				sources[i] = SDIDownloadTrack.DownloadSource.valueOf(names[i]);
			}
			return SDIRestoreFailedDownloadsJob.restoreFailedDownloads(context, db, sources);
		}
	}

}
