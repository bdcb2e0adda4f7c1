/*
 * Maps a playlist to the sdiplaylist table and back. Static methods create and upgrade the table,
 * query it through SDIDataPlaylistCursor, and change rows by id; an instance writes its fields
 * through toContentValues on insert and update. The query columns and the CURSOR_INDEX constants
 * describe the same positions, so they must stay in step. The track count is never stored; each
 * query counts the playlist's rows in sdiplaylisttrack. prepareForSync hands playlists that have
 * no owner to a user, and the download-queue playlist is removed with its tracks in one
 * transaction.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Calendar;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;

/**
 * A playlist row of the sdiplaylist table. Deleting by the user only marks the row, so that the
 * next sync can delete the playlist on the server too.
 */
public class SDIPlaylist implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "sdiplaylist";
	public static final String COL_ID = "_id";
	public static final String COL_EXTERNAL_ID = "external_id";
	public static final String COL_NAME = "name";
	public static final String COL_VISIBILITY = "visibility";
	public static final String COL_OWNER_ID = "owner_id";
	public static final String COL_OWNER_USERNAME = "owner_username";
	public static final String COL_TRACK_COUNT = "track_count";
	public static final String COL_CREATED_AT = "created_at";
	public static final String COL_UPDATED_AT = "updated_at";
	public static final String COL_DELETED = "deleted";

	/** The columns in the order every query of this class returns them; the track count is counted, not stored. */
	public static final String[] COLUMNS = {COL_ID, COL_EXTERNAL_ID, COL_NAME, COL_VISIBILITY, COL_OWNER_ID, COL_OWNER_USERNAME,
			"(SELECT COUNT(*) FROM sdiplaylisttrack WHERE sdiplaylisttrack.playlist_id = sdiplaylist._id) AS " + COL_TRACK_COUNT,
			COL_CREATED_AT, COL_UPDATED_AT, COL_DELETED};
	/**
	 * These are the positions of COLUMNS above, so reordering or adding a column there means
	 * renumbering them; for example, the counted track count sits at 6, between the owner username
	 * and created_at.
	 */
	public static final int CURSOR_INDEX_ID = 0;
	public static final int CURSOR_INDEX_EXTERNAL_ID = 1;
	public static final int CURSOR_INDEX_NAME = 2;
	public static final int CURSOR_INDEX_VISIBILITY = 3;
	public static final int CURSOR_INDEX_OWNER_ID = 4;
	public static final int CURSOR_INDEX_OWNER_USERNAME = 5;
	public static final int CURSOR_INDEX_TRACK_COUNT = 6;
	public static final int CURSOR_INDEX_CREATED_AT = 7;
	public static final int CURSOR_INDEX_UPDATED_AT = 8;
	public static final int CURSOR_INDEX_DELETED = 9;

	/** Name of the playlist that holds the user's download queue. */
	public static final String DOWNLOAD_QUEUE_PLAYLIST_NAME = "download_queue";

	/** A sort order of a playlist query: the column, the conflict algorithm of the query and the column's cursor index. */
	public static class Order implements Serializable {
		private static final long serialVersionUID = 1L;

		public final String column;
		public final int algorithm;
		public final int cursorIndex;

		public Order(String column, int algorithm, int cursorIndex) {
			this.column = column;
			this.algorithm = algorithm;
			this.cursorIndex = cursorIndex;
		}
	}

	/**
	 * -1 until the row is inserted; update() selects the row by it.
	 */
	private long mId = -1L;
	private String mExternalId;
	private String mName;
	private PlaylistVisibility mVisibility;
	private Long mOwnerId;
	private String mOwnerUsername;
	/**
	 * Filled from the counted column when a row is read. toContentValues does not write it,
	 * because the table has no such column.
	 */
	private int mTrackCount;
	private Calendar mCreatedAt;
	private Calendar mUpdatedAt;
	/**
	 * Stored as 0 or 1 in the deleted column, which defaults to 0.
	 */
	private boolean mDeleted;

	public SDIPlaylist(long id, String externalId, String name, PlaylistVisibility visibility, Long ownerId, String ownerUsername, int trackCount, Calendar createdAt, Calendar updatedAt, boolean deleted) {
		mId = id;
		mExternalId = externalId;
		mName = name;
		mVisibility = visibility;
		mOwnerId = ownerId;
		mOwnerUsername = ownerUsername;
		mTrackCount = trackCount;
		mCreatedAt = createdAt;
		mUpdatedAt = updatedAt;
		mDeleted = deleted;
	}

	/** A new playlist of this owner with the given playlist's details; its tracks are stored apart. */
	public SDIPlaylist(SCMPlaylist<?> playlist, String ownerUsername, Long ownerId) {
		// Not stored yet: the id is -1, the created time is now, the updated time is the source's
		// last-modified time (or now if it has none), and it is not deleted. The owner comes from
		// the arguments, not from the source playlist.
		this(-1L, playlist.getExternalId(), playlist.getName(), playlist.getVisibility(), ownerId, ownerUsername, playlist.getTrackCount(),
				Calendar.getInstance(), playlist.getLastModifiedTimestamp() != null ? playlist.getLastModifiedTimestamp() : Calendar.getInstance(), false);
	}

	public static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated call harmless. The times are stored as INTEGER columns,
		// and there is no track count column.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_EXTERNAL_ID + " TEXT, "
				+ COL_NAME + " TEXT, "
				+ COL_VISIBILITY + " TEXT, "
				+ COL_OWNER_ID + " INTEGER, "
				+ COL_OWNER_USERNAME + " TEXT, "
				+ COL_CREATED_AT + " INTEGER, "
				+ COL_UPDATED_AT + " INTEGER, "
				+ COL_DELETED + " INTEGER NOT NULL DEFAULT 0);");
	}

	/** The table came with version 36 of the database, so older databases get it now. */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade that crosses 36 creates the table: 35 to 36 or 30 to 40 does, and 36 to
		// 37 does not.
		if (oldVersion < 36 && newVersion >= 36) {
			createTable(db);
		}
	}

	/** Every playlist, the ones marked deleted included, ordered by name. */
	public static SDIDataPlaylistCursor queryAll(SQLiteDatabase db) {
		return new SDIDataPlaylistCursor(db.query(TABLE_NAME, COLUMNS, null, null, null, null, COL_NAME + " COLLATE NOCASE"));
	}

	public static SDIDataPlaylistCursor queryPlaylist(SQLiteDatabase db, long playlistId) {
		// No order is given because the id is the primary key, so at most one row comes back.
		return new SDIDataPlaylistCursor(db.query(TABLE_NAME, COLUMNS, COL_ID + " = ?", new String[]{Long.toString(playlistId)}, null, null, null));
	}

	public static void markUpdated(SQLiteDatabase db, long playlistId) {
		final ContentValues values = new ContentValues();
		// Epoch milliseconds, the same form that toContentValues writes.
		values.put(COL_UPDATED_AT, System.currentTimeMillis());
		db.update(TABLE_NAME, values, COL_ID + " = ?", new String[]{Long.toString(playlistId)});
	}

	public static boolean delete(long playlistId, SQLiteDatabase db) {
		// Removes the row itself and returns whether any row went; the tracks table is left as it
		// is.
		return db.delete(TABLE_NAME, COL_ID + " = ?", new String[]{Long.toString(playlistId)}) > 0;
	}

	/**
	 * Gives the playlists made while nobody was signed in to the signed-in user, so the sync
	 * takes them to the server as theirs.
	 */
	public static void prepareForSync(SQLiteDatabase db, String accessToken, long userId) {
		final ContentValues values = new ContentValues();
		values.put(COL_OWNER_ID, userId);
		// Only rows with no owner change; rows that already belong to a user keep their owner.
		db.update(TABLE_NAME, values, COL_OWNER_ID + " IS NULL", null);
	}

	/** Removes the user's download queue playlist and its tracks. */
	public static void deleteDownloadQueuePlaylist(String email, long userId) {
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		// Matches by name and by either the user's id or their email stored as the owner username,
		// so a queue saved under either one is found.
		final String where = COL_NAME + " = ? AND (" + COL_OWNER_ID + " = ? OR " + COL_OWNER_USERNAME + " = ?)";
		final String[] args = {DOWNLOAD_QUEUE_PLAYLIST_NAME, Long.toString(userId), String.valueOf(email)};
		// Both deletes run in one transaction, so the tracks and their playlist are removed
		// together or not at all.
		db.beginTransaction();
		try {
			// Tracks are deleted first because the sub-select finds the playlist ids, so the
			// playlist rows must still exist; the same three arguments bind to the sub-select's
			// placeholders.
			db.delete(SDIPlaylistTrack.TABLE_NAME, SDIPlaylistTrack.COL_PLAYLIST_ID + " IN (SELECT " + COL_ID + " FROM " + TABLE_NAME + " WHERE " + where + ")", args);
			db.delete(TABLE_NAME, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put(COL_EXTERNAL_ID, mExternalId);
		values.put(COL_NAME, mName);
		// Visibility is stored by its enum name, or null when unset.
		values.put(COL_VISIBILITY, mVisibility != null ? mVisibility.name() : null);
		values.put(COL_OWNER_ID, mOwnerId);
		values.put(COL_OWNER_USERNAME, mOwnerUsername);
		// Times are stored as epoch milliseconds, or null when unset.
		values.put(COL_CREATED_AT, mCreatedAt != null ? mCreatedAt.getTimeInMillis() : null);
		values.put(COL_UPDATED_AT, mUpdatedAt != null ? mUpdatedAt.getTimeInMillis() : null);
		values.put(COL_DELETED, mDeleted ? 1 : 0);
		return values;
	}

	/** Stores a new row; returns its id, or -1 when the insert failed. */
	public long insert(SQLiteDatabase db) {
		final long id = db.insert(TABLE_NAME, null, toContentValues());
		// When the insert fails, the object keeps its old id.
		if (id != -1L) {
			mId = id;
		}
		return id;
	}

	/** Writes the details back to the stored row; false when no row changed. */
	public boolean update(SQLiteDatabase db) {
		// While mId is still -1 no row matches, so an unsaved playlist returns false.
		return db.update(TABLE_NAME, toContentValues(), COL_ID + " = ?", new String[]{Long.toString(mId)}) == 1;
	}

	/** The user's rename: the new name, and the playlist counts as changed now. */
	public void rename(String name) {
		mName = name;
		// Changes only the object; the stored row changes when update() is called.
		mUpdatedAt = Calendar.getInstance();
	}

	public long getId() {
		return mId;
	}

	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public PlaylistVisibility getVisibility() {
		return mVisibility;
	}

	public void setVisibility(PlaylistVisibility visibility) {
		mVisibility = visibility;
	}

	public Long getOwnerId() {
		return mOwnerId;
	}

	public String getOwnerUsername() {
		return mOwnerUsername;
	}

	public int getTrackCount() {
		return mTrackCount;
	}

	public Calendar getCreatedAt() {
		return mCreatedAt;
	}

	public Calendar getUpdatedAt() {
		return mUpdatedAt;
	}

	public void setUpdatedAt(Calendar updatedAt) {
		mUpdatedAt = updatedAt;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	@Override
	public String toString() {
		// The id, external id and name joined by spaces; null fields print as "null".
		return mId + " " + mExternalId + " " + mName;
	}
}
