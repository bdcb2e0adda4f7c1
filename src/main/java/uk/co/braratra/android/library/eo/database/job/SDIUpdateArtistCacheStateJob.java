/*
 * One query asks whether any track linked to the artist through sditrackartist has cache state
 * COMPLETE. The answer is written to sdiartist.state as 1 or 0 and also returned.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Sets an artist's state from its tracks': 1 when any of them is downloaded, 0 otherwise.
 */
public final class SDIUpdateArtistCacheStateJob {

	private SDIUpdateArtistCacheStateJob() {
	}

	public static boolean execute(Context context, SQLiteDatabase db, long artistId) {
		// SELECT 1 with LIMIT 1 only asks whether such a row exists, and moveToFirst gives that
		// answer.
		final Cursor cursor = db.rawQuery("SELECT 1 FROM sditrack INNER JOIN sditrackartist ON sditrackartist.trackid = sditrack._id"
				+ " WHERE sditrackartist.artistid = ? AND sditrack.sditrack_cachestate = 'COMPLETE' LIMIT 1", new String[]{Long.toString(artistId)});
		final boolean cached;
		try {
			cached = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		final ContentValues values = new ContentValues();
		values.put("state", cached ? 1 : 0);
		// An artist id with no sdiartist row updates nothing, but the computed answer is still
		// returned.
		db.update("sdiartist", values, "_id = ?", new String[]{Long.toString(artistId)});
		return cached;
	}
}
