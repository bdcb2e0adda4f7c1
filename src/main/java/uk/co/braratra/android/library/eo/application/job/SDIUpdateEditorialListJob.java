/*
 * Takes the editorial key from its arguments and marks that key as retrieving in the shop home
 * model. It then fetches the merchandising list from the data hub and stores the list's releases
 * under the key. The retrieving flag is cleared in a finally block, so it is reset whether the
 * fetch succeeds or throws. Errors end in handleError, which only logs them.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.model.SDIJsonMerchandisingList;
import uk.co.braratra.android.library.model.SDIShopHomeModel;

/**
 * Retrieves one editorial list of the shop's home (the store's list by its key, through the data
 * hub) into the shop home model. While it runs the model marks the list as being retrieved; a list
 * the store can't give ends its retrieval with the releases held before.
 */
public class SDIUpdateEditorialListJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

	private static final String PARAM_EDITORIAL_KEY = "editorial_key";

	public static Bundle createArguments(@NonNull String editorialKey) {
		final Bundle params = new Bundle();
		params.putString(PARAM_EDITORIAL_KEY, editorialKey);
		return params;
	}

	@Override
	public Void executeStoppable(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
		// Arguments without a key fail before the model is touched, so no key is left marked as
		// retrieving.
		final String editorialKey = params == null ? null : params.getString(PARAM_EDITORIAL_KEY);
		if (editorialKey == null) {
			throw new NullPointerException("editorial key cannot be null");
		}

		final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();
		shopHomeModel.setRetrieving(editorialKey, true);
		try {
			// toBlocking().single() waits on the job's thread for the data hub's one emission. An
			// error, no item or more than one item throws here and skips setReleases.
			final SDIJsonMerchandisingList list = SDIApplication.getDataHub().getMerchandisingList(editorialKey).toBlocking().single();
			// A null list passes null as the releases for the key.
			shopHomeModel.setReleases(editorialKey, list == null ? null : list.getReleases());
		} finally {
			shopHomeModel.setRetrieving(editorialKey, false);
		}
		return null;
	}

	@Override
	public Void handleError(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable) {
		// The error is logged and swallowed; the job's result is null either way.
		JSALogUtil.logException("error retrieving editorial list", e);
		return null;
	}
}
