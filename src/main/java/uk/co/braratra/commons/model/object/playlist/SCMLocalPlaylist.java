/*
 * Extends the playlist contract with a single deleted flag, keeping the same track type parameter.
 */
package uk.co.braratra.commons.model.object.playlist;

/**
 * A playlist stored on the device; one the user deleted stays until the sync has removed it from
 * the server too.
 */
public interface SCMLocalPlaylist<T extends SCMPlaylistTrack> extends SCMPlaylist<T> {

	boolean isDeleted();
}
