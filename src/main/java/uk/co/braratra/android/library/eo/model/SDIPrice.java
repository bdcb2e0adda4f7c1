/*
 * Describes a price in raw and formatted forms, and Util derives the display price from the raw
 * values so that implementations can delegate to it.
 */
package uk.co.braratra.android.library.eo.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * A price of the store: what is asked now and the retail price, in a currency.
 */
public interface SDIPrice {

	@NonNull
	String getCurrencyCode();

	@Nullable
	String getFormattedRetailPrice();

	@Nullable
	String getFormattedPrice();

	@Nullable
	String getFormattedDisplayPrice();

	@Nullable
	Float getRawPrice();

	float getRawDisplayPrice();

	Float getRawRetailPrice();

	boolean isOnSale();

	/** Formatting of prices. */
	final class Util {

		private Util() {
		}

		/** The amount in the currency's format, "£7.99" for 7.99 GBP; null for no amount. */
		@Nullable
		public static String formatPrice(@NonNull String currencyCode, @Nullable Float amount) {
			if (amount == null) {
				return null;
			}
			// The pattern and separators come from the default locale; setCurrency then supplies
			// the currency's symbol and its number of decimal places.
			final NumberFormat format = NumberFormat.getCurrencyInstance();
			try {
				format.setCurrency(Currency.getInstance(currencyCode));
			} catch (IllegalArgumentException e) {
				// A code that Currency does not know, such as "XYZ", gives "XYZ 7.99" instead of
				// an exception. The decimal separator comes from the default locale.
				return currencyCode + " " + String.format("%.2f", amount);
			}
			return format.format(amount);
		}

		/** The price shown: the asked price, or the retail one when none is asked. */
		public static float getRawDisplayPrice(@NonNull SDIPrice price) {
			final Float raw = price.getRawPrice() != null ? price.getRawPrice() : price.getRawRetailPrice();
			// If both prices are null, the result is 0f.
			return raw != null ? raw : 0f;
		}

		@Nullable
		public static String getFormattedDisplayPrice(@NonNull SDIPrice price) {
			// The amount passed here is boxed from a float, so it is never null, and a price with
			// no values is shown as a zero amount.
			return formatPrice(price.getCurrencyCode(), getRawDisplayPrice(price));
		}
	}
}
