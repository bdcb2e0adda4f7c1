/*
 * Sends the store the basket id, plus the PayPal token and payer id when they are known, with a
 * request signed by the app's and the user's keys. The answer is parsed into CompleteResponse; an
 * ok status gives CODE_OK, and anything else is mapped from the store's error code through the
 * checkout job's fromErrorCode. Both jobs share the code constants, so callers can handle either
 * one's outcome the same way.
 */
package uk.co.braratra.android.library.eo.server.job.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;

/**
 * Completes a basket's PayPal payment after the user came back from the checkout page (with its
 * token and payer id): the store takes the payment and buys the basket, or says why not. The
 * result's code tells the outcome, as {@link SDIGetPaypalCheckoutUrlJob.Result}'s codes do.
 */
public class SDICompletePaypalPurchaseJob extends JSABackgroundJob.SimpleBackgroundJob<SDICompletePaypalPurchaseJob.Result> {

	/**
	 * These keys are written by createArguments and read in executeStoppable; the basket key has
	 * the same value as the checkout job's.
	 */
	static final String ARG_BASKET_ID = "paypal_basket_id";
	static final String ARG_TOKEN = "paypal_token";
	static final String ARG_PAYER_ID = "paypal_payer_id";

	public static Bundle createArguments(String basketId, String token, String payerId) {
		final Bundle args = new Bundle();
		args.putString(ARG_BASKET_ID, basketId);
		args.putString(ARG_TOKEN, token);
		args.putString(ARG_PAYER_ID, payerId);
		return args;
	}

	@Override
	public Result executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("basketid", args.getString(ARG_BASKET_ID)));
		// The token and payer id are optional and are left out of the query when null.
		if (args.getString(ARG_TOKEN) != null) {
			params.add(new JSATuple<String, String>("token", args.getString(ARG_TOKEN)));
		}
		if (args.getString(ARG_PAYER_ID) != null) {
			params.add(new JSATuple<String, String>("payerid", args.getString(ARG_PAYER_ID)));
		}
		final String answer = SDIBasketHelper.get(SDIBasketHelper.createSignedUrl(context, "/1.2/user/purchase/paypal/complete", params, model.getOauthKeys(), model.getUserOauthKeys()));
		// Parsed with the app's shared serializer; a parse failure throws and ends in handleError.
		final CompleteResponse response = SDIApplication.getSerializer().read(CompleteResponse.class, answer);
		// The status is compared without regard to case.
		if ("ok".equalsIgnoreCase(response.status)) {
			return new Result(SDIGetPaypalCheckoutUrlJob.Result.CODE_OK);
		}
		// When the answer has no error element the code stays 0, which maps to CODE_ERROR.
		return new Result(SDIGetPaypalCheckoutUrlJob.Result.fromErrorCode(response.errorCode));
	}

	@Override
	public Result handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
		JSALogUtil.logException("problem completing the paypal purchase", exception);
		// Any exception becomes CODE_ERROR after it is logged, so the caller always gets a Result.
		return new Result(SDIGetPaypalCheckoutUrlJob.Result.CODE_ERROR);
	}

	/** The outcome of the completion: its code. */
	public static class Result {

		/**
		 * Holds one of the checkout job's Result codes.
		 */
		private final int mCode;

		public Result(int code) {
			mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		public boolean isSuccessful() {
			return mCode == SDIGetPaypalCheckoutUrlJob.Result.CODE_OK;
		}
	}

	@Root(name = "response", strict = false)
	static class CompleteResponse {

		@Attribute(name = "status", required = false)
		String status;

		/**
		 * Reads the code attribute of the response's error child element.
		 */
		@Path("error")
		@Attribute(name = "code", required = false)
		int errorCode;
	}
}
