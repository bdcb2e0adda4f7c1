/*
 * Reads and writes the streaming settings in the app's default SharedPreferences, fetching them
 * through the root model's context on every call. Streaming and offline mode each need the runtime
 * config to allow them before the stored choice counts. Every setter writes synchronously and then
 * tells the root model the new value under the preference key.
 */
package uk.co.braratra.android.library.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * The user's streaming settings, kept in the default preferences.
 */
public class SDIStreamModel {

	public static final String PREF_CACHE_STREAMED_MUSIC = "cache_streamed_music";
	public static final String PREF_STREAM_NO_WIFI_CONSENT = "stream_no_wifi_consent";
	public static final String PREF_OFFLINE_MODE = "offline_mode";

	private final SDIApplicationModel mRoot;

	public SDIStreamModel(SDIApplicationModel root) {
		mRoot = root;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(mRoot.getContext());
	}

	/** Streaming is on when the build offers it and the user has not gone offline. */
	public boolean isStreamingEnabled() {
		// Example: config allows streaming, offline mode is allowed and stored as true, so this
		// returns false.
		return SDIApplication.getRuntimeConfig().isStreamingEnabled() && !isOfflineMode();
	}

	public boolean isOfflineMode() {
		// Offline mode stays off whenever the config disallows it, even if true is stored; a
		// missing key counts as false.
		return SDIApplication.getRuntimeConfig().isOfflineModeEnabled() && preferences().getBoolean(PREF_OFFLINE_MODE, false);
	}

	public boolean isCacheStreamedMusic() {
		// Caching is on until the user turns it off.
		return preferences().getBoolean(PREF_CACHE_STREAMED_MUSIC, true);
	}

	public void setCacheStreamedMusic(boolean cache) {
		// commit() finishes writing before it returns, so listeners notified on the next line read
		// the new value from preferences.
		preferences().edit().putBoolean(PREF_CACHE_STREAMED_MUSIC, cache).commit();
		mRoot.notifyPropertyChanged(PREF_CACHE_STREAMED_MUSIC, cache);
	}

	public boolean isNoWifiStreamConsent() {
		return preferences().getBoolean(PREF_STREAM_NO_WIFI_CONSENT, false);
	}

	public void setNoWifiStreamConsent(boolean consent) {
		preferences().edit().putBoolean(PREF_STREAM_NO_WIFI_CONSENT, consent).commit();
		mRoot.notifyPropertyChanged(PREF_STREAM_NO_WIFI_CONSENT, consent);
	}
}
