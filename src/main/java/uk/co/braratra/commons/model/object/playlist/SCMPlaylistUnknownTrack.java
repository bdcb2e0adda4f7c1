/*
 * Unlike the cloud and device kinds, every id here, the track's and its release's, is a String, so
 * none is parsed.
 */
package uk.co.braratra.commons.model.object.playlist;

/**
 * A playlist entry from a source this app does not know; its source and ids are kept as given.
 */
public interface SCMPlaylistUnknownTrack extends SCMPlaylistTrack {

	String getSource();

	String getId();

	String getTitle();

	String getVersion();

	String getArtist();

	String getReleaseId();

	String getReleaseTitle();

	String getReleaseVersion();

	String getReleaseArtist();
}
