/*
 * Turns rows of a playlist query into playlist objects. getPlaylist reads the current row by fixed
 * column positions, so the query must select SDIPlaylist.COLUMNS in that order. getDataPlaylist
 * wraps the first row and then closes the cursor, so it must be the last call made on it.
 */
package uk.co.braratra.android.library.playlist;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.annotation.Nullable;

import java.util.Calendar;

import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;

/**
 * A cursor over sdiplaylist rows queried with {@link SDIPlaylist#COLUMNS}.
 */
public class SDIDataPlaylistCursor extends CursorWrapper {

	public SDIDataPlaylistCursor(Cursor cursor) {
		super(cursor);
	}

	/** The playlist of the current row. */
	public SDIPlaylist getPlaylist() {
		// A null visibility reads as PRIVATE, and any other text must match a PlaylistVisibility
		// name or valueOf throws. A null owner id stays null rather than 0, and the deleted flag
		// is true for any nonzero value.
		return new SDIPlaylist(
				getLong(SDIPlaylist.CURSOR_INDEX_ID),
				getString(SDIPlaylist.CURSOR_INDEX_EXTERNAL_ID),
				getString(SDIPlaylist.CURSOR_INDEX_NAME),
				isNull(SDIPlaylist.CURSOR_INDEX_VISIBILITY) ? PlaylistVisibility.PRIVATE : PlaylistVisibility.valueOf(getString(SDIPlaylist.CURSOR_INDEX_VISIBILITY)),
				isNull(SDIPlaylist.CURSOR_INDEX_OWNER_ID) ? null : getLong(SDIPlaylist.CURSOR_INDEX_OWNER_ID),
				getString(SDIPlaylist.CURSOR_INDEX_OWNER_USERNAME),
				getInt(SDIPlaylist.CURSOR_INDEX_TRACK_COUNT),
				toCalendar(SDIPlaylist.CURSOR_INDEX_CREATED_AT),
				toCalendar(SDIPlaylist.CURSOR_INDEX_UPDATED_AT),
				getInt(SDIPlaylist.CURSOR_INDEX_DELETED) != 0);
	}

	/** The first row's playlist, or null when there is none; closes the cursor. */
	@Nullable
	public SDIDataPlaylist getDataPlaylist() {
		try {
			return moveToFirst() ? new SDIDataPlaylist(this) : null;
		} finally {
			close();
		}
	}

	private Calendar toCalendar(int index) {
		// A null column gives a null Calendar; otherwise the stored epoch milliseconds in the
		// default time zone.
		if (isNull(index)) {
			return null;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getLong(index));
		return calendar;
	}
}
