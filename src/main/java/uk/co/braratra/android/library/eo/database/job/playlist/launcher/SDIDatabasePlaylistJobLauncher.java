package uk.co.braratra.android.library.eo.database.job.playlist.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;

/**
 * Queues the user's changes to playlists: each runs on one background thread, in the order
 * given, and then broadcasts its action, which starts a playlist sync.
 */
public class SDIDatabasePlaylistJobLauncher {

	public static final String ACTION_PLAYLIST_SOFT_DELETED = "playlist_soft_deleted_by_user_in_database";
	public static final String ACTION_PLAYLIST_RENAMED = "playlist_renamed_by_user_in_database";
	public static final String ACTION_PLAYLIST_TRACK_MOVED = "playlist_track_moved_by_user_in_database";

	private final Context mContext;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public SDIDatabasePlaylistJobLauncher(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private interface Change {
		/** Makes the change; false when nothing was changed. */
		boolean apply(SQLiteDatabase db);
	}

	private Future<?> queue(final String action, final Change change) {
		return mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
				boolean changed = false;
				db.beginTransaction();
				try {
					changed = change.apply(db);
					if (changed) {
						db.setTransactionSuccessful();
					}
				} catch (RuntimeException e) {
					JSALogUtil.logError("error changing playlist: " + action, e, SDIDatabasePlaylistJobLauncher.class);
				} finally {
					db.endTransaction();
				}
				if (changed) {
					JSABroadcastSender.sendAction(mContext, action);
				}
			}
		});
	}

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
				if (fromPosition == toPosition) {
					return false;
				}
				final Long playlist = playlistId;
				final Integer from = fromPosition;
				final Integer to = toPosition;
				// park the moved track at -1 while the others shift
				db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = -1 WHERE "
						+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " = ?", new Object[]{playlist, from});
				if (fromPosition < toPosition) {
					db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = " + SDIPlaylistTrack.COL_POSITION + " - 1 WHERE "
							+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " > ? AND " + SDIPlaylistTrack.COL_POSITION + " <= ?",
							new Object[]{playlist, from, to});
				} else {
					db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = " + SDIPlaylistTrack.COL_POSITION + " + 1 WHERE "
							+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " >= ? AND " + SDIPlaylistTrack.COL_POSITION + " < ?",
							new Object[]{playlist, to, from});
				}
				db.execSQL("UPDATE " + SDIPlaylistTrack.TABLE_NAME + " SET " + SDIPlaylistTrack.COL_POSITION + " = ? WHERE "
						+ SDIPlaylistTrack.COL_PLAYLIST_ID + " = ? AND " + SDIPlaylistTrack.COL_POSITION + " = -1", new Object[]{to, playlist});
				return markPlaylist(db, playlistId, new ContentValues());
			}
		});
	}
}
