/*
 * Writes, checks and reads the rows linking local releases to their artists, both by database id.
 * insert adds a link without looking for an existing one, so callers that must avoid duplicates
 * call exists first.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The link of a release to one of its artists, a row of the sdireleaseartist table.
 */
public class SDIReleaseArtist {

	private static final String TABLE = "sdireleaseartist";

	private long mReleaseId;
	private long mArtistId;

	public long getReleaseId() {
		return mReleaseId;
	}

	public void setReleaseId(long releaseId) {
		mReleaseId = releaseId;
	}

	public long getArtistId() {
		return mArtistId;
	}

	public void setArtistId(long artistId) {
		mArtistId = artistId;
	}

	/**
	 * Returns the new row id, or -1 when the insert failed.
	 */
	public long insert(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put("releaseid", mReleaseId);
		values.put("artistid", mArtistId);
		return db.insert(TABLE, null, values);
	}

	public static boolean exists(SQLiteDatabase db, long releaseId, long artistId) {
		// LIMIT 1 stops at the first match; the cursor is closed before returning, whatever
		// happens.
		final Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE releaseid = ? AND artistid = ? LIMIT 1",
				new String[]{Long.toString(releaseId), Long.toString(artistId)});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** The release's artist links: cursor rows of "_id", "releaseid" and "artistid". */
	public static Cursor queryByRelease(SQLiteDatabase db, long releaseId) {
		// The caller owns the returned cursor and must close it.
		return db.rawQuery("SELECT _id, releaseid, artistid FROM " + TABLE + " WHERE releaseid = ? ORDER BY _id",
				new String[]{Long.toString(releaseId)});
	}

	/** Removes every artist link of the release; returns how many. */
	public static int deleteByRelease(long releaseId, SQLiteDatabase db) {
		return db.delete(TABLE, "releaseid = ?", new String[]{Long.toString(releaseId)});
	}
}
