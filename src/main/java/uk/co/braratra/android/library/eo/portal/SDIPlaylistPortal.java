/*
 * Declares the storage calls for local playlists. Each playlist is keyed by the local long id that
 * addPlaylist returns, and every other call takes that id. Playlists and tracks come in as
 * SCMPlaylist and SCMPlaylistTrack objects. They go out as SDIDataPlaylist, SDIDataPlaylistTrack
 * and SDIPlayableDataPlaylistTrack objects.
 */
package uk.co.braratra.android.library.eo.portal;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist.PlaylistVisibility;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

/**
 * Stores the user's playlists and their tracks on the device.
 */
public interface SDIPlaylistPortal {

	/** Stores the playlist with its tracks; returns the new local id, or -1 when nothing was stored. */
	long addPlaylist(SCMPlaylist<?> playlist) throws IOException;

	/** The stored playlists, without their tracks. */
	List<? extends SDIDataPlaylist> getPlaylists();

	/**
	 * Looks the playlist up by the local id that addPlaylist returned, not by the server's
	 * external id.
	 */
	SDIDataPlaylist getPlaylist(long playlistId);

	/**
	 * Changes only the name; updatePlaylist also changes the visibility and the update time.
	 */
	boolean renamePlaylist(long playlistId, String name);

	/**
	 * Unlike renamePlaylist, this can throw IOException.
	 */
	boolean updatePlaylist(long playlistId, String name, PlaylistVisibility visibility, Calendar updatedAt) throws IOException;

	/** Sets the id the server knows the playlist by. */
	boolean updatePlaylistExternalId(long playlistId, String externalId);

	/** Replaces all tracks of the playlist, in list order. */
	boolean replacePlaylistTracks(long playlistId, List<? extends SCMPlaylistTrack> tracks);

	/**
	 * Checks that the stored tracks are the given ones in the same order, and takes over their
	 * playlist track ids and added dates.
	 */
	boolean matchesPlaylistTracks(long playlistId, List<? extends SCMPlaylistTrack> tracks);

	/**
	 * Gives the stored track rows; queryPlayableTracks and getPlayableTracks give tracks as
	 * SDIPlayableDataPlaylistTrack instead.
	 */
	List<? extends SDIDataPlaylistTrack> getPlaylistTracks(long playlistId);

	List<SDIPlayableDataPlaylistTrack> queryPlayableTracks(long playlistId, boolean respectTrackOption);

	List<SDIPlayableDataPlaylistTrack> getPlayableTracks(long playlistId);

	/**
	 * Takes the same local id as the other calls.
	 */
	boolean deletePlaylist(long playlistId);
}
