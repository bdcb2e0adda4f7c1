/*
 * Declares the price, share and label getters that the shop's older item answers provide, with no
 * defaults of its own.
 */
package uk.co.braratra.android.library.ui.helper;

/**
 * What the shop's older answers tell of an item for sale: its prices, the price as text, where it
 * is shared from and its label. The prices are those of its primary package.
 */
public interface SDIPurchasableItemGetter {

	@Deprecated
	String getFormattedRetailPrice();

	@Deprecated
	Float getRetailPrice();

	@Deprecated
	Float getPrice();

	String getPriceText();

	/** The store's page of the item, as the store gives it. */
	String getRawShareUrl();

	String getLabelName();
}
