/*
 * Runs a pluggable TrackListQuery on a background thread and caches the list it returns. While the
 * loader is started, a cached list is delivered at once, and it reloads when one of the change
 * broadcasts has arrived or nothing is cached yet. The broadcast receiver is registered on start
 * and removed only on reset, so changes made while stopped are still noticed through
 * onContentChanged. recentDownloads supplies the query used for recently downloaded tracks.
 */
package uk.co.braratra.android.library.ui.helper.loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIShareUtil;

/**
 * Loads a list of tracks the device keeps (such as the recently downloaded tracks) as playable
 * items, in the list's order, and loads it again whenever one of the given broadcasts tells of a
 * change to it.
 */
public class PlaylistTrackListLoader extends AsyncTaskLoader<List<SDIPlayableItem>> implements JSABroadcastReceiver {

	/** Reads the tracks of the list from the database. */
	public interface TrackListQuery {

		List<SDIPlayableItem> queryTracks(SQLiteDatabase db);
	}

	private final TrackListQuery query;
	private final JSABroadcastHandler broadcastHandler;
	/**
	 * The last list delivered; null means nothing is loaded yet, and onReset sets it back to null.
	 */
	private List<SDIPlayableItem> tracks;

	/**
	 * @param changeActions the broadcasts that tell of a change to the list
	 */
	public PlaylistTrackListLoader(final Context context, final TrackListQuery query, final String... changeActions) {
		super(context);
		this.query = query;
		this.broadcastHandler = new JSABroadcastHandler(context, this, changeActions);
	}

	/**
	 * The tracks downloaded most recently, newest first, at most {@code limit} of them
	 * ({@link SDITrack#getRecentDownloads(SQLiteDatabase, int)}).
	 */
	public static TrackListQuery recentDownloads(final int limit) {
		return new TrackListQuery() {
			@Override
			public List<SDIPlayableItem> queryTracks(final SQLiteDatabase db) {
				final List<SDIPlayableItem> items = new ArrayList<>();
				final Cursor cursor = SDITrack.getRecentDownloads(db, limit);
				// The cursor is closed in finally, even if building an item throws part-way.
				try {
					while (cursor.moveToNext()) {
						items.add(recentDownloadItem(cursor));
					}
				} finally {
					cursor.close();
				}
				return items;
			}
		};
	}

	/**
	 * A row of {@link SDITrack#getRecentDownloads(SQLiteDatabase, int)} as a play queue item; the
	 * query repeats column names, so its columns are read by their place.
	 */
	private static SDIPlayableItem recentDownloadItem(final Cursor cursor) {
		// These indexes depend on the exact column order of SDITrack.getRecentDownloads; adding or
		// reordering its columns shifts every value read here.
		final String title = cursor.getString(2);
		final String releaseTitle = cursor.getString(16);
		final String artistName = cursor.getString(6);
		// Nulls are treated differently in the last two arguments: a null in column 19 reads as
		// true, while a null in column 20 reads as false.
		final SDIServerPlayQueueItem item = new SDIServerPlayQueueItem(
				cursor.getLong(0),
				title,
				cursor.getString(11),
				cursor.getLong(1),
				cursor.getInt(14),
				0,
				cursor.getLong(3),
				releaseTitle,
				artistName,
				cursor.getLong(17),
				cursor.getLong(9),
				artistName,
				cursor.getString(8),
				SDIShareUtil.buildShareMessage(title, releaseTitle, cursor.getString(13)),
				null,
				cursor.isNull(19) || cursor.getInt(19) != 0,
				!cursor.isNull(20) && cursor.getInt(20) != 0);
		// The cache state is read from its stored string and set after construction, because the
		// constructor takes no cache state.
		item.setCacheState(SDITrack.CacheState.fromString(cursor.getString(15)), null);
		return item;
	}

	@Override
	public void onAction(final String action, final Intent intent) {
		// Whatever the action, the list is marked changed; a started loader reloads now, and a
		// stopped one reloads on its next start.
		onContentChanged();
	}

	@Override
	public List<SDIPlayableItem> loadInBackground() {
		return query.queryTracks(SDIApplication.getDbHelper().getReadableDatabase());
	}

	@Override
	public void deliverResult(final List<SDIPlayableItem> data) {
		// A result arriving after reset is dropped. While stopped, the result is only cached and
		// is handed on at the next start.
		if (isReset()) {
			return;
		}
		tracks = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		broadcastHandler.register();
		// Delivering the cached list first shows something at once, even if a reload follows.
		if (tracks != null) {
			deliverResult(tracks);
		}
		// Reloads when a change was noted while stopped or nothing is cached; otherwise the cached
		// list stands.
		if (takeContentChanged() || tracks == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Only the running load is cancelled; the broadcast receiver stays registered so changes
		// while stopped are still recorded.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		// The receiver is removed and the cache dropped here, so a later start registers again and
		// loads fresh.
		super.onReset();
		onStopLoading();
		broadcastHandler.unregister();
		tracks = null;
	}
}
