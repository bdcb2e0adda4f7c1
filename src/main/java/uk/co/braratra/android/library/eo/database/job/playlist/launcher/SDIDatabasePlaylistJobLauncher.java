/*
 * Applies playlist edits to the local database on one shared worker thread. Each public method
 * wraps its edit in a Change and hands it to queue. queue runs the edit in a transaction, commits
 * only when the edit reports a change, and then broadcasts the method's action. Every change also
 * stamps the playlist's updated-at time through markPlaylist. Because the executor has a single
 * thread, edits run strictly in submission order, which createPlaylist relies on when it queues
 * its tracks after itself.
 */
package uk.co.braratra.android.library.eo.database.job.playlist.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

/**
 * Queues the user's changes to playlists: each runs on one background thread, in the order
 * given, and then broadcasts its action, which starts a playlist sync.
 */
public class SDIDatabasePlaylistJobLauncher {

	public static final String ACTION_PLAYLIST_SOFT_DELETED = "playlist_soft_deleted_by_user_in_database";
	public static final String ACTION_PLAYLIST_RENAMED = "playlist_renamed_by_user_in_database";
	public static final String ACTION_PLAYLIST_TRACK_MOVED = "playlist_track_moved_by_user_in_database";
	public static final String ACTION_PLAYLIST_TRACKS_ADDED = "playlist_tracks_added_to_playlist_by_user_in_database";
	public static final String ACTION_PLAYLIST_ADDED = "playlist_added_by_user_to_database";

	private final Context mContext;
	/**
	 * A single-thread executor serialises all edits from this launcher. Two launchers would each
	 * have their own thread.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public SDIDatabasePlaylistJobLauncher(Context context) {
		// Holds the application context when there is one, falling back to the given context.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * One edit run inside queue's transaction. Throwing a RuntimeException has the same effect as
	 * returning false.
	 */
	private interface Change {
		/** Makes the change; false when nothing was changed. */
		boolean apply(SQLiteDatabase db);
	}

