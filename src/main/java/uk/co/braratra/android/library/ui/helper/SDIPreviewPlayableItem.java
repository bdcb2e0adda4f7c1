package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * A store track's preview clip. It streams, so it needs a connection, and it is neither counted
 * nor scrobbled.
 */
public class SDIPreviewPlayableItem extends SDIPlayQueueItem {

	private static final long serialVersionUID = 1L;

	private final long mTrackSdiId;
	private final String mTitle;
	private final String mArtistName;
	private final String mReleaseTitle;
	private final String mImageUrl;

	public SDIPreviewPlayableItem(long trackSdiId, String title, String artistName, String releaseTitle, String imageUrl) {
		mTrackSdiId = trackSdiId;
		mTitle = title;
		mArtistName = artistName;
		mReleaseTitle = releaseTitle;
		mImageUrl = imageUrl;
	}

	/** The store's id of the previewed track. */
	public long getTrackSdiId() {
		return mTrackSdiId;
	}

	/** Plays the preview of the shop track with the same store id. */
	@Override
	public boolean matches(@NonNull SDIPurchasableTrack track) {
		return mTrackSdiId == track.getSdiId();
	}

	@Override
	public long P() {
		return -1L;
	}

	@Override
	public String g() {
		return mTitle;
	}

	@Override
	public String X() {
		return mArtistName;
	}

	@Override
	public String i() {
		return mReleaseTitle;
	}

	@Override
	public CharSequence Y() {
		return mTitle;
	}

	@Override
	public CharSequence Z() {
		return mReleaseTitle;
	}

	@Override
	public CharSequence aa() {
		return mArtistName;
	}

	@Override
	public boolean O() {
		return false;
	}

	@Override
	public boolean N() {
		return true;
	}

	@Override
	public boolean Q() {
		return true;
	}

	@Nullable
	@Override
	public String ac() {
		return mImageUrl;
	}

	@Nullable
	@Override
	public String ad() {
		return null;
	}

	@Override
	public void a(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	@Override
	public void b(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	@Override
	public boolean a(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
		return haveConnection;
	}

	@Override
	public SDITrack.CacheState a(SDITrack.CacheState defaultState) {
		return defaultState;
	}

	@Override
	public boolean a(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SDIPreviewPlayableItem && ((SDIPreviewPlayableItem) o).mTrackSdiId == mTrackSdiId;
	}

	@Override
	public int hashCode() {
		return (int) (mTrackSdiId ^ (mTrackSdiId >>> 32));
	}
}
