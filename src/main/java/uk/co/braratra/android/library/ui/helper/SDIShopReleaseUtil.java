/*
 * Routes a tap on a shop release row: it records an analytics event when it can, then starts the
 * release activity from the fragment's host activity.
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;

/**
 * What a tap on a shop release row does in the shop's release lists.
 */
public final class SDIShopReleaseUtil {

	private SDIShopReleaseUtil() {
	}

	/**
	 * Opens the release screen for the release from the fragment's activity, and records the tap
	 * under the list's analytics title.
	 */
	public static void handleRowClick(@NonNull Fragment fragment, @NonNull SDIShopRelease release, String titleAnalytics) {
		// A fragment that isn't added may have no activity to start the screen from, so the tap is
		// dropped.
		if (!fragment.isAdded()) {
			return;
		}
		// The event is skipped when no title is given or no tracker exists, but the screen still
		// opens.
		if (titleAnalytics != null && SDIApplication.getAnalyticsTracker() != null) {
			SDIApplication.getAnalyticsTracker().trackEvent("Shop", titleAnalytics, release.getTitle());
		}
		SDIShopReleaseActivity.start(fragment.getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}
}
