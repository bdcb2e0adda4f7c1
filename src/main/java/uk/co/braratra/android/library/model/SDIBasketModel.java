/*
 * Wraps one long-lived basket object and a voucher string that the shop's screens share. Every
 * addItem overload reduces its source to a release id, a track id (-1 for a whole release) and an
 * optional package id. Each then goes to the id-based overload, which wraps the three in a
 * regular-price basket item. clear drops only the items; reset also drops the error, the card and
 * the voucher, for when a purchase starts over.
 */
package uk.co.braratra.android.library.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.server.xml.SDIPurchasableSearchResult;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

/**
 * The basket the shop's screens fill before the purchase screen opens, and the voucher code the
 * user gave for it. The screens empty it and put in what the user chose: a release or a track,
 * each in the package picked (null: the store's standard one).
 */
public class SDIBasketModel {

	/**
	 * Final and created once, so a caller holding the object from getBasket sees every later clear
	 * and add on that same instance.
	 */
	private final SDIBasket mBasket = new SDIBasket();
	private String mVoucherCode;

	/** The basket itself, as the purchase screen buys it. */
	@NonNull
	public SDIBasket getBasket() {
		return mBasket;
	}

	/** Empties the basket; the next purchase makes a new basket at the store. */
	public void clear() {
		mBasket.clear();
	}

	/** Empties the basket and forgets the voucher code and the basket's last error. */
	public void reset() {
		clear();
		// clear leaves the error and the card on the basket; these two lines are what make reset
		// go further than clear.
		mBasket.setError(null);
		mBasket.setCreditCard(null);
		mVoucherCode = null;
	}

	/** The voucher code applied to the basket, or null. */
	@Nullable
	public String getVoucherCode() {
		return mVoucherCode;
	}

	public void setVoucherCode(@Nullable String voucherCode) {
		mVoucherCode = voucherCode;
	}

	/** Adds the release (track id -1) or the track of the release, by the store's ids. */
	public void addItem(long releaseSdiId, long trackSdiId, @Nullable Long packageId) {
		mBasket.addItem(new SDIBasket.SDIRegularPriceBasketItem(releaseSdiId, trackSdiId, packageId));
	}

	public void addItem(@NonNull SDIShopRelease release, @Nullable Long packageId) {
		// Passing -1 as the track id makes the item the whole release; for example, release 42
		// becomes the item (42, -1, packageId).
		addItem(release.getReleaseId(), -1L, packageId);
	}

	public void addItem(@NonNull SDIChartTrack track, @Nullable Long packageId) {
		addItem(track.getReleaseSdiId(), track.getSdiId(), packageId);
	}

	/** Adds the wish list's release, or its track when the product is one. */
	public void addItem(@NonNull SDIWishlistProduct product, @Nullable Long packageId) {
		addItem(product.getReleaseSdiId(), product.getTrackSdiId(), packageId);
	}

	/** Adds the release, or the track, the store's search found. */
	public void addItem(@NonNull SDIPurchasableSearchResult result, @Nullable Long packageId) {
		addItem(result.getReleaseSdiId(), result.getTrackSdiId(), packageId);
	}

	public void addRelease(@NonNull SDIPurchasableRelease release, @Nullable Long packageId) {
		addItem(release.getSdiId(), -1L, packageId);
	}

	/**
	 * The release id comes from the release argument, not from the track, so the caller must pass
	 * the release the track belongs to.
	 */
	public void addTrack(@NonNull SDIPurchasableRelease release, @NonNull SDIPurchasableTrack track, @Nullable Long packageId) {
		addItem(release.getSdiId(), track.getSdiId(), packageId);
	}
}
