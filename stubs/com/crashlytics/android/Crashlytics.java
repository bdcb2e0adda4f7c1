package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting SDK (not served): what the app hands to it is
 * written to the Android log instead of being sent to a crash reporting service.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Reports a caught exception. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    /** Sets the user id attached to later reports. */
    public static void a(String userIdentifier) {
        Log.i(TAG, "user id: " + userIdentifier);
    }

    /** Sets the user name attached to later reports. */
    public static void b(String userName) {
        Log.i(TAG, "user name: " + userName);
    }
}
