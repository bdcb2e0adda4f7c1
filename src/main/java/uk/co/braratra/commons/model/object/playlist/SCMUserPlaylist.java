/*
 * Adds the user's ordering; the position is a boxed Float, so it can be null.
 */
package uk.co.braratra.commons.model.object.playlist;

import android.support.annotation.Nullable;

/**
 * A playlist with the position its user gave it among their playlists.
 */
public interface SCMUserPlaylist<T extends SCMPlaylistTrack> extends SCMPlaylist<T> {

	@Nullable
	Float getUserPosition();
}
