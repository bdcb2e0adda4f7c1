/*
 * Declares what the player and the screens ask of a playable item, and answers most of it with
 * default methods built on a few abstract ones. P() is the id behind getTrackId, getItemId and
 * isSameItem. getCoverUrl feeds every image URL, and getCacheState(default) feeds isDownloaded,
 * canDownload and the row action. Implementations supply the titles, cover, cache state and
 * canPlay. The defaults combine these with device state from SDIApplication and settings from
 * SDIApplicationModel. getRowClickAction and canDownload read the live connection and the model on
 * every call, so their answers can change between calls.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.util.SDICommonUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Something the player can play: a track of the play queue, a preview or a one-off file. The
 * player service reads the track's database id through P(); the screens read it through
 * getTrackId().
 */
public interface SDIPlayableItem extends Serializable {

	/** Database id of the track, -1 when the item is no stored track. */
	long P();

	/** The track's title. */
	String getTitle();

	/** The artist's name. */
	String getArtistName();

	/** The release's title. */
	String getReleaseTitle();

	/** Title, album and artist as the media session shows them. */
	CharSequence getMediaTitle();

	CharSequence getMediaAlbum();

	CharSequence getMediaArtist();

	/** Whether plays of the item are counted (and scrobbled): the user's own stored tracks. */
	boolean isPlayCounted();

	/** Whether the item may go into the play queue. */
	boolean isQueueable();

	/** Whether the item is out, so it may be played now. */
	boolean isReleased();

	/** The cover image's URL, or null. */
	@Nullable
	String getCoverUrl();

	/** The artist image's URL, or null. */
	@Nullable
	String getArtistImageUrl();

