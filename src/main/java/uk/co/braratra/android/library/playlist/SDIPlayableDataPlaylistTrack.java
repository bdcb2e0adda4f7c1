package uk.co.braratra.android.library.playlist;

import android.support.annotation.Nullable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDITrack;

/**
 * A stored playlist track with the id of the same track on the device, when it is there.
 */
public class SDIPlayableDataPlaylistTrack extends SDIDataPlaylistTrack {

	private final Long mLocalTrackId;

	public SDIPlayableDataPlaylistTrack(SDIDataPlaylistTrack track, @Nullable Long localTrackId) {
		super(track);
		mLocalTrackId = localTrackId;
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
		return canDownload() && model.isDownloadEnabled()
				&& (wifiConnected || (cellularConnected && model.getDownloadModel().isOverrideBandwidthChecks()));
	}
}
