/*
 * Answers every price question of a packaged item from one SDIPrice, chosen by
 * Helper.primaryPrice: the first package whose type is primary, else the first package, else none.
 * The interface defaults and the static helpers share that choice, so implementations and plain
 * SDIPackaged objects get the same answers. Setter takes prices from the older answers. There the
 * store's own price also becomes the item's price, and the key name and currency are ignored
 * unless overridden.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;

/**
 * An item of the shop that can be bought: its price is that of its primary package (the standard
 * download, else its first package).
 */
public interface SDIPurchasableItem extends SDIPackaged {

	/**
	 * The item's own id, which implementations supply.
	 */
	long getItemId();

	@Deprecated
	default Float getPrice() {
		// Null when there is no package; otherwise the raw price of the primary package, which may
		// itself be null.
		return Helper.getPrice(this);
	}

	@Deprecated
	default Float getRetailPrice() {
		return Helper.getRetailPrice(this);
	}

	@Deprecated
	default String getFormattedRetailPrice() {
		return Helper.getFormattedRetailPrice(this);
	}

	default String getCurrencyCode() {
		return Helper.getCurrencyCode(this);
	}

	default String getDisplayPrice() {
		return Helper.getDisplayPrice(this);
	}

	default boolean hasPackagePrice() {
		return Helper.hasPackagePrice(this);
	}

	/**
	 * Differs from hasPackagePrice: a package can exist while its raw price is null, which makes
	 * hasPackagePrice true and isPriceKnown false.
	 */
	default boolean isPriceKnown() {
		return Helper.isPriceKnown(this);
	}

	/** It can be put in the basket: its price is known. */
	default boolean isBuyable() {
		return Helper.isPurchasable(this);
	}

	/** Its price is known and nothing. */
	default boolean isFree() {
		// A null price is not free; the Float is unboxed only after the null check, so 0 means
		// free and a missing price means unknown.
		final Float price = Helper.getPrice(this);
		return price != null && price == 0f;
	}

	/** Takes the prices of the shop's older answers. */
	interface Setter {

		void setPriceText(String priceText);

		void setPrice(Float price);

		void setRetailPrice(Float price);

		/** The name the price is known by in the shop; an item that shows no such name ignores it. */
		default void setKeyName(String keyName) {
		}

		/** The store's own price, which is the item's price. */
		default void setBraratraPrice(Float price) {
			// By default the store's price simply becomes the item's price through setPrice.
			setPrice(price);
		}

		/** The currency of the prices set; the older answers' prices are all in the shop's currency. */
		default void setCurrencyCode(String currencyCode) {
		}
	}

	/** The price questions answered from a packaged item's primary package. */
	final class Helper {

		private Helper() {
		}

		@Nullable
		private static SDIPrice primaryPrice(@NonNull SDIPackaged packaged) {
			// No packages or an empty list give null, so every getter below returns null and the
			// boolean checks answer false.
			final List<? extends SDIPackage> packages = packaged.getPackages();
			if (packages == null || packages.isEmpty()) {
				return null;
			}
			for (SDIPackage aPackage : packages) {
				// Returns at the first primary package; if several are primary, the later ones are
				// never read.
				if (aPackage.getType().isPrimary()) {
					return aPackage.getPrice();
				}
			}
			// Fallback when none is primary: packages [lossless, mp3] with neither primary give
			// the lossless package's price.
			return packages.get(0).getPrice();
		}

		public static Float getPrice(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getRawPrice() : null;
		}

		public static Float getRetailPrice(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getRawRetailPrice() : null;
		}

		public static String getFormattedPrice(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getFormattedPrice() : null;
		}

		public static String getFormattedRetailPrice(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getFormattedRetailPrice() : null;
		}

		public static String getCurrencyCode(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getCurrencyCode() : null;
		}

		public static String getDisplayPrice(@NonNull SDIPackaged packaged) {
			final SDIPrice price = primaryPrice(packaged);
			return price != null ? price.getFormattedDisplayPrice() : null;
		}

		/** The text a price is shown as: the display price. */
		public static String getPriceText(@NonNull SDIPackaged packaged) {
			return getDisplayPrice(packaged);
		}

		public static boolean hasPackagePrice(@NonNull SDIPackaged packaged) {
			return primaryPrice(packaged) != null;
		}

		public static boolean isPriceKnown(@NonNull SDIPackaged packaged) {
			return getPrice(packaged) != null;
		}

		public static boolean isPurchasable(@NonNull SDIPackaged packaged) {
			// Same answer as isPriceKnown: an item is buyable exactly when its primary package has
			// a raw price.
			return isPriceKnown(packaged);
		}

		/** Sold in some package. */
		public static boolean isAvailable(@NonNull SDIPackaged packaged) {
			// Looks only at whether a primary or first package exists, not at its raw price.
			return hasPackagePrice(packaged);
		}

		/** Sold on its own: some package of it has a price. */
		public static boolean isIndividuallyPurchasable(@NonNull SDIPackaged packaged) {
			// Unlike the other helpers, this reads every package, so an item still counts when its
			// primary package has no raw price but another package has one.
			final List<? extends SDIPackage> packages = packaged.getPackages();
			if (packages != null) {
				for (SDIPackage aPackage : packages) {
					if (aPackage.getPrice().getRawPrice() != null) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
