/*
 * Declares what the release screen reads of a shop track: its row, store, stored and product ids,
 * display text, type, ownership and download flags. As an SDIPackaged it can be priced through
 * SDIPurchasableItem.Helper. SDIPlayableItem.matches compares getTrackId with a playable item's
 * P(), while SDIPreviewPlayableItem compares getSdiId, so both ids must be filled for those
 * matches to work.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.Nullable;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.model.SDIPackaged;

/**
 * A track of a release the shop sells, as the release screen lists it: its store ids, what it is
 * and whether the user owns it and may fetch it; it is sold in packages.
 */
public interface SDIPurchasableTrack extends SDIPackaged {

	/** The id of the row that shows the track (the store's id of the track). */
	long getId();

	/** The store's id of the track. */
	long getSdiId();

	/** The id of the track stored on the device, -1 when it is not stored. */
	long getTrackId();

	/** The store's id of the product (the track) as the user's library knows it. */
	long getProductId();

	String getTitle();

	/** The version of the track ("Radio Edit"), or null. */
	@Nullable
	String getVersion();

	String getArtistName();

	/** The duration as text to show, or null when unknown. */
	@Nullable
	String getDuration();

	/** The track's number on its release, 0 when unknown. */
	default int getTrackNumber() {
		// Only the default; a track that knows its number overrides it.
		return 0;
	}

	/** What the track is: "audio", "video" or "pdf". */
	String getType();

	/** The user owns it. */
	boolean isPurchased();

	/** It can be fetched to the device. */
	boolean isDownloadable();

	/** A download of it is offered (owned, or streamed into the store's cache). */
	boolean isDownloadAvailable();

	/** It may be downloaded now, over the connection there is, as the user's settings allow. */
	boolean canDownload(boolean networkAvailable, boolean onWifi, SDIApplicationModel model);

	/** It can be chosen in the list (to buy or to add to the wish list). */
	boolean isSelectable();

	/** It is only sold as part of its release, to be streamed. */
	boolean isStreamOnly();

	/** It is only streamed, also when offline. */
	boolean isOfflineStreamOnly();
}
