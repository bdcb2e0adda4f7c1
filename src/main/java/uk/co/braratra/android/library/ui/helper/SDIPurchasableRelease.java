/*
 * Declares what the release screen reads of a shop release: its ids, display text, prices as text,
 * packages, track ids, device cache state, and flags for release, download and sale. It holds no
 * logic, and each value comes from its implementation. A release carries both getReleaseId and the
 * store's getSdiId, so a lookup must use the kind of id it needs.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.Nullable;

import java.util.List;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;

/**
 * A release the shop sells, as the release screen shows it.
 */
public interface SDIPurchasableRelease {

	long getReleaseId();

	/** The store's id of the release. */
	long getSdiId();

	/** The id of the group of editions the release belongs to. */
	long getReleaseGroupId();

	String getTitle();

	String getReleaseTitle();

	String getArtistName();

	long getArtistSdiId();

	String getCoverUrl();

	@Nullable
	Boolean getExplicit();

	long getLabelId();

	String getLabelName();

	/** The release date as the store gives it, or null. */
	@Nullable
	String getReleaseDate();

	/** The release date as text to show, empty when unknown. */
	String getReleaseDateText();

	/** The price to show. */
	String getPrice();

	/** The price before a discount. */
	String getOriginalPrice();

	/**
	 * The packages the release is sold in, the same kind SDIPurchasableItem.Helper takes prices
	 * from.
	 */
	List<? extends SDIPackage> getPackages();

	/** The ids of the release's tracks. */
	List<Long> getTrackIds();

	/** How much of the release is on the device, or null when unknown. */
	@Nullable
	SDIRelease.CacheState getCacheState();

	boolean isReleased();

	boolean isDownloadable();

	boolean isPurchasable();

	boolean isForSale();

	boolean isFree();

	boolean isDiscounted();
}
