/*
 * Holds a preview's store id and display text in final fields and answers the playable item
 * questions with fixed values. It has no stored id, is never counted, and is always queueable,
 * released and on reachable storage; it plays only with a connection. Identity rests on the store
 * id alone, through matches, equals and hashCode. P() is -1 for every preview, so isSameItem
 * cannot tell two previews apart unless they are the same object.
 */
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

	/**
	 * The only field equals and hashCode use; the text fields take no part.
	 */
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
		// Compares store ids rather than the stored track id, which a preview does not have.
		return mTrackSdiId == track.getSdiId();
	}

	@Override
	public long P() {
		// Every preview reports -1, so the default getTrackId, getItemId and isSameItem treat it
		// as no stored track.
		return -1L;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getArtistName() {
		return mArtistName;
	}

	@Override
	public String getReleaseTitle() {
		return mReleaseTitle;
	}

	@Override
	public CharSequence getMediaTitle() {
		return mTitle;
	}

	@Override
	public CharSequence getMediaAlbum() {
		return mReleaseTitle;
	}

	@Override
	public CharSequence getMediaArtist() {
		return mArtistName;
	}

	@Override
	public boolean isPlayCounted() {
		return false;
	}

	@Override
	public boolean isQueueable() {
		return true;
	}

	@Override
	public boolean isReleased() {
		return true;
	}

	@Nullable
	@Override
	public String getCoverUrl() {
		return mImageUrl;
	}

	@Nullable
	@Override
	public String getArtistImageUrl() {
		return null;
	}

	/**
	 * A preview keeps no player state, so both player type calls do nothing.
	 */
	@Override
	public void setPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	@Override
	public void clearPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
	}

	@Override
	public boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
		// Metering, the storage portal and allowCache are ignored: with a connection the preview
		// can play, without one it cannot.
		return haveConnection;
	}

	@Override
	public SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState) {
		// A preview is never cached, so the caller's default comes back unchanged and
		// getCacheState() gives NOT_CACHED.
		return defaultState;
	}

	@Override
	public boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// Two previews of the same store id are equal whatever their titles or image URL.
		return o instanceof SDIPreviewPlayableItem && ((SDIPreviewPlayableItem) o).mTrackSdiId == mTrackSdiId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by xoring its halves, the same mix Long.hashCode uses,
		// so equal ids give equal hashes.
		return (int) (mTrackSdiId ^ (mTrackSdiId >>> 32));
	}
}
