/*
 * Reads playlist track rows into track objects, looking up every column by name on each call. The
 * query's column order therefore does not matter, but every named column must be present or
 * getColumnIndexOrThrow throws IllegalArgumentException. getPlayableTrack builds on getTrack and
 * also needs the local track, title and release columns.
 */
package uk.co.braratra.android.library.playlist;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Calendar;

import uk.co.braratra.android.library.eo.SDIPlaylistTrack;

/**
 * A cursor over the rows of {@link SDIPlaylistTrack#queryTracks}.
 */
public class SDIDataPlaylistTrackCursor extends CursorWrapper {

	public SDIDataPlaylistTrackCursor(Cursor cursor) {
		super(cursor);
	}

	/** The track of the current row. */
	public SDIDataPlaylistTrack getTrack() {
		final int addedAtIndex = getColumnIndexOrThrow(SDIPlaylistTrack.COL_ADDED_AT);
		Calendar addedAt = null;
		// A null added time stays null; otherwise the stored milliseconds in the default time
		// zone.
		if (!isNull(addedAtIndex)) {
			addedAt = Calendar.getInstance();
			addedAt.setTimeInMillis(getLong(addedAtIndex));
		}
		return new SDIDataPlaylistTrack(
				getLong(getColumnIndexOrThrow(SDIPlaylistTrack.COL_ID)),
				getLong(getColumnIndexOrThrow(SDIPlaylistTrack.COL_PLAYLIST_ID)),
				getInt(getColumnIndexOrThrow(SDIPlaylistTrack.COL_POSITION)),
				getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_TRACK_ID)),
				getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_PLAYLIST_TRACK_ID)),
				addedAt);
	}

	/** The track of the current row with the id, titles and release of the same track on the device, if any. */
	public SDIPlayableDataPlaylistTrack getPlayableTrack() {
		final int localIndex = getColumnIndexOrThrow(SDIPlaylistTrack.COL_LOCAL_TRACK_ID);
		final int releaseIndex = getColumnIndexOrThrow(SDIPlaylistTrack.COL_RELEASE_SDI_ID);
		// A null local track id stays null, which makes the result not playable. A null release id
		// becomes 0L instead.
		return new SDIPlayableDataPlaylistTrack(getTrack(), isNull(localIndex) ? null : getLong(localIndex),
				getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_TRACK_TITLE)), getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_TRACK_VERSION)),
				isNull(releaseIndex) ? 0L : getLong(releaseIndex), getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_RELEASE_TITLE)),
				getString(getColumnIndexOrThrow(SDIPlaylistTrack.COL_RELEASE_VERSION)));
	}
}