	/** Told which player is about to play the item. */
	void setPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType);

	/** Told which player finished playing the item. */
	void clearPlayerType(@NonNull SDIPlayerService.RemoteMediaPlayerType remoteMediaPlayerType);

	/**
	 * Whether the item can be played now: from the device when it is stored on a folder that can
	 * be reached, else streamed when there is a connection (and, when the connection is metered,
	 * only if allowCache lets a cached copy be used instead).
	 */
	boolean canPlay(boolean haveConnection, boolean meteredConnection, @NonNull SDIStorageFolderStatePortal storageFolderStatePortal, boolean allowCache);

	/** The item's cache state, or the default when it has none. */
	SDITrack.CacheState getCacheState(SDITrack.CacheState defaultState);

	/** Whether the item's stored file, if it has one, is on a folder that can be reached. */
	boolean isStorageFolderAvailable(@NonNull SDIStorageFolderStatePortal storageFolderStatePortal);

	// the screens' names for the same values

	/** Whether this item plays the given track of a shop release: the same stored track. */
	default boolean matches(@NonNull SDIPurchasableTrack track) {
		// Both ids must be equal and not -1: a shop track that is not stored (-1) never matches,
		// even an item whose P() is also -1.
		return track.getTrackId() != -1L && track.getTrackId() == getTrackId();
	}

	/**
	 * getTrackId and getItemId both answer P(), so all three stay equal unless an implementation
	 * overrides one of them.
	 */
	default long getTrackId() {
		return P();
	}

	default long getItemId() {
		return P();
	}

	/** The release's database id, -1 when the item belongs to none. */
	default long getReleaseId() {
		return -1L;
	}

	default String getTrackTitle() {
		return getTitle();
	}

	default String getTrackArtistName() {
		return getArtistName();
	}

	default String getTrackReleaseTitle() {
		return getReleaseTitle();
	}

	@Nullable
	default String getReleaseImageUrl() {
		return getCoverUrl();
	}

	@Nullable
	default String getImageUrl() {
		return getCoverUrl();
	}

	/**
	 * Same as getCacheState(NOT_CACHED): an item with no cache state of its own reads as not
	 * cached, which isDownloaded relies on.
	 */
	default SDITrack.CacheState getCacheState() {
		return getCacheState(SDITrack.CacheState.NOT_CACHED);
	}

	/** The date the item is available from, null when it is not available (see {@link SDICommonUtil#getAvailability}). */
	@Nullable
	default Date getAvailability() {
		return SDICommonUtil.getAvailability(this);
	}

	/**
	 * What a tap on the item's row does: as {@link SDITrackUtil#getRowClickAction} decides it for
	 * an audio track, streamed where streaming is allowed, downloaded where downloads are.
	 */
	default SDITrackUtil.TrackRowClickAction getRowClickAction(@NonNull Context context, boolean streamingAllowed, boolean downloadAllowed, @NonNull SDIApplicationModel model) {
		// Wi-Fi and network state are read from the device on each call; any connection other than
		// Wi-Fi is passed to canPlay as metered.
		final boolean wifi = SDIApplication.getDeviceState().isWifiConnected();
		final boolean connected = SDIApplication.getDeviceState().isNetworkConnected();
		final SDITrack.CacheState cacheState = getCacheState(SDITrack.CacheState.NOT_CACHED);
		// A connection only counts when streaming is allowed, and the model is passed as the
		// storage folder portal. allowCache is always true, so a non-Wi-Fi link never makes
		// canPlay refuse for being metered. Example: on mobile data with streamingAllowed true,
		// this calls canPlay(true, true, model, true).
		final boolean canPlay = canPlay(connected && streamingAllowed, !wifi, model, true);
		// isSameItem against the player's current item tells the row whether it is the one
		// playing. The fixed true is the audio-track case named above, and the last argument is
		// the inverse of downloadAllowed.
		return SDITrackUtil.getRowClickAction(context, isReleased(), true, streamingAllowed, canPlay, isSameItem(model.getPlayerModel().getCurrentItem()),
				SDIPlayableUtil.canPlayCacheState(cacheState), !downloadAllowed);
	}

	/**
	 * True only when the item reports a cached state; an item with none counts as not downloaded.
	 */
	default boolean isDownloaded() {
		return getCacheState().isCached();
	}

	/** The artist's database id, -1 when unknown. */
	default long getArtistId() {
		return -1L;
	}

	/** The id the cover image is cached under: the release's. */
	default long getArtworkId() {
		return getReleaseId();
	}

	/** The file's extension, or null when the item has no file of its own. */
	@Nullable
	default String getFileFormat() {
		return null;
	}

	/** The file's path, or null when the item has no file of its own. */
	@Nullable
	default String getFilePath() {
		return null;
	}

	/** The cover image's URL for the given size in pixels. */
	@Nullable
	default String getSizedImageUrl(int sizePx) {
		final String url = getCoverUrl();
		if (url == null) {
			return null;
		}
		// Appends size as a query parameter, with ? when the URL has no query yet and & otherwise:
		// "c.jpg" with 300 gives "c.jpg?size=300", and "c.jpg?v=2" gives "c.jpg?v=2&size=300".
		return url + (url.indexOf('?') == -1 ? "?" : "&") + "size=" + sizePx;
	}

	/** The cover image's URL for the given size in pixels, as the widget asks for it. */
	@Nullable
	default String getCoverUrl(int sizePx) {
		// Same URL as getSizedImageUrl, null when there is no cover.
		return getSizedImageUrl(sizePx);
	}

	/** Where the item's file is, whose embedded picture stands for a missing cover; null without a file. */
	@Nullable
	default String getResourcePath() {
		return getFilePath();
	}

	/** The file's name within {@link #getResourcePath()}: the path names the file itself. */
	@Nullable
	default String getResourceFileName() {
		return null;
	}

	/**
	 * Whether the item may be downloaded now: a track of the user's (whose plays count) that is
	 * not downloaded yet, with downloads on, over Wi-Fi or, with the user's consent, any
	 * connection.
	 */
	default boolean canDownload(boolean hasConnection, boolean hasWifiConnection, @NonNull SDIApplicationModel model) {
		// Checked in order with short-circuit: an item whose plays are not counted never reaches
		// the model, so such an item is never downloadable whatever the settings.
		return isPlayCounted() && !isDownloaded() && model.isDownloadEnabled() && hasConnection
				&& (hasWifiConnection || model.getDownloadModel().isOverrideBandwidthChecks());
	}

	default boolean isDownloadAllowed(boolean hasConnection, boolean hasWifiConnection, @NonNull SDIApplicationModel model) {
		// Another name for canDownload, with the same arguments and answer.
		return canDownload(hasConnection, hasWifiConnection, model);
	}

	/** Whether this item stands for the same thing as the other. */
	default boolean isSameItem(@Nullable SDIPlayableItem other) {
		// True for the same object, or when both ids are equal and not -1. Two distinct items that
		// both have P() of -1 are never the same, even with equal titles.
		return other != null && (other == this || (P() != -1 && other.P() == P()));
	}
}
