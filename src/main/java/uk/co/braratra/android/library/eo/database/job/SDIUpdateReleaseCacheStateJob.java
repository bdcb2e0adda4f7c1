/*
 * Derives a release's cache state from the cache states stored on its sditrack rows and writes it
 * to the sdirelease row. One pass over the tracks counts all of them and the complete ones; the
 * state is then chosen, stored and broadcast only when it differs from the stored value.
 * SDIUpdateTrackCacheStateJob calls it after changing a track.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * Sets a release's cache state from its tracks': complete when every track is downloaded,
 * partial when some are, none otherwise; tells of a change with "release_cache_state_updated".
 */
public final class SDIUpdateReleaseCacheStateJob {

	private SDIUpdateReleaseCacheStateJob() {
	}

	public static SDIRelease.CacheState execute(Context context, SQLiteDatabase db, long releaseId) {
		int total = 0;
		int downloaded = 0;
		final Cursor cursor = db.rawQuery("SELECT sditrack_cachestate FROM sditrack WHERE releaseid = ?", new String[]{Long.toString(releaseId)});
		try {
			while (cursor.moveToNext()) {
				total++;
				// Only COMPLETE counts as downloaded. NOT_CACHED is passed as the fallback for the
				// stored name, so CACHED tracks never raise the count.
				final SDITrack.CacheState trackState = SDITrack.CacheState.fromName(cursor.getString(0), SDITrack.CacheState.NOT_CACHED);
				if (trackState == SDITrack.CacheState.COMPLETE) {
					downloaded++;
				}
			}
		} finally {
			cursor.close();
		}
		final SDIRelease.CacheState state;
		// The total check keeps a release with no tracks out of COMPLETE: 0 of 0 would match, but
		// it falls through to NONE instead. With 3 tracks and 2 downloaded, the state is PARTIAL.
		if (total != 0 && downloaded == total) {
			state = SDIRelease.CacheState.COMPLETE;
		} else if (downloaded != 0) {
			state = SDIRelease.CacheState.PARTIAL;
		} else {
			state = SDIRelease.CacheState.NONE;
		}
		final ContentValues values = new ContentValues();
		values.put("sdirelease_cachestate", state.name());
		// The WHERE clause matches only a null or differing stored state, so a non-zero count
		// means a real change and repeat calls send no broadcast.
		if (db.update("sdirelease", values, "_id = ? AND (sdirelease_cachestate IS NULL OR sdirelease_cachestate != ?)",
				new String[]{Long.toString(releaseId), state.name()}) != 0) {
			context.sendBroadcast(new Intent("release_cache_state_updated").putExtra("broadcast_extra_release_id", releaseId));
		}
		return state;
	}
}
