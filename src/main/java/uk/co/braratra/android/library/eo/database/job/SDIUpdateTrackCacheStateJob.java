/*
 * Recomputes one sditrack row's cache state from its sdicachetrack rows, optionally cascading to
 * the release. execute first resolves the track's release id, which doubles as an existence check.
 * It then probes for a complete download and a complete stream, writes the state only when it
 * differs, and broadcasts only on a real change.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;

/**
 * Sets a locker track's cache state from its cache tracks: downloaded (complete) when a download
 * of it is complete, cached when a stream of it is, not cached otherwise.
 */
public final class SDIUpdateTrackCacheStateJob {

	private SDIUpdateTrackCacheStateJob() {
	}

	/**
	 * @param notify        tell of a change with the "track_cache_state_updated" action
	 * @param updateRelease also update the cache state of the track's release
	 * @return the track's cache state, null when there is no such track
	 */
	public static SDITrack.CacheState execute(Context context, SQLiteDatabase db, long trackId, boolean notify, boolean updateRelease) {
		// Long.MIN_VALUE marks a missing track, and the method returns before writing or
		// broadcasting anything.
		final long releaseId = getReleaseId(db, trackId);
		if (releaseId == Long.MIN_VALUE) {
			return null;
		}
		final SDITrack.CacheState state;
		// A complete download outranks a complete stream: a track with both is COMPLETE.
		if (hasCompleteCacheTrack(db, trackId, SDIDbeCacheTrack.TrackSource.DOWNLOAD_TRACK)) {
			state = SDITrack.CacheState.COMPLETE;
		} else if (hasCompleteCacheTrack(db, trackId, SDIDbeCacheTrack.TrackSource.DOWNLOAD_STREAM_TRACK)) {
			state = SDITrack.CacheState.CACHED;
		} else {
			state = SDITrack.CacheState.NOT_CACHED;
		}
		final ContentValues values = new ContentValues();
		values.put("sditrack_cachestate", state.name());
		// Matching only a null or differing stored state turns the updated-row count into a change
		// flag.
		final boolean changed = db.update("sditrack", values, "_id = ? AND (sditrack_cachestate IS NULL OR sditrack_cachestate != ?)",
				new String[]{Long.toString(trackId), state.name()}) != 0;
		if (updateRelease) {
			// The release is recomputed even when this track did not change. That job writes and
			// broadcasts only on its own change.
			SDIUpdateReleaseCacheStateJob.execute(context, db, releaseId);
		}
		if (notify && changed) {
			// The broadcast carries the release id, not the track id.
			context.sendBroadcast(new Intent("track_cache_state_updated").putExtra("broadcast_extra_release_id", releaseId));
		}
		return state;
	}

	/** The track's release id, Long.MIN_VALUE when there is no such track. */
	private static long getReleaseId(SQLiteDatabase db, long trackId) {
		final Cursor cursor = db.rawQuery("SELECT releaseid FROM sditrack WHERE _id = ?", new String[]{Long.toString(trackId)});
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : Long.MIN_VALUE;
		} finally {
			cursor.close();
		}
	}

	private static boolean hasCompleteCacheTrack(SQLiteDatabase db, long trackId, SDIDbeCacheTrack.TrackSource source) {
		// A cache track's external id holds the track's _id as text. LIMIT 1 is used because only
		// existence matters, so moveToFirst is the answer.
		final Cursor cursor = db.rawQuery("SELECT 1 FROM sdicachetrack WHERE sdicachetrack_external_id = ? AND sdicachetrack_track_source = ? AND sdicachetrack_cache_state = ? LIMIT 1",
				new String[]{Long.toString(trackId), source.name(), SDIDbeCacheTrack.CacheState.COMPLETE.name()});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
