/*
 * Builds every endpoint URL by string concatenation on one base URL chosen once at construction.
 * Each per-playlist URL extends the one above it, so a change to getPlaylistsUrl or getPlaylistUrl
 * moves all the URLs built on them.
 */
package uk.co.braratra.commons.module.core;

import android.content.Context;

import uk.co.braratra.android.library.R;

/**
 * The endpoints under one base URL: the system property {@value #BASE_URL_PROPERTY} when set,
 * otherwise the string resource scm_server_base_url (http://127.0.0.1 and a port).
 */
public class SCMServerEndpointsImpl implements SCMServerEndpoints {

	public static final String BASE_URL_PROPERTY = "store.server.url";

	private final String mBaseUrl;

	public SCMServerEndpointsImpl(final Context context) {
		// The property is read only here, so setting it after the object exists has no effect on
		// its URLs.
		mBaseUrl = System.getProperty(BASE_URL_PROPERTY, context.getString(R.string.scm_server_base_url));
	}

	@Override
	public String getUserLookupUrl() {
		return mBaseUrl + "/user/lookup";
	}

	@Override
	public String getUserLockerUrl() {
		return mBaseUrl + "/user/locker";
	}

	@Override
	public String getPlaylistsUrl() {
		return mBaseUrl + "/playlists";
	}

	@Override
	public String getUserPlaylistsUrl() {
		return mBaseUrl + "/user/playlists";
	}

	@Override
	public String getPlaylistUrl(final String playlistExternalId) {
		return getPlaylistsUrl() + "/" + playlistExternalId;
	}

	@Override
	public String getPlaylistDetailsUrl(final String playlistExternalId) {
		return getPlaylistUrl(playlistExternalId) + "/details";
	}

	@Override
	public String getPlaylistTracksUrl(final String playlistExternalId) {
		return getPlaylistUrl(playlistExternalId) + "/tracks";
	}

	@Override
	public String getPlaylistTrackUrl(final String playlistExternalId, final String playlistTrackExternalId) {
		return getPlaylistTracksUrl(playlistExternalId) + "/" + playlistTrackExternalId;
	}

	@Override
	public String getMovePlaylistTrackUrl(final String playlistExternalId, final String playlistTrackExternalId) {
		// With base b, playlist p1 and entry t9 this gives b/playlists/p1/tracks/t9/move. Ids are
		// appended unescaped, and a null id becomes the text null.
		return getPlaylistTrackUrl(playlistExternalId, playlistTrackExternalId) + "/move";
	}
}
