/*
 * Extends the local play queue item with a store id, duration, image, share text, release flag and
 * stream flag, all fixed at construction. Cache state and storage folder are the only fields that
 * change, through setCacheState. Until that is called, the item reads as the caller's default
 * state and its storage counts as reachable. canPlay, isQueueable and isDownloaded all rest on
 * that state, so it should be set before asking whether the track plays.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;

/**
 * A play queue item for a track of the user's locker: it plays from its download when that is on
 * a reachable folder, else it streams from the store.
 */
public class SDIServerPlayQueueItem extends SDILocalPlayQueueItem {

	private static final long serialVersionUID = 1L;

	private final long mSdiId;
	private final int mDuration;
	private final long mArtistSdiId;
	private final String mImageUrl;
	private final String mShareMessage;
	private final String mReleaseVersion;
	private final boolean mReleased;
	private final boolean mStreamable;
	/**
	 * Null until setCacheState, so getCacheState returns the caller's default.
	 */
	private SDITrack.CacheState mCacheState;
	/**
	 * Null means no folder is known, and isStorageFolderAvailable then answers true.
	 */
	private Integer mStorageFolderId;

	public SDIServerPlayQueueItem(long trackId, String title, String version, long sdiId, int trackNumber, int duration, long releaseId, String releaseTitle,
	                              String releaseArtistName, long artistId, long artistSdiId, String artistName, String imageUrl, String shareMessage,
	                              String releaseVersion, boolean released, boolean streamable) {
		super(trackId, title, version, trackNumber, releaseId, releaseTitle, releaseArtistName, artistId, artistName);
		mSdiId = sdiId;
		mDuration = duration;
		mArtistSdiId = artistSdiId;
		mImageUrl = imageUrl;
		mShareMessage = shareMessage;
		mReleaseVersion = releaseVersion;
		mReleased = released;
		mStreamable = streamable;
	}

	/** Sets what is known of the track's download: its cache state and the storage folder it is in. */
	public void setCacheState(SDITrack.CacheState cacheState, @Nullable Integer storageFolderId) {
		mCacheState = cacheState;
		mStorageFolderId = storageFolderId;
	}

	@Override
	public boolean isPlayCounted() {
		return true;
	}

	@Override
	public boolean isQueueable() {
		// A stored id is required, and an unreleased track may still be queued once it is
		// downloaded. Example: released false and cached gives true; released false and not cached
		// gives false.
		return P() != -1 && (mReleased || isDownloaded());
	}

	@Override
	public boolean isReleased() {
		return mReleased;
	}

	@Nullable
	@Override
	public String getCoverUrl() {
		return mImageUrl;
	}

	@Override
	public SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState) {
		return mCacheState != null ? mCacheState : defaultState;
	}

	@Override
	public boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
		// A null folder id counts as reachable without asking the portal.
		return mStorageFolderId == null || storageFolderStatePortal.isStorageFolderAvailable(mStorageFolderId);
	}

	/**
	 * A reachable download plays anywhere; otherwise the track streams, which needs it to be out
	 * and streamable, and a connection; on a metered connection only when allowCache lets the
	 * stream be kept.
	 */
	@Override
	public boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
		// A cached copy on a reachable folder wins over every other check, so it plays offline and
		// even when the track is unreleased or not streamable.
		if (getCacheState(SDITrack.CacheState.NOT_CACHED).isCached() && isStorageFolderAvailable(storageFolderStatePortal)) {
			return true;
		}
		// Streaming needs the track to be released and streamable and a connection; any one of
		// them missing refuses.
		if (!mReleased || !mStreamable || !haveConnection) {
			return false;
		}
		// Example: released, streamable and connected, with metered true and allowCache false,
		// gives false. The same with allowCache true, or on an unmetered link, gives true.
		return !meteredConnection || allowCache;
	}

	public long getSdiId() {
		return mSdiId;
	}

	public int getDuration() {
		return mDuration;
	}

	public long getArtistSdiId() {
		return mArtistSdiId;
	}

	public String getShareMessage() {
		return mShareMessage;
	}

	public String getReleaseVersion() {
		return mReleaseVersion;
	}

	public boolean isStreamable() {
		return mStreamable;
	}
}
