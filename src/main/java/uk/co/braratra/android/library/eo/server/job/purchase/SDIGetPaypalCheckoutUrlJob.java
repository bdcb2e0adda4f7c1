/*
 * Requests a basket's PayPal checkout URL with a call signed by the app's and the user's keys, and
 * parses the answer into CheckoutResponse. A Result with CODE_OK and the URL is returned only when
 * the status is ok and a URL is present; otherwise the store's error code is mapped to one of the
 * Result codes. Result and its fromErrorCode are also used by the completion job, which has no URL
 * of its own.
 */
package uk.co.braratra.android.library.eo.server.job.purchase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;

/**
 * Asks the store for the PayPal checkout page of a basket, where the signed-in user pays for it.
 * The result's code tells the outcome ({@link Result#CODE_OK} with the page's URL, or why not).
 */
public class SDIGetPaypalCheckoutUrlJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetPaypalCheckoutUrlJob.Result> {

	/**
	 * Bundle key for the basket id; it has the same value as the completion job's key.
	 */
	static final String ARG_BASKET_ID = "paypal_basket_id";

	public static Bundle createArguments(String basketId) {
		final Bundle args = new Bundle();
		args.putString(ARG_BASKET_ID, basketId);
		return args;
	}

	@Override
	public Result executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("basketid", args.getString(ARG_BASKET_ID)));
		// The user keys are passed as they are; this job does not check that someone is signed in.
		final String answer = SDIBasketHelper.get(SDIBasketHelper.createSignedUrl(context, "/1.2/user/purchase/paypal/checkout", params, model.getOauthKeys(), model.getUserOauthKeys()));
		final CheckoutResponse response = SDIApplication.getSerializer().read(CheckoutResponse.class, answer);
		// An ok status with no URL is not treated as success; it falls through to the error
		// mapping, where a missing error code (0) gives CODE_ERROR.
		if ("ok".equalsIgnoreCase(response.status) && response.url != null) {
			return new Result(Result.CODE_OK, response.url);
		}
		return new Result(Result.fromErrorCode(response.errorCode), null);
	}

	@Override
	public Result handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
		JSALogUtil.logException("problem getting the paypal checkout", exception);
		// Any exception becomes CODE_ERROR with no URL after it is logged.
		return new Result(Result.CODE_ERROR, null);
	}

	/** The outcome of a PayPal call: its code, and the checkout page's URL when there is one. */
	public static class Result {

		/** The call went through. */
		public static final int CODE_OK = 200;
		/** The basket cannot be bought (it is gone or empty). */
		public static final int CODE_BASKET_INVALID = 201;
		/** What is in the basket is not for sale now. */
		public static final int CODE_UNAVAILABLE = 202;
		/** The store is still processing the payment. */
		public static final int CODE_PROCESSING = 203;
		/** The payment failed (declined). */
		public static final int CODE_FAILED = 204;
		/** The store could not be reached or its answer read. */
		public static final int CODE_ERROR = -1;

		/**
		 * The URL is set only together with CODE_OK.
		 */
		private final int mCode;
		private final String mUrl;

		public Result(int code, @Nullable String url) {
			mCode = code;
			mUrl = url;
		}

		public int getCode() {
			return mCode;
		}

		public boolean isSuccessful() {
			return mCode == CODE_OK;
		}

		@Nullable
		public String getUrl() {
			return mUrl;
		}

		/** The code of the store's error code. */
		static int fromErrorCode(int storeErrorCode) {
			// Several store codes can map to one result: 2001 and 2401 both give
			// CODE_BASKET_INVALID, and any code not listed, including 0 when the answer has no
			// error, gives CODE_ERROR.
			switch (storeErrorCode) {
				case 2001:
				case 2401:
					return CODE_BASKET_INVALID;
				case 2002:
					return CODE_UNAVAILABLE;
				case 2403:
					return CODE_PROCESSING;
				case 2402:
					return CODE_FAILED;
				default:
					return CODE_ERROR;
			}
		}
	}

	@Root(name = "response", strict = false)
	static class CheckoutResponse {

		@Attribute(name = "status", required = false)
		String status;

		/**
		 * Reads the url element found inside the checkout child of the response.
		 */
		@Path("checkout")
		@Element(name = "url", required = false)
		String url;

		/**
		 * Reads the code attribute of the error child; it stays 0 when there is none.
		 */
		@Path("error")
		@Attribute(name = "code", required = false)
		int errorCode;
	}
}
