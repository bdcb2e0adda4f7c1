/*
 * Writes a track's download date and, on request, recomputes the dates of its release and its
 * artists from it.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Stores the date a track's file was downloaded.
 */
public final class SDIUpdateTrackDownloadDateJob {

	private SDIUpdateTrackDownloadDateJob() {
	}

	/**
	 * @param updateRelease also update the download date of the track's release
	 * @param updateArtists also update the download dates of the track's artists
	 * @return whether the track was there
	 */
	public static boolean execute(Context context, SQLiteDatabase db, long trackId, Date downloadDate, boolean updateRelease, boolean updateArtists) {
		final ContentValues values = new ContentValues();
		// A null date is stored as 0, the same value the release job stores when no track has a
		// date.
		values.put("downloaddate", downloadDate != null ? downloadDate.getTime() : 0L);
		// Zero rows updated means there is no such track; nothing else is touched and false is
		// returned.
		if (db.update("sditrack", values, "_id = ?", new String[]{Long.toString(trackId)}) == 0) {
			return false;
		}
		if (updateRelease) {
			// The release is looked up after the track's date is written, so the release's MAX
			// over its tracks includes the new value.
			final Cursor cursor = db.rawQuery("SELECT releaseid FROM sditrack WHERE _id = ?", new String[]{Long.toString(trackId)});
			try {
				if (cursor.moveToFirst()) {
					SDIUpdateReleaseDownloadDateJob.execute(context, db, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		if (updateArtists) {
			final Cursor cursor = db.rawQuery("SELECT artistid FROM sditrackartist WHERE trackid = ?", new String[]{Long.toString(trackId)});
			try {
				while (cursor.moveToNext()) {
					// Each artist linked to the track in sditrackartist is recomputed in turn.
					SDIUpdateArtistDownloadDateJob.execute(context, db, cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return true;
	}
}
