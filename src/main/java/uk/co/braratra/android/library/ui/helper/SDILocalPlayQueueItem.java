/*
 * A device track as a play-queue item, built from plain values; only the player type changes after
 * construction. It plays whenever storage is reachable, is always reported fully cached and never
 * play-counted, and has no cover or artist-image URL. Equality and the hash depend only on the
 * track id and the exact class.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * A play queue item for a track found on the device (not bought from the store): it plays from
 * its file and never streams.
 */
public class SDILocalPlayQueueItem extends SDIPlayQueueItem {

	/**
	 * A fixed serial version keeps serialized items readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final long mTrackId;
	private final String mTitle;
	private final String mVersion;
	private final int mTrackNumber;
	private final long mReleaseId;
	private final String mReleaseTitle;
	private final String mReleaseArtistName;
	private final long mArtistId;
	private final String mArtistName;
	/**
	 * The only mutable field, changed by setPlayerType and clearPlayerType, and ignored by equals.
	 */
	private SDIPlayerService.RemoteMediaPlayerType mPlayerType;

	public SDILocalPlayQueueItem(long trackId, String title, String version, int trackNumber, long releaseId, String releaseTitle, String releaseArtistName, long artistId, String artistName) {
		mTrackId = trackId;
		mTitle = title;
		mVersion = version;
		mTrackNumber = trackNumber;
		mReleaseId = releaseId;
		mReleaseTitle = releaseTitle;
		mReleaseArtistName = releaseArtistName;
		mArtistId = artistId;
		mArtistName = artistName;
	}

	/**
	 * Returns the track id given to the constructor.
	 */
	@Override
	public long P() {
		return mTrackId;
	}

	/** The title with its version, "Song (Live)". */
	@Override
	public String getTitle() {
		// A null or empty version returns the stored title unchanged.
		return mVersion != null && mVersion.length() != 0 ? mTitle + " (" + mVersion + ")" : mTitle;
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
		// Includes the version, the same as getTitle.
		return getTitle();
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
		// A track id of -1 makes the item not queueable.
		return mTrackId != -1;
	}

	@Override
	public boolean isReleased() {
		return true;
	}

	@Nullable
	@Override
	public String getCoverUrl() {
		return null;
	}

	@Nullable
	@Override
	public String getArtistImageUrl() {
		return null;
	}

	@Override
	public void setPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
		mPlayerType = remoteMediaPlayerType;
	}

	@Override
	public void clearPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType) {
		// Clears only when the given type is the one currently set, so a clear from another player
		// leaves the current one in place.
		if (remoteMediaPlayerType == mPlayerType) {
			mPlayerType = null;
		}
	}

	/** The player the item plays on now, or null. */
	@Nullable
	public SDIPlayerService.RemoteMediaPlayerType getPlayerType() {
		return mPlayerType;
	}

	/** A file on the device plays whenever its storage can be reached. */
	@Override
	public boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache) {
		// The connection, metering and cache flags are ignored. Because isStorageFolderAvailable
		// here always returns true, this is true unless a subclass overrides it.
		return isStorageFolderAvailable(storageFolderStatePortal);
	}

	@Override
	public SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState) {
		// Always COMPLETE, whatever default is passed.
		return SDITrack.CacheState.COMPLETE;
	}

	/** Device files are not kept in the app's storage folders, so nothing stands in their way. */
	@Override
	public boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal) {
		return true;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getTrackNumber() {
		return mTrackNumber;
	}

	@Override
	public long getReleaseId() {
		return mReleaseId;
	}

	public String getReleaseArtistName() {
		return mReleaseArtistName;
	}

	public long getArtistId() {
		return mArtistId;
	}

	@Override
	public boolean equals(Object o) {
		// The exact-class check keeps a subclass instance from equalling this class, so equals
		// stays symmetric. Two items with id 7 and different titles are equal.
		return o instanceof SDILocalPlayQueueItem && o.getClass() == getClass() && ((SDILocalPlayQueueItem) o).mTrackId == mTrackId;
	}

	@Override
	public int hashCode() {
		// Folds the high and low halves of the long id, as Long.hashCode does, so equal ids give
		// equal hashes.
		return (int) (mTrackId ^ (mTrackId >>> 32));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + mTrackId + " " + mTitle;
	}
}
