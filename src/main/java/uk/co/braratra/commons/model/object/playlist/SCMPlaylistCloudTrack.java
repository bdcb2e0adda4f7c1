/*
 * Declares the catalogue ids as long values, next to the titles, versions and artists of the track
 * and its release.
 */
package uk.co.braratra.commons.model.object.playlist;

/**
 * A playlist entry of a track from the store's catalogue, known by its catalogue ids.
 */
public interface SCMPlaylistCloudTrack extends SCMPlaylistTrack {

	long getSdiId();

	String getTitle();

	String getVersion();

	String getArtist();

	long getReleaseSdiId();

	String getReleaseTitle();

	String getReleaseVersion();

	String getReleaseArtist();
}
