/*
 * Declares the read side of a playlist, generic in its entry type so each playlist kind keeps its
 * own track class; the visibility enum maps a server string onto one of two values.
 */
package uk.co.braratra.commons.model.object.playlist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.List;

/**
 * A playlist, local or on the server; the external id is the server's id, null until it is there.
 */
public interface SCMPlaylist<T extends SCMPlaylistTrack> {

	enum PlaylistVisibility {
		PRIVATE, PUBLIC;

		/** "Public" (any case) is public; anything else, null included, private. */
		@NonNull
		public static PlaylistVisibility fromString(@Nullable final String value) {
			return "public".equalsIgnoreCase(value) ? PUBLIC : PRIVATE;
		}
	}

	@Nullable
	String getExternalId();

	@NonNull
	String getName();

	@NonNull
	PlaylistVisibility getVisibility();

	/** The tracks in playlist order, or null where only a summary is known. */
	@Nullable
	List<T> getTracks();

	int getTrackCount();

	@NonNull
	Calendar getLastModifiedTimestamp();

	@NonNull
	default Calendar getLastModifiedDate() {
		// Returns the very object getLastModifiedTimestamp gives, not a copy, so both getters
		// always agree.
		return getLastModifiedTimestamp();
	}
}
