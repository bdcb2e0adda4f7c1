package nz.co.meldavia.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Helpers for testing by hand.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class JSAUnitTestUtil {

    /** Clears all of the application's data, as "Clear data" in the settings does; the app stops. */
    public static void clearApplicationData(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || !manager.clearApplicationUserData()) {
            JSALogUtil.logError("application data not cleared", JSAUnitTestUtil.class);
        }
    }
}
