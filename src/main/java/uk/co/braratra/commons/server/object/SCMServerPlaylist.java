/*
 * Holds one server playlist as an unchanging value: the constructor reads each field of a
 * Composition once, and the getters return them unchanged. It meets both the general and the user
 * playlist contracts and adds the image URL and user id, which those contracts lack. The
 * Composition is not kept after construction, so later changes to it are not seen.
 */
package uk.co.braratra.commons.server.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMUserPlaylist;

/**
 * A playlist as the server gave it; the tracks are null where the server sent only a summary.
 */
public final class SCMServerPlaylist implements SCMUserPlaylist<SCMServerPlaylistTrack> {

	/** What the server says of a playlist. */
	public interface Composition {
		String getExternalId();

		String getImageUrl();

		Calendar getLastModifiedTimestamp();

		String getName();

		int getTrackCount();

		List<SCMServerPlaylistTrack> getTracks();

		Long getUserId();

		Float getUserPosition();

		SCMPlaylist.PlaylistVisibility getVisibility();
	}

	private final String mExternalId;
	private final String mImageUrl;
	private final Calendar mLastModifiedTimestamp;
	private final String mName;
	private final int mTrackCount;
	private final List<SCMServerPlaylistTrack> mTracks;
	private final Long mUserId;
	private final Float mUserPosition;
	private final PlaylistVisibility mVisibility;

	public SCMServerPlaylist(final Composition composition) {
		mExternalId = composition.getExternalId();
		mImageUrl = composition.getImageUrl();
		mLastModifiedTimestamp = composition.getLastModifiedTimestamp();
		mName = composition.getName();
		mTrackCount = composition.getTrackCount();
		// The list reference is stored as the composition returns it, with no copy made here, so a
		// summary's null stays null.
		mTracks = composition.getTracks();
		mUserId = composition.getUserId();
		mUserPosition = composition.getUserPosition();
		mVisibility = composition.getVisibility();
	}

	@Override
	public String getExternalId() {
		return mExternalId;
	}

	@Nullable
	public String getImageUrl() {
		return mImageUrl;
	}

	@NonNull
	@Override
	public Calendar getLastModifiedTimestamp() {
		return mLastModifiedTimestamp;
	}

	@NonNull
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getTrackCount() {
		return mTrackCount;
	}

	@Override
	public List<SCMServerPlaylistTrack> getTracks() {
		return mTracks;
	}

	/** The user whose playlists were asked for, or null when they were the token owner's own. */
	@Nullable
	public Long getUserId() {
		return mUserId;
	}

	@Override
	public Float getUserPosition() {
		return mUserPosition;
	}

	@NonNull
	@Override
	public PlaylistVisibility getVisibility() {
		return mVisibility;
	}

	@Override
	public String toString() {
		// For example SCMServerPlaylist[p1, Road Mix, 12 tracks]; the count is the stored track
		// count, not the size of the list.
		return "SCMServerPlaylist[" + mExternalId + ", " + mName + ", " + mTrackCount + " tracks]";
	}
}
