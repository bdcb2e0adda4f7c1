/*
 * Turns a query of the playlist table into a list of objects. It builds the ORDER BY from the
 * given orders, queries with the playlist columns, and wraps the cursor in a playlist cursor that
 * builds each SDIPlaylist. Only SDIPlaylist has a table here.
 */
package uk.co.braratra.android.library.eo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;

/**
 * Reads the stored objects of a table as a list: the rows the selection picks, in the order asked
 * for.
 */
public final class SDIDataCommon {

	private SDIDataCommon() {
	}

	/**
	 * The stored objects of the type's table that match the selection (all for null), sorted by the
	 * orders' columns in turn (text without regard to case); the type's own order for none.
	 *
	 * @throws IllegalArgumentException for a type that has no table here
	 */
	@SuppressWarnings("unchecked")
	@NonNull
	public static <T> List<T> createForQuery(@NonNull Class<T> type, @NonNull SQLiteDatabase db, @Nullable String selection, @Nullable List<SDIPlaylist.Order> orders) {
		// Any other class is refused up front, and this check is what makes the unchecked cast
		// below hold.
		if (type != SDIPlaylist.class) {
			throw new IllegalArgumentException("no table for " + type.getName());
		}
		// The default order is by name, ignoring case.
		String orderBy = SDIPlaylist.COL_NAME + " COLLATE NOCASE";
		if (orders != null && !orders.isEmpty()) {
			final StringBuilder order = new StringBuilder();
			for (final SDIPlaylist.Order each : orders) {
				if (order.length() != 0) {
					order.append(", ");
				}
				// Each order adds only its column. Orders for name and then updated_at give "name
				// COLLATE NOCASE, updated_at COLLATE NOCASE".
				order.append(each.column).append(" COLLATE NOCASE");
			}
			orderBy = order.toString();
		}
		// The selection is passed with no arguments, so any values it needs must already be
		// written into its text.
		final Cursor cursor = db.query(SDIPlaylist.TABLE_NAME, SDIPlaylist.COLUMNS, selection, null, null, null, orderBy);
		final SDIDataPlaylistCursor playlistCursor = new SDIDataPlaylistCursor(cursor);
		// getCount sizes the list. The cursor is closed in the finally block even if building a
		// playlist throws.
		final List<T> playlists = new ArrayList<T>(playlistCursor.getCount());
		try {
			while (playlistCursor.moveToNext()) {
				playlists.add((T) playlistCursor.getPlaylist());
			}
		} finally {
			playlistCursor.close();
		}
		return playlists;
	}
}
