/*
 * Packs a single integer preference write into a Runnable so it can be run away from the main
 * thread.
 */
package nz.co.meldavia.android.util;

import android.content.SharedPreferences;

/**
 * Shared preference helpers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAPreferenceUtil {

    /**
     * Writes one value to the preferences when run, e.g. on a background thread.
     */
    public static class WriteSharedPreferenceRunable implements Runnable {

        private final SharedPreferences preferences;
        private final String key;
        private final int value;

        public WriteSharedPreferenceRunable(SharedPreferences preferences, String key, int value) {
            this.preferences = preferences;
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            // commit writes to storage before returning, which suits a background thread; its
            // success result is not looked at.
            preferences.edit().putInt(key, value).commit();
        }
    }
}