	/**
	 * The returned Future completes once the edit and any broadcast are done. Exceptions are
	 * logged here, so the Future does not report them.
	 */
	private Future<?> queue(final String action, final Change change) {
		return mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
				boolean changed = false;
				db.beginTransaction();
				try {
					changed = change.apply(db);
					// A false result leaves the transaction unmarked, so endTransaction rolls back
					// anything the edit already wrote.
					if (changed) {
						db.setTransactionSuccessful();
					}
				} catch (RuntimeException e) {
					JSALogUtil.logError("error changing playlist: " + action, e, SDIDatabasePlaylistJobLauncher.class);
				} finally {
					db.endTransaction();
				}
				// The broadcast goes out only after the commit, so listeners read the changed
				// rows.
				if (changed) {
					JSABroadcastSender.sendAction(mContext, action);
				}
			}
		});
	}

	/**
	 * Adds the updated-at stamp to the given values, changing the caller's object, then updates
	 * the playlist row. It returns true only when exactly one row matched, so an unknown playlist
	 * id rolls the whole edit back.
	 */
	private static boolean markPlaylist(SQLiteDatabase db, long playlistId, ContentValues values) {
		values.put(SDIPlaylist.COL_UPDATED_AT, System.currentTimeMillis());
		return db.update(SDIPlaylist.TABLE_NAME, values, SDIPlaylist.COL_ID + " = ?", new String[]{Long.toString(playlistId)}) == 1;
	}

	/** Marks the playlist deleted; the sync deletes it on the server and then here. */
	public Future<?> softDeletePlaylistByIdQueue(final long playlistId) {
		return queue(ACTION_PLAYLIST_SOFT_DELETED, new Change() {
			@Override
			public boolean apply(SQLiteDatabase db) {
				final ContentValues values = new ContentValues();
				values.put(SDIPlaylist.COL_DELETED, 1);
				return markPlaylist(db, playlistId, values);
			}
		});
	}

	/**
	 * Renames the playlist and stamps it. An unknown id changes nothing and sends no broadcast.
	 */
	public Future<?> renameAPlaylistByIdQueue(final String name, final long playlistId) {
		return queue(ACTION_PLAYLIST_RENAMED, new Change() {
			@Override
			public boolean apply(SQLiteDatabase db) {
				final ContentValues values = new ContentValues();
				values.put(SDIPlaylist.COL_NAME, name);
				return markPlaylist(db, playlistId, values);
			}
		});
	}

	/**
	 * Moves the track at one position of the playlist to another; the tracks between shift up or
	 * down by one.
	 */
	public Future<?> moveTrack(final long playlistId, final int fromPosition, final int toPosition) {
		return queue(ACTION_PLAYLIST_TRACK_MOVED, new Change() {
			@Override
			public boolean apply(SQLiteDatabase db) {
				// Moving a track to its own position changes nothing and sends no broadcast.
				if (fromPosition == toPosition) {
					return false;
				}
				final Long playlist = playlistId;
				final Integer from = fromPosition;
				final Integer to = toPosition;
				// park the moved track at -1 while the others shift
				db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = -1 WHERE "
						+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " = ?", new Object[]{playlist, from});
				// Moving down the list closes the gap. From 1 to 3, the tracks at 2 and 3 become 1
				// and 2, and then the parked track takes 3.
				if (fromPosition < toPosition) {
					db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = " + SDIPlaylistTrack.COL_POSITION + " - 1 WHERE "
							+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " > ? AND " + SDIPlaylistTrack.COL_POSITION + " <= ?",
							new Object[]{playlist, from, to});
				} else {
					// Moving up opens a gap. From 3 to 1, the tracks at 1 and 2 become 2 and 3,
					// and then the parked track takes 1.
					db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = " + SDIPlaylistTrack.COL_POSITION + " + 1 WHERE "
							+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " >= ? AND " + SDIPlaylistTrack.COL_POSITION + " < ?",
							new Object[]{playlist, to, from});
				}
				// Only the parked track holds -1, so this finds it without knowing its row id.
				db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = ? WHERE "
						+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " = -1", new Object[]{to, playlist});
				// Empty values make markPlaylist write only the stamp. A missing playlist undoes
				// the whole move.
				return markPlaylist(db, playlistId, new ContentValues());
			}
		});
	}

	/**
	 * Adds tracks (by their ids on the device) to the end of the playlist, in the order given; a
	 * track the device doesn't know (no store id) is left out.
	 */
	public Future<?> appendTracks(final long playlistId, final long[] trackIds) {
		return queue(ACTION_PLAYLIST_TRACKS_ADDED, new Change() {
			@Override
			public boolean apply(SQLiteDatabase db) {
				// COALESCE gives -1 for an empty playlist, so the first appended track gets 0.
				// With a highest position of 4, the next track gets 5.
				int position = (int) DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(" + SDIPlaylistTrack.COL_POSITION + "), -1) FROM "
						+ SDIPlaylistTrack.TABLE_NAME + " WHERE " + SDIPlaylistTrack.COL_PLAYLIST_ID + " = ?", new String[]{Long.toString(playlistId)});
				boolean added = false;
				for (long trackId : trackIds) {
					final Cursor cursor = db.rawQuery("SELECT sdiid FROM sditrack WHERE _id = ?", new String[]{Long.toString(trackId)});
					try {
						// A track with no row, a null store id or an id not above zero is skipped
						// without using up a position.
						if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.getLong(0) <= 0) {
							continue;
						}
						final ContentValues values = new ContentValues();
						values.put(SDIPlaylistTrack.COL_PLAYLIST_ID, playlistId);
						values.put(SDIPlaylistTrack.COL_POSITION, ++position);
						// The playlist row stores the store's id as text, not the device's _id.
						values.put(SDIPlaylistTrack.COL_TRACK_ID, Long.toString(cursor.getLong(0)));
						values.put(SDIPlaylistTrack.COL_ADDED_AT, System.currentTimeMillis());
						// insert returns -1 on failure. One successful insert is enough to count
						// as a change.
						added |= db.insert(SDIPlaylistTrack.TABLE_NAME, null, values) != -1;
					} finally {
						cursor.close();
					}
				}
				// The playlist is stamped only when a track was added. With none added, the edit
				// reports no change and rolls back.
				return added && markPlaylist(db, playlistId, new ContentValues());
			}
		});
	}

	/**
	 * Makes a new (private) playlist of the user's with the name, then adds the tracks (by their
	 * ids on the device) to it as {@link #appendTracks} does.
	 */
	public Future<?> createPlaylist(final String name, final long[] trackIds) {
		return queue(ACTION_PLAYLIST_ADDED, new Change() {
			@Override
			public boolean apply(SQLiteDatabase db) {
				// -1 stands for no signed-in user and is stored as a null owner.
				final long ownerId = SDIApplication.getApplicationModel().getUserId(-1L);
				final Calendar now = Calendar.getInstance();
				final SDIPlaylist playlist = new SDIPlaylist(-1L, null, name, SCMPlaylist.PlaylistVisibility.PRIVATE,
						ownerId != -1L ? ownerId : null, SDIApplication.getApplicationModel().getUsername(), 0, now, now, false);
				final long playlistId = playlist.insert(db);
				// -1 is taken as a failed insert, which rolls back and sends no broadcast.
				if (playlistId == -1L) {
					return false;
				}
				// runs on this thread after the new playlist is stored
				if (trackIds != null && trackIds.length != 0) {
					// The append is a separate queued edit with its own transaction and its own
					// tracks-added broadcast. Its Future is not waited for.
					appendTracks(playlistId, trackIds);
				}
				// Creation counts as a change even with no tracks, so a successful insert always
				// sends the playlist-added action.
				return true;
			}
		});
	}
}
