/*
 * Answers playability from flags the caller has already gathered. The track checks go in order:
 * device track, then downloaded, then the streaming conditions. isTrackEnabled maps a playback
 * restriction and the model's streaming setting onto isTrackPlayable. Matching against the
 * player's current item is done by isSamePlayable, keyed by item class and track type, and several
 * methods forward to it under other names.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;

/**
 * The rules of what can be played, and whether a list row is the item the player plays.
 * Track type 0 is a track of the user's locker (bought from the store), any other type a track
 * found on the device.
 */
public final class SDIPlayableUtil {

	private SDIPlayableUtil() {
	}

	/**
	 * Whether a track can be played now. Video is left out unless videos are shown. A device
	 * track always plays, and so does a downloaded one; with availableOnly nothing else does.
	 * Anything else streams, which needs the track and its release to be out, a network
	 * connection, and the track to be streamable or the user to have full access.
	 */
	public static boolean isPlayable(int trackType, boolean released, boolean isAudio, @NonNull SDITrack.CacheState cacheState, boolean showVideoTracks,
	                                 boolean availableOnly, @Nullable SDIStorageFolderStatePortal storageFolderStatePortal, boolean networkAvailable,
	                                 boolean releaseAvailable, boolean streamable, boolean hasFullAccess) {
		// Checked first, so a video that is not shown is refused even when it is a device track or
		// downloaded.
		if (!isAudio && !showVideoTracks) {
			return false;
		}
		if (trackType != 0) {
			return true;
		}
		// Example: a locker track in a cached state plays offline, even if it is unreleased or not
		// streamable.
		if (cacheState.isCached()) {
			return true;
		}
		if (availableOnly) {
			return false;
		}
		// All four conditions must hold. Being streamable, or having full access, is not enough
		// unless the release is out and there is a network.
		return released && releaseAvailable && networkAvailable && (streamable || hasFullAccess);
	}

	/**
	 * Whether a track in a list can be played: a device track or a downloaded one always; else
	 * an audio track that is out and available, when streaming is on and there is a connection.
	 */
	public static boolean isTrackPlayable(int trackType, boolean released, boolean isAudio, @Nullable SDITrack.CacheState cacheState, boolean hasConnection,
	                                      boolean hasWifiConnection, @Nullable SDIApplicationModel model, boolean streamingEnabled, boolean available) {
		// A null cache state counts as not cached. Unlike isPlayable, there is no video check
		// here.
		if (trackType != 0 || canPlayCacheState(cacheState)) {
			return true;
		}
		return isAudio && released && available && streamingEnabled && hasConnection;
	}

	/**
	 * Like {@link #isTrackPlayable}, with streaming always allowed by the build; a playback
	 * restriction of 1 allows streaming over Wi-Fi only.
	 */
	public static boolean isTrackEnabled(int trackType, boolean released, boolean isAudioFormatPlayable, @Nullable SDITrack.CacheState cacheState, boolean networkAvailable,
	                                     boolean wifiConnected, @Nullable SDIApplicationModel model, int playbackRestriction, boolean available) {
		// With restriction 1, a mobile-only connection counts as none. networkAvailable true with
		// wifiConnected false gives no connection, so only cached or device tracks are enabled.
		final boolean connection = playbackRestriction == 1 ? wifiConnected : networkAvailable;
		// A null model is taken to mean streaming is enabled.
		return isTrackPlayable(trackType, released, isAudioFormatPlayable, cacheState, connection, wifiConnected, model, model == null || model.isStreamingEnabled(), available);
	}

	/** A track in this cache state plays without a connection. */
	public static boolean canPlayCacheState(@Nullable SDITrack.CacheState cacheState) {
		return cacheState != null && cacheState.isCached();
	}

	public static boolean isPlayable(@Nullable SDITrack.CacheState cacheState) {
		return canPlayCacheState(cacheState);
	}

	public static boolean isAvailableOffline(@Nullable SDITrack.CacheState cacheState) {
		return canPlayCacheState(cacheState);
	}

	/** Downloaded, rather than only cached from a stream. */
	public static boolean isAudioCached(@Nullable SDITrack.CacheState cacheState) {
		// Only COMPLETE counts here, while canPlayCacheState accepts any state whose isCached
		// returns true.
		return cacheState == SDITrack.CacheState.COMPLETE;
	}

	/** A release plays when it is on the device, or is out and something of it is downloaded or it can stream. */
	public static boolean isPlayable(Context context, int releaseType, boolean released, @Nullable SDIRelease.CacheState cacheState) {
		// Non-zero release types always play.
		if (releaseType != 0) {
			return true;
		}
		// An unreleased release of type 0 still plays when its cache state is anything other than
		// none.
		return released || (cacheState != null && !cacheState.isNone());
	}

	/**
	 * Whether the item is the track (matchRelease false) or belongs to the release (matchRelease
	 * true) of the given type and id: the store id for locker tracks, the database id for device
	 * tracks.
	 */
	public static boolean isSamePlayable(@Nullable SDIPlayableItem item, int trackType, long id, boolean matchRelease) {
		if (item instanceof SDIServerPlayQueueItem) {
			final SDIServerPlayQueueItem serverItem = (SDIServerPlayQueueItem) item;
			// Server queue items match only type 0 tracks, comparing the release id or getSdiId
			// with id.
			return trackType == 0 && (matchRelease ? serverItem.getReleaseId() : serverItem.getSdiId()) == id;
		}
		if (item instanceof SDILocalPlayQueueItem) {
			final SDILocalPlayQueueItem localItem = (SDILocalPlayQueueItem) item;
			// Local queue items match only non-zero track types, comparing the release id or P()
			// with id. A type 0 track and a non-zero-type track with the same numeric id therefore
			// never match each other.
			return trackType != 0 && (matchRelease ? localItem.getReleaseId() : localItem.P()) == id;
		}
		// Null, or any other item class, never matches.
		return false;
	}

	public static boolean isActiveItem(@Nullable SDIPlayableItem item, int trackType, long id, boolean matchRelease) {
		// This and the three methods below forward unchanged to isSamePlayable.
		return isSamePlayable(item, trackType, id, matchRelease);
	}

	public static boolean canPlay(@Nullable SDIPlayableItem item, int trackType, long id, boolean matchRelease) {
		return isSamePlayable(item, trackType, id, matchRelease);
	}

	public static boolean isPlaying(@Nullable SDIPlayableItem item, int trackType, long id, boolean matchRelease) {
		return isSamePlayable(item, trackType, id, matchRelease);
	}

	public static boolean isSameTrack(@Nullable SDIPlayableItem item, int trackType, long id, boolean matchRelease) {
		return isSamePlayable(item, trackType, id, matchRelease);
	}

	/** Whether the item is the stored track (database id) or, with matchRelease, of the release. */
	public static boolean isSameItem(@Nullable SDIPlayableItem item, long trackId, long releaseId, boolean matchRelease) {
		if (item == null) {
			return false;
		}
		if (matchRelease) {
			// With matchRelease, only local items can match; a server item gives false here.
			return item instanceof SDILocalPlayQueueItem && ((SDILocalPlayQueueItem) item).getReleaseId() == releaseId;
		}
		// Without matchRelease, an item of any class is compared by P(), with no track type check.
		return item.P() == trackId;
	}
}
