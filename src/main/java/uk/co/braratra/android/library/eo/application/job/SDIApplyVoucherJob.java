/*
 * Runs as a background job. It checks the code and the basket id, then calls the store's
 * applyvoucher endpoint with a URL signed with the app's and the user's OAuth keys. On success it
 * writes the new amounts into the shared basket and the code into the checkout model, both taken
 * from the application model. Every failure reaches the caller as a VoucherException through
 * handleError: bad input, a refused code or any other exception.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.eo.SDIBasket;

/**
 * Applies a voucher code to the basket at the store: the basket takes the total the store then
 * asks, and the checkout keeps the code. A code the store refuses fails the job with the store's
 * message ({@link VoucherException}), which goes to the caller rather than to a quiet result.
 */
public class SDIApplyVoucherJob extends JSABackgroundJob.SimpleBackgroundJob<Bundle> {

	static final String ARG_VOUCHER_CODE = "voucher_code";
	public static final String RESULT_AMOUNT_DUE = "amount_due";

	private final Context mContext;

	public SDIApplyVoucherJob(Context context) {
		// Only the application context is kept, and all message strings are read through it.
		mContext = context.getApplicationContext();
	}

	public static Bundle createArguments(String voucherCode) {
		final Bundle args = new Bundle();
		args.putString(ARG_VOUCHER_CODE, voucherCode);
		return args;
	}

	@Override
	public Bundle executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		final String voucherCode = args != null ? args.getString(ARG_VOUCHER_CODE) : null;
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		final SDIBasket basket = model.getBasketModel().getBasket();
		// An empty code, or a basket with no id yet, fails at once with the generic
		// invalid-voucher message, without calling the store.
		if (TextUtils.isEmpty(voucherCode) || basket.getId() == null) {
			throw new VoucherException(mContext.getString(R.string.basket_error_voucher_invalid, mContext.getString(R.string.app_seller)));
		}

		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("basketid", basket.getId()));
		params.add(new JSATuple<String, String>("voucherCode", voucherCode));
		final String answer = SDIBasketHelper.get(SDIBasketHelper.createSignedUrl(mContext, "/1.2/basket/applyvoucher", params, model.getOauthKeys(), model.getUserOauthKeys()));
		final SDIBasketHelper.ShopBasketResponse response = SDIBasketHelper.readResponse(answer);
		if (!response.isSuccessfull()) {
			final String message = response.getErrorMessage();
			// The store's own error message is preferred; without one, the generic invalid-voucher
			// text is used.
			throw new VoucherException(message != null ? message : mContext.getString(R.string.basket_error_voucher_invalid, mContext.getString(R.string.app_seller)));
		}

		// The basket changes only after a successful response, so a refused code leaves the
		// previous amounts in place.
		basket.setAmountDue(response.basket.amountDue.amount);
		basket.setFormattedAmountDue(response.basket.amountDue.formattedAmount);
		// The code is recorded on the checkout only once the store has accepted it.
		model.getCheckoutModel().setVoucherCode(voucherCode);

		final Bundle result = new Bundle();
		// The result carries the basket's total price as it reads after the new amounts are set.
		result.putString(RESULT_AMOUNT_DUE, basket.getTotalPrice());
		return result;
	}

	/** The failure goes on to the caller. */
	@Override
	public Bundle handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
		// A VoucherException from executeStoppable is rethrown unchanged, keeping the store's
		// message.
		if (exception instanceof VoucherException) {
			throw (VoucherException) exception;
		}
		// Anything else, such as a network or parsing failure, becomes a VoucherException with the
		// network-error text, with the original exception kept as its cause.
		throw new VoucherException(mContext.getString(R.string.basket_error_network, mContext.getString(R.string.app_seller)), exception);
	}

	/** A voucher the store did not take; its message is the store's (or the app's) reason. */
	public static class VoucherException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public VoucherException(String message) {
			super(message);
		}

		public VoucherException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
