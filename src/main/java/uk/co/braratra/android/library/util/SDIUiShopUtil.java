/*
 * Gathers the shop screens' navigation and purchase helpers. The terms and forgotten-password URLs
 * are built from the store base URL plus an optional lower-cased country segment. Artists open the
 * app's artist screen, while labels open the store's label page in whichever app handles the link.
 * After a purchase, savePurchasedItems stores the basket's store ids in the application model's
 * session set and sends success, payment kind and format to analytics; failures are logged and
 * counted.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;

/**
 * The shop's screens' helpers: opening an artist or a label, the store's pages for the terms and
 * a forgotten password, and what follows a purchase (the bought items recorded for the session,
 * whose tracks are then queued for download once the locker holds them; the outcome reported).
 */
public final class SDIUiShopUtil {

	private SDIUiShopUtil() {
	}

	// == Pages and screens ============================================================================================

	/** The store's terms and conditions for the country. */
	@NonNull
	public static String getTermsUrl(@NonNull Context context, @Nullable String countryCode) {
		return countryPage(context, countryCode, "/terms");
	}

	/** The store's page to reset a forgotten password, for the country. */
	@NonNull
	public static String getForgotPasswordUrl(@NonNull Context context, @Nullable String countryCode) {
		return countryPage(context, countryCode, "/account/forgotpassword");
	}

	private static String countryPage(Context context, @Nullable String countryCode, String path) {
		// Lower-casing with Locale.US turns "GB" into "gb" whatever the device locale's case rules
		// are.
		final String country = countryCode != null ? countryCode.toLowerCase(Locale.US) : "";
		// With base B, code "GB" and path "/terms" this gives B + "/gb/terms"; a null or empty
		// code gives B + "/terms".
		return SDIRuntimeConfig.getStoreBaseUrl(context) + (country.length() != 0 ? "/" + country : "") + path;
	}

	/**
	 * Opens the artist's screen.
	 *
	 * @param fromShop the artist is opened from the shop's screens (all callers are)
	 */
	public static void openArtist(@NonNull Context context, long artistSdiId, String artistName, String imageUrl, boolean fromShop) {
		SDIShopArtistDetailsActivity.start(context, artistSdiId, artistName, imageUrl, null);
	}

	public static void startArtistActivity(@NonNull Context context, long artistSdiId, String artistName, String imageUrl, boolean fromShop) {
		openArtist(context, artistSdiId, artistName, imageUrl, fromShop);
	}

	/**
	 * Opens the label's page of the store (the app has no label screen), telling the store which
	 * artist's release and which shop screen it was opened from.
	 */
	public static void openLabel(@NonNull Context context, long labelId, @Nullable String artistSlug, @Nullable String shopSource, boolean newTask) {
		// With label 42, artist slug "x" and source "y", the URL is the base plus
		// "/label/42?artist=x&src=y". Uri.Builder encodes the query values, and null values are
		// left out.
		final Uri.Builder uri = Uri.parse(SDIRuntimeConfig.getStoreBaseUrl(context) + "/label/" + labelId).buildUpon();
		if (artistSlug != null) {
			uri.appendQueryParameter("artist", artistSlug);
		}
		if (shopSource != null) {
			uri.appendQueryParameter("src", shopSource);
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		if (newTask) {
			// Starting an activity from a context that is not an activity needs
			// FLAG_ACTIVITY_NEW_TASK, so such callers pass newTask as true.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// == Purchases ====================================================================================================

	/**
	 * Records what the basket bought in this session (the store's ids of its releases and tracks):
	 * once the locker holds them, their tracks are queued for download.
	 */
	public static void savePurchasedItems(@NonNull Context context, @NonNull SDIBasket basket, @NonNull SDIShopUtil.PaymentAvenue paymentAvenue) {
		final Set<Long> sdiIds = new HashSet<Long>();
		boolean containsHd = false;
		for (SDIBasket.SDIBasketItem item : basket.getItems()) {
			// Track items add their track id and all other items their release id, all into one
			// set, so repeated ids count once.
			sdiIds.add(item.isTrack() ? item.getTrackId() : item.getReleaseId());
			final Long packageId = item.getPackageId();
			// An item counts as HD when it has a package id whose package type is not primary;
			// items without a package id count as standard. One HD item marks the whole basket as
			// HD in the format report.
			containsHd |= packageId != null && !SDIPackage.Type.fromId(packageId).isPrimary();
		}
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Only the ids are handed to the application model, which keeps them for the session.
		model.addSessionPurchasedSdiIds(sdiIds);

		// Each call sends success, payment avenue and format to analytics, in that order and once
		// each.
		SDIAnalyticsUtil.purchaseSuccess();
		SDIAnalyticsUtil.purchaseAvenue(paymentAvenue);
		SDIAnalyticsUtil.purchaseFormatType(containsHd);
	}

	/** A purchase went through (paid outside the basket's own purchase call, e.g. by PayPal). */
	public static void reportPurchaseSuccess(@NonNull Context context, @NonNull SDIBasket basket, @NonNull SDIShopUtil.PaymentAvenue paymentAvenue) {
		savePurchasedItems(context, basket, paymentAvenue);
	}

	/** A purchase failed: it is logged and counted. */
	public static void reportPurchaseError(@Nullable Context context, @Nullable SDIBasket basket, @NonNull String error) {
		// A null basket is logged with the id "null"; the error text goes to analytics as given.
		JSALogUtil.logError("purchase of basket " + (basket != null ? basket.getId() : null) + " failed: " + error);
		SDIAnalyticsUtil.purchaseFailed(error);
	}

	/** The purchase call threw: the basket already holds the error; it is reported. */
	public static void handlePurchaseException(@NonNull Context context, @NonNull SDIBasket basket, @NonNull Exception e) {
		// The basket's own error wins. Otherwise an IOException counts as a network error and
		// anything else as a general error, so a basket with no error and a SocketTimeoutException
		// reports "NETWORK_ERROR: " plus the exception's text.
		final SDIBasket.BasketError error = basket.getError() != null ? basket.getError()
				: (e instanceof IOException ? SDIBasket.BasketError.NETWORK_ERROR : SDIBasket.BasketError.GENERAL_ERROR);
		reportPurchaseError(context, basket, error.name() + ": " + e);
	}
}
