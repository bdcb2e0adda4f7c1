/*
 * Extends a stored playlist track with the id of its copy on the device and the titles read by the
 * track cursor, and presents the result as a cloud track. Whether it is playable or downloadable
 * comes from mLocalTrackId, where null means there is no copy on the device. The download checks
 * read the track's row from the database on every call, so each call costs a query.
 */
package uk.co.braratra.android.library.playlist;

import android.support.annotation.Nullable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

/**
 * A stored playlist track with the id of the same track on the device, when it is there. A
 * playlist holds store tracks: the server takes it as a cloud track, with the store id and the
 * titles and release of the track on the device (none when it is not there).
 */
public class SDIPlayableDataPlaylistTrack extends SDIDataPlaylistTrack implements SCMPlaylistCloudTrack {

	private final Long mLocalTrackId;
	private final String mTitle;
	private final String mVersion;
	private final long mReleaseSdiId;
	private final String mReleaseTitle;
	private final String mReleaseVersion;

	public SDIPlayableDataPlaylistTrack(SDIDataPlaylistTrack track, @Nullable Long localTrackId, String title, String version, long releaseSdiId,
			String releaseTitle, String releaseVersion) {
		super(track);
		mLocalTrackId = localTrackId;
		mTitle = title;
		mVersion = version;
		mReleaseSdiId = releaseSdiId;
		mReleaseTitle = releaseTitle;
		mReleaseVersion = releaseVersion;
	}

	@Override
	public long getSdiId() {
		// The store id is the track external id parsed as text. Long.parseLong throws
		// NumberFormatException when that id is null or is not a whole number.
		return Long.parseLong(getTrackExternalId());
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getVersion() {
		return mVersion;
	}

	/** Not stored with the track. */
	@Override
	public String getArtist() {
		return null;
	}

	@Override
	public long getReleaseSdiId() {
		return mReleaseSdiId;
	}

	@Override
	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	@Override
	public String getReleaseVersion() {
		return mReleaseVersion;
	}

	/** Not stored with the track. */
	@Override
	public String getReleaseArtist() {
		return null;
	}

	/** Row id of the track on the device, or null when it is not there. */
	@Nullable
	public Long getLocalTrackId() {
		return mLocalTrackId;
	}

	public boolean isPlayable() {
		return mLocalTrackId != null;
	}

	/** The track on the device that a download of this playlist track fetches, or null. */
	@Nullable
	public SDITrack getDownloadTrack() {
		// Null when there is no local id; otherwise whatever getTaggedTrackById gives for that id,
		// which may also be null.
		return mLocalTrackId != null ? SDITrack.getTaggedTrackById(SDIApplication.getDbHelper().getReadableDatabase(), mLocalTrackId) : null;
	}

	/** A track that is on the device and not downloaded yet can be downloaded. */
	public boolean canDownload() {
		final SDITrack track = getDownloadTrack();
		return track != null && !track.isCached();
	}

	/**
	 * Whether the track can be downloaded now: it can be downloaded, downloads are on, and the
	 * connection is Wi-Fi or, with the user's consent, mobile.
	 */
	public boolean canDownload(boolean wifiConnected, boolean cellularConnected, SDIApplicationModel model) {
		// Wi-Fi alone is enough, while mobile data counts only when the download model's bandwidth
		// override is on. For example, wifiConnected false, cellularConnected true and the
		// override off gives false. canDownload() is evaluated first, so the database is read even
		// when downloads are off.
		return canDownload() && model.isDownloadEnabled()
				&& (wifiConnected || (cellularConnected && model.getDownloadModel().isOverrideBandwidthChecks()));
	}
}
