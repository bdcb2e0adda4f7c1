/*
 * Runs deleteTracks on a background thread with the app's writable database and the application
 * context. For each track id it selects the cache-track rows for that id with the download source.
 * For each row it deletes the local file and then the row. It then runs the download-date and
 * cache-state jobs for the track. deleteTracks is static and takes its context, helper and
 * database as arguments, so it also works outside the task.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackDownloadDateJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Deletes the downloads of tracks from the device off the main thread: each track's downloaded
 * files and their cache track rows go, its download date is cleared and its cache state worked out
 * again (told with "track_cache_state_updated"). The tracks stay in the user's music, to be
 * downloaded again. The result is how many files were deleted.
 */
public class SDIDeleteTracksAsyncTask extends JSANamedAsyncTask<Void, Void, Integer> {

	/** The tracks (database ids) whose downloads are deleted. */
	public static class DeleteTrackDetails {

		private final long[] trackIds;

		public DeleteTrackDetails(final long[] trackIds) {
			// A null array becomes an empty one, so deleteTracks loops zero times and returns 0.
			this.trackIds = trackIds != null ? trackIds : new long[0];
		}

		public long[] getTrackIds() {
			return trackIds;
		}
	}

	private final Context context;
	private final DeleteTrackDetails details;

	public SDIDeleteTracksAsyncTask(final Context context, final DeleteTrackDetails details) {
		// Only the application context is kept, so the running task holds no reference to an
		// activity.
		this.context = context.getApplicationContext();
		this.details = details;
	}

	public DeleteTrackDetails getDetails() {
		return details;
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		super.doInBackground(params);
		final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
		return deleteTracks(context, dbHelper, dbHelper.getWritableDatabase(), details.getTrackIds());
	}

	/**
	 * Deletes the tracks' downloaded files and their cache track rows, clears their download dates
	 * and updates their cache states.
	 *
	 * @return how many files were deleted
	 */
	public static int deleteTracks(final Context context, final SDIDbHelper dbHelper, final SQLiteDatabase db, final long[] trackIds) {
		final JSATypedDbBase<SDIDbeCacheTrack> cacheTracks = dbHelper.getTypedDb(SDIDbeCacheTrack.class);
		int deleted = 0;
		for (final long trackId : trackIds) {
			// Both columns must match. The external id is the track id, and only download-sourced
			// rows are chosen, so the track's other cache rows stay.
			final List<SDIDbeCacheTrack> downloads = cacheTracks.getSelectedItems(new String[]{"sdicachetrack_external_id", "sdicachetrack_track_source"},
					new String[]{Long.toString(trackId), SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK.toString()}, db, true);
			for (final SDIDbeCacheTrack cacheTrack : downloads) {
				final File file = cacheTrack.getLocalFile();
				// A null or missing file still lets the row go. Only a failed delete of an
				// existing file keeps the row and leaves it out of the count.
				if (file != null && file.exists() && !file.delete()) {
					JSALogUtil.logError("could not delete " + file, SDIDeleteTracksAsyncTask.class);
					continue;
				}
				// Removed by primary key, one row per loop pass, so the count rises by one for
				// each row removed.
				db.delete("sdicachetrack", "sdicachetrack_id = ?", new String[]{String.valueOf(cacheTrack.getId())});
				deleted++;
			}
			// no longer downloaded: off the recent downloads, and no longer shown as on the device
			SDIUpdateTrackDownloadDateJob.execute(context, db, trackId, null, true, true);
			SDIUpdateTrackCacheStateJob.execute(context, db, trackId, true, true);
		}
		// Counts rows removed. For example, two tracks with one download each, where one file
		// fails to delete, return 1.
		return deleted;
	}
}
