/*
 * Keeps no state of its own: both values live in the root model's properties under the keys below.
 * Each getter passes a default for when nothing has been set yet.
 */
package uk.co.braratra.android.library.model;

import android.support.annotation.Nullable;

import java.util.List;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;

/**
 * The user's wish list as the screens read it: the products last loaded from the store, and
 * whether an update of them is running ("updating").
 */
public class SDIWishlistModel {

	public static final String PROPERTY_UPDATING = "updating";
	public static final String PROPERTY_PRODUCTS = "wishlist_products";

	private final SDIApplicationModel mRoot;

	public SDIWishlistModel(SDIApplicationModel root) {
		mRoot = root;
	}

	public boolean isUpdating() {
		// FALSE is the default, so an unset flag reads as not updating.
		return mRoot.getProperty(PROPERTY_UPDATING, Boolean.FALSE);
	}

	public void setUpdating(boolean updating) {
		mRoot.setProperty(PROPERTY_UPDATING, updating);
	}

	/** The wish list's products, or null before it has been loaded. */
	@Nullable
	public List<SDIWishlistProduct> getProducts() {
		// The null default is what makes this return null until setProducts has been called.
		return mRoot.getProperty(PROPERTY_PRODUCTS, null);
	}

	public void setProducts(List<SDIWishlistProduct> products) {
		mRoot.setProperty(PROPERTY_PRODUCTS, products);
	}
}
