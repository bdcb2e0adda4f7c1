package uk.co.braratra.android.library.eo.model.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.model.job.SDICacheStorageFolderStatesJob;

/**
 * The services that bring the application model up to date with the database and the device.
 */
public class SDIModelJobUtil {

	private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

		LoggedBackgroundJobIntentService(JSABackgroundJob<?> backgroundJob) {
			super(backgroundJob, 1, SDIApplication.isTrialActive() ? 30000L : 0L);
		}
	}

	/**
	 * Caches the states of the storage folders in the model.
	 */
	public static class CacheStorageFolderStatesIntentService extends LoggedBackgroundJobIntentService {

		public CacheStorageFolderStatesIntentService() {
			super(new SDICacheStorageFolderStatesJob());
		}

		public static void startCacheStorageFolderStates(Context context) {
			start(context, CacheStorageFolderStatesIntentService.class);
		}
	}

	/**
	 * Tells the download model which releases have tracks waiting in the download queue.
	 */
	public static class UpdateModelDownloadReleaseIntentService extends LoggedBackgroundJobIntentService {

		public UpdateModelDownloadReleaseIntentService() {
			super(new UpdateModelDownloadReleaseJob());
		}

		public static void startUpdate(Context context) {
			start(context, UpdateModelDownloadReleaseIntentService.class);
		}
	}

	/** Reads the releases of the unfinished downloads into the download model. */
	public static class UpdateModelDownloadReleaseJob extends JSABackgroundJob.SimpleBackgroundJob<Set<Long>> {

		@Override
		public Set<Long> execute(Context context, Bundle params, Handler handler) {
			final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
			final Set<Long> releaseIds = new HashSet<Long>();
			final Cursor cursor = db.rawQuery("SELECT DISTINCT sditrack.releaseid FROM " + SDIDownloadTrack.TABLE_NAME
					+ " JOIN sditrack ON sditrack._id = " + SDIDownloadTrack.TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_TRACK_ID
					+ " WHERE " + SDIDownloadTrack.TABLE_NAME + "." + SDIDownloadTrack.DB_COLUMN_DOWNLOAD_STATE + " != ?",
					new String[]{Integer.toString(SDIDownloadTrack.DownloadState.DOWNLOADED)});
			try {
				while (cursor.moveToNext()) {
					releaseIds.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
			SDIApplication.getApplicationModel().getDownloadModel().setQueuedReleases(releaseIds);
			return releaseIds;
		}
	}
}
