/*
 * Links local tracks to their artists by database id. It answers the common questions about those
 * links: whether a link exists, which tracks an artist has, which artists a set of tracks has, and
 * the SDIArtist rows of one track. insert does not check for an existing link, so exists comes
 * first when duplicates matter.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.SDIApplication;

/**
 * The link of a track to one of its artists, a row of the sditrackartist table.
 */
public class SDITrackArtist {

	private static final String TABLE = "sditrackartist";

	private long mTrackId;
	private long mArtistId;

	public long getTrackId() {
		return mTrackId;
	}

	public void setTrackId(long trackId) {
		mTrackId = trackId;
	}

	public long getArtistId() {
		return mArtistId;
	}

	public void setArtistId(long artistId) {
		mArtistId = artistId;
	}

	public long insert(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put("trackid", mTrackId);
		values.put("artistid", mArtistId);
		return db.insert(TABLE, null, values);
	}

	public static boolean exists(SQLiteDatabase db, long trackId, long artistId) {
		// Stops at the first match and closes the cursor before returning.
		final Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE trackid = ? AND artistid = ? LIMIT 1",
				new String[]{Long.toString(trackId), Long.toString(artistId)});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/** The artist's tracks: cursor rows of the track id ("trackid"), in track order. */
	public static Cursor queryByArtistId(SQLiteDatabase db, long artistId) {
		// The caller owns the cursor and must close it.
		return db.rawQuery("SELECT trackid FROM " + TABLE + " WHERE artistid = ? ORDER BY trackid", new String[]{Long.toString(artistId)});
	}

	public static Cursor queryByArtistId(long artistId) {
		// Uses the application's readable database.
		return queryByArtistId(SDIApplication.getDbHelper().getReadableDatabase(), artistId);
	}

	/** The ids of the artists of the tracks, each once. */
	public static List<Long> getArtistIds(SQLiteDatabase db, long[] trackIds) {
		// Artists keep the order in which they are first met: tracks {1, 2} with artists {7} and
		// {7, 9} give [7, 9]. An empty array gives an empty list.
		final List<Long> artistIds = new ArrayList<Long>();
		for (long trackId : trackIds) {
			final Cursor cursor = db.rawQuery("SELECT artistid FROM " + TABLE + " WHERE trackid = ?", new String[]{Long.toString(trackId)});
			try {
				while (cursor.moveToNext()) {
					final long artistId = cursor.getLong(0);
					// A linear search per row, so each link costs up to the list's size.
					if (!artistIds.contains(artistId)) {
						artistIds.add(artistId);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return artistIds;
	}

	/** The track's artists, in the order they were linked. */
	public static List<SDIArtist> getArtists(SQLiteDatabase db, long trackId) {
		final List<SDIArtist> artists = new ArrayList<SDIArtist>();
		final Cursor cursor = db.rawQuery("SELECT artistid FROM " + TABLE + " WHERE trackid = ? ORDER BY _id", new String[]{Long.toString(trackId)});
		try {
			while (cursor.moveToNext()) {
				final SDIArtist artist = SDIArtist.findById(db, cursor.getLong(0));
				// Links whose artist row is missing are left out rather than added as null.
				if (artist != null) {
					artists.add(artist);
				}
			}
		} finally {
			cursor.close();
		}
		return artists;
	}
}
