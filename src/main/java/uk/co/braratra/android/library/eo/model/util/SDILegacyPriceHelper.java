/*
 * Holds price fields that are set one by one from an older shop answer, and presents them through
 * the SDIPackage and SDIPrice interfaces. Code that reads packaged items therefore needs no
 * separate path for these answers. getPackages returns one STANDARD package, and its price object
 * reads this helper's fields each time it is asked. As a result, a setter called later still
 * changes packages that were handed out earlier.
 */
package uk.co.braratra.android.library.eo.model.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPrice;

/**
 * The price of the shop's older answers (a price, a retail price and the price as text) as the one
 * standard package that the packaged items read their price from.
 */
public class SDILegacyPriceHelper {

	/**
	 * Every legacy price uses this currency; no setter changes it.
	 */
	private static final String DEFAULT_CURRENCY_CODE = "GBP";

	private String mPriceText;
	private Float mPrice;
	private Float mRetailPrice;
	private String mKeyName;

	public void setPriceText(String priceText) {
		mPriceText = priceText;
	}

	public void setPrice(Float price) {
		mPrice = price;
	}

	/**
	 * Writes the same field as setPrice.
	 */
	public void setBraratraPrice(Float price) {
		setPrice(price);
	}

	public void setRetailPrice(Float retailPrice) {
		mRetailPrice = retailPrice;
	}

	/** The name the price is known by in the shop, shown as the package's description. */
	public void setKeyName(String keyName) {
		mKeyName = keyName;
	}

	@NonNull
	public List<? extends SDIPackage> getPackages() {
		// Builds a new list and package on each call. Both refer back to this helper rather than
		// copying its values.
		return Collections.singletonList(new SDIPackage() {
			@NonNull @Override public Type getType() {
				return Type.STANDARD;
			}

			@NonNull @Override public String getDescription() {
				// A missing key name becomes an empty description, so SDIPackage.Util.getLabel
				// returns its fallback.
				return mKeyName != null ? mKeyName : "";
			}

			@NonNull @Override public SDIPrice getPrice() {
				return new LegacyPrice();
			}

			@NonNull @Override public List<SDIFormat> getFormats() {
				// Legacy answers carry no formats, so every hasMp3, hasAac and hasMp4Alac check on
				// this package is false.
				return Collections.emptyList();
			}

			@Override public long getId() {
				// Uses the standard package type's id, which is the id the basket takes through
				// getPackageId.
				return Type.STANDARD.getId();
			}
		});
	}

	/**
	 * An inner class, not a static one, so each price reads the helper's current fields.
	 */
	private final class LegacyPrice implements SDIPrice {

		@NonNull @Override public String getCurrencyCode() {
			return DEFAULT_CURRENCY_CODE;
		}

		@Nullable @Override public String getFormattedRetailPrice() {
			return Util.formatPrice(getCurrencyCode(), mRetailPrice);
		}

		/** The price as the shop wrote it, when it did. */
		@Nullable @Override public String getFormattedPrice() {
			// Text from the shop takes precedence over formatting the raw price.
			return mPriceText != null ? mPriceText : Util.formatPrice(getCurrencyCode(), mPrice);
		}

		@Nullable @Override public String getFormattedDisplayPrice() {
			// Without text, this shows the price, or else the retail price, formatted in GBP; when
			// both are missing it shows a zero amount.
			return mPriceText != null ? mPriceText : Util.getFormattedDisplayPrice(this);
		}

		@Nullable @Override public Float getRawPrice() {
			return mPrice;
		}

		@Override public float getRawDisplayPrice() {
			return Util.getRawDisplayPrice(this);
		}

		@Override public Float getRawRetailPrice() {
			return mRetailPrice;
		}

		@Override public boolean isOnSale() {
			// On sale only when both prices are known and the price is the lower one: 5.99 against
			// 7.99 is on sale, while equal prices are not.
			return mPrice != null && mRetailPrice != null && mPrice < mRetailPrice;
		}
	}
}
