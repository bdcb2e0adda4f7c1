package uk.co.braratra.android.library.playlist;

import java.util.Calendar;

import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;

/**
 * A stored track of a playlist, read from an sdiplaylisttrack row.
 */
public class SDIDataPlaylistTrack implements SCMPlaylistTrack {

	private final long mId;
	private final long mPlaylistId;
	private final int mPosition;
	private final String mTrackId;
	private final String mPlaylistTrackId;
	private final Calendar mAddedAt;
	private final String mTitle;
	private final String mVersion;
	private final String mArtist;
	private final String mReleaseTitle;
	private final String mReleaseVersion;
	private final String mReleaseArtist;
	private final String mSource;

	public SDIDataPlaylistTrack(long id, long playlistId, int position, String trackId, String playlistTrackId, Calendar addedAt, String title, String version,
	                            String artist, String releaseTitle, String releaseVersion, String releaseArtist, String source) {
		mId = id;
		mPlaylistId = playlistId;
		mPosition = position;
		mTrackId = trackId;
		mPlaylistTrackId = playlistTrackId;
		mAddedAt = addedAt;
		mTitle = title;
		mVersion = version;
		mArtist = artist;
		mReleaseTitle = releaseTitle;
		mReleaseVersion = releaseVersion;
		mReleaseArtist = releaseArtist;
		mSource = source;
	}

	protected SDIDataPlaylistTrack(SDIDataPlaylistTrack track) {
		this(track.mId, track.mPlaylistId, track.mPosition, track.mTrackId, track.mPlaylistTrackId, track.mAddedAt, track.mTitle, track.mVersion,
				track.mArtist, track.mReleaseTitle, track.mReleaseVersion, track.mReleaseArtist, track.mSource);
	}

	/** The row id. */
	public long getId() {
		return mId;
	}

	public long getPlaylistId() {
		return mPlaylistId;
	}

	public int getPosition() {
		return mPosition;
	}

	public String getTrackId() {
		return mTrackId;
	}

	public String getPlaylistTrackId() {
		return mPlaylistTrackId;
	}

	public Calendar getAddedAt() {
		return mAddedAt;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	public String getReleaseVersion() {
		return mReleaseVersion;
	}

	public String getReleaseArtist() {
		return mReleaseArtist;
	}

	public String getSource() {
		return mSource;
	}

	@Override
	public String toString() {
		return mId + " " + mPosition + " " + mTrackId + " " + mTitle;
	}
}
