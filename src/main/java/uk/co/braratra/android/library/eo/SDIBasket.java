/*
 * Holds the basket that a purchase goes through. Items are added locally. update() refuses an
 * empty basket, has the shop helper make and fill the basket at the store, then fetches the saved
 * cards. purchase() records the card and asks the helper to check and buy. applyItem merges one
 * store item into the list by release, track and store item id. Helpers report failure by leaving
 * a BasketError on the basket, and these calls turn that error into a BasketException;
 * getLastError keeps the most recent error even after later clears.
 */
package uk.co.braratra.android.library.eo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.util.SDIShopUtil;

/**
 * The user's basket at the store: what is to be bought (releases or tracks, each in a package),
 * the basket's id at the store once it is made there, what the store says is due, and the card it
 * is paid with. {@link #update()} makes the basket at the store and puts the items in it;
 * {@link #purchase} buys it. A call that fails leaves its error on the basket.
 */
public class SDIBasket implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mId;
	/**
	 * Final, and getItems() hands out this list itself, so a caller that changes the returned list
	 * changes the basket.
	 */
	private final List<SDIBasketItem> mItems = new ArrayList<SDIBasketItem>();
	private String mCurrency;
	private String mCountry;
	private SDICreditCard mCreditCard;
	/**
	 * purchase() sets this together with mCreditCard when a card is given; clear() drops this one
	 * but keeps mCreditCard.
	 */
	private SDICreditCard mPaymentMethod;
	/**
	 * mError is the outcome of the latest call, and both clear() and purchase() reset it;
	 * mLastError is only overwritten by a non-null error.
	 */
	private BasketError mError;
	private BasketError mLastError;
	/**
	 * Boxed so that null means not priced yet, which is different from a price of zero.
	 */
	private Float mAmountDue;
	private String mFormattedAmountDue;
	private boolean mStateless;

	// == The basket's state ===========================================================================================

	/** The store's id of the basket, null until the store has made it. */
	@Nullable
	public String getId() {
		return mId;
	}

	public void setId(@Nullable String id) {
		mId = id;
	}

	@NonNull
	public List<SDIBasketItem> getItems() {
		return mItems;
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	public void addItem(@NonNull SDIBasketItem item) {
		mItems.add(item);
	}

	/** Empties the basket and forgets the store's basket, so the next update makes a new one. */
	public void clear() {
		// Keeps the currency, country, chosen card, stateless flag and last error; only the items
		// and the store-side state are reset.
		mItems.clear();
		mId = null;
		mError = null;
		mAmountDue = null;
		mFormattedAmountDue = null;
		mPaymentMethod = null;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	/** The card the basket is paid with, null while none is chosen. */
	public SDICreditCard getCreditCard() {
		return mCreditCard;
	}

	public void setCreditCard(SDICreditCard creditCard) {
		mCreditCard = creditCard;
	}

	/** The user's default saved card, null when none is saved. */
	@Nullable
	public SDICreditCard getDefaultCreditCard() {
		return SDICreditCard.getDefaultCard(SDIApplication.getDbHelper().getReadableDatabase());
	}

	public SDICreditCard getPaymentMethod() {
		return mPaymentMethod;
	}

	public void setPaymentMethod(@Nullable SDICreditCard paymentMethod) {
		mPaymentMethod = paymentMethod;
	}

	/** A stateless basket is bought without choosing a card first. */
	public boolean isStateless() {
		return mStateless;
	}

	public void setStateless(boolean stateless) {
		mStateless = stateless;
	}

	public boolean hasError() {
		return mError != null;
	}

	@Nullable
	public BasketError getError() {
		return mError;
	}

	/** Sets the error of the last call; null clears it. The last error set stays readable. */
	public void setError(@Nullable BasketError error) {
		mError = error;
		if (error != null) {
			mLastError = error;
		}
	}

	/** The last error any call left, even when a later call cleared it. */
	@Nullable
	public BasketError getLastError() {
		return mLastError;
	}

	/** What the store says is due, null until the store has priced the basket. */
	@Nullable
	public Float getAmountDue() {
		return mAmountDue;
	}

	public void setAmountDue(@Nullable Float amountDue) {
		mAmountDue = amountDue;
	}

	public void setFormattedAmountDue(@Nullable String formattedAmountDue) {
		mFormattedAmountDue = formattedAmountDue;
	}

	/** The store's total, as the store formats it ("" until the store has priced the basket). */
	@NonNull
	public String getTotalPrice() {
		return mFormattedAmountDue != null ? mFormattedAmountDue : "";
	}

	/** The store has priced the basket at nothing. */
	public boolean isFree() {
		// The null check comes first because comparing a null Float with 0f would unbox it and
		// throw.
		return mAmountDue != null && mAmountDue == 0f;
	}

	/**
	 * Takes the store's answer for one item: the item of the same release and track takes the
	 * store's id, names and price; an item the basket does not have yet is added.
	 */
	public void applyItem(@NonNull SDIBasketHelper.ShopBasketItem rawItem) {
		// The first matching local item wins. An item with no store id yet matches any store item
		// of the same release and track, so that item is the one that takes the store's id.
		SDIBasketItem item = null;
		for (SDIBasketItem candidate : mItems) {
			if (candidate.matches(rawItem)) {
				item = candidate;
				break;
			}
		}
		if (item == null) {
			// A store item with no track id is a whole release and is kept with track id -1; for
			// example, release 42 with trackId null becomes (42, -1, packageId).
			item = new SDIRegularPriceBasketItem(rawItem.releaseId, rawItem.trackId != null ? rawItem.trackId : -1L, rawItem.packageId);
			mItems.add(item);
		}
		// Both matched and newly added items take the store's id and names, and the price when the
		// answer gives one.
		item.apply(rawItem);
	}

	// == Calls to the store ===========================================================================================

	/**
	 * Makes the basket at the store (when it has no id yet), puts the items in it and reads the
	 * user's saved cards. Runs on a background thread.
	 *
	 * @throws BasketException when the store refused or could not be reached
	 */
	public void update() throws BasketException {
		final Context context = SDIApplication.getInstance().getApplicationContext();
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		// Checked before any store call, so an empty basket is refused without reaching the store.
		if (isEmpty()) {
			throw new BasketException(BasketError.BASKET_EMPTY);
		}
		// The helper reports failure by setting the basket's error instead of throwing, so the
		// error is read right after the call.
		SDIUiShopHelper.prepareBasket(context, model, model.getOauthKeys(), model.getUserOauthKeys(), this);
		if (hasError()) {
			throw new BasketException(getError());
		}
		// A non-zero result from fetching cards counts as failure and becomes
		// CARD_SELECTION_FAILED, which has a negative code.
		if (SDIUiShopHelper.fetchCards(context, model) != 0) {
			throw new BasketException(BasketError.CARD_SELECTION_FAILED);
		}
	}

	/**
	 * Buys the basket, paid with the card (null: no card, for a basket the store prices at nothing
	 * or a voucher pays for). Runs on a background thread.
	 *
	 * @throws BasketException when the basket is not ready to be bought
	 */
	@NonNull
	public BasketConfirmInfo purchase(@Nullable SDICreditCard creditCard, @NonNull SDIShopUtil.PaymentAvenue paymentAvenue) throws BasketException {
		// A null card keeps whatever card the basket already had; only the stateless flag records
		// that no card is used.
		if (creditCard != null) {
			setCreditCard(creditCard);
			setPaymentMethod(creditCard);
		}
		// nothing to pay: no card is chosen at the store
		setStateless(creditCard == null);
		// a purchase tried again starts without the error of the last try
		setError(null);
		final BasketError error;
		// An IllegalStateException from the helper becomes a BasketException that carries the
		// error the helper left on the basket, or GENERAL_ERROR when it left none; clearing the
		// error above keeps an error from an earlier try from being reported here.
		try {
			error = SDIUiShopHelper.checkAndPurchase(this, paymentAvenue);
		} catch (IllegalStateException e) {
			throw new BasketException(hasError() ? getError() : BasketError.GENERAL_ERROR, e);
		}
		// A null error from the helper means success. The basket itself goes back with the result,
		// so its items and amounts stay readable.
		return new BasketConfirmInfo(error == null, this, error);
	}

	// == Types ========================================================================================================

	/** One thing in the basket: a release (track id -1) or one of its tracks, in a package. */
	public abstract static class SDIBasketItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long mReleaseId;
		private final long mTrackId;
		/**
		 * Boxed so that null can stand for the store's standard package.
		 */
		private final Long mPackageId;
		/**
		 * Filled by apply(); while it is null, matches() ignores the store id.
		 */
		private String mItemId;
		private String mTitle;
		private String mArtistName;
		private Float mPrice;
		private String mFormattedPrice;

		protected SDIBasketItem(long releaseId, long trackId, @Nullable Long packageId) {
			mReleaseId = releaseId;
			mTrackId = trackId;
			mPackageId = packageId;
		}

		/** The store's id of the release. */
		public long getReleaseId() {
			return mReleaseId;
		}

		/** The store's id of the track, -1 for a whole release. */
		public long getTrackId() {
			return mTrackId;
		}

		public boolean isTrack() {
			return mTrackId != -1L;
		}

		/** The package bought, null for the store's standard one. */
		@Nullable
		public Long getPackageId() {
			return mPackageId;
		}

		/** The store's id of the item in the basket, null until the store has it. */
		@Nullable
		public String getItemId() {
			return mItemId;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getArtistName() {
			return mArtistName;
		}

		public void setArtistName(String artistName) {
			mArtistName = artistName;
		}

		@Nullable
		public Float getPrice() {
			return mPrice;
		}

		/** The price as the store formats it, "" until the store has priced the item. */
		@NonNull
		public String getFormattedPrice() {
			return mFormattedPrice != null ? mFormattedPrice : "";
		}

		/**
		 * Compares release and track, with a null raw track id counting as -1 (a whole release),
		 * and once the item has a store id, that id too. For example, an item (7, -1) with id "a1"
		 * does not match a raw item of release 7 with id "b2".
		 */
		boolean matches(@NonNull SDIBasketHelper.ShopBasketItem rawItem) {
			final long rawTrackId = rawItem.trackId != null ? rawItem.trackId : -1L;
			return mReleaseId == rawItem.releaseId && mTrackId == rawTrackId
					&& (mItemId == null || mItemId.equals(rawItem.id));
		}

		void apply(@NonNull SDIBasketHelper.ShopBasketItem rawItem) {
			mItemId = rawItem.id;
			mTitle = rawItem.itemName;
			mArtistName = rawItem.artistName;
			// When the answer has no price, the earlier price stays, so a re-applied item keeps
			// its last known price.
			if (rawItem.price != null) {
				mPrice = rawItem.price.amount;
				mFormattedPrice = rawItem.price.formattedAmount;
			}
		}
	}

	/** An item at the store's price of its package. */
	public static class SDIRegularPriceBasketItem extends SDIBasketItem {

		private static final long serialVersionUID = 1L;

		public SDIRegularPriceBasketItem(long releaseId, long trackId, @Nullable Long packageId) {
			super(releaseId, trackId, packageId);
		}
	}

	/** An item at the retail price the user was shown; the store checks it for the signed-in user. */
	public static class SDIRetailPriceBasketItem extends SDIBasketItem {

		private static final long serialVersionUID = 1L;

		private final float mRetailPrice;

		public SDIRetailPriceBasketItem(long releaseId, long trackId, @Nullable Long packageId, float retailPrice) {
			super(releaseId, trackId, packageId);
			mRetailPrice = retailPrice;
		}

		public float getRetailPrice() {
			return mRetailPrice;
		}
	}

	/** What went wrong with a basket; the store's error codes map to these. */
	public enum BasketError {
		/**
		 * The store's codes are in the 2000s plus 9001, while NETWORK_ERROR and
		 * CARD_SELECTION_FAILED use negative codes. ADD_ITEM_FAILED and ITEM_NOT_FOUND share one
		 * message, and so do CARD_ERROR and CREDIT_CARDS_INVALID.
		 */
		GENERAL_ERROR(9001, R.string.basket_error_general),
		NETWORK_ERROR(-1, R.string.basket_error_network),
		ADD_ITEM_FAILED(2001, R.string.basket_error_add_item_failed),
		ITEM_NOT_FOUND(2002, R.string.basket_error_add_item_failed),
		VOUCHER_INVALID(2201, R.string.basket_error_voucher_invalid),
		CARD_ERROR(2301, R.string.basket_error_card),
		CARD_SELECTION_FAILED(-2, R.string.basket_error_card_selection_failed),
		CREDIT_CARDS_INVALID(2303, R.string.basket_error_card),
		BASKET_EMPTY(2401, R.string.basket_error_empty),
		PAYMENT_DECLINED(2402, R.string.basket_error_payment_declined);

		private final int mCode;
		private final int mMessageResId;

		BasketError(int code, int messageResId) {
			mCode = code;
			mMessageResId = messageResId;
		}

		public int getCode() {
			return mCode;
		}

		/** The error of the store's error code; a code the app does not know is a general error. */
		@NonNull
		public static BasketError fromCode(int code) {
			// A linear scan over the values. The codes are all distinct, so the first hit is the
			// only one; for example, 2402 gives PAYMENT_DECLINED and 1234 gives GENERAL_ERROR.
			for (BasketError error : values()) {
				if (error.mCode == code) {
					return error;
				}
			}
			return GENERAL_ERROR;
		}

		/** The message shown to the user, naming the seller (the app's label). */
		@NonNull
		public String getMessage(@NonNull Context context, @Nullable String appLabel) {
			// The message resource takes the seller name as its format argument; when there is no
			// label, the app_seller string is used instead.
			return context.getString(mMessageResId, appLabel != null ? appLabel : context.getString(R.string.app_seller));
		}

		@NonNull
		public String getMessage(@NonNull Context context, @Nullable SDIBasket basket) {
			// Takes the label from the user held by the application model.
			return getMessage(context, SDIApplication.getApplicationModel().getUser().getAppLabel());
		}
	}

	/** A basket call that failed, with its error. */
	public static class BasketException extends Exception {

		private static final long serialVersionUID = 1L;

		private final BasketError mError;

		public BasketException(@Nullable BasketError error) {
			// The exception message is the error's enum name, or null when there is no error.
			super(error != null ? error.name() : null);
			mError = error;
		}

		public BasketException(@Nullable BasketError error, Throwable cause) {
			super(error != null ? error.name() : null, cause);
			mError = error;
		}

		@Nullable
		public BasketError getError() {
			return mError;
		}
	}

	/** The outcome of a purchase: whether it went through, the basket bought, the error if not. */
	public static class BasketConfirmInfo {

		private final boolean mSuccessful;
		private final SDIBasket mBasket;
		private final BasketError mError;

		public BasketConfirmInfo(boolean successful, @Nullable SDIBasket basket, @Nullable BasketError error) {
			mSuccessful = successful;
			mBasket = basket;
			mError = error;
		}

		public boolean isSuccessful() {
			return mSuccessful;
		}

		@Nullable
		public SDIBasket getBasket() {
			return mBasket;
		}

		@Nullable
		public BasketError getError() {
			return mError;
		}
	}
}
