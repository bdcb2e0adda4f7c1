package uk.co.braratra.commons.module.core;

/**
 * The URLs of the store API's endpoints (without query strings, as they are signed).
 */
public interface SCMServerEndpoints {

	/** User lookup by email address (XML). */
	String getUserLookupUrl();

	/** The token owner's locker pages (JSON). */
	String getUserLockerUrl();

	/** All playlists: GET with a user filter, POST to create one. */
	String getPlaylistsUrl();

	/** The token owner's playlists. */
	String getUserPlaylistsUrl();

	/** One playlist: GET, POST to replace, DELETE. */
	String getPlaylistUrl(String playlistExternalId);

	/** A playlist's name, visibility and annotations. */
	String getPlaylistDetailsUrl(String playlistExternalId);

	/** A playlist's tracks: POST to add. */
	String getPlaylistTracksUrl(String playlistExternalId);

	/** One playlist track: DELETE. */
	String getPlaylistTrackUrl(String playlistExternalId, String playlistTrackExternalId);

	/** Moves one playlist track: POST. */
	String getMovePlaylistTrackUrl(String playlistExternalId, String playlistTrackExternalId);
}
