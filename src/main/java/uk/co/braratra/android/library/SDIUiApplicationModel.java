/*
 * Extends the root model with a push model and the shop's sign-in state. Both are made once with
 * the model, and the getters always return those same instances.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import uk.co.braratra.android.library.model.SDIBasketModel;

import uk.co.braratra.android.library.model.SDIPushModel;

/**
 * The root model of the app with its UI: the {@link SDIApplicationModel} that
 * {@link SDIUiApplication}'s graph makes and that the UI reads through
 * {@link SDIUiApplication#getUiModel()}.
 */
public class SDIUiApplicationModel extends SDIApplicationModel {

	/**
	 * Given this model during field initialisation, which runs after the super constructor and
	 * before mLoginModel is set.
	 */
	private final SDIPushModel mPushModel = new SDIPushModel(this);

	private final LoginModel mLoginModel = new LoginModel();

	public SDIUiApplicationModel(Context context) {
		super(context);
	}

	/** The shop's basket, as the purchase screen reads it. */
	public SDIBasketModel getShopModel() {
		// The same basket as getBasketModel, under the name the purchase screen uses.
		return getBasketModel();
	}

	public LoginModel getLoginModel() {
		return mLoginModel;
	}

	/** The sign-in as the shop asks for it. */
	public static class LoginModel {

		/**
		 * Starts false. It is neither volatile nor synchronised.
		 */
		private boolean mPurchaseLoginPending;

		/** A purchase waits for the user to sign in. */
		public boolean isPurchaseLoginPending() {
			return mPurchaseLoginPending;
		}

		public void setPurchaseLoginPending(boolean pending) {
			mPurchaseLoginPending = pending;
		}
	}

	public SDIPushModel getPushModel() {
		return mPushModel;
	}
}
