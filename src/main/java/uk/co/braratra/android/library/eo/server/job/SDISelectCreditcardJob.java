/*
 * Makes a saved card the user's default with a signed store request, then marks the matching card
 * as default in the local database. Both the card and the user's keys must be present before any
 * request is made. Any exception thrown along the way is logged by handleError and turned into
 * false.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIBasketHelper;
import uk.co.braratra.android.library.eo.SDICreditCard;

/**
 * Makes the saved card the user's default at the store (the card the next purchase is paid with),
 * and on the device. The result is false when there is no card or nobody signed in, or the store
 * refused.
 */
public class SDISelectCreditcardJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	/**
	 * Bundle key for the serialized card, set by createArguments.
	 */
	static final String ARG_CARD = "select_creditcard_card";

	public static Bundle createArguments(SDICreditCard card) {
		final Bundle args = new Bundle();
		args.putSerializable(ARG_CARD, card);
		return args;
	}

	@Override
	public Boolean executeStoppable(Context context, Bundle args, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		// A null bundle is tolerated and treated the same as having no card.
		final SDICreditCard card = args != null ? (SDICreditCard) args.getSerializable(ARG_CARD) : null;
		final SDIApplicationModel model = SDIApplication.getApplicationModel();
		final JSATuple<String, String> userKeys = model.getUserOauthKeys();
		// Checked before any network call; missing user keys mean nobody is signed in.
		if (card == null || userKeys == null) {
			return Boolean.FALSE;
		}

		final List<JSATuple<String, String>> params = new ArrayList<JSATuple<String, String>>();
		params.add(new JSATuple<String, String>("cardid", Long.toString(card.getId())));
		// The URL is signed with both the app's keys and the signed-in user's keys.
		final String answer = SDIBasketHelper.get(SDIBasketHelper.createSignedUrl(context, "/1.2/user/payment/card/select", params, model.getOauthKeys(), userKeys));
		// The answer is checked as raw text for an ok status attribute rather than parsed; any
		// other answer gives false and leaves the database as it is.
		if (!answer.contains("status=\"ok\"")) {
			return Boolean.FALSE;
		}

		// the device's cards follow: this one is the default
		final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
		// Only the stored card with the same id is marked and written back; when the device has no
		// such card nothing is written, but the result is still true.
		for (SDICreditCard stored : SDIApplication.getDbHelper().getCreditCards()) {
			if (stored.getId() == card.getId()) {
				stored.setIsDefault(1);
				stored.update(db);
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public Boolean handleError(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
		// Any exception, from the network or the database, ends as false after it is logged.
		JSALogUtil.logException("problem selecting the card", exception);
		return Boolean.FALSE;
	}
}
