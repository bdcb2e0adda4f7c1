/*
 * Wraps an SDIPlaylist row and an optional track list, read-only, for the SCMLocalPlaylist
 * interface. The cursor constructor makes a playlist without tracks, and the copy constructor
 * pairs the same row with loaded tracks. Most getters forward to the row, while the track count
 * and the modified time have fallbacks.
 */
package uk.co.braratra.android.library.playlist;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMLocalPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;

/**
 * A stored playlist as the sync sees it: its row, and its tracks when they were loaded.
 */
public class SDIDataPlaylist implements SCMLocalPlaylist<SDIDataPlaylistTrack> {

	private final SDIPlaylist mPlaylist;
	/**
	 * Null means the tracks were not loaded, which getTracks and getTrackCount both check.
	 */
	private final List<? extends SDIDataPlaylistTrack> mTracks;

	/** The playlist of the cursor's current row, without its tracks. */
	public SDIDataPlaylist(@NonNull SDIDataPlaylistCursor cursor) {
		this(cursor.getPlaylist(), null);
	}

	/** The same playlist with the given tracks. */
	public SDIDataPlaylist(@NonNull SDIDataPlaylist playlist, List<? extends SDIDataPlaylistTrack> tracks) {
		this(playlist.mPlaylist, tracks);
	}

	private SDIDataPlaylist(@NonNull SDIPlaylist playlist, List<? extends SDIDataPlaylistTrack> tracks) {
		mPlaylist = playlist;
		mTracks = tracks;
	}

	/** A copy of the row that can be changed and written back. */
	public SDIPlaylist toPlaylist() {
		// A new SDIPlaylist built from the row's values, so calling setters on it leaves this
		// object's row alone; the Calendar values are passed on as they are.
		return new SDIPlaylist(mPlaylist.getId(), mPlaylist.getExternalId(), mPlaylist.getName(), mPlaylist.getVisibility(), mPlaylist.getOwnerId(),
				mPlaylist.getOwnerUsername(), mPlaylist.getTrackCount(), mPlaylist.getCreatedAt(), mPlaylist.getUpdatedAt(), mPlaylist.isDeleted());
	}

	public long getId() {
		return mPlaylist.getId();
	}

	@Override
	public String getExternalId() {
		return mPlaylist.getExternalId();
	}

	@Override
	public String getName() {
		return mPlaylist.getName();
	}

	@Override
	public PlaylistVisibility getVisibility() {
		return mPlaylist.getVisibility();
	}

	public Long getOwnerId() {
		return mPlaylist.getOwnerId();
	}

	/** The loaded tracks; null when the playlist was read without them. */
	@Override
	public List<SDIDataPlaylistTrack> getTracks() {
		// The view is unmodifiable, so callers cannot change the track list through it.
		return mTracks != null ? Collections.<SDIDataPlaylistTrack>unmodifiableList(mTracks) : null;
	}

	@Override
	public int getTrackCount() {
		// With tracks loaded, the list size is used; otherwise the row's stored count is used.
		return mTracks != null ? mTracks.size() : mPlaylist.getTrackCount();
	}

	@NonNull
	@Override
	public Calendar getLastModifiedTimestamp() {
		// Without an update time the current time is used, so each call then returns a new, later
		// Calendar.
		return mPlaylist.getUpdatedAt() != null ? mPlaylist.getUpdatedAt() : Calendar.getInstance();
	}

	@Override
	public boolean isDeleted() {
		return mPlaylist.isDeleted();
	}

	@Override
	public String toString() {
		return mPlaylist.toString() + " tracks: " + getTrackCount();
	}
}
