/*
 * Runs one update lookup per delivered intent: it blocks on the data hub's version lookup for this
 * package, stores a non-empty answer in the private preferences, and only then tells the
 * application model's listeners. A failed lookup is logged and dropped.
 */
package uk.co.braratra.android.library.ui;

import android.app.IntentService;
import android.content.Intent;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;

/**
 * The app update check the home screen's daily alarm starts: asks the store for the app's current
 * version, keeps it in the app preferences as "update_version_name" (which the home screen's
 * update check compares with its own) and tells the model's listeners ("partner_update_available").
 */
public class SDIUpdateAlarm extends IntentService {

	public static final String PREF_UPDATE_VERSION_NAME = "update_version_name";
	public static final String PROPERTY_UPDATE_AVAILABLE = "partner_update_available";

	public SDIUpdateAlarm() {
		super("SDIUpdateAlarm");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Blocking is fine here because onHandleIntent runs off the main thread; single()
			// throws if the lookup emits nothing or more than one value, and that lands in the
			// catch below.
			final String versionName = SDIApplication.getDataHub().getAppVersionName(getPackageName()).toBlocking().single();
			// An empty or missing answer leaves the stored version and the listeners as they were.
			if (versionName == null || versionName.isEmpty()) {
				return;
			}
			SDIApplication.getPrivatePreferences().edit().putString(PREF_UPDATE_VERSION_NAME, versionName).apply();
			SDIApplication.getApplicationModel().notifyPropertyChanged(PROPERTY_UPDATE_AVAILABLE, versionName);
		} catch (RuntimeException e) {
			// no answer now: the next alarm asks again
			JSALogUtil.logException("error checking for an app update", e);
		}
	}
}
