/*
 * Stores and reads the tracks of locally kept playlists, one row per track at a position. An
 * SDIPlaylistTrack made from a server playlist track writes itself with insert. The static methods
 * create or upgrade the table, delete rows by id or by playlist, and take over server ids through
 * updateTrack. queryTracks reads a playlist back; it can join each row to the device's sditrack
 * and sdirelease rows, and it wraps the result in an SDIDataPlaylistTrackCursor.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

/**
 * A track row of the sdiplaylisttrack table: a track (by the server's track id) of a playlist at a
 * position, with the server's id of the playlist track and the date it was added.
 */
public class SDIPlaylistTrack {

	public static final String TABLE_NAME = "sdiplaylisttrack";
	public static final String COL_ID = "_id";
	public static final String COL_PLAYLIST_ID = "playlist_id";
	public static final String COL_POSITION = "position";
	public static final String COL_TRACK_ID = "track_id";
	public static final String COL_PLAYLIST_TRACK_ID = "playlist_track_id";
	public static final String COL_ADDED_AT = "added_at";
	/** Alias of the joined local track's row id, null when the track is not on the device. */
	public static final String COL_LOCAL_TRACK_ID = "local_track_id";
	/** Aliases of the joined local track's titles and of its release's store id and titles, null when the track is not on the device. */
	public static final String COL_TRACK_TITLE = "track_title";
	public static final String COL_TRACK_VERSION = "track_version";
	public static final String COL_RELEASE_SDI_ID = "release_sdiid";
	public static final String COL_RELEASE_TITLE = "release_title";
	public static final String COL_RELEASE_VERSION = "release_version";

	/**
	 * The playlist's row id, the position and the server track that insert writes; all are fixed
	 * at construction.
	 */
	private final long mPlaylistId;
	private final int mPosition;
	private final SCMPlaylistTrack mTrack;

	public SDIPlaylistTrack(Context context, SCMPlaylistTrack track, long playlistId, int position) {
		mTrack = track;
		mPlaylistId = playlistId;
		mPosition = position;
	}

	/**
	 * IF NOT EXISTS lets upgradeTable call this on a database that may already hold the table.
	 * Track ids are kept as text, so queryTracks must cast the local integer ids to compare them.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_PLAYLIST_ID + " INTEGER NOT NULL, "
				+ COL_POSITION + " INTEGER NOT NULL, "
				+ COL_TRACK_ID + " TEXT, "
				+ COL_PLAYLIST_TRACK_ID + " TEXT, "
				+ COL_ADDED_AT + " INTEGER);");
	}

	/** The table came with version 36 of the database, so older databases get it now. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database going from 35 to 37 gets the table; one already at 36 or above is left alone.
		if (oldVersion < 36 && newVersion >= 36) {
			createTable(db);
		}
	}

	/** Stores the row; returns its id, or -1 when the insert failed. */
	public long insert(SQLiteDatabase db) {
		final ContentValues values = new ContentValues();
		values.put(COL_PLAYLIST_ID, mPlaylistId);
		values.put(COL_POSITION, mPosition);
		values.put(COL_TRACK_ID, mTrack.getTrackExternalId());
		values.put(COL_PLAYLIST_TRACK_ID, mTrack.getPlaylistTrackId());
		// A missing date is stored as NULL rather than 0, so it stays distinct from the epoch.
		values.put(COL_ADDED_AT, mTrack.getAddedAt() != null ? mTrack.getAddedAt().getTimeInMillis() : null);
		return db.insert(TABLE_NAME, null, values);
	}

	/** Removes one track (by row id) from its playlist. */
	public static boolean delete(long id, SQLiteDatabase db) {
		// True when a row was removed, false when no row had that id.
		return db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{Long.toString(id)}) > 0;
	}

	/**
	 * Returns how many rows were removed, 0 for an empty or unknown playlist.
	 */
	public static int deleteForPlaylist(long playlistId, SQLiteDatabase db) {
		return db.delete(TABLE_NAME, COL_PLAYLIST_ID + " = ?", new String[]{Long.toString(playlistId)});
	}

	/** Takes over the server's id of the playlist track and the date it was added; returns the rows changed. */
	public static int updateTrack(SQLiteDatabase db, long id, String playlistTrackId, Calendar addedAt) {
		final ContentValues values = new ContentValues();
		values.put(COL_PLAYLIST_TRACK_ID, playlistTrackId);
		values.put(COL_ADDED_AT, addedAt != null ? addedAt.getTimeInMillis() : null);
		// Only these two columns change; position and track id stay. Returns 0 when no row has the
		// id.
		return db.update(TABLE_NAME, values, COL_ID + " = ?", new String[]{Long.toString(id)});
	}

	/**
	 * The playlist's tracks in position order. With withLocalTracks each row carries the id of the
	 * matching track on the device (by store id) and its titles and release; with respectTrackOption
	 * only the tracks that are on the device are returned.
	 */
	public static SDIDataPlaylistTrackCursor queryTracks(Context context, SQLiteDatabase db, long playlistId, boolean withLocalTracks, boolean respectTrackOption) {
		final StringBuilder sql = new StringBuilder("SELECT pt.*, ");
		// The local id column is always selected, as NULL without the join, so the cursor can read
		// it in either mode.
		sql.append(withLocalTracks || respectTrackOption ? "sditrack._id" : "NULL").append(" AS ").append(COL_LOCAL_TRACK_ID);
		if (withLocalTracks || respectTrackOption) {
			sql.append(", sditrack.title AS ").append(COL_TRACK_TITLE).append(", sditrack.version AS ").append(COL_TRACK_VERSION);
			sql.append(", sdirelease.sdiid AS ").append(COL_RELEASE_SDI_ID).append(", sdirelease.title AS ").append(COL_RELEASE_TITLE);
			sql.append(", sdirelease.version AS ").append(COL_RELEASE_VERSION);
		}
		sql.append(" FROM ").append(TABLE_NAME).append(" pt");
		// respectTrackOption needs the join for its filter, so it turns the join on even when
		// withLocalTracks is false.
		if (withLocalTracks || respectTrackOption) {
			// Both joins are LEFT, so tracks not on the device stay in the result with NULL local
			// columns unless the filter below removes them.
			sql.append(" LEFT JOIN sditrack ON CAST(sditrack.sdiid AS TEXT) = pt.").append(COL_TRACK_ID);
			sql.append(" LEFT JOIN sdirelease ON sdirelease._id = sditrack.releaseid");
		}
		sql.append(" WHERE pt.").append(COL_PLAYLIST_ID).append(" = ?");
		if (respectTrackOption) {
			sql.append(" AND sditrack._id IS NOT NULL");
		}
		// When several device tracks share a store id, the join yields several rows for one
		// playlist track; grouping by the playlist row keeps one each.
		sql.append(" GROUP BY pt.").append(COL_ID);
		sql.append(" ORDER BY pt.").append(COL_POSITION);
		return new SDIDataPlaylistTrackCursor(db.rawQuery(sql.toString(), new String[]{Long.toString(playlistId)}));
	}
}
